package uk.co.zenlerix.kps.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.helpers.base.ActionBarListActivity;
import uk.co.zenlerix.passwordsafe.R;

import static org.robolectric.Shadows.shadowOf;

/** Drives the way into the backup screen and the answers of the dialogs it opens. */
class BackupRun {
    static final String WALLET = "Home", PASSWORD = "secret1";

    /** From the start: creates an empty wallet in the new-wallet form and logs in. */
    static Activity login() {
        // AsyncTasks run at once on the calling thread, as @Background work does in AppRun.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity login = AppRun.start();
        ((EditText) login.findViewById(R.id.txtWalletName)).setText(WALLET);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(PASSWORD);
        ((EditText) login.findViewById(R.id.txtConfirmPassword)).setText(PASSWORD);
        login.findViewById(R.id.chkCreateDefaultData).performClick(); // no sample cards
        login.findViewById(R.id.btnCreateWallet).performClick();
        AppRun.idle();
        return enter(login, PASSWORD);
    }

    /** Enters the password on the login screen and follows to the folder list. */
    static Activity enter(Activity login, String password) {
        ((EditText) login.findViewById(R.id.txtLoginPassword)).setText(password);
        login.findViewById(R.id.btnLoginOK).performClick();
        return AppRun.follow(login);
    }

    /** Logs in and picks Backup/Restore in the folder list's menu. */
    static BackupActivity_ open() {
        return open(login());
    }

    static BackupActivity_ open(Activity list) {
        clickMenu(list, list.getString(R.string.BackupRestore));
        return (BackupActivity_) AppRun.follow(list);
    }

    /** Builds the options menu as the app does and selects the item with this title. */
    static void clickMenu(Activity a, String title) {
        Menu menu = new MenuBuilder(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        // A screen with its own toolbar gets its items there, with the toolbar's click handler.
        View bar = a.findViewById(R.id.toolbar);
        if (bar instanceof Toolbar && ((Toolbar) bar).getMenu().size() > 0) {
            Menu own = ((Toolbar) bar).getMenu();
            for (int i = 0; i < own.size(); i++)
                if (title.contentEquals(own.getItem(i).getTitle())) {
                    own.performIdentifierAction(own.getItem(i).getItemId(), 0);
                    AppRun.idle();
                    return;
                }
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                AppRun.idle();
                return;
            }
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) b.append(menu.getItem(i).getTitle()).append(',');
        throw new AssertionError("no menu item " + title + " in " + a + ": " + b + AppRun.texts(a.getWindow().getDecorView()));
    }

    /** Shows the tab of this fragment class and returns the fragment. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(BackupActivity_ a, int position, Class<T> cls) {
        com.viewpagerindicator.TitlePageIndicator title = (com.viewpagerindicator.TitlePageIndicator) a.findViewById(R.id.title);
        title.setCurrentItem(position);
        AppRun.idle();
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f)) return (T) f;
        throw new AssertionError("no tab " + cls);
    }

    /** Checks a radio button of the tab and presses its OK button. */
    static void press(Fragment tab, int radio) {
        tab.getView().findViewById(radio).performClick();
        tab.getView().findViewById(R.id.btnOK).performClick();
        AppRun.idle();
    }

    /** Launches the activity the caller started for a result. */
    static Activity openStarted(Activity caller) {
        return AppRun.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Hands the finished activity's result back to the caller, as the system does. */
    static void answer(Activity caller, Activity finished) {
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(next.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppRun.idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row of the file dialog's list that shows this name. */
    static View row(ActionBarListActivity dialog, String name) {
        ListView list = dialog.getListView();
        AppRun.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (AppRun.texts(v).contains(name)) return v;
        }
        throw new AssertionError("no row " + name + " in " + AppRun.texts(list));
    }

    static void tap(ActionBarListActivity dialog, String name) {
        ListView list = dialog.getListView();
        View v = row(dialog, name);
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        AppRun.idle();
    }

    /** Long-presses a row and picks the first entry of the context menu it shows. */
    static void longPress(ActionBarListActivity dialog, String name) {
        ListView list = dialog.getListView();
        list.showContextMenuForChild(row(dialog, name));
        AppRun.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        AppRun.idle();
    }

    /** Answers the New Folder dialog with this name. */
    static void newFolder(Activity dialog, String name) {
        clickMenu(dialog, dialog.getString(R.string.NewFolder));
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.cardName)).setText(name);
        d.findViewById(R.id.btn_ok).performClick();
        AppRun.idle();
    }

    /** The wallet preference file, as the wallet's settings screens write it. */
    static SharedPreferences walletPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("homeprefs", Context.MODE_PRIVATE);
    }
}
