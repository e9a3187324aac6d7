/*
 * Hosts a pager of template card pages built from the launching intent's extras and keeps the
 * action bar in step with the page in view. FragmentIndex is the shared cursor. The page listener
 * updates it, onSaveInstanceState stores it, and AfterViews starts from SavedIndex when that is
 * set and from CardStart otherwise. The rename and icon dialogs edit the current page's
 * TemplateItem, save it with TemplateItem.UpdateItem and refresh the bar.
 */
package uk.co.zenlerix.kps.templatelist;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

import uk.co.zenlerix.kps.common.ZenlerixIconDialog;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.base.TimeoutActivity;
import uk.co.zenlerix.passwordsafe.R;

/**
 * Swipeable template cards, one fragCardItem page per card id from the launching intent (Card1..N,
 * CardCount, CardStart). The action bar shows the name and icon of the selected template.
 */
@EActivity
public class CardItemCarousel extends TimeoutActivity {
    /**
     * A pager position, not a card id; getSafeItemID maps it to the id.
     */
    int FragmentIndex = 0;
    /**
     * -1 means no saved position, and AfterViews then falls back to CardStart.
     */
    int SavedIndex = -1;
    ViewPager mPager;
    TemplateSwipeAdapter mAdapter;

    /**
     * Pages of fragCardItem; keeps the live fragments by position so the activity can reach the
     * current one.
     */
    static class TemplateSwipeAdapter extends FragmentPagerAdapter {
        /**
         * Keyed by pager position. It holds only fragments that were instantiated and not yet
         * destroyed, so getFragment returns null for pages outside the pager's kept range.
         */
        private final HashMap<Integer, fragCardItem> map = new HashMap<Integer, fragCardItem>();
        /**
         * Card ids in page order, indexed by position in getItem and getItemID.
         */
        private final List<Integer> items = new ArrayList<Integer>();

        TemplateSwipeAdapter(FragmentManager fm) {
            super(fm);
        }

        void AddItem(int Item) {
            items.add(Item);
        }

        /**
         * Throws IndexOutOfBoundsException for a position with no card, such as position 0 when
         * CardCount was 0.
         */
        int getItemID(int Position) {
            return items.get(Position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Runs only when the fragment manager has no fragment for this position yet. A kept or
            // restored fragment comes back through instantiateItem without it.
            return fragCardItem.newInstance(items.get(position));
        }

        fragCardItem getFragment(int key) {
            return map.get(key);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the existing fragment for the position when there is one, so restored
            // fragments are recorded in the map as well.
            fragCardItem f = (fragCardItem) super.instantiateItem(container, position);
            map.put(position, f);
            return f;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Stops getFragment from returning a fragment the pager has let go.
            map.remove(position);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Added before super.onCreate and setContentView, so the window is secure from its first
        // frame.
        if (!PrefsHelper.Current(this.getApplicationContext()).getAllowScreenShot())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cardcarouselitem);
        if (savedInstanceState != null)
            SavedIndex = savedInstanceState.getInt("Saved", -1);
    }

    @AfterViews
    void AfterViews() {
        final Bundle extras = getIntent().getExtras();
        // Without extras there are no cards to show.
        if (extras == null) {
            finish();
            return;
        }

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
        }

        // Extras are 1-based: CardCount 3 reads Card1, Card2 and Card3.
        int Count = extras.getInt("CardCount");
        mAdapter = new TemplateSwipeAdapter(getSupportFragmentManager());
        // A missing CardN key reads as card id 0.
        for (int x = 1; x < Count + 1; x++)
            mAdapter.AddItem(extras.getInt("Card" + String.valueOf(x)));

