package uk.co.zenlerix.kps.cloud;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.backup.BackupActivity_;
import uk.co.zenlerix.kps.filedialog.FileDialogActivity;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** SkyDrive: sign in, make a folder in the file dialog and back up into it, then restore the chosen file. */
@RunWith(RobolectricTestRunner.class)
public class SkyDriveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void store() {
        System.setProperty("skydrive.root", tmp.getRoot().getPath());
    }

    @Test
    public void backupThenRestore() throws Exception {
        BackupActivity_ ba = CloudRun.openBackup().get();

        CloudRun.pressOK(ba, CloudRun.SKYDRIVE, false);
        CloudRun.Pending save = CloudRun.opened(ba);
        CloudRun.menu(save.screen, FileDialogActivity.NEWFOLDER);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.cardName)).setText("Backups");
        d.findViewById(R.id.btn_ok).performClick();
        AppRun.idle();
        CloudRun.tapRow(save.screen, "Backups");
        CloudRun.menu(save.screen, FileDialogActivity.OK);
        save.answer();

        File remote = new File(tmp.getRoot(), "Backups/Home.db");
        assertArrayEquals(Files.readAllBytes(CloudRun.wallet(ba).toPath()), Files.readAllBytes(remote.toPath()));
        assertEquals(ba.getString(R.string.bk_BackedUp), ShadowToast.getTextOfLatestToast());

        SQLiteDatabase db = SQLiteDatabase.openDatabase(remote.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues v = new ContentValues();
        v.put("Name", "Marker");
        v.put("Value", "from skydrive");
        db.insert("Settings", null, v);
        db.close();

        // The restore dialog starts in the folder backed up to.
        CloudRun.pressOK(ba, CloudRun.SKYDRIVE, true);
        CloudRun.Pending load = CloudRun.opened(ba);
        CloudRun.tapRow(load.screen, "Home.db");
        load.answer();

        assertEquals(ba.getString(R.string.bk_Restored), ShadowToast.getTextOfLatestToast());
        db = SQLiteDatabase.openDatabase(CloudRun.wallet(ba).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cur = db.rawQuery("SELECT Value FROM Settings WHERE Name=?", new String[]{"Marker"});
        assertTrue(cur.moveToFirst());
        cur.close();
        db.close();
    }
}
