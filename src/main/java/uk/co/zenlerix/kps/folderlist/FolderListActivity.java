/*
 * Hosts the folder browser: a FragFolderList in R.id.fragHolder and, on layouts that have a right
 * pane, a fragCardDetails in R.id.fragHolder2. onCreate themes and secures the window and sends
 * the user to login when no Encryption session exists. AfterViews then installs the root folder,
 * runs an optional Dropbox revision check and queues startup dialogs. Back, home, search and the
 * volume keys are routed to the current list fragment. Image picks for an EditItemDialog and
 * in-app purchase results come back through onActivityResult, which also restores the timeout that
 * clickChangePicture raised.
 */
package uk.co.zenlerix.kps.folderlist;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.zenlerix.kps.App;
import uk.co.zenlerix.kps.IAsyncEventManager;
import uk.co.zenlerix.kps.backup.BackupActivity_;
import uk.co.zenlerix.kps.backup.dropbox.DropboxManager;
import uk.co.zenlerix.kps.backup.dropbox.asyncRevisionCheck;
import uk.co.zenlerix.kps.cardlist.EditItemDialog;
import uk.co.zenlerix.kps.cardlist.IFragDetailsHost;
import uk.co.zenlerix.kps.cardlist.fragCardDetails;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.DialogHelper;
import uk.co.zenlerix.kps.helpers.DialogStore;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.base.TimeoutActivity;
import uk.co.zenlerix.kps.helpers.enums.eDataSetting;
import uk.co.zenlerix.kps.helpers.enums.eFieldType;
import uk.co.zenlerix.passwordsafe.R;

@EActivity
public class FolderListActivity extends TimeoutActivity implements IFragDetailsHost {
    @ViewById(R.id.toolbar)
    Toolbar toolbar;
    public int CutItemID = -1;
    public int CutItemType = -1;
    public Boolean _SortMode = false;
    View root;
    /**
     * Remembered by clickChangePicture so that the PICKPHOTO result in onActivityResult can hand
     * the chosen bitmap to the dialog that asked for it.
     */
    private EditItemDialog eid = null;

    /**
     * The theme and FLAG_SECURE are applied before super.onCreate and setContentView so the
     * inflated layout picks up the theme. The flag blocks screenshots unless the preference allows
     * them.
     */
    public void onCreate(Bundle savedInstanceState) {
        Utils.applyTheme(this, WalletPrefsHelper.Current(getApplicationContext()).getCurrentTheme());
        if (!PrefsHelper.Current(getApplicationContext()).getAllowScreenShot())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        // Without an encryption session, the user is sent back to login, but the method still goes
        // on to set the layout.
        if ((Encryption.Current == null)) {
            Utils.ResetToLogin(this);
        }

        setContentView(R.layout.folderlist);

        // The home button shows the small app icon instead of an up arrow, and
        // onOptionsItemSelected turns a press into a search.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.iconsmall);
    }

    /**
     * Runs after view injection. If fragHolder already holds a fragment, for example one restored
     * by the framework, only its folder name is copied to the title. Otherwise a root list is
     * created with folder id 0 and tagged "RootFolder".
     */
    @AfterViews
    void AfterViews() {
        root = findViewById(R.id.root);
        rightPane = findViewById(R.id.rightPane);
        if (getCurrentFragment() == null) {
            FragFolderList f = FragFolderList.newInstance(0, getString(uk.co.zenlerix.dazdrive.R.string.app_name));
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragHolder, f, "RootFolder");
            ft.commit();
        } else {
            getSupportActionBar().setTitle(getCurrentFragment().CurrentFolderName);
        }
        CheckDropbox();

        // Queues the backup reminder and lock dialogs, and startShow begins presenting them.
        DialogHelper d = new DialogHelper(this);

        d.Add(DialogStore.getBackupReminder(this));
        d.Add(DialogStore.getLockr(this));


