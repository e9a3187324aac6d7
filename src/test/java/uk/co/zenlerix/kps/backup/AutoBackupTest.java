/*
 * Robolectric tests of automatic backup and of the backup reminder. With the auto-backup
 * preferences on, pausing the folder list or the backup screen schedules one alarm at the set
 * number of minutes. Firing that alarm's PendingIntent writes an SD backup or a Dropbox upload
 * only after the data-changed flag is set. Dropbox storage is pointed at a temporary folder
 * through the "dropbox.root" system property. Other tests check the reminder pop-up against the
 * run count and backup age, and the last-backup time shown on each backup tab. Each test starts
 * from AppRun.reset with external storage mounted and logs in through BackupRun.
 */
package uk.co.zenlerix.kps.backup;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.backup.drive.FragGDrive;
import uk.co.zenlerix.kps.backup.dropbox.FragDropbox;
import uk.co.zenlerix.kps.backup.sd.FragSD;
import uk.co.zenlerix.kps.backup.skydrive.FragSkyDrive;
import uk.co.zenlerix.kps.backup.wifi.FragWiFi;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The auto backup alarm, the backup reminder and the last backup times. */
@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {
    /**
     * 86,400,000 ms. It is a long, so products such as 8 * DAY stay in long arithmetic.
     */
    static final long DAY = 24 * 3600 * 1000L;

    @Before
    public void mountCard() {
        // Resetting before each test keeps wallets, preferences and screens from an earlier test
        // out of this one. Mounting the card makes the external storage directory usable for SD
        // backups.
        AppRun.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    static File[] backups() {
        // listFiles gives null when the backup folder does not exist yet, so that case counts as
        // zero backups.
        File[] f = new File(Environment.getExternalStorageDirectory(), "Zenlerix Backup Data").listFiles();
        return f == null ? new File[0] : f;
    }

    @Test
    public void leavingWithAutoBackupOnSetsAlarmThatWritesSDBackup() throws Exception {
        Activity list = BackupRun.login();
        Instrumentation system = ActivityThread.currentActivityThread().getInstrumentation();
        system.callActivityOnPause(list);
        // Auto backup is off here, so a pause schedules nothing.
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        system.callActivityOnResume(list);
        // Both preferences are stored as strings, and the delay is in minutes. commit writes them
        // before the pause reads them.
        BackupRun.walletPrefs().edit().putBoolean("pAutoSD", true).putString("pAutoSDDelay", "15").commit();
        long left = System.currentTimeMillis();
        system.callActivityOnPause(list);
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
        assertEquals(1, set.size());
        ShadowAlarmManager.ScheduledAlarm alarm = set.get(0);
        // The trigger must lie within a minute of the pause time plus 15 minutes. For example,
        // leaving at T expects T + 900,000 ms, give or take 60,000.
        assertTrue(Math.abs(alarm.triggerAtTime - left - 15 * 60000L) < 60000L);

        // Nothing changed since the last backup: the alarm writes none.
        alarm.operation.send(RuntimeEnvironment.getApplication(), 0, null);
        AppRun.idle();
        assertEquals(0, backups().length);

        // Once the data-changed flag is set, the same alarm writes one file named after the
        // wallet. It also stores a last SD time no earlier than the pause and clears the flag.
        WalletPrefsHelper.Current(list).setDataChanged(true);
        alarm.operation.send(RuntimeEnvironment.getApplication(), 0, null);
        AppRun.idle();
        assertEquals(1, backups().length);
        assertTrue(backups()[0].getName().startsWith("Home-"));
        assertTrue(WalletPrefsHelper.Current(list).getLastSDBackup() >= left);
        assertFalse(WalletPrefsHelper.Current(list).getDataChanged());
    }

    @Rule
    public TemporaryFolder dropbox = new TemporaryFolder();

    /** Dropbox linked through the app's sign-in: leaving sets its alarm, which uploads the changed wallet. */
    @Test
    public void leavingWithAutoDropboxOnSetsAlarmThatUploads() throws Exception {
        System.setProperty("dropbox.root", dropbox.getRoot().getPath());
        Activity list = BackupRun.login();
        BackupRun.walletPrefs().edit().putBoolean("pAutoDB", true).putString("pAutoDBDelay", "20")
                .putString("pDBPath", "/Backups").commit();
        BackupActivity_ backup = BackupRun.open(list);
        // Tab 1 is the Dropbox tab. Pressing Backup there goes through the sign-in screen, after
        // which the wallet holds a non-empty Dropbox key.
        BackupRun.press(BackupRun.tab(backup, 1, FragDropbox.class), R.id.rdoBackup);
        AppRun.over(backup); // the sign-in screen
        assertTrue(WalletPrefsHelper.Current(backup).getDropboxKey().length() > 0);

        long left = System.currentTimeMillis();
        ActivityThread.currentActivityThread().getInstrumentation().callActivityOnPause(backup);
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
        assertEquals(1, set.size());
        assertTrue(Math.abs(set.get(0).triggerAtTime - left - 20 * 60000L) < 60000L);

        WalletPrefsHelper.Current(backup).setDataChanged(true);
        // Sent from this run's app: Robolectric keeps the PendingIntent, with its app, from an earlier test.
        set.get(0).operation.send(RuntimeEnvironment.getApplication(), 0, null);
        AppRun.idle();
        // Searches the whole temporary tree for a file ending in Backups/Home.db, skipping
        // revision copies. get() fails the test if no upload exists.
        Path up = Files.walk(dropbox.getRoot().toPath())
                .filter(f -> f.endsWith("Backups/Home.db") && !f.toString().contains(".revisions")).findFirst().get();
        // The upload must equal the local wallet database byte for byte.
        assertArrayEquals(Files.readAllBytes(backup.getDatabasePath("Home.db").toPath()), Files.readAllBytes(up));
        assertTrue(WalletPrefsHelper.Current(backup).getLastDropboxBackup() >= left);
        System.clearProperty("dropbox.root");
    }

    /** The texts of the reminder pop-up if one is showing, after closing it with its OK button. */
    static List<String> reminder() {
        // Idles first so that any pop-up opened by the last step is showing before it is read.
        AppRun.idle();
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // When the first pop-up is the folder list's other notice, recognised by its text, it is
        // answered No and the next pop-up is read instead.
        if (p != null && p.isShowing() && AppRun.texts(p.getContentView()).contains("Lockrz")) {
            // The other notice of the folder list comes first: answered No.
            clickText(p.getContentView(), RuntimeEnvironment.getApplication().getString(R.string.No));
            AppRun.idle();
            p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        }
        // Null means no reminder is showing, which the tests use to assert that none appeared.
        if (p == null || !p.isShowing()) return null;
        List<String> texts = AppRun.texts(p.getContentView());
        clickText(p.getContentView(), RuntimeEnvironment.getApplication().getString(R.string.OK));
        // The OK press must close the pop-up, so a reminder that stays open fails here.
        assertFalse(p.isShowing());
        return texts;
    }

    /**
     * Depth-first search for a TextView with exactly this text. A match counts only when
     * performClick reports that a click listener ran; otherwise the search goes on to the
     * remaining views.
     */
    static boolean clickText(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText()))
            return v.performClick();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (clickText(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void reminderAfterEighthRunWithoutBackupAndTabsShowLastTimes() {
        Context app = RuntimeEnvironment.getApplication();
        // With the run count stored as 7 before logging in, this login shows the reminder, and it
        // carries the never-backed-up text.
        PrefsHelper.Current(app).setRunCount(7);
        Activity list = BackupRun.login();
        List<String> shown = reminder();
        assertTrue(String.valueOf(shown), shown.contains(app.getString(R.string.NeverBackedUp)));

        WalletPrefsHelper wp = WalletPrefsHelper.Current(app);
        long now = System.currentTimeMillis();
        // Each service gets a different age, five days down to one, in the same order as the tabs
        // below.
        wp.setLastGDriveBackup(now - 5 * DAY);
        wp.setLastDropboxBackup(now - 4 * DAY);
        wp.setLastSkyDriveBackup(now - 3 * DAY);
        wp.setLastSDBackup(now - 2 * DAY);
        wp.setLastWifiBackup(now - DAY);
        BackupActivity_ backup = BackupRun.open(list);
        Class<?>[] tabs = {FragGDrive.class, FragDropbox.class, FragSkyDrive.class, FragSD.class, FragWiFi.class};
        for (int i = 0; i < tabs.length; i++) {
            @SuppressWarnings("unchecked")
            View tab = BackupRun.tab(backup, i, (Class<android.support.v4.app.Fragment>) tabs[i]).getView();
            // Tab i expects now minus (5 - i) days: i = 0 (Google Drive) is five days back, and i
            // = 4 (Wi-Fi) is one day back. The time is formatted with the default locale, medium
            // date and short time.
            String when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(now - (5 - i) * DAY));
            assertEquals(tabs[i].getSimpleName(), when, BackupRun.text(tab, R.id.txtLastBackup));
        }
    }

    /** Before the eighth run there is no reminder; after it, one when the last backup is over a week old. */
    @Test
    public void reminderFollowsRunCountAndBackupAge() {
        Context app = RuntimeEnvironment.getApplication();
        Activity list = BackupRun.login();
        // Without a stored run count, the first login shows no reminder.
        assertNull(reminder());

        PrefsHelper.Current(app).setRunCount(8);
        WalletPrefsHelper.Current(app).setLastSDBackup(System.currentTimeMillis() - 8 * DAY);
        // Relaunching the folder list's intent runs its start-up checks again with the new run
        // count and backup age.
        AppRun.launch(list.getIntent());
        List<String> shown = reminder();
        // An SD backup eight days old counts as overdue.
        assertTrue(String.valueOf(shown), shown.contains(app.getString(R.string.BackupOverDue)));

        WalletPrefsHelper.Current(app).setLastSDBackup(System.currentTimeMillis() - 6 * DAY);
        AppRun.launch(list.getIntent());
        // At six days no reminder shows, so the age limit lies between six and eight days.
        assertNull(reminder());
    }
}
