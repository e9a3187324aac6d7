/*
 * Fragment version of the general app settings. It uses the "prefs" file and the same XML, and it
 * applies the same Lite-only pruning as the activity version.
 */
package uk.co.zenlerix.kps.prefs;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.passwordsafe.R;

@TargetApi(11)
public class FragAppGeneral extends PreferenceFragment {

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getPreferenceManager()
                .setSharedPreferencesName("prefs");
        addPreferencesFromResource(R.xml.preferences_appgeneral);

        // Remove some premium only preferences
        if (Utils.isLite(getActivity())) {
            // In the Lite build, the "pAN" entry is removed from "catGeneral". The category must
            // already be inflated for this lookup to work.
            PreferenceCategory catGeneral = (PreferenceCategory) findPreference("catGeneral");
            catGeneral.removePreference(findPreference("pAN"));
        }

    }

}
