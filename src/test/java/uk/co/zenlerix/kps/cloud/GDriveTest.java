package uk.co.zenlerix.kps.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.google.drive.local.LocalDriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import uk.co.zenlerix.dazdrive.FileResult;
import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.backup.BackupActivity_;
import uk.co.zenlerix.kps.backup.drive.DriveHandlerActivity;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google Drive: the account is picked, then backup (insert, then a new revision) and restore through the Drive client. */
@RunWith(RobolectricTestRunner.class)
public class GDriveTest {
    static final String ACCOUNT = "user@example.com";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LocalDriveServer server;

    @Before
    public void serve() throws Exception {
        server = LocalDriveServer.start();
        System.setProperty("drive.root", server.rootUrl());
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ACCOUNT, "com.google"));
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void backupTwiceThenRestore() throws Exception {
        BackupActivity_ ba = CloudRun.openBackup().get();

        // The account picker is answered as the picker would.
        TextView last = (TextView) CloudRun.pressOK(ba, CloudRun.GDRIVE, false).getView().findViewById(R.id.txtLastBackup);
        CloudRun.opened(ba).answer(Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        drive(ba);
        assertNotEquals(ba.getString(R.string.NeverBackedUp), last.getText().toString());
        // The account is remembered: the second backup goes straight to Drive, as a new revision.
        CloudRun.pressOK(ba, CloudRun.GDRIVE, false);
        drive(ba);

        assertEquals(1, server.files().size());
        LocalDriveServer.DriveFile f = server.files().get(0);
        assertEquals("Home.db", f.title);
        assertEquals("application/vnd.zenlerix.wallet", f.mimeType);
        assertEquals(2, f.revisions.size());
        assertArrayEquals(Files.readAllBytes(CloudRun.wallet(ba).toPath()), f.revisions.get(1));

        // The Drive copy gains a row; restoring it brings that row into the wallet.
        File copy = tmp.newFile("copy.db");
        Files.write(copy.toPath(), f.revisions.get(1));
        CloudRun.mark(copy);
        f.revisions.set(1, Files.readAllBytes(copy.toPath()));

        CloudRun.pressOK(ba, CloudRun.GDRIVE, true);
        drive(ba);
        CloudRun.assertMarked(CloudRun.wallet(ba));
    }

    /**
     * Two Drive files of the wallet's name, listed on two pages, are neither overwritten; a listing
     * that fails adds no third. Neither refused backup is recorded as the last one.
     */
    @Test
    public void twoFilesOfTheNameRefuseBackup() throws Exception {
        server.add("Home.db", new byte[]{1});
        server.add("Home.db", new byte[]{2});
        BackupActivity_ ba = CloudRun.openBackup().get();
        TextView last = (TextView) CloudRun.pressOK(ba, CloudRun.GDRIVE, false).getView().findViewById(R.id.txtLastBackup);
        CloudRun.opened(ba).answer(Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        drive(ba, "Operation Failed:" + FileResult.MultipleFilesWithSameName + "-");
        assertEquals(2, server.files().size());
        assertArrayEquals(new byte[]{1}, server.files().get(0).revisions.get(0));
        assertEquals(1, server.files().get(1).revisions.size());

        server.failNextList();
        CloudRun.pressOK(ba, CloudRun.GDRIVE, false);
        drive(ba, "Operation Failed:" + FileResult.Failure + "-");
        assertEquals(2, server.files().size());
        assertEquals(ba.getString(R.string.NeverBackedUp), last.getText().toString());
    }

    private static void drive(Activity ba) throws InterruptedException {
        drive(ba, "Operation Complete");
    }

    // Runs the DriveManagerActivity the page started until it finishes, and hands its result back.
    private static void drive(Activity ba, String toast) throws InterruptedException {
        CloudRun.Pending p = CloudRun.opened(ba);
        long end = System.currentTimeMillis() + 60000;
        while (!p.screen.isFinishing() && System.currentTimeMillis() < end) {
            AppRun.idle();
            Thread.sleep(20);
        }
        AppRun.idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        p.answer();
    }

    /** DriveHandlerActivity, opened by Drive through its intent filter, shows the file's resource id. */
    @Test
    public void driveOpenShowsResourceId() {
        Intent open = new Intent("drive.intent.action.DRIVE_OPEN").putExtra("resourceId", "f1");
        open.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        open.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0).activityInfo.getComponentName());
        Activity a = AppRun.launch(open);
        assertTrue(a instanceof DriveHandlerActivity);
        assertEquals("f1", ((Button) a.findViewById(R.id.button1)).getText().toString());
    }
}
