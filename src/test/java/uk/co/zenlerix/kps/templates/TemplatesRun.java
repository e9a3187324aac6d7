package uk.co.zenlerix.kps.templates;

import android.app.Activity;
import android.app.Dialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import uk.co.zenlerix.kps.App;
import uk.co.zenlerix.kps.folderlist.SafeItem;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import android.app.AlertDialog;
import android.view.Window;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.fakes.RoboMenu;
import android.widget.ListView;
import android.content.DialogInterface;
import org.robolectric.shadows.ShadowAlertDialog;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.support.v7.widget.Toolbar;

import org.robolectric.shadows.ShadowDialog;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.passwordsafe.R;

/** Test support for the templates and custom icons runs: log in and work menus and dialogs. */
public class TemplatesRun {

    /** From the start: new wallet with sample data, log in, and return the folder list. */
    public static Activity login() {
        return login(true);
    }

    /** As login(), the new wallet with or without the sample data. */
    public static Activity login(boolean sample) {
        Activity login = AppRun.start();
        ((EditText) login.findViewById(R.id.txtWalletName)).setText("Test");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("pass1234");
        ((EditText) login.findViewById(R.id.txtConfirmPassword)).setText("pass1234");
        ((CheckBox) login.findViewById(R.id.chkCreateDefaultData)).setChecked(sample);
        login.findViewById(R.id.btnCreateWallet).performClick();
        AppRun.idle();
        ((EditText) login.findViewById(R.id.txtLoginPassword)).setText("pass1234");
        login.findViewById(R.id.btnLoginOK).performClick();
        return AppRun.follow(login);
    }

    /** The menu item titled {@code title} in a menu. */
    public static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        throw new AssertionError("no menu item " + title);
    }

    /** Picks the menu item titled {@code title} from the activity's toolbar, as a tap would. */
    public static Activity menu(Activity a, int title) {
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(item(menu, a.getString(title)).getItemId(), 0);
        return AppRun.follow(a);
    }

    /** The list of a screen (its current fragment's). */
    public static ListView list(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    /** Position of the first row whose item reads {@code name}. */
    public static int row(ListView lv, String name) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (name.equals("" + lv.getAdapter().getItem(i))) return i;
        throw new AssertionError("no row " + name);
    }

    /** Taps a row, as the list does. */
    public static void tap(ListView lv, int pos) {
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        AppRun.idle();
    }

    /** Answers the latest alert with its positive button. */
    public static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    /** Hands the result a finished activity set back to the activity that started it. */
    public static Activity result(Activity caller, Activity done) {
        assertTrue(done.isFinishing());
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        return AppRun.follow(caller);
    }

    /** Long-presses a row for its context menu and picks the entry titled {@code title}. */
    public static Activity context(Activity a, ListView lv, int pos, int title) {
        lv.setSelection(pos);
        AppRun.idle();
        lv.showContextMenuForChild(lv.getChildAt(pos - lv.getFirstVisiblePosition()));
        AppRun.idle();
        ListView items = ((AlertDialog) dialog()).getListView();
        int i = row(items, a.getString(title));
        items.performItemClick(null, i, i);
        return AppRun.follow(a);
    }

    /** Picks an entry of the activity's own options menu (one not on a toolbar). */
    public static Activity options(Activity a, int title) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(menu, a.getString(title)));
        AppRun.idle();
        return a;
    }

    /** Fills the text box {@code id} of the latest dialog and presses its OK. */
    public static void answer(int id, String text) {
        Dialog d = dialog();
        ((EditText) d.findViewById(id)).setText(text);
        click(d.findViewById(R.id.btn_ok));
    }

    /** The names in a list, in order. */
    public static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add("" + lv.getAdapter().getItem(i));
        return out;
    }

    /** The wallet, reopened if a pause closed it. */
    public static DataHelper db() {
        if (!DataHelper.IsAvailable())
            new DataHelper(App.Current, PrefsHelper.Current(App.Current).getWalletName(), true);
        return DataHelper.Current;
    }

    /** The wallet's card or folder named {@code name} under folder {@code parent}. */
    public static SafeItem safeItem(int parent, String name) {
        db();
        for (SafeItem s : SafeItem.GetItems(parent, false))
            if (name.equals(s.getName())) return s;
        return null;
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void click(View v) {
        v.performClick();
        AppRun.idle();
    }
}
