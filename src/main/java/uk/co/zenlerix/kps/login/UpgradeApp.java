/*
 * Shows the upgrade screen without a title bar, in the manually chosen language.
 */
package uk.co.zenlerix.kps.login;

import android.os.Bundle;
import android.view.Window;

import org.androidannotations.annotations.EActivity;

import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.base.TimeoutActivity;
import uk.co.zenlerix.passwordsafe.R;

@EActivity
public class UpgradeApp extends TimeoutActivity {

    @Override
    public void onCreate(Bundle b) {
        // The locale and the no-title feature are set before the content view is added; window
        // features can't be requested after that.
        Utils.setLocale(getApplicationContext(), PrefsHelper.Current(getApplicationContext()).getManualLanguage());
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(b, true);
        setContentView(R.layout.upgradeapp);
    }
}