        // CardStart is not checked against Count here; ViewPager clamps setCurrentItem to its
        // range.
        FragmentIndex = (SavedIndex == -1) ? extras.getInt("CardStart", 0) : SavedIndex;

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        CirclePageIndicator circles = (CirclePageIndicator) findViewById(R.id.circles);
        circles.setViewPager(mPager);
        // A single page needs no dots.
        if (Count < 2) circles.setVisibility(View.GONE);
        // The indicator takes over the pager's listener and passes page changes on.
        circles.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                FragmentIndex = index;
                RefreshActionBar();
                // Rebuilds the options menu for the new page.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        mPager.setCurrentItem(FragmentIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mAdapter is null when AfterViews finished early for lack of extras, and an empty adapter
        // has no item to show. This also sets the bar for the first page, because
        // setCurrentItem(0) on a pager already at 0 reports no page change.
        if (mAdapter != null && mAdapter.getCount() > 0)
            RefreshActionBar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SavedIndex = FragmentIndex;
        outState.putInt("Saved", SavedIndex);
    }

    public int getSafeItemID() {
        // Needs AfterViews to have built a non-empty adapter and FragmentIndex to be a valid
        // position.
        return mAdapter.getItemID(FragmentIndex);
    }

    /** The template card of the current page: the page's own item once its fragment exists. */
    private TemplateItem getCurrentItem() {
        final fragCardItem ff = mAdapter.getFragment(FragmentIndex);
        // Prefers the page's own object, so a rename here changes the item that page holds;
        // otherwise the item is loaded by id.
        if (ff != null && ff.CurrentItem != null)
            return ff.CurrentItem;
        return TemplateItem.GetItem(getSafeItemID());
    }

    private void RefreshActionBar() {
        final TemplateItem CurrentItem = getCurrentItem();
        final ActionBar ab = getSupportActionBar();
        // A null item or a missing action bar leaves the bar unchanged.
        if (CurrentItem == null || ab == null)
            return;
        ab.setTitle(CurrentItem.getName());
        ab.setIcon(CurrentItem.getIcon(this, DataHelper.Current));
    }

    /**
     * Takes a View so it can serve as a click handler; v is unused. The item is captured now, so
     * swiping behind the dialog does not change which item is saved.
     */
    public void ChangeName(View v) {
        final TemplateItem CurrentItem = getCurrentItem();

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.carddialog);
        dialog.setTitle(R.string.RenameTemplate);

        final EditText text = (EditText) dialog.findViewById(R.id.cardName);
        final AutoCompleteTextView grouptext = (AutoCompleteTextView) dialog.findViewById(R.id.groupName);

        text.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        grouptext.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        if (WalletPrefsHelper.Current(this.getApplicationContext()).getShowGroups()) {
            grouptext.setVisibility(View.VISIBLE);
            // Suggestions are the group names returned by TemplateItem.GetGroups.
            final ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, TemplateItem.GetGroups());
            grouptext.setAdapter(arrAdapter);
        } else {
            grouptext.setVisibility(View.GONE);
        }
        text.setHint(R.string.CardName);
        // Filled even when hidden, so OK keeps the current group.
        grouptext.setText(CurrentItem.getGroupName());
        text.setText(CurrentItem.getName());
        text.selectAll();
        text.requestFocus();

        Button ok = (Button) dialog.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The name is saved as typed; an empty name is not rejected here.
                CurrentItem.setName(text.getText().toString());
                CurrentItem.setGroupName(grouptext.getText().toString());
                TemplateItem.UpdateItem(CurrentItem);
                RefreshActionBar();
            }
        });
        final Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        Utils.setSoftKeyboardShowHandler(text, dialog);
        dialog.show();
    }

    /**
     * Follows the same pattern as ChangeName: the item is captured when the dialog opens and saved
     * when an icon is picked.
     */
    public void ChangeIcon(View v) {
        final TemplateItem CurrentItem = getCurrentItem();

        final ZenlerixIconDialog icd = new ZenlerixIconDialog(this);
        icd.Grid().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Each grid cell's tag holds the icon id.
                final Integer ID = Integer.valueOf(v.getTag().toString());
                // Integer.valueOf throws NumberFormatException if a cell's tag is not a number.
                CurrentItem.setImageId(ID);
                TemplateItem.UpdateItem(CurrentItem);
                RefreshActionBar();
                // The dialog closes only after a pick; dismissing it without a pick leaves the
                // icon unchanged.
                icd.dismiss();
            }
        });
        icd.show();
    }
}
