/*
 * Shows the template folder tree in one fragment holder and passes toolbar, back and search events
 * to whichever FragFolderList fills it. AfterViews adds the root folder only when the holder is
 * empty. On back, the fragment decides first, and the toolbar title is then taken from the
 * fragment left in the holder.
 */
package uk.co.zenlerix.kps.templatelist;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.base.TimeoutActivity;
import uk.co.zenlerix.passwordsafe.R;

/**
 * Hosts the template folders (templatelist.FragFolderList). A card template picked there is
 * returned to the caller as the "Template" extra.
 */
@EActivity
public class FolderListActivity extends TimeoutActivity {
    @ViewById(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Public state that starts at -1, -1 and false; nothing in this class reads or changes it
     * after that.
     */
    public int CutItemID = -1;
    public int CutItemType = -1;
    public Boolean _SortMode = false;

    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so every view inflated
        // afterwards uses it; FLAG_SECURE keeps the window out of screenshots unless the
        // preference allows them.
        Utils.applyTheme(this, WalletPrefsHelper.Current(getApplicationContext()).getCurrentTheme());
        if (!PrefsHelper.Current(getApplicationContext()).getAllowScreenShot())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        if ((Encryption.Current == null)) {
            Utils.ResetToLogin(this);
        }

        setContentView(R.layout.folderlist);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.iconsmall);
    }

    @AfterViews
    void AfterViews() {
        // A fragment already in the holder, as after the activity is recreated, is kept and only
        // its folder name is restored as the title; otherwise the root folder, id 0, is added
        // under the tag RootFolder.
        if (getCurrentFragment() == null) {
            FragFolderList f = FragFolderList.newInstance(0, getString(R.string.Templates));
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragHolder, f, "RootFolder");
            ft.commit();
        } else {
            getSupportActionBar().setTitle(getCurrentFragment().CurrentFolderName);
        }
    }

    public FragFolderList getCurrentFragment() {
        return (FragFolderList) getSupportFragmentManager().findFragmentById(R.id.fragHolder);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The up button is routed to the current fragment's search, not to parent navigation.
            case android.R.id.home:
                onSearchRequested();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // The default back runs only when the fragment returns true; the title is then read from
        // the fragment now in the holder.
        if (getCurrentFragment().onBackPressed()) {
            super.onBackPressed();
            getSupportActionBar().setTitle(getCurrentFragment().CurrentFolderName);
        }
        invalidateOptionsMenu();
    }

    public void stopCutMode(View v) {
        getCurrentFragment().stopCutMode(v);
    }

    public void cancelCutMode(View v) {
        getCurrentFragment().cancelCutMode(v);
    }

    @Override
    public boolean onSearchRequested() {
        FragFolderList f = getCurrentFragment();
        // With no fragment yet, the request is reported as handled.
        if (f == null)
            return true;
        else
            return f.onSearchRequested();
    }
}
