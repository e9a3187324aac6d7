package uk.co.zenlerix.kps.backup;

import android.app.Activity;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

import uk.co.zenlerix.kps.backup.sd.FragSD;
import uk.co.zenlerix.kps.helpers.base.ActionBarListActivity;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** SD card backup and restore through the file dialog. */
@RunWith(RobolectricTestRunner.class)
public class SDBackupTest {
    static final int SD_TAB = 3;

    @Before
    public void mountCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Presses Backup on the SD tab and returns the file dialog it opens. */
    static ActionBarListActivity startBackup(BackupActivity_ backup, FragSD sd) {
        BackupRun.press(sd, R.id.rdoBackup);
        return (ActionBarListActivity) BackupRun.openStarted(backup);
    }

    static void ok(BackupActivity_ backup, Activity dialog) {
        BackupRun.clickMenu(dialog, dialog.getString(R.string.OK));
        BackupRun.answer(backup, dialog);
    }

    @Test
    public void backupGoesToNewFolderAndKeepsTheNewest() {
        Activity list = BackupRun.login();
        BackupRun.walletPrefs().edit().putString("sdmaxbk", "2").commit();
        BackupActivity_ backup = BackupRun.open(list);
        FragSD sd = BackupRun.tab(backup, SD_TAB, FragSD.class);
        String never = BackupRun.text(sd.getView(), R.id.txtLastBackup);

        ActionBarListActivity dialog = startBackup(backup, sd);
        BackupRun.newFolder(dialog, "Old");
        BackupRun.tap(dialog, "../");
        BackupRun.longPress(dialog, "Old");
        File data = new File(Environment.getExternalStorageDirectory(), "Zenlerix Backup Data");
        assertFalse(new File(data, "Old").exists());
        BackupRun.newFolder(dialog, "Keys");
        ok(backup, dialog);

        File keys = new File(data, "Keys");
        String[] first = keys.list();
        assertEquals(1, first.length);
        assertTrue(first[0], first[0].matches("Home-\\d\\d-\\w{3}-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.bak"));
        assertNotEquals(never, BackupRun.text(sd.getView(), R.id.txtLastBackup));

        // The next dialogs start in Keys; with two kept, the first backup goes.
        ok(backup, startBackup(backup, sd));
        ok(backup, startBackup(backup, sd));
        String[] kept = keys.list();
        assertEquals(2, kept.length);
        assertFalse(Arrays.asList(kept).contains(first[0]));
    }
}
