/*
 * Per-wallet general settings fragment. It inflates its XML into the preferences file named after
 * the current wallet, which is the lowercased wallet name plus "prefs".
 */
package uk.co.zenlerix.kps.prefs;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.passwordsafe.R;

@TargetApi(11)
public class FragWalletGeneral extends PreferenceFragment {

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getPreferenceManager()
                .setSharedPreferencesName(
                        PrefsHelper
                                .Current(getActivity().getApplicationContext())
                                .getWalletName().toLowerCase() + "prefs");
        addPreferencesFromResource(R.xml.preferences_walletgeneral);

    }

}
