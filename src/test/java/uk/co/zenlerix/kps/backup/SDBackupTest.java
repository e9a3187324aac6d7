/*
 * Robolectric tests of SD card backup and restore. Each test logs in, opens the backup screen and
 * selects the SD tab. There, Backup or Restore starts a file-dialog activity, which is driven
 * through BackupRun: new folder, tap, long press, OK. The dialog's result is then handed back to
 * the backup screen through BackupRun.answer. The tests check backup file names and the number of
 * backups kept, a backup path that is a plain file, that a restore replaces the wallet database,
 * and that a restore with another theme or password sends the user to log in.
 */
package uk.co.zenlerix.kps.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.backup.sd.FragSD;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.enums.eEncryptionType;
import uk.co.zenlerix.kps.login.LoginActivity_;
import uk.co.zenlerix.kps.helpers.base.ActionBarListActivity;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** SD card backup and restore through the file dialog. */
@RunWith(RobolectricTestRunner.class)
public class SDBackupTest {
    /**
     * Position of the SD tab in the backup screen's pager; tabs 0 to 2 come before it.
     */
    static final int SD_TAB = 3;

    @Before
    public void mountCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Presses Backup on the SD tab and returns the file dialog it opens. */
    static ActionBarListActivity startBackup(BackupActivity_ backup, FragSD sd) {
        BackupRun.press(sd, R.id.rdoBackup);
        // The file dialog is the activity the backup screen started, launched here so it can be
        // driven.
        return (ActionBarListActivity) BackupRun.openStarted(backup);
    }

    /** Presses Restore on the SD tab, taps the file in the dialog and hands the choice back. */
    static void restore(BackupActivity_ backup, FragSD sd, String file) {
        BackupRun.press(sd, R.id.rdoRestore);
        ActionBarListActivity dialog = (ActionBarListActivity) BackupRun.openStarted(backup);
        BackupRun.tap(dialog, file);
        // Tapping the file only chooses it. The restore runs once the dialog's result reaches the
        // backup screen.
        BackupRun.answer(backup, dialog);
    }

    static File backupFolder() {
        // The backup root folder on external storage, the same one the auto-backup tests list.
        return new File(Environment.getExternalStorageDirectory(), "Zenlerix Backup Data");
    }

    static File wallet() {
        return RuntimeEnvironment.getApplication().getDatabasePath("Home.db");
    }

    static void ok(BackupActivity_ backup, Activity dialog) {
        // OK is an item in the dialog's menu, not a button. Its result must still be handed back
        // for the backup to run.
        BackupRun.clickMenu(dialog, dialog.getString(R.string.OK));
        BackupRun.answer(backup, dialog);
    }

    @Test
    public void backupGoesToNewFolderAndKeepsTheNewest() {
        Activity list = BackupRun.login();
        // Keeps at most two backups.
        BackupRun.walletPrefs().edit().putString("sdmaxbk", "2").commit();
        BackupActivity_ backup = BackupRun.open(list);
        FragSD sd = BackupRun.tab(backup, SD_TAB, FragSD.class);
        // The last-backup text before any backup, compared after the first one to show that it
        // changed.
        String never = BackupRun.text(sd.getView(), R.id.txtLastBackup);

        ActionBarListActivity dialog = startBackup(backup, sd);
        BackupRun.newFolder(dialog, "Old");
        BackupRun.tap(dialog, "../");
        // Goes back up and long-presses the folder just made; the first context-menu entry removes
        // it.
        BackupRun.longPress(dialog, "Old");
        File data = backupFolder();
        assertFalse(new File(data, "Old").exists());
        BackupRun.newFolder(dialog, "Keys");
        // OK saves into Keys, the folder the dialog is in after creating it.
        ok(backup, dialog);

        File keys = new File(data, "Keys");
        String[] first = keys.list();
        assertEquals(1, first.length);
        // Expected name: "Home-", then two digits, three word characters and four two-digit groups
        // separated by hyphens, ending in ".bak".
        assertTrue(first[0], first[0].matches("Home-\\d\\d-\\w{3}-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.bak"));
        assertNotEquals(never, BackupRun.text(sd.getView(), R.id.txtLastBackup));

        // The next dialogs start in Keys; with two kept, the first backup goes.
        ok(backup, startBackup(backup, sd));
        ok(backup, startBackup(backup, sd));
        String[] kept = keys.list();
        // Three backups in total with a limit of two leaves two files, and the first one is gone.
        assertEquals(2, kept.length);
        assertFalse(Arrays.asList(kept).contains(first[0]));
    }

