/*
 * Fragment version of the app security settings. It uses the "prefs" file and the shared XML, and
 * it drops the screenshot entry below API 11, just as the activity does.
 */
package uk.co.zenlerix.kps.prefs;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import uk.co.zenlerix.passwordsafe.R;

@TargetApi(11)
public class FragAppSecurity extends PreferenceFragment {

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getPreferenceManager()
                .setSharedPreferencesName("prefs");
        addPreferencesFromResource(R.xml.preferences_appsecurity);

        // Remove screenshot.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // The same Honeycomb check as the activity version, which removes "pScreenShot" from
            // the "catSec" category.
            PreferenceCategory catSec = (PreferenceCategory) findPreference("catSec");
            catSec.removePreference(findPreference("pScreenShot"));

        }

    }

}
