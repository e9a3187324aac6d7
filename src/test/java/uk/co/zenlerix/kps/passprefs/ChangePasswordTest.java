/*
 * Robolectric tests that log in to a new wallet named Alpha with the password oldpass, open Change
 * Password from the folder list menu and set a new secret as text, as a swipe pattern or through
 * the pin pad, choosing the password type and key size from the toolbar spinners. A change counts
 * as successful when the screen finishes. The app is then started again: the old secret leaves the
 * login screen in place and the new one reaches the folder list. assertAllDecrypt then opens
 * Alpha.db directly and checks that every stored item and template column decrypts with the new
 * password and key size. A last test checks that rejected entries leave the old password working.
 */
package uk.co.zenlerix.kps.passprefs;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.folderlist.FolderListActivity_;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.enums.eDataSetting;
import uk.co.zenlerix.kps.helpers.enums.eEncryptionType;
import uk.co.zenlerix.kps.login.LoginActivity_;
import uk.co.zenlerix.kps.password.ChangePassword_;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Change Password from the folder list menu, with each password type. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    /**
     * Menu item id that PassRun.menu passes to the toolbar's performIdentifierAction to open the
     * Change Password screen.
     */
    static final int CHANGE_PASSWORD = 13, HOME = android.R.id.home;

    @Before
    public void reset() throws Exception {
        // Delegates to AppRun.reset, clearing what the app keeps in static fields, so that a
        // wallet or key from an earlier test cannot carry over into this one.
        PassRun.reset();
    }

    /** Logs in to a new wallet and opens Change Password from the folder list menu. */
    static Activity openChangePassword() throws Exception {
        // Every test relies on this wallet name and old secret, and assertAllDecrypt opens the
        // database file by the same name.
        Activity folders = PassRun.login(PassRun.newWallet("Alpha", "oldpass"), "oldpass");
        assertTrue(folders instanceof FolderListActivity_);
        // PassRun.menu returns whatever screen AppRun.follow reaches after the menu action, so the
        // type check confirms the menu id really opened Change Password.
        Activity cp = PassRun.menu(folders, CHANGE_PASSWORD);
        assertTrue(cp instanceof ChangePassword_);
        return cp;
    }

    @Test
    public void textPassword() throws Exception {
        Activity cp = openChangePassword();
        // et1 and et2 must hold the same text. The short-entry test shows that a three-character
        // value is rejected even when both fields match.
        PassRun.type(cp, R.id.et1, "newpass");
        PassRun.type(cp, R.id.et2, "newpass");
        cp.findViewById(R.id.btnChangePassword).performClick();
        // Lets posted work run, so that the finish and the toast can be checked.
        AppRun.idle();
        assertTrue(cp.isFinishing());
        assertEquals(cp.getString(R.string.PassChangeSuccess), ShadowToast.getTextOfLatestToast());

        Activity login = PassRun.start();
        // A failed login leaves the activity on LoginActivity_, so the same login screen is reused
        // for the second attempt.
        assertTrue(PassRun.login(login, "oldpass") instanceof LoginActivity_);
        assertTrue(PassRun.login(login, "newpass") instanceof FolderListActivity_);
        // No key-size spinner was touched, so the default key of 128 bits is expected.
        assertAllDecrypt(login, "newpass", 128);
    }

    /** Picks an entry of the toolbar spinner at this menu position (0 type, 1 key size). */
    static void choose(Activity cp, int menuIndex, int position) {
        // The spinner is the action view of a toolbar menu item, not a view in the layout, so it
        // is reached through the toolbar's menu by position.
        Spinner sp = (Spinner) ((Toolbar) cp.findViewById(R.id.toolbar)).getMenu().getItem(menuIndex).getActionView();
        sp.setSelection(position);
        // Calls the listener directly, so the screen switches mode now. It is passed a null view
        // and the position as both position and id.
        sp.getOnItemSelectedListener().onItemSelected(sp, null, position, position);
        AppRun.idle();
    }

    /** Every item and template field decrypts with the new key; the stored key size is bits. */
    static void assertAllDecrypt(Activity a, String password, int bits) {
        // Flags 0 open the file read-write without creating it, so a wrong wallet name fails here
        // instead of making an empty database.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("Alpha.db").getPath(), null, 0);
        Encryption en = new Encryption(bits);
        en.setPassword(password);
        int rows = 0;
        for (String table : new String[]{"Items", "Templates"}) {
            Cursor c = db.rawQuery("SELECT Name,Value,GroupName FROM " + table, null);
            while (c.moveToNext()) {
                // The table name is the assertion message, so a failure says whether Items or
                // Templates held the bad value.
                for (int i = 0; i < 3; i++) assertNotNull(table, en.decrypt(c.getString(i)));
                rows++;
            }
            c.close();
        }
        // Guards against a pass with nothing checked: empty tables would skip every decrypt
        // assertion.
        assertTrue(rows > 0);
        // Maps bits to the setting expected: 128 gives E128 and any other value gives E256.
        assertEquals(bits == 128 ? eEncryptionType.E128.getKeyValue() : eEncryptionType.E256.getKeyValue(),
                eDataSetting.ENCRYPTIONTYPE.getSetting(db, ""));
        db.close();
    }

    @Test
    public void swipePattern() throws Exception {
        Activity cp = openChangePassword();
        // Position 1 of the type spinner switches the screen to the swipe pattern, which the
        // visible swipeLayout confirms.
        choose(cp, 0, 1);
        View lpv = cp.findViewById(R.id.lpv);
        assertEquals(View.VISIBLE, cp.findViewById(R.id.swipeLayout).getVisibility());
        // The bulbs are numbered 0 to 8 row by row, so this pattern runs along the top row and
        // then to the right bulb of the middle row. The first swipe only asks for confirmation.
        PassRun.swipe(lpv, 0, 1, 2, 5);
        assertEquals(cp.getString(R.string.swipeconfirm), ((TextView) cp.findViewById(R.id.tv)).getText().toString());
        PassRun.swipe(lpv, 0, 1, 2, 5);
        assertTrue(cp.isFinishing());

        Activity login = PassRun.start();
        View pattern = login.findViewById(R.id.patternlock);
        // This pattern differs only in its last bulb, 4 instead of 5, so the login must fail and
        // stay on LoginActivity_.
        PassRun.swipe(pattern, 0, 1, 2, 4);
        assertTrue(AppRun.follow(login) instanceof LoginActivity_);
        PassRun.swipe(pattern, 0, 1, 2, 5);
        assertTrue(AppRun.follow(login) instanceof FolderListActivity_);
    }

    @Test
    public void pinWith128BitKey() throws Exception {
        Activity cp = openChangePassword();
        // Type position 2 shows the pin pad (ppv), and key-size position 0 is the 128-bit key, as
        // the final assertion checks.
        choose(cp, 0, 2);
        choose(cp, 1, 0);
        View ppv = cp.findViewById(R.id.ppv);
        // The first "ok" submits the new pin, and the prompt switches to asking for confirmation.
        PassRun.tapKeys(ppv, "1", "2", "3", "4", "ok");
        assertEquals(cp.getString(R.string.ConfirmNewPin), ((TextView) cp.findViewById(R.id.pintext2)).getText().toString());
        PassRun.tapKeys(ppv, "1", "2", "3", "4", "ok");
        assertTrue(cp.isFinishing());
        assertEquals(cp.getString(R.string.PassChangeSuccess), ShadowToast.getTextOfLatestToast());

        Activity login = PassRun.start();
        // On the login screen the patternlock id holds the pin pad, because tapKeys reads its Keys
        // field.
        PassRun.tapKeys(login.findViewById(R.id.patternlock), "1", "2", "3", "4", "ok");
        assertTrue(AppRun.follow(login) instanceof FolderListActivity_);
        assertAllDecrypt(login, "1234", 128);
    }

    @Test
    public void randomPinWith256BitKey() throws Exception {
        Activity cp = openChangePassword();
        // Type position 3 also uses the pin pad, and key-size position 1 stores the 256-bit type.
        choose(cp, 0, 3);
        choose(cp, 1, 1);
        View ppv = cp.findViewById(R.id.ppv);
        PassRun.tapKeys(ppv, "9", "0", "7", "1", "ok");
        PassRun.tapKeys(ppv, "9", "0", "7", "1", "ok");
        assertTrue(cp.isFinishing());

        Activity login = PassRun.start();
        View pad = login.findViewById(R.id.patternlock);
        // A pin one digit off gives the IncorrectPin toast and leaves the same screen ready for
        // the next try.
        PassRun.tapKeys(pad, "9", "0", "7", "2", "ok");
        assertEquals(login.getString(R.string.IncorrectPin), ShadowToast.getTextOfLatestToast());
        PassRun.tapKeys(pad, "9", "0", "7", "1", "ok");
        assertTrue(AppRun.follow(login) instanceof FolderListActivity_);
        // The pin digits themselves are the password that decrypts the wallet.
        assertAllDecrypt(login, "9071", 256);
    }

    /** Too short or mismatched entries of each kind give their message and change nothing. */
    @Test
    public void shortOrMismatchedChangesNothing() throws Exception {
        Activity cp = openChangePassword();
        // Matching but three characters long, so the length check fires before the match check.
        PassRun.type(cp, R.id.et1, "abc");
        PassRun.type(cp, R.id.et2, "abc");
        cp.findViewById(R.id.btnChangePassword).performClick();
        assertEquals(cp.getString(R.string.ShortPassword), ShadowToast.getTextOfLatestToast());
        // et2 is typed before et1. Both values are four characters, so they pass the length check
        // and only the mismatch is reported.
        PassRun.type(cp, R.id.et2, "abcd");
        PassRun.type(cp, R.id.et1, "abce");
        cp.findViewById(R.id.btnChangePassword).performClick();
        assertEquals(cp.getString(R.string.MustMatch), ShadowToast.getTextOfLatestToast());

        choose(cp, 0, 2);
        View ppv = cp.findViewById(R.id.ppv);
        // Two pins in one call that differ in their last digit. After the MustMatch toast, the pad
        // goes back to asking for a new pin.
        PassRun.tapKeys(ppv, "1", "2", "3", "4", "ok", "1", "2", "3", "5", "ok");
        assertEquals(cp.getString(R.string.MustMatch), ShadowToast.getTextOfLatestToast());
        assertEquals(cp.getString(R.string.InputNewPin), ((TextView) cp.findViewById(R.id.pintext2)).getText().toString());

        choose(cp, 0, 1);
        PassRun.swipe(cp.findViewById(R.id.lpv), 0, 1, 2, 5);
        // The second swipe ends on 4 instead of 5, so it does not confirm the first.
        PassRun.swipe(cp.findViewById(R.id.lpv), 0, 1, 2, 4);
        assertEquals(cp.getString(R.string.swipenomatch), ((TextView) cp.findViewById(R.id.tv)).getText().toString());
        // Three bulbs give the Swipe4 prompt, while the four-bulb patterns above are accepted.
        PassRun.swipe(cp.findViewById(R.id.lpv), 0, 1, 2);
        assertEquals(cp.getString(R.string.Swipe4), ((TextView) cp.findViewById(R.id.tv)).getText().toString());
        assertFalse(cp.isFinishing());

        // The old password still opens the wallet, proving that none of the rejected attempts
        // changed it.
        assertTrue(PassRun.login(PassRun.start(), "oldpass") instanceof FolderListActivity_);
    }
}

