/*
 * Manages a wallet's emergency (Ice) users from a preference fragment. The add entry opens the
 * password activity in Ice mode. A returned name, password and mode are saved through IceHelper.
 * RefreshIce rebuilds the "catIceUsers" category from the stored users, and it runs on creation,
 * after each add and after each confirmed delete. Each listed user opens a yes/no dialog that
 * deletes that user and then rebuilds the list.
 */
package uk.co.zenlerix.kps.prefs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import java.util.List;

import uk.co.zenlerix.kps.helpers.IceHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.password.ChangePassword_;
import uk.co.zenlerix.passwordsafe.R;

@TargetApi(11)
public class FragWalletIce extends PreferenceFragment {

    /**
     * Holds the host activity. It is set in onCreate before RefreshIce or any listener uses it.
     */
    Activity me;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getPreferenceManager()
                .setSharedPreferencesName(
                        PrefsHelper
                                .Current(getActivity().getApplicationContext())
                                .getWalletName().toLowerCase() + "prefs");
        addPreferencesFromResource(R.xml.preferences_walletice);

        // This must be assigned before RefreshIce runs below, because building the list needs this
        // Context.
        me = getActivity();

        // Add a new Ice user
        findPreference("keyAddIceUser").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {
                        // Prompt the user to select an Ice/password
                        Intent i = new Intent(me,
                                ChangePassword_.class);
                        // The "Ice" flag switches the password activity into its mode for adding
                        // an Ice user, and the result is read in onActivityResult.
                        i.putExtra("Ice", true);
                        // Request code 0 is the value that onActivityResult checks for.
                        startActivityForResult(i, 0);
                        return true;
                    }

                });

        RefreshIce();

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 0) {
            // Get result back and if not empty save
            if (resultCode == 0 && data != null) {
                // A user is saved only when the result code is 0 and result data came back. Any
                // other outcome leaves the list unchanged.
                String IceName = data.getStringExtra("Name");
                String IcePassword = data.getStringExtra("Password");
                // If the activity sent no "CurrentMode" extra, the mode defaults to 0.
                int CurrentMode = data.getIntExtra("CurrentMode", 0);
                IceHelper.SaveUser(me.getApplicationContext(), IceName,
                        IcePassword, CurrentMode);
                // The list is rebuilt so the new user appears straight away.
                RefreshIce();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the category and rebuilds it from the stored users, so calling it repeatedly never
     * creates duplicate entries.
     */
    private void RefreshIce() {

        PreferenceCategory cat = (PreferenceCategory) findPreference("catIceUsers");
        cat.removeAll();

        // Populate users from DB
        List<IceHelper.IceUser> Users = IceHelper.getUsers(me.getApplicationContext());
        // With no users, a single non-selectable label takes the list's place, so the category is
        // never shown empty.
        if (Users.size() == 0) {
            LabelPreference p = new LabelPreference(me);
            p.setTitle(getString(R.string.IceNoUsers));
            p.setSelectable(false);
            cat.addPreference(p);
        } else {
            // For each add to the list box
            // The loop variable is final so the click and dialog listeners can capture this user.
            for (final IceHelper.IceUser i : Users) {
                Preference p = new Preference(me);
                // The key is "IceUser" plus the user ID. For example, ID 7 gives "IceUser7".
                p.setKey("IceUser" + String.valueOf(i.getId()));
                p.setTitle(i.getName());
                // The summary shows when this user was last used, in the format IceHelper
                // provides.
                p.setSummary(i.getLastUsedFormatted());

                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    public boolean onPreferenceClick(Preference preference) {
                        // Prompt to confirm deletion
                        String s = String.format(
                                getString(R.string.IceRemoveUser), i.getName());
                        AlertDialog.Builder builder = new AlertDialog.Builder(me);
                        // The dialog cannot be cancelled, so the user has to answer Yes or No.
                        builder.setMessage(s)
                                .setCancelable(false)
                                .setPositiveButton(R.string.Yes,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                // The user is deleted before the list is rebuilt, so
                                                // the refreshed list no longer contains them. The
                                                // rebuild also removes the entry this dialog came
                                                // from.
                                                i.Delete();
                                                RefreshIce();
                                                dialog.cancel();
                                            }
                                        });
                        builder.setNegativeButton(R.string.No,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                        // Returning false leaves the default click handling in place. The dialog
                        // does the real work.
                        return false;
                    }
                });

                cat.addPreference(p);

            }
        }
    }
}
