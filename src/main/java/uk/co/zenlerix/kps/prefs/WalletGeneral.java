/*
 * Shows a wallet's general settings screen, bound to that wallet's own preferences file so each
 * wallet keeps separate values.
 */
package uk.co.zenlerix.kps.prefs;

import android.os.Bundle;
import android.view.Window;

import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.base.TimeoutPreferenceActivity;
import uk.co.zenlerix.passwordsafe.R;

public class WalletGeneral extends TimeoutPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.setLocale(getApplicationContext(), PrefsHelper.Current(getApplicationContext()).getManualLanguage());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The file name is the lowercased wallet name plus "prefs"; for example, "Work" gives
		// "workprefs". It must be set before addPreferencesFromResource.
		getPreferenceManager().setSharedPreferencesName(
				PrefsHelper.Current(getApplicationContext()).getWalletName().toLowerCase()
						+ "prefs");
		addPreferencesFromResource(R.xml.preferences_walletgeneral);
	}

}
