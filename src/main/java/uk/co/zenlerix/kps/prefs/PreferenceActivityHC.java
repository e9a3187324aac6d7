package uk.co.zenlerix.kps.prefs;

import java.util.List;

import uk.co.zenlerix.kps.helpers.base.TimeoutPreferenceActivity;
import uk.co.zenlerix.passwordsafe.R;

/**
 * Settings shown as headers, one per preference fragment (wallet and app settings).
 */
public class PreferenceActivityHC extends TimeoutPreferenceActivity {

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preference_headers, target);
    }
}