        d.startShow();
    }

    /**
     * Does anything only when the launching intent carries Login=true and the Dropbox check mode
     * preference is non-zero.
     */
    private void CheckDropbox() {
        boolean b = getIntent().getExtras().getBoolean("Login", false);

        if (b) {
            if (WalletPrefsHelper.Current(getApplicationContext()).getDropboxCheckMode() != 0) {
                DropboxManager box = new DropboxManager(this.getApplicationContext());

                asyncRevisionCheck asyncRevisionCheck = new asyncRevisionCheck(box, new IAsyncEventManager() {
                    @Override
                    public void BeforeProgressUpdate(Object result) {
                    }

                    @Override
                    public void BeforePostExecute(Object result) {

                    }

                    @Override
                    public void BeforeDoInBackground(Object result) {

                    }

                    @Override
                    public void AfterProgressUpdate(Object result) {
                    }

                    // Only this callback acts. The check mode is read again here, so a change made
                    // during the check applies. Mode 1 shows a toast when the result is true. Mode
                    // 2 also opens BackupActivity_ with DropboxValue 1. Other modes do nothing.
                    @Override
                    public void AfterPostExecute(Object result) {
                        switch (WalletPrefsHelper.Current(getApplicationContext()).getDropboxCheckMode()) {
                            case 1:
                                if ((Boolean) result)
                                    Utils.showToastLong(getApplicationContext(), R.string.bk_DBUpdateNotify);
                                break;
                            case 2:
                                if ((Boolean) result) {
                                    Utils.showToastLong(getApplicationContext(), R.string.bk_DBUpdateNotify);
                                    Intent i = new Intent(getApplicationContext(), BackupActivity_.class);
                                    i.putExtra("DropboxValue", 1);

                                    startActivity(i);
                                }
                        }
                    }


                    @Override
                    public void AfterDoInBackground(Object result) {
                    }
                });
                asyncRevisionCheck.execute();
            }
        }
    }

    /**
     * Casts whatever sits in fragHolder; this is null until the first transaction from AfterViews
     * is applied.
     */
    public FragFolderList getCurrentFragment() {
        return (FragFolderList) getSupportFragmentManager().findFragmentById(R.id.fragHolder);
    }

    public fragCardDetails getCurrentRightFragment() {
        return (fragCardDetails) getSupportFragmentManager().findFragmentById(R.id.fragHolder2);
    }

    /**
     * Clears the menu so each rebuild requested by invalidateOptionsMenu starts empty before the
     * superclass runs.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        Utils.Log("FolderListActivity", "onCreateOptionsMenu");
        menu.clear();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onSearchRequested();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On every resume the license is checked, licensing is switched on when DataHelper is set and
     * the ALICENSE setting exists, and ads are set up. Any exception along the way finishes the
     * activity. The action bar icon is refreshed afterwards in either case.
     */
    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
        try {
            Utils.CheckLicense(getApplication());
            if ((DataHelper.Current != null))
                if (eDataSetting.ALICENSE.getSettingExists()) {
                    Utils.setIsLicensed(true);
                }
            Utils.setupAds(this);
        } catch (Exception e) {
            finish();
        }
        setIcon();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A visible right pane is closed first. Otherwise the list fragment decides: only when it
     * returns true does the default back behaviour run, after which the title and icon are taken
     * from whichever fragment is now current.
     */
    @Override
    public void onBackPressed() {
        if ((rightPane != null) && (rightPane.getVisibility() == View.VISIBLE)) {
            rightPane.setVisibility(View.GONE);
            hideRightPane();
            invalidateOptionsMenu();
        } else {
            if (getCurrentFragment().onBackPressed()) {
                super.onBackPressed();
                getSupportActionBar().setTitle(getCurrentFragment().CurrentFolderName);
                setIcon();
            }
            invalidateOptionsMenu();
        }
    }

    /**
     * Launches an image picker for the dialog. The square crop extras asking for 320x320 output
     * are added only when the getCropImage preference is false. The picked image is expected back
     * as a bitmap in the "data" extra.
     */
    public void clickChangePicture(EditItemDialog eid, View v) {
        Intent intent;
        try {
            this.eid = eid;
            intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            intent.setType("image/*");
            if (!PrefsHelper.Current(getApplicationContext()).getCropImage()) {
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 320);
                intent.putExtra("outputY", 320);
                intent.putExtra("scale", true);
            }
            intent.putExtra("return-data", true);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
            // 60 * 60 * 100 = 360000 is kept in App.TimeOut while the picker is open;
            // onActivityResult puts back the grace period.
            App.TimeOut = 60 * 60 * 100;
            this.startActivityForResult(intent, PICKPHOTO);
            if (WalletPrefsHelper.Current(v.getContext().getApplicationContext()).getFadeTransition())
                Utils.doTransition(this);
        } catch (ActivityNotFoundException e) {
            Utils.showToastShort(getApplicationContext(), R.string.NoPicker);
            return;
        }
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Request code for the picker, separate from the 1001 purchase code handled in
     * onActivityResult.
     */
    private final static int PICKPHOTO = 1;

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Utils.Log("ActivityResult", "Carousel");
        super.onActivityResult(requestCode, resultCode, data);

        // Restores the normal grace period for every result, including cancelled picks, undoing
        // the raised value set in clickChangePicture.
        App.TimeOut = PrefsHelper.Current(getApplicationContext()).getGracePeriod();

        switch (requestCode) {
            // In-app purchase result. On RESULT_OK the productId is parsed from
            // INAPP_PURCHASE_DATA and the license is written. A JSON failure is only logged, so no
            // license is written in that case.
            case 1001:

                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                if (resultCode == RESULT_OK) {
                    try {
                        JSONObject jo = new JSONObject(purchaseData);
                        String sku = jo.getString("productId");
                        Log.e("PLAYPURCHASE", sku);
                        Utils.writeLicense(this);
                        invalidateOptionsMenu();
                    } catch (JSONException e) {
                        Log.e("PLAYPURCHASE", "FAILED");
                        e.printStackTrace();
                    }
                }
                break;
            case PICKPHOTO:
                if (resultCode == RESULT_OK) {
                    if (data == null) {
                        Utils.showToastShort(getApplicationContext(), R.string.NoImage);
                        return;
                    }
                    // With return-data set, the picker puts the bitmap in the "data" extra. It
                    // goes both to the dialog's model and to its EditImage preview.
                    final Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap newBitmap = extras.getParcelable("data");
                        eid.setNewBitmap(newBitmap);
                        ((ImageView) eid.findViewById(R.id.EditImage)).setImageBitmap(newBitmap);
                    }
                }
                break;
        }
    }

    /**
     * Shows the icon of the current folder's SafeItem. The default icon is used when no item
     * matches the folder id or when anything throws, such as when no fragment is attached yet.
     */
    private void setIcon() {
        try {
            SafeItem s = SafeItem.GetItem(getCurrentFragment().CurrentFolderID);
            if (s == null)
                getSupportActionBar().setIcon(R.drawable.icon);
            else
                getSupportActionBar().setIcon(s.getIcon(this.getApplicationContext(), DataHelper.Current));
        } catch (Exception e) {
            getSupportActionBar().setIcon(R.drawable.icon);
        }

    }


    /**
     * Called after the pane has been hidden. It removes the list's arrow marker and the details
     * fragment from fragHolder2.
     */
    public void hideRightPane() {
        getCurrentFragment().HideArrow();

        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.remove(getCurrentRightFragment());
        ft.commit();

    }

    /**
     * Moves the selection up one row, and keeps recursing while the row it lands on is a GROUP
     * header or belongs to a collapsed group. It stops at position 0. For example, from 5 with row
     * 4 collapsed and row 3 visible, it ends at 3. Any exception is swallowed, so a key press with
     * no list does nothing.
     */
    private void SelUp() {
        try {
            ListView lv = getCurrentFragment().getListView();
            int s = lv.getSelectedItemPosition();
            if (s != 0) {
                lv.requestFocusFromTouch();
                lv.setSelection(s - 1);
                SafeItem si = (SafeItem) lv.getSelectedItem();
                if ((si.getType() == eFieldType.GROUP) || (!si.getGroupExpanded())) {
                    SelUp();
                }
            }
        } catch (Exception e) {

        }


    }

    /**
     * Mirror of SelUp going down: it skips header rows and rows in collapsed groups. Exceptions
     * are swallowed the same way.
     */
    private void SelDown() {
        try {
            ListView lv = getCurrentFragment().getListView();
            int s = lv.getSelectedItemPosition();
            lv.requestFocusFromTouch();
            lv.setSelection(s + 1);
            SafeItem si = (SafeItem) lv.getSelectedItem();
            // Past the last row the selection stays where it was, and the skipping stops there.
            if ((lv.getSelectedItemPosition() != s) && ((si.getType() == eFieldType.GROUP) || (!si.getGroupExpanded()))) {
                SelDown();
            }
        } catch (Exception e) {

        }
    }

    /**
     * The volume keys are consumed (they return true) to move the list selection, so the media
     * volume does not change. All other keys go to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                SelDown();
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                SelUp();
                break;
            default:
                b = super.onKeyDown(keyCode, event);
        }
        return b;
    }

    /**
     * The key-up of each volume key is consumed too, so only the onKeyDown handling takes effect.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:

                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }


    public void stopCutMode(View v) {
        getCurrentFragment().stopCutMode(v);
    }

    public void cancelCutMode(View v) {
        getCurrentFragment().cancelCutMode(v);
    }

    /**
     * Returns true without doing anything when no list fragment is attached yet.
     */
    @Override
    public boolean onSearchRequested() {
        FragFolderList f = getCurrentFragment();
        if (f == null)
            return true;
        else
            return f.onSearchRequested();
    }

    /**
     * Callback from IFragDetailsHost: the rename entered in the details view is applied by the
     * list fragment.
     */
    @Override
    public void SetNewName(String NewName,String NewGroup) {
        getCurrentFragment().CompleteRename(NewName,NewGroup);

    }

    @Override
    public void SetNewIcon(Drawable icon) {

    }

    /**
     * The fragment argument is not consulted. The answer depends only on whether the right pane
     * exists in this layout and is VISIBLE.
     */
    @Override
    public Boolean isVisible(fragCardDetails f) {
        Boolean b;
        if (rightPane != null)
            b = (rightPane.getVisibility() == View.VISIBLE);
        else
            b = false;

        return b;
    }

    /**
     * Set in AfterViews. It is null on layouts without R.id.rightPane, which is why each use
     * checks it first.
     */
    public View rightPane;

    @Override
    public FragFolderList getFolderList() {
        return getCurrentFragment();
    }
}
