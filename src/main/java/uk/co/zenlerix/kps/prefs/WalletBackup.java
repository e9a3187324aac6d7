/*
 * Shows a wallet's backup settings, read from the wallet's own preferences file. Changing the
 * Dropbox access mode logs out of Dropbox and clears the stored Dropbox path. In the lite build,
 * the Dropbox, WiFi and Google Drive categories are removed from the screen.
 */
package uk.co.zenlerix.kps.prefs;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.Window;

import uk.co.zenlerix.kps.backup.dropbox.DropboxManager;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.base.TimeoutPreferenceActivity;
import uk.co.zenlerix.passwordsafe.R;

public class WalletBackup extends TimeoutPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.setLocale(getApplicationContext(), PrefsHelper.Current(getApplicationContext()).getManualLanguage());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(
				PrefsHelper.Current(getApplicationContext()).getWalletName().toLowerCase() + "prefs");
		addPreferencesFromResource(R.xml.preferences_walletbackup);

		// Runs before the new value is stored. Returning true lets the new value be saved even
		// when clearing the path threw.
		findPreference("pDBAccessMode").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				DropboxManager dbxMgr = new DropboxManager(WalletBackup.this);
				dbxMgr.LogOut();
				try {
					WalletPrefsHelper.Current(getApplicationContext()).setDropboxPath("");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		// The three categories are looked up under the "walletBackup" screen and removed from it,
		// so lite users see only the remaining backup options.
		if (Utils.isLite(this)) {
			((PreferenceScreen)findPreference("walletBackup")).removePreference(findPreference("catDropbox"));
			((PreferenceScreen)findPreference("walletBackup")).removePreference(findPreference("catWiFi"));
			((PreferenceScreen)findPreference("walletBackup")).removePreference(findPreference("catGDrive"));
		}
	}

}
