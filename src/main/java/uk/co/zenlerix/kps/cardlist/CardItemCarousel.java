/*
 * Shows a swipeable set of card-detail pages under an action-bar header that displays the current
 * card's icon, name and favourite star. Card IDs arrive as intent extras and are loaded into
 * SwipeAdapter during onResume. FragmentIndex tracks the visible page, and every header and menu
 * action works on the fragment at that index. Tapping the header renames the card, changes its
 * icon or toggles its favourite flag, and each change is saved through SafeItem.UpdateItem.
 * Picture changes go to an external picker: the app timeout is lengthened while it is open and
 * reset in onActivityResult, which passes the chosen bitmap to the waiting edit dialog.
 */
package uk.co.zenlerix.kps.cardlist;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.viewpagerindicator.CirclePageIndicator;

import java.io.InputStream;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import uk.co.zenlerix.kps.App;
import uk.co.zenlerix.kps.common.ZenlerixIconDialog;
import uk.co.zenlerix.kps.folderlist.FragFolderList;
import uk.co.zenlerix.kps.folderlist.SafeItem;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.base.TimeoutActivity;
import uk.co.zenlerix.passwordsafe.R;

@EActivity
public class CardItemCarousel extends TimeoutActivity implements IFragDetailsHost {
    /**
     * Request code for the image picker; onActivityResult handles only this code.
     */
    private final static int PICKPHOTO = 1;
    View CardHeader;

    @Extra("CardTitle") String CardTitle;
    /**
     * Index of the visible page, kept in step with the pager so header and menu actions target the
     * card on screen.
     */
    int FragmentIndex = 0;
    /**
     * -1 means no state has been saved, so onResume takes the start page from the "CardStart"
     * extra instead.
     */
    int SavedIndex = -1;
    @Extra("CardIcon") int CardIcon;
    @Extra("CardValue") String CardValue;
    ViewPager mPager;
    SwipeAdapter mAdapter;
    ImageSwitcher iSwitcher;
    ImageSwitcher faveSwitcher;
    TextView Title;
    @ViewById(R.id.toolbar) Toolbar toolbar;

