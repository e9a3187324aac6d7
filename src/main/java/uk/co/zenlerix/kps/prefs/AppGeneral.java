/*
 * Shows the app's general settings as a preference activity that stores its values in the "prefs"
 * shared preferences file. The order is fixed: set the locale, drop the title bar, call super,
 * pick the file, then inflate. In the Lite build, one premium entry is then removed from the
 * inflated tree.
 */
package uk.co.zenlerix.kps.prefs;

import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.view.Window;

import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.base.TimeoutPreferenceActivity;
import uk.co.zenlerix.passwordsafe.R;

@SuppressWarnings("deprecation")
public class AppGeneral extends TimeoutPreferenceActivity {

    @SuppressWarnings("unused")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The locale is set first so that every string inflated afterwards is in the user's chosen
        // language.
        Utils.setLocale(getApplicationContext(), PrefsHelper.Current(getApplicationContext()).getManualLanguage());
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        getPreferenceManager()
                .setSharedPreferencesName("prefs");

        addPreferencesFromResource(R.xml.preferences_appgeneral);

        // Remove some premium only preferences
        if (Utils.isLite(this)) {
            // The entry can only be removed after addPreferencesFromResource has built the
            // category that holds it.
            PreferenceCategory catGeneral = (PreferenceCategory) findPreference("catGeneral");
            catGeneral.removePreference(findPreference("pAN"));
        }
    }

}
