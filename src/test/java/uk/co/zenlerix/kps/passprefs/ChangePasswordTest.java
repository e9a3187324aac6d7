package uk.co.zenlerix.kps.passprefs;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.folderlist.FolderListActivity_;
import uk.co.zenlerix.kps.login.LoginActivity_;
import uk.co.zenlerix.kps.password.ChangePassword_;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Change Password from the folder list menu, with each password type. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    static final int CHANGE_PASSWORD = 13, HOME = android.R.id.home;

    /** Logs in to a new wallet and opens Change Password from the folder list menu. */
    static Activity openChangePassword() {
        Activity folders = PassRun.login(PassRun.newWallet("Alpha", "oldpass"), "oldpass");
        assertTrue(folders instanceof FolderListActivity_);
        Activity cp = PassRun.menu(folders, CHANGE_PASSWORD);
        assertTrue(cp instanceof ChangePassword_);
        return cp;
    }

    @Test
    public void textPassword() {
        Activity cp = openChangePassword();
        PassRun.type(cp, R.id.et1, "newpass");
        PassRun.type(cp, R.id.et2, "newpass");
        cp.findViewById(R.id.btnChangePassword).performClick();
        AppRun.idle();
        assertTrue(cp.isFinishing());
        assertEquals(cp.getString(R.string.PassChangeSuccess), ShadowToast.getTextOfLatestToast());

        Activity login = AppRun.start();
        assertTrue(PassRun.login(login, "oldpass") instanceof LoginActivity_);
        assertTrue(PassRun.login(login, "newpass") instanceof FolderListActivity_);
    }
}
