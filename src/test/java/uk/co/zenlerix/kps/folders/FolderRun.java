package uk.co.zenlerix.kps.folders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.support.v7.widget.Toolbar;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.cardlist.AddFieldDialog;
import uk.co.zenlerix.kps.cardlist.CardItemCarousel;
import uk.co.zenlerix.kps.cardlist.fragCardDetails;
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

    public static ListView list(Activity a) {
        return frag(a).getListView();
    }

    /** The rows shown: names, group headers as [group]. */
    public static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            SafeItem s = (SafeItem) ad.getItem(i);
            out.add(s.getType() == eFieldType.GROUP ? "[" + s.getGroupName() + "]" : s.getName());
        }
        return out;
    }

    public static List<String> rows(Activity a) {
        return rows(list(a));
    }

    public static SafeItem item(ListView lv, String name) {
        return (SafeItem) lv.getAdapter().getItem(pos(lv, name));
    }

    public static SafeItem item(Activity a, String name) {
        return item(list(a), name);
    }

    static int pos(ListView lv, String name) {
        int p = rows(lv).indexOf(name);
        if (p < 0) throw new AssertionError(name + " not in " + rows(lv));
        return p;
    }

    /** The row of this name on screen, scrolled to. */
    public static View row(ListView lv, String name) {
        int p = pos(lv, name);
        lv.setSelection(p);
        AppRun.idle();
        return lv.getChildAt(p - lv.getFirstVisiblePosition());
    }

    public static void click(ListView lv, String name) {
        int p = pos(lv, name);
        lv.performItemClick(row(lv, name), p, p);
        AppRun.idle();
    }

    public static void click(Activity a, String name) {
        click(list(a), name);
    }

    /** Long-presses a row and picks the context menu entry with this title. */
    public static void context(ListView lv, String name, int title) {
        lv.showContextMenuForChild(row(lv, name));
        AppRun.idle();
        pick(ShadowAlertDialog.getLatestAlertDialog(), lv.getContext().getString(title));
    }

    public static void context(Activity a, String name, int title) {
        context(list(a), name, title);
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
        Menu m = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < m.size(); i++)
            if (a.getString(title).equals(m.getItem(i).getTitle().toString())) return m.getItem(i);
        return null;
    }

    /** Picks a toolbar menu item as the toolbar does. */
    public static void menu(Activity a, int title) {
        MenuItem mi = menuItem(a, title);
        if (mi == null) throw new AssertionError("no menu item " + a.getString(title));
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(mi.getItemId(), 0);
        AppRun.idle();
    }

    /** Answers the latest alert dialog with its positive button. */
    public static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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

    /** Opens a folder of the root and a card in it; returns the card view. */
    public static Activity openCard(Activity a, String folder, String card) {
        click(a, folder);
        click(a, card);
        return AppRun.follow(a);
    }

    /** The field list of the card on screen. */
    public static ListView fields(Activity c) {
        int id = ((CardItemCarousel) c).getSafeItemID();
        for (Fragment f : ((FragmentActivity) c).getSupportFragmentManager().getFragments())
            if (f instanceof fragCardDetails && f.isAdded() && ((fragCardDetails) f).CurrentItem.getID() == id)
                return ((fragCardDetails) f).getListView();
        throw new AssertionError("no page for card " + id);
    }

    /** The dialog fragment the app showed under this tag, its list clicked at the given type. */
    public static void pickType(Activity c, String tag, eFieldType type) {
        Fragment f = ((FragmentActivity) c).getSupportFragmentManager().findFragmentByTag(tag);
        ListView lv = ((AddFieldDialog) f).listView;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i) == type) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                AppRun.idle();
                return;
            }
        }
        throw new AssertionError(type + " not offered");
    }

    public static void back(Activity a) {
        a.onBackPressed();
        AppRun.idle();
    }
}
