/*
 * Lets the user see, select, rename and delete the wallet database files kept in the app's
 * database folder, and opens a naming dialog for a new wallet. onCreate and onResume copy the
 * saved settings into the static AppState fields. refreshList then reads the folder through
 * listWalletFiles, drops each ".db" ending, and checks the entry whose file name matches
 * AppState.walletFile. A long press runs onCreateContextMenu, which stores the pressed position in
 * selectedIndex; onContextItemSelected then deletes or renames that entry. selectWallet saves a
 * new current file, clears the cached cipher, database and password, and closes the screen.
 */
package uk.co.zenlerix.kps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import uk.co.zenlerix.kps.Helpers.AlarmHelper;
import uk.co.zenlerix.kps.Helpers.AppState;
import uk.co.zenlerix.kps.Helpers.SettingsStore;

public class ManageWallets extends Activity {

    // showing the list in the view
    ListView walletList;

    // index into the List of the item selected for context menu
    private int selectedIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Settings are loaded before the access check and the layout, so AppState already holds
        // the stored wallet and lock values when AlarmHelper.checkAccess runs.
        loadSettings();
        AlarmHelper.checkAccess(this);
        super.onCreate(savedInstanceState);
        setContentView(Layouts.manageWallets);
    }

    @Override
    protected void onResume() {
        // Reloaded on each resume, so refreshList compares file names against the stored current
        // wallet rather than a value read when the screen was created.
        loadSettings();
        refreshList();
        super.onResume();
    }

    /**
     * Copies four values from SettingsStore into static AppState fields that other screens also
     * read.
     */
    private void loadSettings() {
        SettingsStore ss = new SettingsStore(this);
        AppState.walletFile = ss.getCurrentWallet();
        AppState.sortOrder = ss.getSortOrder();
        AppState.lockTimeout = ss.getLockTimeout();
        AppState.lockMode = ss.getLockMode();
    }

    /**
     * Lists the wallet database files in the app's database folder
     */
    public static String[] listWalletFiles(Context context) {
        // Only the parent of this path is used, which is the folder where Android keeps this app's
        // databases, so the file name given here does not matter.
        File file = context.getDatabasePath("s");
        File dir = new File(file.getParent());

        // File.list returns null when the folder is missing or cannot be read, and refreshList
        // checks for that case; otherwise only names accepted by WalletFilenameFilter are
        // returned.
        return dir.list(new WalletFilenameFilter());
    }

    /**
     * Only the ending ".db" is removed: "a.db.db" becomes "a.db" and "my.dbx.db" becomes "my.dbx".
     */
    public static String[] stripExtensions(String[] wallets) {
        String[] result = new String[wallets.length];
        for (int i = 0; i < wallets.length; i++) {
            // The dot is escaped and "$" ties the match to the end, so "Home.db" becomes "Home"
            // while a name like "adb" is left unchanged.
            result[i] = wallets[i].replaceAll("\\.db$", "");
        }
        return result;
    }

    final void refreshList() {
        String[] walletfiles = listWalletFiles(this);
        // With no wallet files or an unreadable folder, a message is shown and the list and its
        // listeners are not set up.
        if (walletfiles != null && walletfiles.length != 0) {
            // get an array to present in the list
            String[] wallets = new String[walletfiles.length];
            // Starts at 0, so the first entry is checked when no file matches the current wallet.
            // If several files match, the last one wins.
            int current = 0;
            for (int i = 0; i < walletfiles.length; i++) {
                // The raw names still end in ".db" here, like AppState.walletFile, so "Home.DB"
                // matches "home.db" without stripping either side.
                if (walletfiles[i].equalsIgnoreCase(AppState.walletFile)) {
                    current = i;
                }
                wallets[i] = walletfiles[i].replaceAll("\\.db$", "");
            }

            walletList = (ListView) findViewById(android.R.id.list);
            ArrayAdapter adapter = new ArrayAdapter(getBaseContext(), Layouts.walletListItem, wallets);
            walletList.setAdapter(adapter);
            walletList.setItemsCanFocus(false);
            // Marks the current wallet's row as checked in the list.
            walletList.setItemChecked(current, true);

            // then set up the long click listener for the context menu
            registerForContextMenu(walletList);

            // Taps on an entry are handled by SessionTimer, which is given this activity.
            walletList.setOnItemClickListener(new SessionTimer(this));
        } else {
            // no wallet files found
            AlarmHelper.showMessage(this, "No wallets");
        }
    }

    /**
     * Occurs when the "New Wallet" button is pressed
     */
    public void clickNewWallet(View v) {
        // When AlarmHelper.canAddWallet refuses, an error is shown and no dialog opens.
        if (!AlarmHelper.canAddWallet(this)) {
            AlarmHelper.showError(this, "Trial only allows one wallet");
        } else {
            // get the new wallet name from the user
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(Layouts.textEntryDialog);
            dialog.setTitle(Strings.newWallet);

            EditText newNameField = (EditText) dialog.findViewById(Ids.nameField);
            final EditText newPasswordField = (EditText) dialog.findViewById(Ids.passwordField);
            newNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            newNameField.selectAll();
            newNameField.setHint(Strings.walletNameHint);
            newNameField.requestFocus();

            // The dialog layout is shared with rename and also holds a password field, which is
            // hidden because only a name is asked for.
            newPasswordField.setVisibility(View.GONE);

            // The focus, OK and cancel listeners each receive the dialog, so they can read the
            // typed name and close the dialog.
            newNameField.setOnFocusChangeListener(new RenameFocusListener(this, dialog));
            dialog.findViewById(Ids.okButton).setOnClickListener(new RenameOkListener(this, dialog, newNameField));
            dialog.findViewById(Ids.cancelButton).setOnClickListener(new RenameCancelListener(this, newNameField, dialog));

            dialog.show();
        }
    }

    /**
     * Makes the named wallet the current one and closes this screen
     */
    static void selectWallet(ManageWallets wallets, String name) {
        // The stored name is the file name, so "Home" is saved as "Home.db". This is the same form
        // that refreshList and onCreateContextMenu compare against.
        String fileName = name + ".db";
        new SettingsStore(wallets).setCurrentWallet(fileName);
        // Clears the cached state of the previous wallet before AlarmHelper.restart runs, so
        // nothing opened with its password remains in AppState.
        AppState.cipher = null;
        AppState.database = null;
        AppState.password = "";
        AlarmHelper.restart(wallets);
        wallets.finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            // If the menu info does not come from an adapter view, the method returns without
            // adding items, so the menu has no entries.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }

        // ArrayAdapter returns the position as the item id, so selectedIndex ends up equal to the
        // pressed position.
        selectedIndex = (int) walletList.getAdapter().getItemId(info.position);
        String wallet = (String) walletList.getAdapter().getItem(selectedIndex);
        // The current wallet gets an empty menu, so it cannot be deleted or renamed here. For
        // example, entry "Home" is blocked while AppState.walletFile is "home.db".
        if ((wallet + ".db").equalsIgnoreCase(AppState.walletFile)) {
            menu.clear();
        } else {
            menu.setQwertyMode(true);
            // Ids 2 and 3 are the values matched by the switch in onContextItemSelected.
            menu.add(0, 2, 0, Strings.delete);
            menu.add(0, 3, 0, Strings.rename);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 2:
                // delete
                String wallet = (String) walletList.getAdapter().getItem(selectedIndex);
                // Puts the ".db" ending back on the list entry to rebuild the file name in the
                // app's database folder.
                File file = getDatabasePath(wallet + ".db");
                file.delete();
                // Rebuilds the adapter from the folder so the deleted entry disappears, or the "No
                // wallets" message appears when no file is left.
                refreshList();

                break;
            case 3:
                // rename
                final String walletName = (String) walletList.getAdapter().getItem(selectedIndex);

                final Dialog dialog = new Dialog(this);
                dialog.setContentView(Layouts.textEntryDialog);
                dialog.setTitle(Strings.rename);

                EditText newNameField = (EditText) dialog.findViewById(Ids.nameField);
                final EditText newPasswordField = (EditText) dialog.findViewById(Ids.passwordField);
                newNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                // The field is pre-filled with the old name and selected, so typing replaces the
                // whole name.
                newNameField.setText(walletName);
                newNameField.selectAll();
                newNameField.setHint(Strings.walletNameHint);
                AlarmHelper.showKeyboard(newNameField, true);
                newNameField.requestFocus();

                newPasswordField.setVisibility(View.GONE);

                dialog.findViewById(Ids.okButton).setOnClickListener(new RenameConfirmListener(this,
                        dialog,
                        newNameField,
                        walletName));
                dialog.findViewById(Ids.cancelButton).setOnClickListener(new RenameCancelListener2(this,
                        newNameField,
                        dialog));

                dialog.show();
                break;
            default:
                break;
        }
        // Every case falls through to the superclass result after its own work.
        return super.onContextItemSelected(item);
    }

}
