/*
 * Shows the About screen: onCreate sets the layout and the action bar title, then the
 * AndroidAnnotations-generated subclass calls AfterViews once the views exist. AfterViews wires
 * the link and share buttons and fills a short status line about the edition, the wallets and the
 * licence checks. onResume runs on every return to the screen and shows the 256-bit upgrade button
 * only while that component is not installed. NotDone is marked @UiThread so its toast can be
 * requested from any thread.
 */
package uk.co.zenlerix.kps.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.base.TimeoutActivity;
import uk.co.zenlerix.kps.helpers.enums.eDataSetting;
import uk.co.zenlerix.kps.login.Wallet;
import uk.co.zenlerix.passwordsafe.R;

@EActivity
public class AboutDialogActivity extends TimeoutActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutdialog);

        // set up action bar
        getSupportActionBar().setTitle(R.string.About);
    }

    @UiThread
    void NotDone() {
        Utils.showToastLong(this, "Unable to download file");
    }

    /**
     * Wires five buttons: four open a web page through Utils.launchHttpURL and Recommend shares
     * text. The Activity is kept in a local because inside each anonymous listener this refers to
     * the listener.
     */
    private void doViews() {
        final Activity activity = this;
        ((Button) findViewById(R.id.btnDevSite)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Utils.launchHttpURL(activity, "http://www.developer.example");
            }
        });

        ((Button) findViewById(R.id.Recommend)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Builds a plain-text share intent wrapped in a chooser; any exception thrown
                // while building or starting it shows a failure toast instead of crashing.
                try {
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(uk.co.zenlerix.dazdrive.R.string.app_name));
                    intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.RecommendText));
                    AboutDialogActivity.this.startActivity(Intent.createChooser(intent, activity.getString(R.string.RecommendUsing)));
                    // The fade transition is applied after startActivity, and only when the
                    // current wallet's preference enables it.
                    if (WalletPrefsHelper.Current(AboutDialogActivity.this.getApplicationContext()).getFadeTransition())
                        Utils.doTransition(activity);
                } catch (final Exception e) {
                    Utils.showToastLong(activity, R.string.RecommendFail);
                }
            }
        });

        ((Button) findViewById(R.id.UserManual)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Utils.launchHttpURL(activity, getString(R.string.UserManualUrl));
            }
        });

        ((Button) findViewById(R.id.ViewEula)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Utils.launchHttpURL(activity, getString(R.string.EulaUrl));
            }
        });

        ((Button) findViewById(R.id.VideoHelp)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Utils.launchHttpURL(activity, getString(R.string.YouTubeLink));
            }
        });
    }

    @AfterViews
    void AfterViews() {
        doViews();

        final Boolean licensed = Utils.IsLicensed();
        // Each code is followed by Y or X and a space, so a full edition with three wallets and
        // every check passing gives PR3 GPY DLY BLY LVY.
        String text = "";
        text += Utils.isLite(this) ? "LT" : "PR";
        text += String.valueOf(Wallet.getWalletNames(this).length);
        text += " GP" + yesNo(Utils.isPackageInstalled(this, "uk.co.zenlerix.passwordsafe"));
        text += " ";
        text += "DL" + yesNo(eDataSetting.ALICENSE.getSettingExists());
        text += " ";
        text += "BL" + yesNo(Utils.isAppLicenseValid(this));
        text += " ";
        // restore the licence state captured before the checks above
        Utils.setIsLicensed(licensed);
        text += "LV" + yesNo(Utils.IsLicensed());
        text += " ";

        ((TextView) findViewById(R.id.lblLicense1)).setText(text);
        ((TextView) findViewById(R.id.VersionNumber)).setText(Utils.getVersionName(getApplicationContext()));
    }

    /**
     * Maps true to Y and false to X for the status codes.
     */
    private String yesNo(final boolean b) {
        return b ? "Y" : "X";
    }

    @Override
    protected void onResume() {
        // Visibility is set before super.onResume and checked again on every resume, so it follows
        // the current install state rather than the state when the screen was created.
        final Button btnUpgrade256 = (Button) findViewById(R.id.btnUpgrade256);
        if (Utils.Is256BitInstalled(this)) {
            btnUpgrade256.setVisibility(View.GONE);
        } else {
            btnUpgrade256.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

}
