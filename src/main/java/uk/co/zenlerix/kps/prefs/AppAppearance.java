/*
 * Shows the app appearance settings as a preference activity that stores its values in the shared
 * preferences file named "prefs". The saved manual language is applied as the locale before
 * anything is inflated, so the screen appears in that language.
 */
package uk.co.zenlerix.kps.prefs;

import android.os.Bundle;
import android.view.Window;

import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.base.TimeoutPreferenceActivity;
import uk.co.zenlerix.passwordsafe.R;

@SuppressWarnings("deprecation")
public class AppAppearance extends TimeoutPreferenceActivity {

    @SuppressWarnings("unused")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Utils.setLocale(getApplicationContext(),
                PrefsHelper.Current(getApplicationContext()).getManualLanguage());

        // Window features have to be requested before any content is added, so this call stays
        // ahead of super.onCreate and the preference inflation.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        getPreferenceManager()
                .setSharedPreferencesName("prefs");
        addPreferencesFromResource(R.xml.preferences_appappearance);
    }

}
