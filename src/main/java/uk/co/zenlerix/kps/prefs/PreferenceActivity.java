/*
 * Builds the settings screen by applying the user's manual language, hiding the title and action
 * bar, loading the preference hierarchy from XML and giving seven sub-screens their icons. Each
 * step depends on the one before it, because icons can only be attached once the preferences they
 * belong to exist.
 */
package uk.co.zenlerix.kps.prefs;

import android.os.Bundle;
import android.view.Window;

import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.base.TimeoutPreferenceActivity;
import uk.co.zenlerix.passwordsafe.R;

@SuppressWarnings("deprecation")
public class PreferenceActivity extends TimeoutPreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The locale is applied first, before any resources or preferences below are loaded.
        Utils.setLocale(getApplicationContext(), PrefsHelper.Current(getApplicationContext()).getManualLanguage());

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The action bar may be null, so add a check
        if (getSupportActionBar() != null) getSupportActionBar().hide();


        // The title-bar removal is requested before this call because Android rejects window
        // feature requests once content has been added.
        super.onCreate(savedInstanceState);

        // The icons are looked up by key, so every key below must exist in this XML as an
        // IconPreferenceScreen, or the cast or call fails.
        addPreferencesFromResource(R.xml.preferences);

        ((IconPreferenceScreen)findPreference("WalletGeneralSettings")).setZenlerixIcon(getResources().getDrawable(R.drawable.preficon));
        ((IconPreferenceScreen)findPreference("WalletAppearanceSettings")).setZenlerixIcon(getResources().getDrawable(R.drawable.preftheme));
        ((IconPreferenceScreen)findPreference("IceSettings")).setZenlerixIcon(getResources().getDrawable(R.drawable.prefice));
        ((IconPreferenceScreen)findPreference("WalletBackupSettings")).setZenlerixIcon(getResources().getDrawable(R.drawable.prefbackup));
        ((IconPreferenceScreen)findPreference("GeneralSettings")).setZenlerixIcon(getResources().getDrawable(R.drawable.preficon));
        ((IconPreferenceScreen)findPreference("SecuritySettings")).setZenlerixIcon(getResources().getDrawable(R.drawable.prefsecurity));
        ((IconPreferenceScreen)findPreference("AppearanceSettings")).setZenlerixIcon(getResources().getDrawable(R.drawable.preftheme));
    }
}
