/*
 * Tests SkyDrive backup and restore against a local folder that the skydrive.root property names;
 * each test sets it to a JUnit temporary folder. The backup goes from the page's OK through the
 * file dialog, where a new folder is made and entered before confirming. The test then checks the
 * file, the toast and the page's last-backup label, and restores a marked copy through CloudRun. A
 * skydrive.signin property, set only around one press, drives a cancelled sign-in. A proxied
 * context menu lets the file dialog's delete-folder action run on the root's parent row.
 */
package uk.co.zenlerix.kps.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.backup.BackupActivity_;
import uk.co.zenlerix.kps.filedialog.FileDialogActivity;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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

        // pressOK returns the page fragment, so the label can be read before and after the upload.
        android.support.v4.app.Fragment tab = CloudRun.pressOK(ba, CloudRun.SKYDRIVE, false);
        TextView last = (TextView) tab.getView().findViewById(R.id.txtLastBackup);
        assertEquals(ba.getString(R.string.NeverBackedUp), last.getText().toString());
        CloudRun.Pending save = CloudRun.opened(ba);
        CloudRun.menu(save.screen, FileDialogActivity.NEWFOLDER);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.cardName)).setText("Backups");
        d.findViewById(R.id.btn_ok).performClick();
        AppRun.idle();
        // Entering Backups before OK makes it the target, which gives Backups/Home.db under the
        // root.
        CloudRun.tapRow(save.screen, "Backups");
        CloudRun.menu(save.screen, FileDialogActivity.OK);
        save.answer();

        File remote = new File(tmp.getRoot(), "Backups/Home.db");
        assertArrayEquals(Files.readAllBytes(CloudRun.wallet(ba).toPath()), Files.readAllBytes(remote.toPath()));
        assertEquals(ba.getString(R.string.bk_BackedUp), ShadowToast.getTextOfLatestToast());
        // The label must no longer read never-backed-up once the upload completes.
        assertNotEquals("the tab shows the upload's time", ba.getString(R.string.NeverBackedUp), last.getText().toString());

        // The restore dialog starts in the folder backed up to.
        CloudRun.restoreMarkedCopy(ba, CloudRun.SKYDRIVE, remote);
    }

    /** A cancelled sign-in is reported and gives the page back, instead of leaving the wait shown. */
    @Test
    public void cancelledSignInEndsTheWait() throws Exception {
        BackupActivity_ ba = CloudRun.openBackup().get();
        // Cleared in finally so a failing press cannot leave the cancel mode set for later tests.
        System.setProperty("skydrive.signin", "cancel");
        try {
            CloudRun.pressOK(ba, CloudRun.SKYDRIVE, false);
        } finally {
            System.clearProperty("skydrive.signin");
        }
        assertEquals("The user cancelled the login operation.", ShadowToast.getTextOfLatestToast());
        // After the cancel, the wait layout is gone and the pager is shown again.
        assertEquals(View.GONE, ba.findViewById(R.id.waitLayout).getVisibility());
        assertEquals(View.VISIBLE, ba.findViewById(R.id.pager).getVisibility());
    }

    /** Deleting the "../" row of a first-level folder (the root) is refused with a message, not a crash. */
    @Test
    public void deletingTheRootShowsError() throws Exception {
        BackupActivity_ ba = CloudRun.openBackup().get();
        // Made on disk directly, so the dialog lists it without the new-folder card.
        new File(tmp.getRoot(), "Backups").mkdirs();
        CloudRun.pressOK(ba, CloudRun.SKYDRIVE, false);
        Activity dialog = CloudRun.opened(ba).screen;
        // Inside Backups, row 0 of the list is the ../ row that leads back to the root.
        CloudRun.tapRow(dialog, "Backups");

        // Long-press on "../" and its context menu item, as the list shows them.
        ListView list = (ListView) dialog.findViewById(android.R.id.list);
        // Context-menu items are added to this RoboMenu through the proxy below.
        final RoboMenu menu = new RoboMenu(dialog);
        // ContextMenu's own methods, such as the header setters, return the proxy so chained calls
        // keep working; Menu methods go to the RoboMenu, which records the items.
        ContextMenu context = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, m, args) -> m.getDeclaringClass() == ContextMenu.class ? proxy : m.invoke(menu, args));
        // Position 0 selects the ../ row; the view argument is null because the handler is given
        // only the position.
        dialog.onCreateContextMenu(context, list, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        assertEquals(dialog.getString(R.string.DeleteFolder), menu.getItem(0).getTitle().toString());
        dialog.onContextItemSelected(menu.getItem(0));
        AppRun.idle();

        // The refusal shows the Error toast, and the Backups folder still exists.
        assertEquals(dialog.getString(R.string.Error), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(tmp.getRoot(), "Backups").isDirectory());
    }
}
