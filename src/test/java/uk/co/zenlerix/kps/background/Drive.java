/*
 * Static helpers that drive the app's screens in Robolectric tests the way a user would: they fill
 * fields, press buttons, pick options-menu items and list rows, and answer dialogs. Almost every
 * action ends with AppRun.idle, so queued work has finished before the next step reads the screen.
 * AppRun.follow is used where an action opens another activity. Dialog steps read
 * ShadowDialog.getLatestDialog, so the dialog they answer must be the last one opened. Other
 * helpers count rows in a wallet's SQLite file, locate a shared-preferences file, build an
 * SMS_RECEIVED broadcast, and run code with System.exit trapped.
 */
package uk.co.zenlerix.kps.background;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.Calendar;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.cardlist.fragCardDetails;
import uk.co.zenlerix.kps.folderlist.FolderListActivity_;
import uk.co.zenlerix.kps.folderlist.FragFolderList;
import uk.co.zenlerix.kps.folderlist.SafeItem;
import uk.co.zenlerix.kps.helpers.enums.eFieldType;
import uk.co.zenlerix.libs.wheels.DateWheel;
import uk.co.zenlerix.passwordsafe.R;

/** Drives the screens the background tests pass through, as a user would. */
class Drive {

    /** Fills the new-wallet form on the login screen and presses Create; the login page follows. */
    static Activity createWallet(Activity login, String name, String password, boolean sample) {
        // Both password fields get the same value, so the form's password and confirmation always
        // match.
        setText(login.findViewById(R.id.txtWalletName), name);
        setText(login.findViewById(R.id.txtPassword), password);
        setText(login.findViewById(R.id.txtConfirmPassword), password);
        ((CheckBox) login.findViewById(R.id.chkCreateDefaultData)).setChecked(sample);
        View create = login.findViewById(R.id.btnCreateWallet);
        // If the Create button is hidden, the error carries the screen's message and the wallet
        // names already stored, so the failure shows why the form was not offered.
        if (create.getVisibility() != View.VISIBLE)
            throw new AssertionError("create button hidden: " + ((TextView) login.findViewById(R.id.txtMessage)).getText() + " " + java.util.Arrays.toString(uk.co.zenlerix.kps.login.Wallet.getWalletNames(login)));
        create.performClick();
        // Lets the wallet creation finish. The same activity is returned because the login page
        // appears in it.
        AppRun.idle();
        return login;
    }

    /** A further wallet through the login screen's "add wallet" menu item. */
    static void createWalletFromLogin(Activity login, String name, String password) {
        clickMenu(login, R.string.AddWallet);
        createWallet(login, name, password, false);
    }

    /**
     * Types the password, presses OK and returns the screen that AppRun.follow reaches from the
     * login activity.
     */
    static Activity login(Activity login, String password) {
        setText(login.findViewById(R.id.txtLoginPassword), password);
        login.findViewById(R.id.btnLoginOK).performClick();
        return AppRun.follow(login);
    }

    /** From the folder list: a new card, opened, with a new alarm field added through its menu. */
    static fragCardDetails newCardWithAlarmField(Activity folders) {
        clickMenu(folders, R.string.NewCard);
        // The New Card menu item opens a name prompt, which must be the latest dialog. The card is
        // always named "Bank".
        Dialog d = ShadowDialog.getLatestDialog();
        setText(d.findViewById(R.id.cardName), "Bank");
        d.findViewById(R.id.btn_ok).performClick();
        AppRun.idle();
        FragFolderList list = ((FolderListActivity_) folders).getFolderList();
        // The new card is found by its CARD type rather than a fixed position, so rows such as
        // folders ahead of it do not matter. positionOfType throws if no such row exists.
        clickRow(list, positionOfType(list, eFieldType.CARD));
        FragmentActivity card = (FragmentActivity) AppRun.follow(folders);
        fragCardDetails details = (fragCardDetails) firstFragment(card, fragCardDetails.class);

        clickMenu(card, R.string.AddField);
        // The add-field dialog is found by its "afd" tag. Its list holds field types, and only
        // rows equal to ALARM are clicked.
        DialogFragment afd = (DialogFragment) card.getSupportFragmentManager().findFragmentByTag("afd");
        ListView types = (ListView) afd.getView().findViewById(android.R.id.list);
        for (int i = 0; i < types.getCount(); i++)
            if (types.getItemAtPosition(i) == eFieldType.ALARM)
                types.performItemClick(types.getChildAt(i), i, i);
        // The dialog is dismissed after the choice, so it does not stay on top of the card screen.
        afd.dismiss();
        AppRun.idle();
        return details;
    }

    /** Taps the card's alarm field, sets message and time in its edit dialog and presses OK. */
    static void setAlarm(fragCardDetails details, String message, Calendar when) {
        // The alarm row is located by type, like the card row above. Tapping it opens the edit
        // dialog, which is read as the latest dialog.
        clickRow(details, positionOfType(details, eFieldType.ALARM));
        Dialog edit = ShadowDialog.getLatestDialog();
        setText(edit.findViewById(R.id.editTitle), message);
        ((DateWheel) edit.findViewById(R.id.EditDate)).setDate(when);
        edit.findViewById(R.id.btn_ok).performClick();
        AppRun.idle();
    }

    /**
     * The view must be a TextView or a subclass such as EditText; any other view makes the cast
     * throw.
     */
    static void setText(View v, String text) {
        ((TextView) v).setText(text);
    }

