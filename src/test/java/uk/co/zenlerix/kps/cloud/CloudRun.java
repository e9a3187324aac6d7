package uk.co.zenlerix.kps.cloud;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.viewpagerindicator.TitlePageIndicator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.Main;
import uk.co.zenlerix.kps.backup.BackupActivity_;
import uk.co.zenlerix.kps.filedialog.FileSystemItem;
import uk.co.zenlerix.kps.folderlist.FolderListActivity_;
import uk.co.zenlerix.kps.folderlist.FragFolderList;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.login.LoginActivity_;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the cloud backup jobs from the start: a wallet, its login, the Backup/Restore screen and its tabs. */
final class CloudRun {
    static final String WALLET = "Home";
    static final String PASSWORD = "secret1";
    /** Pager positions, in the order BackupActivity adds the pages. */
    static final int GDRIVE = 0, DROPBOX = 1, SKYDRIVE = 2;

    /** The request an activity started for a result, and the screen that answers it. */
    static final class Pending {
        final Activity from;
        final Intent intent;
        final Activity screen;

        Pending(Activity from, Intent intent, Activity screen) {
            this.from = from;
            this.intent = intent;
            this.screen = screen;
        }

        /** Hands the answering screen's result back to the activity that asked. */
        void answer() {
            answer(shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }

        void answer(int resultCode, Intent data) {
            shadowOf(from).receiveResult(intent, resultCode, data);
            AppRun.idle();
        }
    }

    private CloudRun() {
    }

    /** Creates the wallet and logs in; returns the screen the login leads to. */
    static Activity login() throws Exception {
        // The app keeps these in static fields, which outlive the previous test's application.
        Field prefs = PrefsHelper.class.getDeclaredField("_current");
        prefs.setAccessible(true);
        prefs.set(null, new PrefsHelper(RuntimeEnvironment.getApplication()));
        WalletPrefsHelper.ClearCurrent();
        DataHelper.CloseCurrent();
        DataHelper.Current = null;
        AppRun.runBackgroundInline();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(Main.class).setup();
        ActivityController<LoginActivity_> lc = Robolectric.buildActivity(LoginActivity_.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        AppRun.idle();
        Activity login = lc.get();
        type(login, R.id.txtWalletName, WALLET);
        type(login, R.id.txtPassword, PASSWORD);
        type(login, R.id.txtConfirmPassword, PASSWORD);
        login.findViewById(R.id.btnCreateWallet).performClick();
        AppRun.idle();
        type(login, R.id.txtLoginPassword, PASSWORD);
        login.findViewById(R.id.btnLoginOK).performClick();
        // Leaving the login screen pauses it, as Android does, which stops its ticker timer.
        lc.pause();
        return AppRun.follow(login);
    }

    /** Logs in and opens Backup/Restore from the folder list menu. */
    static ActivityController<BackupActivity_> openBackup() throws Exception {
        FolderListActivity_ list = (FolderListActivity_) login();
        FragFolderList folders = list.getCurrentFragment();
        MenuItem backup = null;
        for (int i = 0; i < list.getToolbar().getMenu().size(); i++) {
            MenuItem m = list.getToolbar().getMenu().getItem(i);
            if (list.getString(R.string.BackupRestore).equals(String.valueOf(m.getTitle()))) backup = m;
        }
        assertNotNull(backup);
        folders.onOptionsItemSelected(backup);
        Intent next = shadowOf(list).getNextStartedActivity();
        ActivityController<BackupActivity_> c = Robolectric.buildActivity(BackupActivity_.class, next).setup();
        AppRun.idle();
        return c;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps the page title, choosing backup or restore, and presses the page's OK button. */
    static Fragment pressOK(BackupActivity_ ba, int position, boolean restore) {
        ((TitlePageIndicator) ba.findViewById(R.id.title)).setCurrentItem(position);
        AppRun.idle();
        ViewPager pager = (ViewPager) ba.findViewById(R.id.pager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        View v = page.getView();
        v.findViewById(restore ? R.id.rdoRestore : R.id.rdoBackup).performClick();
        v.findViewById(R.id.btnOK).performClick();
        AppRun.idle();
        return page;
    }

    /** Opens the activity that {@code from} started for a result. */
    static Pending opened(Activity from) {
        ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(r);
        Activity screen = r.intent.getComponent() == null ? null : AppRun.launch(r.intent);
        return new Pending(from, r.intent, screen);
    }

    /** Picks the menu item the activity builds for its options menu, as a tap on it does. */
    static void menu(Activity a, int itemId) {
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        a.onOptionsItemSelected(m.findItem(itemId));
        AppRun.idle();
    }

    /** Taps the row of the file dialog's list whose text is {@code name}. */
    static void tapRow(Activity dialog, String name) {
        ListView list = (ListView) dialog.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FileSystemItem) list.getAdapter().getItem(i)).getItemName().equals(name)) {
                shadowOf(list).performItemClick(i);
                AppRun.idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Adds a row to a wallet file, so a restore of it can be told. */
    static void mark(File wallet) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(wallet.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues v = new ContentValues();
        v.put("Name", "Marker");
        v.put("Value", "restored");
        db.insert("Settings", null, v);
        db.close();
    }

    /** The wallet holds the row mark() added. */
    /** The remote copy gains a row; restoring it from the tab's dialog brings that row into the wallet. */
    static void restoreMarkedCopy(BackupActivity_ ba, int tab, File remote) throws Exception {
        mark(remote);
        pressOK(ba, tab, true);
        Pending load = opened(ba);
        tapRow(load.screen, remote.getName());
        load.answer();
        org.junit.Assert.assertEquals(ba.getString(R.string.bk_Restored), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertMarked(wallet(ba));
    }

    static void assertMarked(File wallet) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(wallet.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cur = db.rawQuery("SELECT Value FROM Settings WHERE Name=?", new String[]{"Marker"});
        assertTrue(cur.moveToFirst());
        cur.close();
        db.close();
    }

    static File wallet(Activity a) {
        return a.getDatabasePath(WALLET + ".db");
    }
}
