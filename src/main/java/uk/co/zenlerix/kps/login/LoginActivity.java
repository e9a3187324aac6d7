/*
 * Hosts the login screen for password wallets: on resume it picks the stored wallet (or the
 * new-wallet screen when there are none) and swaps the matching login fragment into fragHolder,
 * which calls CheckPassword through ILoginHost. A correct password opens the folder list; wrong
 * ones count toward a lockout wait screen or a wipe of every wallet. The activity also rebuilds a
 * toolbar menu for changing, adding, renaming and deleting wallets and for emailing the log. A
 * Timer cycles ticker messages every three seconds, and an accelerometer listener toggles the
 * toolbar and menu on a shake. VisibleFragment, ShowMenu and the preferences helper are the state
 * shared between these paths.
 */
package uk.co.zenlerix.kps.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import uk.co.zenlerix.kps.folderlist.FolderListActivity_;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.DialogHelper;
import uk.co.zenlerix.kps.helpers.DialogStore;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.IceHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.enums.eDataSetting;
import uk.co.zenlerix.kps.helpers.enums.eEncryptionType;
import uk.co.zenlerix.kps.helpers.enums.ePasswordType;
import uk.co.zenlerix.kps.services.SMSReceiver;
import uk.co.zenlerix.passwordsafe.R;

@EActivity
public class LoginActivity extends ActionBarActivity implements ILoginHost {

    /**
     * Which special fragment is showing, as a menu ID (ADDWALLET or WAITWALLET); -1 means a login
     * fragment or nothing special, which gives the full menu.
     */
    private int VisibleFragment = -1;
    TextSwitcher txtInfo;
    ImageButton btnIce;
    FrameLayout fragHolder;
    /**
     * Wrong attempts since the last match, kept only in this activity instance; it drives both the
     * wait and wipe thresholds and the remaining-attempts ticker text.
     */
    private int IncorrectPasswordCount = 0;

    /**
     * Replaced on every pause because a cancelled Timer cannot schedule new tasks.
     */
    Timer timer = new Timer();
    PrefsHelper ph = null;
    String ActiveTheme = null;
    /**
     * Step of the ticker cycle in setupTimer (0 to 4); written from the timer thread.
     */
    int Value = 0;

    private static final int SENDLOG = 7;

    /**
     * Menu item IDs; ADDWALLET and WAITWALLET also serve as VisibleFragment markers.
     */
    private static final int CHANGEWALLET = 2;
    private static final int ADDWALLET = 3;
    private static final int RENAMEWALLET = 4;
    private static final int WAITWALLET = 5;
    private static final int DELETEWALLET = 5;

    private SensorManager sensor;
    /**
     * Wall-clock milliseconds of the last accepted shake, used to ignore shakes less than a second
     * apart.
     */
    private Long LastShake;
    private float mAccel;
    private float mAccelCurrent;
    private float mAccelLast;
    /**
     * Acceleration threshold in m/s², the preference value plus 2.
     */
    private int shakeSensitivity;

    @ViewById(R.id.toolbar) Toolbar toolbar;

