package uk.co.zenlerix.kps.folders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.folderlist.FolderListActivity_;
import uk.co.zenlerix.kps.folderlist.FragFolderList;
import uk.co.zenlerix.kps.folderlist.SafeItem;
import uk.co.zenlerix.kps.helpers.enums.eFieldType;
import uk.co.zenlerix.passwordsafe.R;

/** Test support for the folder and card jobs: reaches the folder list and works it as a user does. */
public class FolderRun {

    public static final String PASSWORD = "secret1";

    /** Start, make a wallet with sample cards on the new-wallet form, log in; returns the folder list. */
    public static Activity login() {
        Activity login = AppRun.start();
        ((EditText) login.findViewById(R.id.txtWalletName)).setText("Mine");
        ((EditText) login.findViewById(R.id.txtPassword)).setText(PASSWORD);
        ((EditText) login.findViewById(R.id.txtConfirmPassword)).setText(PASSWORD);
        ((CheckBox) login.findViewById(R.id.chkCreateDefaultData)).setChecked(true);
        login.findViewById(R.id.btnCreateWallet).performClick();
        AppRun.idle();
        ((EditText) login.findViewById(R.id.txtLoginPassword)).setText(PASSWORD);
        login.findViewById(R.id.btnLoginOK).performClick();
        return AppRun.follow(login);
    }

    public static FragFolderList frag(Activity a) {
        return ((FolderListActivity_) a).getCurrentFragment();
    }

    /** The rows shown: names, group headers as [group]. */
    public static List<String> rows(Activity a) {
        List<String> out = new ArrayList<>();
        ListAdapter ad = frag(a).getListView().getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            SafeItem s = (SafeItem) ad.getItem(i);
            out.add(s.getType() == eFieldType.GROUP ? "[" + s.getGroupName() + "]" : s.getName());
        }
        return out;
    }

    public static SafeItem item(Activity a, String name) {
        return (SafeItem) frag(a).getListView().getAdapter().getItem(pos(a, name));
    }

    static int pos(Activity a, String name) {
        int p = rows(a).indexOf(name);
        if (p < 0) throw new AssertionError(name + " not in " + rows(a));
        return p;
    }

    /** The row on screen, scrolled to. */
    static View row(ListView lv, int p) {
        lv.setSelection(p);
        AppRun.idle();
        return lv.getChildAt(p - lv.getFirstVisiblePosition());
    }

    public static void click(Activity a, String name) {
        ListView lv = frag(a).getListView();
        int p = pos(a, name);
        lv.performItemClick(row(lv, p), p, p);
        AppRun.idle();
    }

    /** Long-presses a row and picks the context menu entry with this title. */
    public static void context(Activity a, String name, int title) {
        ListView lv = frag(a).getListView();
        lv.showContextMenuForChild(row(lv, pos(a, name)));
        AppRun.idle();
        pick(ShadowAlertDialog.getLatestAlertDialog(), a.getString(title));
    }

    /** Clicks the entry with this text in a list dialog. */
    public static void pick(AlertDialog d, String text) {
        ListView lv = d.getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (text.equals(lv.getAdapter().getItem(i).toString())) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                AppRun.idle();
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    /** The toolbar menu item with this title, or null. */
    public static MenuItem menuItem(Activity a, int title) {
        Menu m = ((FolderListActivity_) a).getToolbar().getMenu();
        for (int i = 0; i < m.size(); i++)
            if (a.getString(title).equals(m.getItem(i).getTitle().toString())) return m.getItem(i);
        return null;
    }

    /** Picks a toolbar menu item as the toolbar does. */
    public static void menu(Activity a, int title) {
        MenuItem mi = menuItem(a, title);
        if (mi == null) throw new AssertionError("no menu item " + a.getString(title));
        ((FolderListActivity_) a).getToolbar().getMenu().performIdentifierAction(mi.getItemId(), 0);
        AppRun.idle();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Fills a name dialog (and its group field when given) and presses OK. */
    public static void answer(String name, String group) {
        Dialog d = dialog();
        int nameId = d.findViewById(R.id.folderName) != null ? R.id.folderName : R.id.cardName;
        ((EditText) d.findViewById(nameId)).setText(name);
        if (group != null) ((EditText) d.findViewById(R.id.groupName)).setText(group);
        d.findViewById(R.id.btn_ok).performClick();
        AppRun.idle();
    }

    public static void back(Activity a) {
        a.onBackPressed();
        AppRun.idle();
    }
}
