/*
 * Fragment version of the app appearance screen, using the same "prefs" file and the same XML as
 * the activity version.
 */
package uk.co.zenlerix.kps.prefs;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import uk.co.zenlerix.passwordsafe.R;

@TargetApi(11)
public class FragAppAppearance extends PreferenceFragment {

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getPreferenceManager()
                .setSharedPreferencesName("prefs");
        addPreferencesFromResource(R.xml.preferences_appappearance);

    }

}
