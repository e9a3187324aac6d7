/*
 * Per-wallet backup settings built as a preference fragment, stored in the wallet's own
 * preferences file. When the Dropbox access mode changes, the listener logs out of Dropbox and
 * clears the saved Dropbox path before the new mode is accepted. In the Lite build, the Dropbox,
 * WiFi and Google Drive categories are then removed from the "walletBackup" screen.
 */
package uk.co.zenlerix.kps.prefs;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import uk.co.zenlerix.kps.backup.dropbox.DropboxManager;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.passwordsafe.R;

@TargetApi(11)
public class FragWalletBackup extends PreferenceFragment {

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The file name is the lowercased wallet name plus "prefs". It must be set before
        // inflating so the values load from that wallet's file.
        getPreferenceManager()
                .setSharedPreferencesName(
                        PrefsHelper
                                .Current(getActivity().getApplicationContext())
                                .getWalletName().toLowerCase() + "prefs");
        addPreferencesFromResource(R.xml.preferences_walletbackup);

        // When mode changes destroy the DB prefs
        findPreference("pDBAccessMode").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        // Destroy the DB path prefs
                        DropboxManager dbm = new DropboxManager(getActivity());
                        // Switching mode ends the current Dropbox session, because a login made
                        // under the old mode is not kept.
                        dbm.LogOut();
                        try {
                            // The stored path is reset to empty, which stops a folder chosen under
                            // the old mode from carrying over. A failure here is only printed and
                            // does not block the change.
                            WalletPrefsHelper.Current(
                                    getActivity().getApplicationContext())
                                    .setDropboxPath("");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Returning true lets the new mode value be saved, even if clearing the
                        // path failed.
                        return true;
                    }
                });

        // Remove some preferences
        if (Utils.isLite(getActivity())) {
            // If Lite version remove some preferences
            ((PreferenceScreen) findPreference("walletBackup"))
                    .removePreference(findPreference("catDropbox"));
            ((PreferenceScreen) findPreference("walletBackup"))
                    .removePreference(findPreference("catWiFi"));
            ((PreferenceScreen) findPreference("walletBackup"))
                    .removePreference(findPreference("catGDrive"));
        }

    }

}
