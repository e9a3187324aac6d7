/*
 * Robolectric tests of ICE users. They open the ICE settings through Preferences, add a user with
 * a text password on the Change Password screen, and log in as that user through the login
 * screen's ICE popup. A successful ICE login is detected by the RootFolder fragment appearing in
 * IceLoginActivity_. One test removes the user through its preference and a confirmation dialog,
 * then checks the empty list and the hidden ICE button. The other changes the wallet password
 * after adding the user and checks that the ICE login, the current Encryption password and the
 * wallet login all still work.
 */
package uk.co.zenlerix.kps.passprefs;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.folderlist.FolderListActivity_;
import uk.co.zenlerix.kps.folderlist.FragFolderList;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.login.IceLoginActivity_;
import uk.co.zenlerix.kps.password.ChangePassword_;
import uk.co.zenlerix.kps.prefs.PreferenceActivityHC;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ICE users: added through wallet settings, listed, logged in from the login screen, removed. */
@RunWith(RobolectricTestRunner.class)
public class IceUsersTest {

    /**
     * Menu item ids that PassRun.menu passes to the folder list toolbar.
     */
    static final int PREFERENCES = 9, CHANGE_PASSWORD = 13;

    @Before
    public void reset() throws Exception {
        PassRun.reset();
    }

    /** Opens the ICE settings from the folder list menu. */
    static Activity iceSettings(Activity folders) {
        Activity prefs = PassRun.menu(folders, PREFERENCES);
        assertTrue(prefs instanceof PreferenceActivityHC);
        // Returns the screen that the ICE settings header opens, on which PassRun.fragment finds
        // the preference fragment.
        return PassRun.header(prefs, R.string.IceSettings);
    }

    /** Adds an ICE user with a text password through Add ICE user. */
    static void addUser(Activity ice, String name, String password) {
        PassRun.tapPreference(PassRun.fragment(ice), "keyAddIceUser");
        Activity cp = AppRun.follow(ice);
        assertTrue(cp instanceof ChangePassword_);
        // A visible name field shows that Change Password opened in its ICE-user form.
        assertEquals(View.VISIBLE, cp.findViewById(R.id.IceUserName).getVisibility());
        PassRun.type(cp, R.id.IceUserName, name);
        PassRun.type(cp, R.id.et1, password);
        PassRun.type(cp, R.id.et2, password);
        cp.findViewById(R.id.btnChangePassword).performClick();
        assertTrue(cp.isFinishing());
        // The finished screen's result is forwarded to the settings screen by hand, so its result
        // handling runs and the user list refreshes.
        shadowOf(ice).receiveResult(cp.getIntent(), shadowOf(cp).getResultCode(), shadowOf(cp).getResultIntent());
        AppRun.idle();
    }

    /** From the login screen, picks the ICE user in the ICE popup and enters the password. */
    static Activity iceLogin(String name, String password) throws Exception {
        Activity login = PassRun.start();
        View btnIce = login.findViewById(R.id.btn_ice);
        // The button only needs to be visible here; with no users, the removal test expects it to
        // be GONE.
        assertEquals(View.VISIBLE, btnIce.getVisibility());
        btnIce.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Clicks the row around the user's name, not the text view itself, so the row's click
        // handler runs.
        rowWithText(popup.getContentView(), name).performClick();
        Activity iceLogin = AppRun.follow(login);
        assertTrue(iceLogin instanceof IceLoginActivity_);
        // The login outcome is not checked here: the ICE login screen is returned so that the
        // caller can check the folder fragment or try again.
        PassRun.login(iceLogin, password);
        return iceLogin;
    }

    /**
     * Depth-first search that returns the direct parent of the first TextView whose text exactly
     * equals the given text, or null if none matches.
     */
    static View rowWithText(View v, String text) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c instanceof TextView && text.equals(((TextView) c).getText().toString())) return g;
                View r = rowWithText(c, text);
                if (r != null) return r;
            }
        }
        return null;
    }

    static boolean showsIceFolder(Activity iceLogin) {
        // True only once the RootFolder fragment has been added, which happens after a correct ICE
        // password.
        return ((FragFolderList) ((IceLoginActivity_) iceLogin).getSupportFragmentManager().findFragmentByTag("RootFolder")) != null;
    }

    @Test
    public void addListLoginRemove() throws Exception {
        Activity folders = PassRun.login(PassRun.newWallet("Alpha", "walletpass"), "walletpass");
        Activity ice = iceSettings(folders);
        PreferenceFragment f = PassRun.fragment(ice);
        PreferenceCategory users = (PreferenceCategory) f.findPreference("catIceUsers");
        // With no users, the category holds one placeholder entry titled IceNoUsers.
        assertEquals(ice.getString(R.string.IceNoUsers), users.getPreference(0).getTitle().toString());

        addUser(ice, "Bob", "bobpass");
        // The placeholder is replaced by the user, so the count stays at 1.
        assertEquals(1, users.getPreferenceCount());
        assertEquals("Bob", users.getPreference(0).getTitle().toString());

        Activity iceLogin = iceLogin("Bob", "wrong");
        // A wrong password leaves the ICE login screen without the folder fragment, and the same
        // screen then takes the correct one.
        assertTrue(!showsIceFolder(iceLogin));
        PassRun.login(iceLogin, "bobpass");
        assertTrue(showsIceFolder(iceLogin));

        PassRun.tapPreference(f, users.getPreference(0).getKey());
        // Tapping the user's entry opens a confirmation dialog, and the positive button removes
        // the user.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertEquals(ice.getString(R.string.IceNoUsers), users.getPreference(0).getTitle().toString());
        // A fresh login screen hides the ICE button once no users remain.
        assertEquals(View.GONE, PassRun.start().findViewById(R.id.btn_ice).getVisibility());
    }

    /** Changing the wallet password re-encrypts the ICE records: the user still gets in. */
    @Test
    public void iceUserSurvivesPasswordChange() throws Exception {
        Activity folders = PassRun.login(PassRun.newWallet("Alpha", "walletpass"), "walletpass");
        addUser(iceSettings(folders), "Bob", "bobpass");
        Activity cp = PassRun.menu(folders, CHANGE_PASSWORD);
        PassRun.type(cp, R.id.et1, "newwallet");
        PassRun.type(cp, R.id.et2, "newwallet");
        cp.findViewById(R.id.btnChangePassword).performClick();
        // Lets the re-encryption run before the ICE user logs in with the unchanged ICE password.
        AppRun.idle();

        assertTrue(showsIceFolder(iceLogin("Bob", "bobpass")));
        // After the ICE login, the current encryption password is the new wallet password.
        assertEquals("newwallet", Encryption.Current.getPassword());
        assertTrue(PassRun.login(PassRun.start(), "newwallet") instanceof FolderListActivity_);
    }
}
