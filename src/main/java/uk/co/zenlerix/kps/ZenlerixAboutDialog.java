/*
 * Shows the about screen with a row of two-letter status flags and buttons for the developer site,
 * email, sharing and upgrading. An upgrade panel is shown only while AlarmHelper.isPurchased
 * returns false. checkTimeout sets that panel's visibility in onCreate and again on each resume.
 */
package uk.co.zenlerix.kps;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import uk.co.zenlerix.kps.Helpers.AlarmHelper;
import uk.co.zenlerix.kps.Helpers.AppState;
import uk.co.zenlerix.kps.Helpers.PrefKey;
import uk.co.zenlerix.kps.Helpers.TimeoutActivity;

public class ZenlerixAboutDialog extends TimeoutActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AlarmHelper.checkAccess(this);
        super.onCreate(savedInstanceState);
        setContentView(Layouts.aboutDialog);
        // Must run after setContentView, because it looks up the upgrade panel in the layout.
        checkTimeout();
        ((TextView) findViewById(Ids.haFlag)).setText("HA" + toFlag(AppState.haFlag) + " ");
        ((TextView) findViewById(Ids.alFlag))
                .setText("AL" + toFlag(AlarmHelper.isInstalled(this, "uk.co.zenlerix.passwordsafe")) + " ");
        ((TextView) findViewById(Ids.ltFlag)).setText("LT" + toFlag(AlarmHelper.isLite(this)) + " ");
        ((TextView) findViewById(Ids.dlFlag)).setText("DL" + toFlag(PrefKey.ALICENSE.read(this)) + " ");
        ((TextView) findViewById(Ids.gdFlag)).setText("GD" + toFlag(AppState.gdFlag));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecked on every resume, so the panel matches the purchase state at that moment.
        checkTimeout();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void checkTimeout() {
        if (AlarmHelper.isPurchased(this)) {
            findViewById(Ids.upgradePanel).setVisibility(View.GONE);
        } else {
            findViewById(Ids.upgradePanel).setVisibility(View.VISIBLE);
        }
    }

    private static String toFlag(boolean yesno) {
        // Maps true to "1" and false to "0".
        return (yesno) ? "1" : "0";
    }

    public void clickDevSite(View view) {
        AlarmHelper.openUrl(this, "http://www.devsite.example");
    }

    public void clickDevEmail(View view) {
        // The subject carries the app version from AlarmHelper.getVersionName, and the HTML body
        // includes the Android release string from Build.VERSION.RELEASE.
        AlarmHelper.sendEmail(this,
                "android@devsite.example",
                "Android Password Safe V" + AlarmHelper.getVersionName(this),
                "<i><b><font color=\"Navy\">I have a question\\comment about Password Safe for Android....<font><\\b><\\i><br><br>My Android version is "
                        + android.os.Build.VERSION.RELEASE
                        + "<br><br>I have already read the FAQ on your web site at <a href=\"http://www.devsite.example\">www.devsite.example</a> and my question is not answered there.<br><br>",
                true);
    }

    public void clickRecommend(View view) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(Strings.shareSubject));
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(Strings.shareText));
            // The chooser lets the user pick which app sends the plain-text subject and text taken
            // from string resources.
            startActivity(Intent.createChooser(sharingIntent, getString(Strings.shareChooserTitle)));
            // Usage is recorded only when ImageLoadTask.isTrackingEnabled returns true.
            if (ImageLoadTask.isTrackingEnabled()) {
                AlarmHelper.recordUsage(this);
            }
        } catch (Exception e) {
            // Any exception while building or starting the share shows the shareFailed error
            // instead.
            AlarmHelper.showError(this, Strings.shareFailed);
        }
    }

    public void clickUpgrade(View view) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);

        // Because the dialog is not cancelable, the back key and outside taps do not close it,
        // leaving its positive button, handled by DialogOkListener, to act on it.
        builder.setMessage(Strings.upgradeMessage).setCancelable(false)
                .setPositiveButton(Strings.upgradeConfirm, new DialogOkListener(this, this));
        AlertDialog alert = builder.create();
        alert.show();
    }

}