    /**
     * Edit dialog that asked for a new picture, kept so onActivityResult can deliver the bitmap;
     * null until clickChangePicture runs.
     */
    private EditItemDialog eid = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // FLAG_SECURE blocks screenshots of the window and is added only when the preference does
        // not allow them; it is set before any content is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (!PrefsHelper.Current(this.getApplicationContext()).getAllowScreenShot())
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cardcarouselitem);
        Utils.Log("Card", "BeforeCreate");
        if (savedInstanceState != null)
            this.FragmentIndex = savedInstanceState.getInt("FragmentIndex");
    }

    /**
     * Runs after AndroidAnnotations injects the views, so the adapter exists before onResume uses
     * it.
     */
    @AfterViews
    void AfterViews() {
        mAdapter = new SwipeAdapter(getSupportFragmentManager());

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        // Inflated with no parent; its size comes from the LayoutParams passed to setCustomView on
        // the next line.
        CardHeader = getLayoutInflater().inflate(R.layout.cardheader, null);
        ab.setCustomView(CardHeader, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
        // setDisplayOptions replaces every display flag at once, so after this only the custom
        // header view is shown.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        Utils.setupAds(this);
        // init looks up the header's switchers and title, so it must run after the header is
        // attached.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.Log("Card", "OnResume");
        final Bundle extras = getIntent().getExtras();
        // Without extras there is no card list to show, so the screen closes.
        if (extras == null) {
            finish();
            return;
        }

        int Count = extras.getInt("CardCount");
        // On a first start the page comes from "CardStart" (default 0); after a state restore the
        // saved page is used.
        if (SavedIndex == -1)
            FragmentIndex = extras.getInt("CardStart", 0);
        else
            FragmentIndex = SavedIndex;
        Utils.Log("CARDSTART", String.valueOf(FragmentIndex));

        // onResume runs on every return to this screen, so cards are added only while the adapter
        // is empty; otherwise each resume would add them again. The keys are 1-based: with Count 3
        // the loop reads "Card1", "Card2" and "Card3", and a missing key yields 0.
        if (mAdapter.getCount() == 0) {
            for (int x = 1; x < Count + 1; x++)
                mAdapter.AddItem(extras.getInt("Card" + String.valueOf(x)));
        }

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        CirclePageIndicator circles = (CirclePageIndicator) findViewById(R.id.circles);
        circles.setViewPager(mPager);
        // With only one card there is nothing to page through, so the dots are hidden.
        if (Count < 2) circles.setVisibility(View.GONE);
        // The indicator registers itself as the pager's page listener and forwards page changes,
        // so the listener is set on the indicator rather than on the pager.
        circles.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                FragmentIndex = index;
                RefreshActionBar();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Shows the chosen page and then fills the header from that card.
        mPager.setCurrentItem(FragmentIndex);
        RefreshActionBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Utils.Log("Card", "OnSaveInstabnceState");
        // Also stored in this instance, so a later onResume here returns to this page instead of
        // "CardStart".
        SavedIndex = FragmentIndex;
        outState.putInt("Saved", SavedIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Utils.Log("Card", "OnRestoreInstanceState");
        // Restore runs before onResume, which then picks this index over the intent's start page.
        SavedIndex = savedInstanceState.getInt("Saved");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu comes from the visible card's fragment; if that fragment has not been created
        // yet, only the base menu is built.
        final fragCardDetails ff = mAdapter.getFragment(FragmentIndex);
        if (ff != null)
            ff.RefreshMenu(menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reads the ID from the adapter, so it works even before the page's fragment exists.
     */
    public int getSafeItemID() {
        return mAdapter.getItemID(FragmentIndex);
    }

    public void clickFaveToggle() {
        final fragCardDetails ff = mAdapter.getFragment(FragmentIndex);

        // An item counts as a favourite when its value contains "Fave"; the flag is flipped and
        // saved at once.
        if (ff.CurrentItem.getValue().contains("Fave"))
            SetFav(ff.CurrentItem.getValue(), false, true);
        else
            SetFav(ff.CurrentItem.getValue(), true, true);
    }

    private void init() {
        faveSwitcher = (ImageSwitcher) findViewById(R.id.faveSwitcher);
        faveSwitcher.setFactory(new ImageViewFactory(this));
        if (WalletPrefsHelper.Current(getApplicationContext()).getFadeTransition()) {
            faveSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            faveSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        }
        faveSwitcher.setImageResource(R.drawable.image122);

        faveSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickFaveToggle();
            }
        });

        Title = (TextView) findViewById(R.id.txtSwitcher);
        Title.setText(CardTitle);
        Title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChangeName(view);
            }
        });

        iSwitcher = (ImageSwitcher) findViewById(R.id.imgSwitcher);
        iSwitcher.setFactory(new ImageViewFactory(this));

        if (WalletPrefsHelper.Current(getApplicationContext()).getFadeTransition()) {
            iSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            iSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        }

        iSwitcher.setImageDrawable(Utils.LoadIcon(this, DataHelper.Current, CardIcon));

        iSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChangeIcon(view);
            }
        });

        // A value containing "Fave" shows image122 and any other value shows image123, the same
        // pairing SetFav and RefreshActionBar use.
        faveSwitcher.setImageResource(CardValue.contains("Fave") ? R.drawable.image122 : R.drawable.image123);
    }

    /**
     * Supplies the ImageViews that each ImageSwitcher alternates between when its image changes.
     */
    private class ImageViewFactory implements ViewSwitcher.ViewFactory{
        Context context;

        public ImageViewFactory(Context context){
            this.context = context;
        }

        @Override
        public View makeView() {
            final ImageView iView = new ImageView(context);
            iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            iView.setBackgroundColor(context.getResources().getColor(R.color.Transparent));
            return iView;
        }
    }

    /**
     * Fills the header from the visible page. If that page's fragment does not exist yet, the item
     * is loaded by ID, so the header can be drawn before the fragment is created.
     */
    private void RefreshActionBar() {
        final fragCardDetails ff = mAdapter.getFragment(FragmentIndex);
        SafeItem CurrentItem;
        if (ff == null)
            CurrentItem = SafeItem.GetItem(getSafeItemID());
        else
            CurrentItem = ff.CurrentItem;

        iSwitcher.setImageDrawable(CurrentItem.getIcon(this, DataHelper.Current));
        Title.setText(CurrentItem.getName());
        faveSwitcher.setImageResource(CurrentItem.getValue().contains("Fave") ? R.drawable.image122 : R.drawable.image123);
    }

    /**
     * Every "Fave" is removed first and one is prefixed when setting, so the result holds at most
     * one: "Visa" becomes "FaveVisa", and "FaveVisa" cleared becomes "Visa". With Update the item
     * is saved and the fragment's list adapter is told to redraw.
     */
    private void SetFav(final String CurrentValue, final boolean fave, final boolean Update) {
        final fragCardDetails ff = mAdapter.getFragment(FragmentIndex);

        String value = CurrentValue.replace("Fave","");
        if (fave) {
            value = "Fave" + value;
            faveSwitcher.setImageResource(R.drawable.image122);
        } else {
            faveSwitcher.setImageResource(R.drawable.image123);
        }
        ff.CurrentItem.setValue(value);

        if (Update) {
            SafeItem.UpdateItem(ff.CurrentItem);
            ff.sla.notifyDataSetChanged();
        }
    }

    /**
     * Opens a rename dialog prefilled with the visible card's name and group. The group field is
     * shown, with suggestions from SafeItem.GetGroups, only when the ShowGroups preference is on.
     */
    public void ChangeName(View v) {
        final fragCardDetails ff = mAdapter.getFragment(FragmentIndex);

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.carddialog);
        dialog.setTitle(R.string.RenameCard);

        final EditText text = (EditText) dialog.findViewById(R.id.cardName);
        final AutoCompleteTextView grouptext = (AutoCompleteTextView) dialog.findViewById(R.id.groupName);

        text.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        grouptext.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        if (WalletPrefsHelper.Current(this.getApplicationContext()).getShowGroups()) {
            grouptext.setVisibility(View.VISIBLE);
            final ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, SafeItem.GetGroups());
            grouptext.setAdapter(arrAdapter);
        } else {
            grouptext.setVisibility(View.GONE);
        }
        text.setHint(R.string.CardName);
        grouptext.setText(ff.CurrentItem.getGroupName());
        text.setText(ff.CurrentItem.getName());
        // Selecting the whole name means typing replaces it rather than appending.
        text.selectAll();
        text.requestFocus();

        Button ok = (Button) dialog.findViewById(R.id.btn_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group is saved even when its field is hidden; it was prefilled with the
                // current group, so in that case it stays unchanged.
                dialog.dismiss();
                final String newName = text.getText().toString();
                final String newGroup = grouptext.getText().toString();
                ff.CurrentItem.setName(newName);
                ff.CurrentItem.setGroupName(newGroup);
                SafeItem.UpdateItem(ff.CurrentItem);
                Title.setText(newName);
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

    public void ChangeIcon(View v) {
        final fragCardDetails ff = mAdapter.getFragment(FragmentIndex);

        final ZenlerixIconDialog icd = new ZenlerixIconDialog(this);
        icd.Grid().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The icon ID is taken from the tapped grid cell's tag and parsed as an integer,
                // then saved and shown in the header.
                final Integer ID = Integer.valueOf(v.getTag().toString());
                ff.CurrentItem.setImageId(ID);
                SafeItem.UpdateItem(ff.CurrentItem);
                iSwitcher.setImageDrawable(ff.CurrentItem.getIcon(CardItemCarousel.this, DataHelper.Current));
                icd.dismiss();
            }
        });
        icd.show();
    }

    @Override
    public void SetNewName(String NewName, String NewGroup) {
        Title.setText(NewName);
    }

    /**
     * Launches a picker for any image type. When the crop preference returns false, extras ask for
     * a square 320 by 320 crop, and "return-data" asks the picker to return the bitmap inline.
     */
    @Override
    public void clickChangePicture(EditItemDialog eid, View v) {
        try {
            this.eid = eid;
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.setType("image/*");
            if (!PrefsHelper.Current(this.getApplicationContext()).getCropImage()) {
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 320);
                intent.putExtra("outputY", 320);
                intent.putExtra("scale", true);
            }
            intent.putExtra("return-data", true);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
            // Longer timeout while the external picker is open
            App.TimeOut = 6 * 60 * 1000;
            // The timeout set just above is 6 × 60 × 1000 = 360000; onActivityResult puts the
            // grace period back.
            startActivityForResult(intent, PICKPHOTO);
            if (WalletPrefsHelper.Current(v.getContext().getApplicationContext()).getFadeTransition())
                Utils.doTransition(this);
        } catch (ActivityNotFoundException e) {
            App.TimeOut = PrefsHelper.Current(this.getApplicationContext()).getGracePeriod();
            Utils.showToastShort(getApplicationContext(), R.string.NoPicker);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.Log("ActivityRestlt", "Carousel");
        super.onActivityResult(requestCode, resultCode, data);
        // Resets the timeout for every result, cancelled ones included, so the longer picker
        // timeout does not remain.
        App.TimeOut = PrefsHelper.Current(this.getApplicationContext()).getGracePeriod();
        Bitmap bitmap = null;
        switch (requestCode) {
            case PICKPHOTO:
                if (resultCode == RESULT_OK) {
                    if (data == null)
                        Utils.showToastShort(getApplicationContext(), R.string.NoImage);
                    // A screen recreated while the picker was open has no edit dialog to take it
                    else if (eid != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            // A bitmap returned inline in the "data" extra is preferred; otherwise
                            // the result's URI is decoded.
                            bitmap = extras.getParcelable("data");
                        }
                        if (bitmap == null) {
                            String path = data.getDataString();
                            bitmap = getImage(path);
                            // If the image cannot be decoded, the dialog is left unchanged and
                            // nothing is shown to the user.
                            if (bitmap == null) return;
                        }
                        // The dialog keeps the bitmap, presumably to save it later, and its
                        // preview shows it immediately.
                        eid.setNewBitmap(bitmap);
                        ImageView img = (ImageView) eid.findViewById(R.id.EditImage);
                        img.setImageBitmap(bitmap);
                    }
                }
                break;
        }
    }

    /**
     * Decodes the image at a content URI. With inSampleSize 8, each side is cut to an eighth, so a
     * 4000×3000 image decodes to 500×375. The stream is closed in finally, and any exception,
     * including a failure to open the URI, is logged and gives null.
     */
    private Bitmap getImage(String path) {
        Bitmap bitmap = null;
        try {
            final Uri contentURI = Uri.parse(path);

            final ContentResolver cr = getContentResolver();
            final InputStream in = cr.openInputStream(contentURI);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            try {
                return bitmap = BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void SetNewIcon(Drawable icon) {
        iSwitcher.setImageDrawable(icon);
    }

    @Override
    public FragFolderList getFolderList() {
        return null;
    }

    @Override
    public Boolean isVisible(fragCardDetails fragment) {
        return false;
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }
}
