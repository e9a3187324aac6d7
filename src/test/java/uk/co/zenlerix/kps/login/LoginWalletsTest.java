/*
 * Runs the login screen's jobs under Robolectric. Each test starts the app through Main with the
 * LoginRun helpers, usually creates wallets through the new-wallet form, then acts as a user would
 * and checks the activity starts it took from the shadow application, fragments found by tag,
 * prefs and app statics such as Encryption.Current. setUp must reset those statics before each
 * test, and tearDown cancels the login tickers that start recorded. A few private helpers open a
 * wallet's database directly through DataHelper to count its items or store its password type,
 * closing the current helper each time so a later login opens the wallet afresh.
 */
package uk.co.zenlerix.kps.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.zenlerix.kps.App;
import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.folderlist.FolderListActivity_;
import uk.co.zenlerix.kps.folderlist.FragFolderList;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.IceHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.enums.eDataSetting;
import uk.co.zenlerix.kps.helpers.enums.ePasswordType;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.zenlerix.kps.login.LoginRun.*;

/** The login screen's jobs, driven from kps.Main as a user does. */
@RunWith(RobolectricTestRunner.class)
public class LoginWalletsTest {

    /**
     * Runs before each test so none sees a prefs helper, open wallet, encryption key or licence
     * flag left by an earlier test in the same JVM.
     */
    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * The login screens are never paused, so their ticker timers are cancelled here; otherwise
     * their threads outlive the test and inflate the Timer thread count that
     * newWalletFormChecksEntriesAndCreatesWallet compares against.
     */
    @After
    public void tearDown() {
        stopTickers();
    }

    /**
     * Formats one of the app's string resources with format arguments, e.g.
     * s(R.string.AllDataWipe, "9") is compared with the ticker's wipe warning.
     */
    private static String s(int id, Object... args) {
        return app().getString(id, args);
    }

    private static String subtitle(Activity a) {
        // The subtitle shows which wallet the login screen is for. String.valueOf turns a null
        // subtitle into "null", so a missing subtitle fails the assertion instead of throwing.
        return String.valueOf(((LoginActivity) a).getSupportActionBar().getSubtitle());
    }

    /** The class of the next activity the app started, or null. */
    private static String started() {
        // Takes only the oldest unread start off the queue. A bare started() call before an action
        // throws away one pending start, so the next assertion sees only what that action started.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An implicit intent, such as a chooser, has no component, so its action is returned
        // instead of a class name.
        return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
    }