    /** A backup folder that has become a file lists nothing: the dialog stays open and goes up from it. */
    @Test
    public void backupFolderThatIsAFileListsNothing() throws Exception {
        Activity list = BackupRun.login();
        File keys = new File(Environment.getExternalStorageDirectory(), "Keys");
        // A plain file named Keys is created at the storage root and set as the backup path.
        assertTrue(keys.createNewFile());
        BackupRun.walletPrefs().edit().putString("pSDPath", keys.getPath()).commit();
        BackupActivity_ backup = BackupRun.open(list);
        ActionBarListActivity dialog = startBackup(backup, BackupRun.tab(backup, SD_TAB, FragSD.class));
        assertFalse(dialog.isFinishing());
        // The only row is "../", since a file has nothing to list.
        assertEquals(1, dialog.getListView().getCount());
        BackupRun.tap(dialog, "../");
        // After going up, the storage root is listed; row fails if the backup folder is not among
        // its entries.
        BackupRun.row(dialog, "Zenlerix Backup Data");
    }

    @Test
    public void restoreBringsBackTheBackedUpWallet() {
        BackupActivity_ backup = BackupRun.open();
        FragSD sd = BackupRun.tab(backup, SD_TAB, FragSD.class);
        ok(backup, startBackup(backup, sd));
        String bak = backupFolder().list()[0];
        // A Settings row written straight into the live wallet after the backup; the restore must
        // remove it.
        ContentValues mark = new ContentValues();
        mark.put("Name", "MARK");
        mark.put("Value", "changed after the backup");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(wallet().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.insert("Settings", null, mark);
        db.close();

        restore(backup, sd, bak);

        assertEquals(backup.getString(R.string.bk_Restored), ShadowToast.getTextOfLatestToast());
        assertFalse(backup.isFinishing());
        db = SQLiteDatabase.openDatabase(wallet().getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // No MARK row remains, so the database now matches the backup.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Settings", "Name=?", new String[]{"MARK"}));
        db.close();
    }

    /** A restored wallet with another theme, or another password, sends the user to log in. */
    @Test
    public void restoreOfOtherThemeOrPasswordGoesToLogin() throws Exception {
        BackupActivity_ backup = BackupRun.open();
        FragSD sd = BackupRun.tab(backup, SD_TAB, FragSD.class);
        ok(backup, startBackup(backup, sd));
        File bak = backupFolder().listFiles()[0];
        File other = new File(backupFolder(), "Other.db");
        Files.copy(bak.toPath(), other.toPath());
        // The copy's stored settings are rewritten with a 128-bit encryption under another
        // password, so it restores as a wallet with a different password.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(other.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        Encryption enc = new Encryption(128);
        enc.setPassword("other");
        Utils.setDataSettings(db, enc, eEncryptionType.E128);
        db.close();

        // Changing the current theme makes the untouched backup differ in theme from the running
        // wallet.
        WalletPrefsHelper.Current(backup).setCurrentTheme("Green");
        restore(backup, sd, bak.getName());
        assertEquals(backup.getString(R.string.ThemeChanged), ShadowToast.getTextOfLatestToast());
        Activity login = AppRun.follow(backup);
        assertTrue(login instanceof LoginActivity_);

        // Logging in again with the original password reaches the backup screen for the second
        // restore.
        backup = BackupRun.open(BackupRun.enter(login, BackupRun.PASSWORD));
        sd = BackupRun.tab(backup, SD_TAB, FragSD.class);
        restore(backup, sd, "Other.db");
        // Restoring the copy with the other password shows its own message and also leads to the
        // login screen.
        assertEquals(backup.getString(R.string.RestorePassDiff), ShadowToast.getTextOfLatestToast());
        assertTrue(AppRun.follow(backup) instanceof LoginActivity_);
    }
}