    /**
     * False hides every menu item; flipped by each accepted shake.
     */
    private boolean ShowMenu = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme and locale are applied before super.onCreate and setContentView so the layout is
        // inflated with them.
        ph = PrefsHelper.Current(getApplicationContext());
        ActiveTheme = ph.getAppTheme();
        Utils.applyTheme(LoginActivity.this, ActiveTheme);
        Utils.setLocale(getApplicationContext(), ph.getManualLanguage());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginactivity);

        // Lets an incoming "Wallet" extra choose the wallet before onResume shows it.
        SetWallet();

        if (!Utils.isLite(getApplicationContext())) {
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        Utils.CheckLicense(getApplication());

        showPopups();

        initialiseShake();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so SetWallet reads the new "Wallet" extra; onResume then
        // shows that wallet.
        setIntent(intent);
        SetWallet();
        super.onNewIntent(intent);
    }

    /**
     * Writes nothing to the bundle, so on recreation the screen is rebuilt from preferences in
     * onResume rather than restored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @AfterViews
    void AfterViews() {
        fragHolder = (FrameLayout) findViewById(R.id.fragHolder);
        txtInfo = (TextSwitcher) findViewById(R.id.txtInfo);
        btnIce = (ImageButton) findViewById(R.id.btn_ice);

        // The ICE button opens a list of ICE users anchored to the button; ActivateWallet decides
        // whether the button is visible.
        btnIce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogStore.getIceUsers(LoginActivity.this).show(btnIce);
            }
        });

        // The factory must be set before setText so the switcher has its text views; the fade
        // animations apply to every later ticker change.
        txtInfo.setFactory(new TextViewFactory(LoginActivity.this));
        txtInfo.setInAnimation(AnimationUtils.loadAnimation(LoginActivity.this, android.R.anim.fade_in));
        txtInfo.setOutAnimation(AnimationUtils.loadAnimation(LoginActivity.this, android.R.anim.fade_out));

        txtInfo.setText(getString(R.string.Copyright));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only unregisters when shake mode is on, mirroring the registration in onResume and
        // initialiseShake.
        if (ph.getShakeMode()) {
            sensor.unregisterListener(mSensorListener);
        }

        timer.cancel();
        timer.purge();
        timer = new Timer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ph.getShakeMode()) {
            sensor.registerListener(mSensorListener, sensor.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }

        // A theme changed elsewhere can only take effect on a fresh inflate, so the activity
        // restarts itself instead of showing a wallet.
        if (!ph.getAppTheme().equalsIgnoreCase(ActiveTheme)) {
            finish();
            Utils.startActivity(LoginActivity.this, LoginActivity_.class, false);
        }
        else {
            ph.putRst(0L);
            // Each resume re-runs wallet selection, so returning from the folder list lands on a
            // fresh login fragment (or the wait screen while delayed).
            ShowCurrentWallet();
            // Uses the Timer created in onPause, so the ticker restarts at whatever step Value
            // holds.
            setupTimer();
            Utils.CheckLicense(getApplication());
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // One back-stack entry can only be the new-wallet fragment (NewWallet adds it when wallets
        // exist), so leaving it restores the full menu and the login fragment for the stored
        // wallet.
        if(fm.getBackStackEntryCount() == 1) {
            VisibleFragment = -1;
            invalidateOptionsMenu();
            ActivateWallet(Wallet.getWalletNameWithExtension(ph.getWalletName()));
        }

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built in onPrepareOptionsMenu so it can be rebuilt on every invalidate
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // When a toolbar is present, build its menu with no content insets
        if(toolbar != null) {
            toolbar.setContentInsetsAbsolute(0,0);
            menu = toolbar.getMenu();
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });
        }

        // Cleared first because this runs on every invalidateOptionsMenu and items would otherwise
        // pile up.
        menu.clear();

        // No items while hidden by a shake or while the wait screen shows; on the new-wallet
        // screen the list also stays empty.
        if (ShowMenu && VisibleFragment != WAITWALLET) {

            if (VisibleFragment != ADDWALLET) {
                // Changing wallet only makes sense with at least two; with one wallet the item is
                // left out.
                if (Wallet.getWalletNames(this).length > 1) {
                    MenuItem WalletItem = menu.add(Menu.NONE, CHANGEWALLET, Menu.NONE, R.string.ChangeWallet);
                    WalletItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    WalletItem.setIcon(R.drawable.ic_menu_encrypt);
                }

                MenuItem NewWalletItem = menu.add(Menu.NONE, ADDWALLET, 1, R.string.AddWallet);
                NewWalletItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                NewWalletItem.setIcon(R.drawable.ic_menu_add);

                MenuItem RenameWalletItem = menu.add(Menu.NONE, RENAMEWALLET, 2, R.string.RenameWallet);
                RenameWalletItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                RenameWalletItem.setIcon(R.drawable.ic_menu_edit);

                if (PrefsHelper.Current(this).getAllowDeleteWallet()) {
                    MenuItem DeleteWalletItem = menu.add(Menu.NONE, DELETEWALLET, 2, R.string.DeleteWallet);
                    DeleteWalletItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    DeleteWalletItem.setIcon(R.drawable.ic_menu_delete);
                }

                // From API 16 an app can read its own log entries without READ_LOGS, so the item
                // shows there; earlier versions show it only when that permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    MenuItem LogItem = menu.add(Menu.NONE, SENDLOG, 3, "Send Log");
                    LogItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    LogItem.setIcon(R.drawable.ic_menu_info_details);
                }
                else if(hasLogPermission(this)) {
                    MenuItem LogItem = menu.add(Menu.NONE, SENDLOG, 3, "Send Log");
                    LogItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    LogItem.setIcon(R.drawable.ic_menu_info_details);
                }
            }

            // On the toolbar, always show items that request an action button
            if(toolbar != null) {
                // Items asking for an action button are forced to ALWAYS on the toolbar; the cast
                // relies on the support library's own menu item class.
                int size = menu.size();
                for (int i = 0; i < size; i++) {
                    MenuItem mi = menu.getItem(i);
                    if (((MenuItemImpl) mi).requestsActionButton()) {
                        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                }
            }
        }

        return true;
    }

    public static boolean hasLogPermission(Context context)
    {
        String permission = "android.permission.READ_LOGS";
        // Checks both this app and any calling process for READ_LOGS.
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CHANGEWALLET:
                ChooseWallet();
                break;
            case ADDWALLET:
                NewWallet(false);
                break;
            case RENAMEWALLET:
                RenameWallet();
                break;
            case DELETEWALLET:
                DeleteWallet();
                break;
            case SENDLOG:
                try {
                    // "logcat -d" dumps the current log buffer and exits, so the read loop ends at
                    // end of stream.
                    Process process = Runtime.getRuntime().exec("logcat -d");
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));

                    StringBuilder log = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        log.append(line).append("\n");
                    }

                    // An IOException while reading skips the email entirely, with nothing shown to
                    // the user.
                    Utils.sendEmail(this, "", "KPS Bug Report", log.toString(), false);

                } catch (IOException e) { }
                break;
            default:
                break;
        }
        return true;
    }

    private void SetWallet() {
        String WalletName;

        WalletName = getIntent().getStringExtra("Wallet");
        // Without the extra the stored wallet name is left unchanged.
        if (WalletName != null) {
            ph.setWalletName(WalletName);
        }
    }

    private void showPopups() {
        try {
            Utils.Log("KPS", "ShowMessages");

            DialogHelper dialogHelper = new DialogHelper(this);

            // Dialogs are queued in this order and startShow presents them; any exception drops
            // all popups silently.
            dialogHelper.Add(DialogStore.getTrialVersion(this, false));
            dialogHelper.Add(DialogStore.getWhatsNew(this));
            dialogHelper.Add(DialogStore.getFirstRun(this));

            dialogHelper.startShow();
        }catch (Exception e) {}
    }

    void ShowCurrentWallet() {
        // While a delay is in force the wait screen replaces everything and no wallet is opened.
        if (!checkDelay()) {
            int WalletCount = Wallet.getWalletNames(this).length;

            switch (WalletCount) {
                case 0:
                    NewWallet(true);
                    break;
                default:
                    // make sure the currently set wallet name is valid
                    if (!Wallet.Exists(this, ph.getWalletName())) {
                        ph.setWalletName(Wallet.getWalletNameWithoutExtension(Wallet.getWalletNames(LoginActivity.this)[0].toString()));
                    }
                    ActivateWallet(Wallet.getWalletNameWithExtension(ph.getWalletName()));
                    break;
            }
        }
    }

    private void NewWallet(boolean FirstWallet) {
        // The banner stays hidden until ActivateWallet shows it again.
        findViewById(R.id.banner).setVisibility(View.GONE);
        int WalletCount = Wallet.getWalletNames(this).length;

        getSupportActionBar().setTitle(getString(uk.co.zenlerix.dazdrive.R.string.app_name));
        getSupportActionBar().setSubtitle(null);

        FragNewWallet f = FragNewWallet.newInstance(0);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragHolder, f, "New");

        // For the first wallet nothing goes on the back stack, so Back leaves the activity rather
        // than returning to an empty login.
        if (WalletCount > 0) {
            ft.addToBackStack("New");
        }
        ft.commit();

        VisibleFragment = ADDWALLET;
        invalidateOptionsMenu();

        // For a first wallet the marker is reset to -1 after the invalidate call.
        if (FirstWallet) {
            VisibleFragment = -1;
        }

        // No wallet is open, so the ICE list has nothing to show.
        btnIce.setVisibility(View.GONE);
    }

    private void ChooseWallet() {
        final CharSequence[] items = Wallet.getWalletNames(getApplicationContext());
        int Index = -1;
        // A case-insensitive match preselects the current wallet; with no match Index stays -1 and
        // nothing is checked.
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equalsIgnoreCase(ph.getWalletName())) {
                Index = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle(getString(R.string.ChooseWallet));
        builder.setSingleChoiceItems(items, Index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                // Passes the name exactly as listed to ActivateWallet, which stores it as the
                // current wallet.
                ActivateWallet(items[item].toString());
            }
        });
        builder.create().show();
    }

    private void ActivateWallet(String WalletName) {
        findViewById(R.id.banner).setVisibility(View.VISIBLE);
        ph.setWalletName(WalletName);

        // The constructor's result is not kept; the code below reads DataHelper.Current, and a
        // null database closes the activity.
        new DataHelper(getApplicationContext(), WalletName, true);
        if (DataHelper.Current == null || DataHelper.Current.db() == null) {
            finish();
        }
        else {
            try {
                // Any error counting ICE users hides the button rather than failing the login
                // screen.
                btnIce.setVisibility(IceHelper.IceUserCount(getApplicationContext()) > 0 ? View.VISIBLE : View.GONE);
            }
            catch (Exception e) {
                btnIce.setVisibility(View.GONE);
            }

            getSupportActionBar().setTitle(getString(uk.co.zenlerix.dazdrive.R.string.app_name));
            getSupportActionBar().setSubtitle(Wallet.getWalletNameWithoutExtension(WalletName));

            // A wallet with no stored password type is treated as TEXT.
            ePasswordType passwordType = ePasswordType.fromString(eDataSetting.PASSWORDTYPE
                    .getSetting(DataHelper.Current.db(), String.valueOf(ePasswordType.TEXT.getValue())));

            Fragment f;
            // PIN and SUPERPIN share one fragment class, told apart by argument 0 or 1; any type
            // not listed gets the text password fragment.
            switch (passwordType) {
                case PIN:
                    f = FragLoginSuperPin.newInstance(0);
                    break;
                case LOCKSCREEN:
                    f = FragLoginLockScreen.newInstance(0);
                    break;
                case SUPERPIN:
                    f = FragLoginSuperPin.newInstance(1);
                    break;
                default:
                    f = FragLoginPassword.newInstance(0);

                    if (ph.getAutoKeyboard())
                    {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    }
                    break;
            }

            try {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fragHolder, f, "TextLogin");
                ft.commit();
            } catch (Exception e) {
                Utils.ResetToLogin(LoginActivity.this);
            }

            VisibleFragment = -1;
            invalidateOptionsMenu();
            // The database is closed once the fragment is chosen; CheckPassword opens it again for
            // each attempt.
            DataHelper.CloseCurrent();
        }
    }

    private void RenameWallet() {
        final String OldName = ph.getWalletName();
        final Dialog dialog = new Dialog(this);

        // Reuses the card dialog layout; its second field is hidden because a wallet has only a
        // name.
        dialog.setContentView(R.layout.carddialog);
        dialog.setTitle(R.string.RenameWallet);

        final EditText text = (EditText) dialog.findViewById(R.id.cardName);
        final EditText grouptext = (EditText) dialog.findViewById(R.id.groupName);

        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        grouptext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        // Starts with the current name fully selected so typing replaces it.
        text.setText(OldName);
        text.selectAll();
        text.setHint(R.string.WalletName);

        Utils.setSoftKeyboardVisibility(text, true);
        text.requestFocus();

        grouptext.setVisibility(View.GONE);

        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                Utils.setSoftKeyboardVisibility(text, false);
                try {
                    String NewName = text.getText().toString();
                    // Only when Rename reports success is the new name stored and opened; a thrown
                    // exception is shown as a long toast with its message.
                    if (Wallet.Rename(LoginActivity.this, OldName, NewName)) {
                        ph.setWalletName(NewName);
                        ActivateWallet(NewName);
                    }
                } catch (Exception e) {
                    Utils.showToastLong(v.getContext(), e.getMessage());
                }
            }
        });
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.setSoftKeyboardVisibility(text, false);
                dialog.cancel();
            }
        });

        Utils.setSoftKeyboardShowHandler(text, dialog);
        dialog.show();
    }

    private void DeleteWallet() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.image45);
        builder.setTitle(R.string.DeleteWallet);
        builder.setMessage(String.format(getString(R.string.ConfirmDeleteWallet), ph.getWalletName()));
        builder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                // After the delete, ShowCurrentWallet finds the stored name missing and opens the
                // first remaining wallet, or the new-wallet screen when none are left.
                Wallet.Delete(LoginActivity.this, ph.getWalletName());
                ShowCurrentWallet();
            }
        });
        builder.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs off the UI thread through AndroidAnnotations; it reads Encryption.Current, so that must
     * already hold the key for the new wallet.
     */
    @Background
    public void CreateDatabase(String WalletName, Boolean CreateDefaultData, eEncryptionType encryptionType) {
        DataHelper data = new DataHelper(getApplicationContext(), Wallet.getWalletNameWithExtension(WalletName), true);
        if (CreateDefaultData) {
            data.CreateDefaultData();
        }

        // Set the default settings.
        eDataSetting.PASSWORDTYPE.saveSetting(DataHelper.Current.db(), String.valueOf(ePasswordType.TEXT.getValue()));
        Utils.setDataSettings(DataHelper.Current.db(), Encryption.Current, encryptionType);

        // The database is closed before AfterCreate reopens it on the UI thread to show the login
        // fragment.
        data.Close();
        AfterCreate(WalletName);
    }

    @UiThread
    void AfterCreate(String WalletName) {
        ActivateWallet(WalletName);
    }

    @Override
    public boolean CheckPassword(String Password) {
        boolean Match;

        // Reopens the current wallet database for this attempt; DataHelper.Current is used below
        // and closed before the result is acted on.
        new DataHelper(getApplicationContext(), ph.getWalletName(), true);
        eEncryptionType enc = getEncryptionType(DataHelper.Current.db());
        Encryption.Current = new Encryption(enc.getBitLength());
        Encryption.Current.setPassword(Password);
        Match = false;
        // The typed password is encrypted with a key built from itself and compared to the stored
        // PASSWORD setting, so only the right password yields the same text.
        String EncryptedPassword = Encryption.Current.encrypt(Password);

        Cursor c = DataHelper.Current.db().rawQuery("SELECT Value FROM Settings WHERE Name=?",
                new String[]{eDataSetting.PASSWORD.getName()});

        // When no PASSWORD row exists the attempt fails without adding to the wrong-attempt count.
        if (c.moveToFirst()) {
            if (c.getString(c.getColumnIndex("Value")).equals(EncryptedPassword)) {
                Match = true;
                IncorrectPasswordCount = 0;
            } else {
                IncorrectPasswordCount++;
                // The wipe test runs before the wait test, so it wins when both limits are
                // reached; with wait at 3 and wipe at 5, attempts 3 and 4 set the delay and
                // attempt 5 clears every wallet and ends the process.
                if (ph.getDeleteDataCheck() && IncorrectPasswordCount >= ph.getIncorrectAttemptsDelete()) {
                    CharSequence[] wallets = Wallet.getWalletNames(getApplicationContext());
                    for (CharSequence WalletName : wallets) {
                        SMSReceiver.ClearWallet(LoginActivity.this, WalletName.toString());
                    }

                    // Exit immediately after wiping all wallets
                    System.exit(0);

                } else if (ph.getDelayCheck() && IncorrectPasswordCount >= ph.getIncorrectAttemptsWait()) {
                    ph.setIsDelayed(true);
                }
            }
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        DataHelper.CloseCurrent();

        if (Match) {
            Login();
        } else {
            // The failed attempt clears the shared key, and checkDelay swaps in the wait screen if
            // this attempt set the delay flag.
            Encryption.Current = null; // drop the encryption object holding the password
            checkDelay();
        }

        return Match;
    }

    public static eEncryptionType getEncryptionType(SQLiteDatabase db)
    {
        // An unset setting defaults to the E128 key value; any stored value other than that key is
        // read as E256.
        return eDataSetting.ENCRYPTIONTYPE
                .getSetting(db, eEncryptionType.E128.getKeyValue())
                .equals(eEncryptionType.E128.getKeyValue()) ? eEncryptionType.E128 : eEncryptionType.E256;
    }

    private boolean checkDelay() {
        if (ph.getIsDelayed()) {
            // login is currently delayed
            doDelay();
            return true;
        }
        return false;
    }

    private void doDelay() {
        // The wait fragment gets the configured delay; its marker hides the whole menu until
        // EndDelay.
        FragWalletWait f = FragWalletWait.newInstance(ph.getPasswordDelay());
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragHolder, f, "Wait");
            ft.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }

        VisibleFragment = WAITWALLET;
        invalidateOptionsMenu();
    }

    /**
     * Public and run on the UI thread by AndroidAnnotations, so it can be called from another
     * thread; clearing the flag first lets ShowCurrentWallet open the wallet again.
     */
    @UiThread
    public void EndDelay()
    {
        ph.setIsDelayed(false);
        VisibleFragment = -1;

        invalidateOptionsMenu();

        ShowCurrentWallet();
    }

    private void Login() {
        Intent i = new Intent(getApplicationContext(), FolderListActivity_.class);
        // Opens the folder list at its root folder 0, with Login set to true.
        i.putExtra("FolderID", 0);
        i.putExtra("Login", true);
        i.putExtra("FolderName", getString(uk.co.zenlerix.dazdrive.R.string.app_name));

        int rc = ph.getRunCount();
        ph.setRunCount(rc+1);
        // The timestamp is saved before starting the folder list, so the ticker's last-login line
        // shows this login next time.
        WalletPrefsHelper.Current(getApplicationContext()).setLastLogin(Calendar.getInstance().getTimeInMillis());

        startActivity(i);
    }


    private void setupTimer() {
        // First tick after 3 seconds, then one every 3 seconds; each tick shows one message and
        // moves Value on.
        int delay = 3000;
        int period = 3000;

        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                try {
                    switch (Value) {
                        case 0:
                            ChangeTicker(Utils.getVersionName(getApplicationContext()));
                            Value = 1;
                            return;
                        case 1: {
                            // With no recorded last login this case falls into case 2, which only
                            // moves Value to 3, so one tick passes with no change.
                            if (WalletPrefsHelper.Current(getApplicationContext()).getLastLogin() != 0) {
                                DateFormat df = android.text.format.DateFormat.getLongDateFormat(getApplicationContext());
                                DateFormat tf = android.text.format.DateFormat.getTimeFormat(getApplicationContext());

                                String dateTimeText = df.format(WalletPrefsHelper.Current(getApplicationContext()).getLastLogin()) + " " + tf.format(WalletPrefsHelper.Current(getApplicationContext()).getLastLogin());

                                ChangeTicker(String.format(getString(R.string.LastLogin), dateTimeText));
                                Value = 2;
                                return;
                            }
                        }
                        case 2:
                            try {
                                Value = 3;
                                return;
                            } catch (Exception e) {
                                Value = 3;
                            }
                        // Shows the wallet's key length only when its database file exists; an
                        // exception here falls through to the default message on the same tick.
                        case 3: {
                            try {
                                String WalletName = Wallet.getWalletNameWithExtension(PrefsHelper.Current(getApplicationContext()).getWalletName());
                                File walletFile = getDatabasePath(WalletName);

                                if (walletFile.exists()) {
                                    // Opens the database only when none is available, for reading
                                    // the encryption setting.
                                    if (!DataHelper.IsAvailable()) {
                                        DataHelper.Current = new DataHelper(getApplicationContext(), PrefsHelper.Current(getApplicationContext()).getWalletName(), true);
                                    }

                                    int Bits = getEncryptionType(DataHelper.Current.db()).getBitLength();
                                    ChangeTicker(String.format(getString(R.string.EncMessage3), String.valueOf(Bits)));
                                }
                                Value = 4;
                                return;
                            } catch (Exception e) {
                                Value = 4;
                            }
                        }
                        default: {
                            // After wrong attempts with wipe enabled the remaining count is shown;
                            // for example, a limit of 5 and 2 wrong attempts shows 3. Either
                            // branch restarts the cycle at 0.
                            if (ph.getDeleteDataCheck() && IncorrectPasswordCount > 0) {
                                String ss = getString(R.string.AllDataWipe);
                                ss = String.format(ss, String.valueOf(ph.getIncorrectAttemptsDelete() - IncorrectPasswordCount));

                                ChangeTicker(ss);
                                Value = 0;
                            } else {
                                ChangeTicker(getString(R.string.Copyright));
                                Value = 0;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, delay, period);
    }

    /**
     * The timer calls this from its own thread; the annotation runs setText on the UI thread,
     * where the switcher fades the old text out and the new in.
     */
    @UiThread
    void ChangeTicker(String text) {
        txtInfo.setText(text);
    }

    private class TextViewFactory implements ViewSwitcher.ViewFactory {
        Context c;

        public TextViewFactory(Context c) {
            this.c = c;
        }

        /**
         * Called by the switcher for each child text view it needs; two lines give room for longer
         * ticker texts such as a date and time.
         */
        @Override
        public View makeView() {
            TextView iView = new TextView(c);
            iView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            iView.setBackgroundColor(c.getResources().getColor(R.color.Transparent));
            iView.setGravity(Gravity.CENTER);
            iView.setLines(2);
            return iView;
        }
    }

    /*
     * Sets up shake detection, which toggles the toolbar and menu
     */

    private void initialiseShake()  {
        // With the shake-bar preference on, the menu starts hidden until the first shake.
        ShowMenu = !ph.getShakeBar();
        sensor = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        LastShake = Calendar.getInstance().getTime().getTime();
        // For example, a sensitivity setting of 3 gives a threshold of 5 m/s².
        shakeSensitivity = ph.getShakeSensitivity() + 2;

        if (ph.getShakeMode()) {
            sensor.registerListener(mSensorListener, sensor.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            // Starting both readings at gravity keeps the first delta near zero for a phone at
            // rest.
            mAccel = 0.00f;
            mAccelCurrent = SensorManager.GRAVITY_EARTH;
            mAccelLast = SensorManager.GRAVITY_EARTH;
        }
    }


    private final SensorEventListener mSensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent se) {
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];

            mAccelLast = mAccelCurrent;
            // The magnitude removes orientation, so only changes in total acceleration count.
            mAccelCurrent = (float) Math.sqrt((double) (x * x + y * y + z * z));
            float delta = mAccelCurrent - mAccelLast;
            // The running value decays by a tenth per event and adds each change; at rest near
            // 9.81, a jump to 17 adds about 7.2, which passes a threshold of 5.
            mAccel = mAccel * 0.9f + delta;

            if (mAccel > shakeSensitivity) {
                // Shakes less than 1000 ms after the last accepted one are ignored, so one shake
                // does not toggle the menu several times.
                if (Calendar.getInstance().getTime().getTime() - LastShake > 1000) {
                    ShowMenu = !ShowMenu;

                    if (toolbar != null) {
                        toolbar.setVisibility(ShowMenu ? View.VISIBLE : View.GONE);
                    }

                    // Rebuilds the menu so it matches the new ShowMenu value; a failed vibration
                    // does not stop the toggle.
                    invalidateOptionsMenu();

                    try {
                        Utils.Vibrate(getApplicationContext());
                    } catch (Exception e) {

                    }
                    LastShake = Calendar.getInstance().getTime().getTime();
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // required method
        }
    };
}