    private static int cards(String wallet) {
        // The constructor is relied on to make this wallet DataHelper.Current, which the next line
        // reads.
        new DataHelper(app(), wallet, true);
        Cursor c = DataHelper.Current.db().rawQuery("SELECT COUNT(*) FROM Items", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        // Closing here keeps the count from leaving the wallet open as the current one for a later
        // login.
        DataHelper.CloseCurrent();
        return n;
    }

    /** What the change-password screen stores as the wallet's password type. */
    private static void setType(String wallet, ePasswordType type) {
        new DataHelper(app(), wallet, true);
        // The type is stored as its numeric value in text form in the wallet's own settings, which
        // the next login screen reads to choose its page.
        eDataSetting.PASSWORDTYPE.saveSetting(DataHelper.Current.db(), String.valueOf(type.getValue()));
        DataHelper.CloseCurrent();
    }

    // Job 1
    @Test
    public void newWalletFormChecksEntriesAndCreatesWallet() throws Exception {
        Activity a = start();
        // Baseline of live Timer threads with the login screen's ticker and the form's ticker both
        // running; the test's end checks the count dropped below it.
        long tickers = timers(); // the login screen's and the form's
        // Each call breaks one rule at a time: a two-letter name, a three-letter password, then
        // confirmations differing only in case. The returned message is the form's first
        // complaint.
        assertEquals(s(R.string.ShortWalletName), fill(a, "ab", "secret", "secret"));
        assertEquals(s(R.string.ShortPassword), fill(a, "Home", "abc", "abc"));
        assertEquals(s(R.string.SamePassword), fill(a, "Home", "secret", "secreT"));
        // Null means the create button shows, yet no wallet exists until it is pressed, as the
        // next line checks.
        assertNull(fill(a, "Home", "secret", "secret"));
        assertEquals(0, Wallet.getWalletNames(a).length);

        // True asks for sample data, which is why Home later holds more Items rows than Work.
        create(a, "Home", "secret", true);
        assertTrue(frag((LoginActivity) a, "TextLogin") instanceof FragLoginPassword);
        assertEquals("Home", subtitle(a));

        // Menu item 3 opens the new-wallet form again.
        select((LoginActivity) a, 3);
        // The duplicate check ignores case, so HOME clashes with Home.
        assertEquals(s(R.string.WalletExists), fill(a, "HOME", "secret", "secret"));
        create(a, "Work", "secret", false);
        assertEquals("[Home, Work]", Arrays.toString(Wallet.getWalletNames(a)));
        assertEquals("Work", subtitle(a));
        assertTrue(cards("Home") > cards("Work"));

        // A name typed with the extension is the wallet that opens, and its password logs in
        select((LoginActivity) a, 3);
        create(a, "Notes.db", "secret", false);
        // The typed ".db" extension is not part of the listed name, so Notes.db appears as Notes.
        assertEquals("[Home, Notes, Work]", Arrays.toString(Wallet.getWalletNames(a)));
        // A null field error means the password was accepted.
        assertNull(typePassword(a, "secret"));
        // Each form's ticker ended when the form left the screen
        for (int i = 0; i < 20 && timers() >= tickers; i++) Thread.sleep(50);
        assertTrue(timers() + " timers", timers() < tickers);
    }

    private static long timers() {
        // java.util.Timer names unnamed threads Timer-0, Timer-1 and so on; any other timer in the
        // JVM is counted too.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    // Job 2: text password
    @Test
    public void textPasswordOpensFolderListAndWrongOneSaysSo() {
        Activity a = start();
        create(a, "Home", "secret1", false);
        // Discards the start left by wallet creation so the null check below sees only the wrong
        // password's outcome.
        started();
        assertEquals(s(R.string.LoginPasswordIncorrect), String.valueOf(typePassword(a, "secret2")));
        assertNull(started());
        // A failed login leaves no encryption key in the static.
        assertNull(Encryption.Current);

        typePassword(a, "secret1");
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FolderListActivity_.class.getName(), i.getComponent().getClassName());
        // The folder list is told it was opened by a login through this extra.
        assertTrue(i.getBooleanExtra("Login", false));
        assertNotNull(Encryption.Current);
    }

    // Job 2: PIN pad, shuffled super PIN and pattern
    @Test
    public void pinSuperPinAndPatternLogins() throws Exception {
        Activity a = start();
        String pattern = "a!b3s(j1)"; // the fragments of the top row's three bulbs
        create(a, "Pat", pattern, false);
        // The Pin wallet is created with a text password and switched to PIN type afterwards, so
        // the next start shows the pin pad for it.
        addWallet((LoginActivity) a, "Pin", "1357");
        setType("Pin", ePasswordType.PIN);

        Activity pin = start();
        View pad = frag((LoginActivity) pin, "TextLogin").getView().findViewById(R.id.patternlock);
        started();
        // The fourth digit is wrong (8 for 7), so a toast is expected and nothing starts.
        pressKeys(pad, "1", "3", "5", "8", "ok");
        assertEquals(s(R.string.IncorrectPin), ShadowToast.getTextOfLatestToast());
        assertNull(started());
        pressKeys(pad, "1", "3", "5", "7", "ok");
        assertEquals(FolderListActivity_.class.getName(), started());

        setType("Pin", ePasswordType.SUPERPIN);
        Activity superPin = start();
        FragLoginSuperPin f = (FragLoginSuperPin) frag((LoginActivity) superPin, "TextLogin");
        assertEquals(1, f._id); // the shuffled pad
        // pressKeys looks keys up by value, so this works however the shuffled pad placed them.
        pressKeys(f.getView().findViewById(R.id.patternlock), "1", "3", "5", "7", "ok");
        assertEquals(FolderListActivity_.class.getName(), started());

        // Makes Pat the wallet the next start logs into.
        PrefsHelper.Current(app()).setWalletName("Pat");
        setType("Pat", ePasswordType.LOCKSCREEN);
        Activity lock = start();
        View grid = frag((LoginActivity) lock, "TextLogin").getView().findViewById(R.id.patternlock);
        // The grid is drawn first so it lays out its bulbs before the swipes.
        draw(grid);
        // Two bulbs out of the three in the pattern, so the login fails.
        swipe(grid, 0, 1);
        assertNull(started());
        // The wrong pattern flashes on a thread of its own for 500 ms, then clears and takes touches again
        java.lang.reflect.Field selected = grid.getClass().getDeclaredField("SelectedBulbs"), free = grid.getClass().getDeclaredField("_cantouch");
        selected.setAccessible(true);
        free.setAccessible(true);
        // Polls for up to 100 × 50 ms = 5 s until the flash has cleared the selection and touches
        // are accepted again.
        for (int i = 0; i < 100 && !(((java.util.List<?>) selected.get(grid)).isEmpty() && (Boolean) free.get(grid)); i++) Thread.sleep(50);
        swipe(grid, 0, 1, 2);
        assertEquals(FolderListActivity_.class.getName(), started());
    }

    /** Swipes along the top row of the 3x3 grid through the given columns. */
    private static void swipe(View grid, int... columns) {
        // A cell is a third of the grid's width, and a sixth of its height is the middle of the
        // top row. For a 300 × 300 grid the swipe runs at y = 50 through x = 50, 150 and 250.
        float cell = grid.getWidth() / 3f, y = grid.getHeight() / 6f;
        // The press always starts in the first column, whatever columns[0] is.
        touch(grid, MotionEvent.ACTION_DOWN, cell / 2, y);
        for (int col : columns) touch(grid, MotionEvent.ACTION_MOVE, cell * col + cell / 2, y);
        // Lifts at the last given column; an empty columns array would throw here.
        touch(grid, MotionEvent.ACTION_UP, cell * columns[columns.length - 1] + cell / 2, y);
        AppRun.idle();
    }

    // Job 3: wait screen after pIAW wrong entries (only with the delay setting on), wipe of every wallet after pAttDel (then exit)
    @Test
    public void wrongEntriesGiveWaitThenWipeAllWallets() throws Exception {
        // Wait after 2 wrong entries with a delay of 1, wipe enabled after 4 attempts, and pDC off
        // to begin with.
        pref("pIAW", "2");
        pref("pDelay", "1");
        pref("pDelData", true);
        pref("pAttDel", "4");
        pref("pDC", false);
        Activity a = start();
        create(a, "Home", "secret1", false);
        addWallet((LoginActivity) a, "Work", "secret2");
        // A value in workprefs lets the end of the test check that the wipe clears those prefs
        // too.
        app().getSharedPreferences("workprefs", Context.MODE_PRIVATE).edit().putLong("LL", 1L).commit();

        typePassword(a, "bad1");
        assertEquals(s(R.string.LoginPasswordIncorrect), String.valueOf(typePassword(a, "bad2")));
        // Two wrong entries with pDC off show no wait page.
        assertNull("no wait with the delay off", frag((LoginActivity) a, "Wait"));
        assertTrue(frag((LoginActivity) a, "TextLogin").isAdded());
        pref("pDC", true);
        // The third wrong entry, now with pDC on, brings up the wait fragment.
        typePassword(a, "bad3");
        assertTrue(frag((LoginActivity) a, "Wait") instanceof FragWalletWait);
        // The toolbar menu is emptied while the wait shows.
        assertEquals(0, ((LoginActivity) a).toolbar.getMenu().size());
        // Polls for up to 50 × 100 ms = 5 s, idling the main looper each time so the delay's end
        // can be handled there.
        for (int i = 0; i < 50 && PrefsHelper.Current(app()).getIsDelayed(); i++) {
            Thread.sleep(100);
            AppRun.idle();
        }
        assertFalse("login page back after the delay", PrefsHelper.Current(app()).getIsDelayed());
        assertNull(frag((LoginActivity) a, "Wait"));
        assertTrue(frag((LoginActivity) a, "TextLogin").isAdded());
        // Waiting wipes nothing: both wallets are still there.
        assertEquals(2, Wallet.getWalletNames(a).length);

        // The fourth wrong entry wipes and calls System.exit(0), which this security manager turns into an exception.
        SecurityManager trap = new SecurityManager() {
            // Both checkPermission overrides allow everything, so installing and later removing
            // this manager works and only checkExit throws.
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        };
        System.setSecurityManager(trap);
        try {
            // The fourth wrong entry reaches pAttDel, so the wipe runs and the exit is caught as a
            // SecurityException.
            typePassword(a, "bad4");
            fail("no exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Removed in finally so no later test runs under the trap.
            System.setSecurityManager(null);
        }
        assertEquals(0, Wallet.getWalletNames(a).length);
        // The wipe also cleared workprefs, including LL written above.
        assertTrue(app().getSharedPreferences("workprefs", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    // Job 4
    @Test
    public void menuAddsChangesRenamesDeletesWalletsAndSendsLog() {
        LoginActivity a = (LoginActivity) start();
        create(a, "Home", "secret1", false);
        // Item 2 is absent while only one wallet exists.
        assertNull(menu(a, 2));
        addWallet(a, "Work", "secret2");
        // A new intent naming a wallet (as an alarm's notification does) opens that wallet's login
        AppRun.controller(a).pause().newIntent(new Intent(a, LoginActivity_.class).putExtra("Wallet", "Home")).resume();
        AppRun.idle();
        assertEquals("Home", subtitle(a));

        select(a, 2);
        // Picks the list dialog's first entry; the subtitle stays Home.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppRun.idle();
        assertEquals("Home", subtitle(a));

        select(a, 4);
        Dialog d = ShadowDialog.getLatestDialog();
        EditorInfo keyboard = new EditorInfo();
        // Asking the field for an input connection fills the EditorInfo with the keyboard type it
        // requests.
        d.findViewById(R.id.cardName).onCreateInputConnection(keyboard);
        // The mask keeps only the input class bits, ignoring any flags.
        assertEquals("a text keyboard", InputType.TYPE_CLASS_TEXT, keyboard.inputType & InputType.TYPE_MASK_CLASS);
        ((EditText) d.findViewById(R.id.cardName)).setText("Family");
        d.findViewById(R.id.btn_ok).performClick();
        AppRun.idle();
        assertEquals("[Family, Work]", Arrays.toString(Wallet.getWalletNames(a)));
        assertEquals("Family", subtitle(a));

        select(a, 5);
        // Confirming the delete removes the current wallet, and the screen moves to Work.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals("[Work]", Arrays.toString(Wallet.getWalletNames(a)));
        assertEquals("Work", subtitle(a));
        pref("pAllowDeleteWallet", false);
        // menu() rebuilds the options menu, so the pref change takes effect at once.
        assertNull(menu(a, 5));

        started();
        // Item 7 starts a chooser, and the ACTION_SEND intent inside it is read from EXTRA_INTENT.
        select(a, 7);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("KPS Bug Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // Job 5
    @Test
    public void iceUserLogsInToIceFolder() {
        Activity a = start();
        create(a, "Home", "secret1", false);
        // With no ICE user saved the ICE button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btn_ice).getVisibility());
        typePassword(a, "secret1");
        IceHelper.SaveUser(app(), "Alice", "alice1", ePasswordType.TEXT.getValue());
        Utils.ResetToLogin(null);
        // Drops the starts left by the login and the reset so the next start is seen alone.
        drain();

        Activity login = start();
        started();
        View ice = login.findViewById(R.id.btn_ice);
        assertEquals(View.VISIBLE, ice.getVisibility());
        ice.performClick();
        // The ICE button shows a popup listing saved users; the user saved above is picked by
        // name.
        clickPopup("Alice");
        IceLoginActivity_ iceLogin = (IceLoginActivity_) AppRun.follow(login);
        View page = frag(iceLogin, "IceLogin").getView();
        ((EditText) page.findViewById(R.id.txtLoginPassword)).setText("alice1");
        page.findViewById(R.id.btnLoginOK).performClick();
        AppRun.idle();
        // A successful ICE login shows the folder list under the RootFolder tag.
        assertTrue(frag(iceLogin, "RootFolder") instanceof FragFolderList);
        assertNotNull(Encryption.Current);
    }

    /** Takes the ticker's task instead of running it every 3 s. */
    static class TickTimer extends Timer {
        TimerTask task;
        /**
         * Only this overload is caught; the test then runs the stored task by hand so each tick
         * happens at once and in order.
         */
        @Override public void scheduleAtFixedRate(TimerTask t, long delay, long period) { task = t; }
    }

    // Job 6: ticker
    @Test
    public void tickerShowsVersionLastLoginKeySizeAndWipeWarning() {
        Activity first = start();
        create(first, "Home", "secret1", false);
        // Completes a login on Home before the ticker's screen opens, so there is a last login to
        // show.
        typePassword(first, "secret1");
        // With the wipe setting on, the ticker includes the wipe warning.
        pref("pDelData", true);

        // Stopping at onCreate lets the timer be replaced before onResume schedules the ticker on
        // it.
        ActivityController<LoginActivity_> c = created();
        TickTimer t = new TickTimer();
        c.get().timer = t;
        LoginActivity a = shown(c);
        typePassword(a, "bad");
        final List<String> set = new ArrayList<>();
        android.widget.TextSwitcher ticker = (android.widget.TextSwitcher) a.findViewById(R.id.txtInfo);
        // A TextSwitcher alternates between two child TextViews, so both are watched to catch
        // every text shown.
        for (int k = 0; k < 2; k++) ((TextView) ticker.getChildAt(k)).addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence x, int st, int n, int after) { }
            public void onTextChanged(CharSequence x, int st, int before, int n) { }
            public void afterTextChanged(android.text.Editable x) { set.add(x.toString()); }
        });
        for (int i = 0; i < 5; i++) {
            t.task.run();
            AppRun.idle();
        }
        // Version, last login, (a tick with no change), key size, then the wipe warning
        assertEquals(4, set.size());
        assertEquals("3.4.21", set.get(0));
        assertTrue(set.get(1), set.get(1).startsWith("Last login: ") && set.get(1).length() > 20);
        // The key size shown is 256 or 128 bits, depending on Utils.Is256BitInstalled.
        assertEquals(s(R.string.EncMessage3, Utils.Is256BitInstalled(a) ? "256" : "128"), set.get(2));
        assertEquals(s(R.string.AllDataWipe, "9"), set.get(3));
    }

    /** The application with the billing service present: Robolectric binds it, and App asks the stand-in. */
    public static class BillingApp extends App {
        @Override
        public void onCreate() {
            ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
            // The service and its bind action are registered before super.onCreate so App finds
            // the service when it binds.
            shadowOf(getPackageManager()).addServiceIfNotPresent(billing);
            shadowOf(getPackageManager()).addIntentFilterForService(billing,
                    new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
            super.onCreate();
        }
    }

    // Job 6: intro, what's new and trial pop-ups; the licence button asks the billing stand-in (unpaid)
    @Test
    @Config(application = BillingApp.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // texts measured as drawn
    public void introWhatsNewAndTrialPopups() throws Exception {
        Activity a = start();
        assertTrue(popupTexts().contains(s(R.string.IntroHeader)));
        assertPopupShowsAll();
        // The intro's button leads to the what's new pop-up.
        clickPopup(s(R.string.LetMeGetOnWithIt));
        assertTrue(popupTexts().contains(s(R.string.WhatsNew)));
        assertPopupShowsAll();
        clickPopup(s(R.string.DontShowAgain));
        assertTrue(popupTexts().isEmpty());

        create(a, "Home", "secret1", false);
        // Three successful logins, after which the next start is expected to show the trial
        // pop-up.
        for (int i = 0; i < 3; i++) typePassword(a, "secret1");
        drain(); // the folder lists the logins opened
        start();
        assertTrue(popupTexts().contains(s(R.string.TrialVersion)));
        assertPopupShowsAll();
        // Set only because BillingApp registered the billing service.
        assertNotNull(App.mService);
        clickPopup(s(R.string.InstallLicense));
        assertEquals(s(R.string.RedirectToPlayStore), ShadowToast.getTextOfLatestToast());
        // Pressing the licence button does not license the app.
        assertFalse(Utils.IsLicensed());
    }

    // Job 7
    @Test
    public void shakeTogglesToolbar() throws Exception {
        // The accelerometer is added before the login screen starts, so it is there when the
        // screen registers its listener.
        Sensor acc = accelerometer();
        LoginActivity a = (LoginActivity) start();
        create(a, "Home", "secret1", false);
        View bar = a.findViewById(R.id.toolbar);
        for (int round = 0; round < 2; round++) {
            shake(a, acc);
            // The first shake hides the toolbar, the second shows it again.
            assertEquals(round == 0 ? View.GONE : View.VISIBLE, bar.getVisibility());
            // While the toolbar is hidden its menu lacks item 3.
            assertEquals(round == 0, menu(a, 3) == null);
        }
    }

    private static Sensor accelerometer() {
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(acc);
        return acc;
    }

    private static void shake(Activity a, Sensor acc) throws Exception {
        SensorManager own = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        Thread.sleep(1100); // shakes less than a second apart count once
        // Rest, a jump to 20 on z, then rest again: one shake, sent to the listeners on the
        // activity's own SensorManager.
        for (float[] v : new float[][]{{0f, 0f, 9.81f}, {0f, 0f, 20f}, {0f, 0f, 9.81f}}) {
            shadowOf(own).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, v).build());
        }
        AppRun.idle();
    }

    // Job 2, Job 7: a PIN pad whose width (288dp = 383 px at tvdpi) is no multiple of 3, grown by a shake that hides the toolbar
    @Test
    @Config(qualifiers = "tvdpi")
    public void pinPadKeysFillTheirCellsAtAnyWidthAndAfterResize() throws Exception {
        Sensor acc = accelerometer();
        create(start(), "Pin", "1357", false);
        setType("Pin", ePasswordType.PIN);
        LoginActivity a = (LoginActivity) start();
        View pad = frag(a, "TextLogin").getView().findViewById(R.id.patternlock);
        draw(pad);
        // Height before the shake, so the test can check that hiding the toolbar made the pad
        // taller.
        int height = pad.getHeight();
        shake(a, acc);
        assertTrue(pad.getHeight() > height);
        started();
        // Key cells in row order on a 3 × 4 grid.
        List<String> cells = Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "cancel", "0", "ok");
        for (String key : new String[]{"1", "3", "5", "7", "ok"}) {
            int i = cells.indexOf(key);
            // Touches each cell's centre by arithmetic rather than the pad's own key list. For 7
            // at index 6: column 0 and row 2, so x = 0.5 × 383 / 3 ≈ 63.8 and y = 2.5 × height /
            // 4.
            touch(pad, MotionEvent.ACTION_DOWN, (i % 3 + 0.5f) * pad.getWidth() / 3, (i / 3 + 0.5f) * pad.getHeight() / 4);
            AppRun.idle();
        }
        assertEquals(FolderListActivity_.class.getName(), started());
    }

    // Job 8
    @Test
    public void leavingPastTimeoutReturnsToLogin() throws Exception {
        // A timeout of 2000, which the 2.2 s sleep below exceeds while the short stop before it
        // does not.
        pref("pGrace", "2000");
        Activity a = start();
        create(a, "Home", "secret1", false);
        started();
        typePassword(a, "secret1");
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<FolderListActivity_> c =
                org.robolectric.Robolectric.buildActivity(FolderListActivity_.class, open).setup();
        AppRun.idle();
        started();

        c.pause().stop();
        c.restart().start().resume();
        AppRun.idle();
        assertNull("back within the timeout", started());

        c.pause().stop();
        // 2200 ms away passes the 2000 timeout, so resuming sends the user back to the login
        // screen.
        Thread.sleep(2200);
        c.restart().start().resume();
        AppRun.idle();
        assertEquals(LoginActivity_.class.getName(), started());
        // Returning to login also clears the encryption key.
        assertNull(Encryption.Current);
    }
}
