/*
 * Tests Dropbox backup and restore against a local directory that the dropbox.root property names;
 * each test sets it to a JUnit temporary folder. backupThenRestore starts unlinked and goes
 * through sign-in, the file dialog and folder creation. The other tests call link to write
 * preferences that make Dropbox already linked with the folder Backups. They then either log in
 * with a copy already in that folder, under check modes 1 and 2, or restore a .bak file chosen in
 * the dialog. find locates the uploaded file anywhere under the root, skipping .revisions folders.
 */
package uk.co.zenlerix.kps.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import com.dropbox.client2.android.AuthActivity;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.backup.BackupActivity_;
import uk.co.zenlerix.kps.filedialog.FileDialogActivity;
import uk.co.zenlerix.kps.folderlist.FolderListActivity_;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Dropbox: link, back up into a folder made in the file dialog, restore the chosen file. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void store() {
        // Set before any screen opens, so every Dropbox call in the test works inside this test's
        // own folder.
        System.setProperty("dropbox.root", tmp.getRoot().getPath());
    }

    @Test
    public void backupThenRestore() throws Exception {
        BackupActivity_ ba = CloudRun.openBackup().get();

        // Backup: OK starts the sign-in screen; once it has signed in, the backup screen resumes and goes on.
        CloudRun.pressOK(ba, CloudRun.DROPBOX, false);
        // The first OK with nothing linked shows AuthActivity above the backup screen and leaves a
        // non-empty Dropbox key in the wallet preferences.
        assertTrue(AppRun.over(ba) instanceof AuthActivity);
        assertTrue(WalletPrefsHelper.Current(ba).getDropboxKey().length() > 0);
        // After sign-in, the backup screen starts the file dialog for a result.
        CloudRun.Pending save = CloudRun.opened(ba);
        // Makes a folder named Backups through the dialog's new-folder card.
        CloudRun.menu(save.screen, FileDialogActivity.NEWFOLDER);
        Dialog d = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(R.id.cardName)).setText("Backups");
        d.findViewById(R.id.btn_ok).performClick();
        AppRun.idle();
        // Confirms the dialog, and answer hands its result back to the backup screen, which then
        // uploads.
        CloudRun.menu(save.screen, FileDialogActivity.OK);
        save.answer();

        // Searched for, not built as a path, so the test checks where the upload actually landed.
        File remote = find(tmp.getRoot(), "Home.db");
        assertEquals("Backups", remote.getParentFile().getName());
        assertArrayEquals(Files.readAllBytes(CloudRun.wallet(ba).toPath()), Files.readAllBytes(remote.toPath()));
        // For Dropbox, the backed-up toast is prefixed with the file name and a space.
        assertEquals("Home.db " + ba.getString(R.string.bk_BackedUp), ShadowToast.getTextOfLatestToast());

        CloudRun.restoreMarkedCopy(ba, CloudRun.DROPBOX, remote);
    }

    /** Check mode 2: a Dropbox copy newer than the last one seen tells so after login and opens the Dropbox restore. */
    @Test
    public void newerCopyAfterLoginOpensRestore() throws Exception {
        // Check mode 2 both tells the user and opens the backup screen on the Dropbox page with
        // Restore selected.
        Activity screen = loginWithNewerCopy("2");
        assertEquals(screen.getString(R.string.bk_DBUpdateNotify), ShadowToast.getTextOfLatestToast());
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        assertEquals(CloudRun.DROPBOX, pager.getCurrentItem());
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, CloudRun.DROPBOX);
        assertTrue(((RadioButton) page.getView().findViewById(R.id.rdoRestore)).isChecked());
    }

    /** Check mode 1 only tells. */
    @Test
    public void newerCopyAfterLoginToldInMode1() throws Exception {
        Activity screen = loginWithNewerCopy("1");
        assertEquals(screen.getString(R.string.bk_DBUpdateNotify), ShadowToast.getTextOfLatestToast());
        // In mode 1 the login still ends on the folder list.
        assertTrue(screen instanceof FolderListActivity_);
    }

    /** Any backup the dialog lists can be restored, not only <wallet>.db. */
    @Test
    public void restoresChosenBakFile() throws Exception {
        // Check mode 0, unlike the login tests' modes 1 and 2.
        link("0");
        BackupActivity_ ba = CloudRun.openBackup().get();
        // A name other than Home.db, to show the dialog's choice decides what is restored.
        File bak = new File(tmp.getRoot(), "Backups/Home-17-Dec-26-10-00-00.bak");
        // Files.copy needs the Backups folder that link made, and the target must not exist yet.
        Files.copy(CloudRun.wallet(ba).toPath(), bak.toPath());
        CloudRun.mark(bak);

        CloudRun.pressOK(ba, CloudRun.DROPBOX, true);
        CloudRun.Pending load = CloudRun.opened(ba);
        CloudRun.tapRow(load.screen, bak.getName());
        load.answer();

        assertEquals(ba.getString(R.string.bk_Restored), ShadowToast.getTextOfLatestToast());
        CloudRun.assertMarked(CloudRun.wallet(ba));
    }

    // A linked Dropbox (whole-store access) with the backup folder Backups.
    private void link(String mode) {
        // The preferences file is the lowercased wallet name plus prefs, so Home gives homeprefs;
        // commit makes the values visible before login reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences(CloudRun.WALLET.toLowerCase() + "prefs", 0).edit()
                .putString("pDBAccessMode", "1").putString("pDBK", "key").putString("pDBSe", "secret")
                .putString("pDBPath", "/Backups").putString("pDBCheckMode", mode).commit();
        // The local counterpart of the /Backups path stored in pDBPath.
        new File(tmp.getRoot(), "Backups").mkdirs();
    }

    // ... whose backup folder holds a copy of the wallet.
    private Activity loginWithNewerCopy(String mode) throws Exception {
        link(mode);
        // One byte is enough here; these tests check only the toast and the screen after login.
        Files.write(new File(tmp.getRoot(), "Backups/Home.db").toPath(), new byte[]{1});
        return CloudRun.login();
    }

    /**
     * Depth-first search that returns the first match or null; listFiles gives null for an
     * unreadable directory, which counts as no match.
     */
    static File find(File dir, String name) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File f : children) {
                // A match inside a .revisions folder is not the live file.
                if (f.getName().equals(name) && !f.getParentFile().getName().equals(".revisions")) return f;
                // Only descends into directories, and never into .revisions.
                File in = f.isDirectory() && !f.getName().equals(".revisions") ? find(f, name) : null;
                if (in != null) return in;
            }
        }
        return null;
    }
}
