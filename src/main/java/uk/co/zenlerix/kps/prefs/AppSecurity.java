/*
 * Shows the app security settings as a preference activity that stores its values in the "prefs"
 * shared preferences file. The locale and the missing title bar are set up before super.onCreate.
 * After the XML is inflated, the screenshot entry is removed on platform levels that are too old
 * for it.
 */
package uk.co.zenlerix.kps.prefs;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.view.Window;

import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.base.TimeoutPreferenceActivity;
import uk.co.zenlerix.passwordsafe.R;

@SuppressWarnings("deprecation")
public class AppSecurity extends TimeoutPreferenceActivity {

    @SuppressWarnings("unused")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Utils.setLocale(getApplicationContext(),
                PrefsHelper.Current(getApplicationContext()).getManualLanguage());

        // Window features must be requested before any content exists, so this comes before
        // super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        getPreferenceManager()
                .setSharedPreferencesName("prefs");
        addPreferencesFromResource(R.xml.preferences_appsecurity);

        // Remove screenshot.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Below Honeycomb (API 11), the "pScreenShot" entry is taken out of the "catSec"
            // category, so users on those devices never see it.
            PreferenceCategory catSec = (PreferenceCategory) findPreference("catSec");
            catSec.removePreference(findPreference("pScreenShot"));

        }
    }

}