    /** Builds the options menu through the activity's own callbacks and selects the item titled so. */
    static void clickMenu(Activity a, int titleRes) {
        String title = a.getString(titleRes);
        // The menu is filled by the activity's own onCreatePanelMenu and onPreparePanel, so items
        // added or hidden at prepare time match what a user would see. Titles are compared as
        // strings from the resource id.
        RoboMenu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                AppRun.idle();
                return;
            }
        }
        // Some screens put their items on the Toolbar's own menu.
        Toolbar toolbar = find(a.getWindow().getDecorView(), Toolbar.class);
        if (toolbar != null) {
            Menu m = toolbar.getMenu();
            for (int i = 0; i < m.size(); i++) {
                if (title.equals(String.valueOf(m.getItem(i).getTitle()))) {
                    m.performIdentifierAction(m.getItem(i).getItemId(), 0);
                    AppRun.idle();
                    return;
                }
            }
        }
        // Reaching here means neither menu had the title, so the test fails and names the missing
        // item.
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Depth-first, pre-order search. The view itself is returned if it matches; otherwise the
     * first match among its children in child order; null when the tree has none.
     */
    static <T> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    static Fragment firstFragment(FragmentActivity a, Class<?> cls) {
        // Fragments are checked in the order the fragment manager lists them, and the first
        // instance of the class wins.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f)) return f;
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /**
     * Every list item is cast to SafeItem, so this works only on lists whose adapter holds
     * SafeItem rows. The first row of the type is returned.
     */
    static int positionOfType(ListFragment f, eFieldType type) {
        ListView lv = f.getListView();
        for (int i = 0; i < lv.getCount(); i++)
            if (((SafeItem) lv.getItemAtPosition(i)).getType() == type) return i;
        throw new AssertionError("no row of type " + type);
    }

    /** Taps a row of a list fragment. */
    static void clickRow(ListFragment f, int position) {
        ListView lv = f.getListView();
        // The row view is built fresh by the adapter instead of being taken from the visible
        // children, so a row that is not laid out or is off screen can still be clicked.
        View row = lv.getAdapter().getView(position, null, lv);
        lv.performItemClick(row, position, lv.getItemIdAtPosition(position));
        AppRun.idle();
    }

    static int countRows(String wallet, String table) {
        File path = RuntimeEnvironment.getApplication().getDatabasePath(wallet);
        // Opens the wallet's database file read-only under the app's database path, so counting
        // cannot change it. The table name is put straight into the SQL and must be a real table.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            // The cursor is closed by try-with-resources and the database in finally, so both are
            // released even when the query throws.
            db.close();
        }
    }

    static File prefsFile(String name) {
        Context c = RuntimeEnvironment.getApplication();
        // The path is the parent of the files directory plus shared_prefs/<name>.xml. For example,
        // "homeprefs" gives …/shared_prefs/homeprefs.xml.
        return new File(c.getFilesDir().getParent(), "shared_prefs/" + name + ".xml");
    }

    /** An SMS_RECEIVED broadcast carrying one GSM deliver PDU with the text (UCS-2). */
    static Intent sms(String text) {
        // The bytes follow the GSM SMS-DELIVER layout in order: first octet, sender address length
        // and type, the address as semi-octets, protocol id, data coding scheme, seven-octet time
        // stamp, user-data length, and user data.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                                   // no SMSC address
        pdu.write(0x04);                                   // SMS-DELIVER
        pdu.write(0x0B);                                   // 11 digits
        pdu.write(0x91);                                   // international
        byte[] number = {0x44, 0x77, 0x00, (byte) 0x90, 0x01, (byte) 0xF2};
        pdu.write(number, 0, number.length);
        pdu.write(0x00);                                   // protocol
        pdu.write(0x08);                                   // UCS-2
        byte[] stamp = {0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00};
        pdu.write(stamp, 0, stamp.length);
        // UCS-2 text is big-endian UTF-16, two bytes per character; "Hi" gives 4 bytes and a
        // length octet of 4.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // write(int) keeps only the low eight bits, so the text must encode to at most 255 bytes,
        // that is up to 127 characters.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        Intent i = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // "pdus" holds an array with one PDU, and "format" tells the platform's SMS parser to read
        // it as 3GPP rather than 3GPP2.
        i.putExtra("pdus", new Object[]{pdu.toByteArray()});
        i.putExtra("format", "3gpp");
        return i;
    }

    /** Runs the code with System.exit trapped; tells whether it asked to exit. */
    @SuppressWarnings("removal")
    static boolean exitTrapped(Runnable r) {
        // The previous manager is saved so that the finally block can put it back, even when the
        // Runnable throws something else.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // checkPermission allows everything, so only exit is trapped, and restoring the old
            // manager in finally is itself permitted.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // System.exit calls checkExit before stopping the JVM, so throwing here unwinds
                // into the catch below instead of ending the test run.
                throw new ExitTrapped();
            }
        });
        try {
            r.run();
            return false;
        } catch (ExitTrapped e) {
            // Exceptions other than ExitTrapped are not caught and reach the caller after the
            // manager is restored.
            return true;
        } finally {
            System.setSecurityManager(old);
        }
    }

    /**
     * ExitTrapped is an unchecked subtype of SecurityException, so Runnable code can raise it, and
     * the catch tells it apart from any other security failure.
     */
    static class ExitTrapped extends SecurityException {
    }
}
