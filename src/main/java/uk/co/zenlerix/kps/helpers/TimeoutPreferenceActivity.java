/*
 * PreferenceActivity base that applies the inactivity lock to settings screens: onPause saves now
 * plus AppState.timeoutMillis as the expiry, and onCreate and onResume check it. A back press also
 * exits the whole app when the stored exit-on-back setting is on.
 */
package uk.co.zenlerix.kps.Helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.util.Calendar;

public class TimeoutPreferenceActivity extends PreferenceActivity {

	protected SettingsStore settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		checkTimeout();
	}

	@Override
	protected void onStart() {
		super.onStart();

		AlarmHelper.activityStarted((Context) this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		AlarmHelper.activityStopped((Context) this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if (settings.isExitOnBack()) {
			AlarmHelper.exitApp(this);
		}

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		AlarmHelper.beforeConfigurationChange(this);

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();

		checkTimeout();
	}

	@Override
	protected void onPause() {
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.MILLISECOND, AppState.timeoutMillis);
		settings.setExpiryTime(expiry.getTimeInMillis());

		super.onPause();
	}

	private void checkTimeout() {
		// A lock request takes precedence; the screen is locked and closed without reading
		// settings.
		if (AlarmHelper.isLockRequested()) {
			AlarmHelper.lock(this);
			finish();
		} else {
			if (null == settings) {
				settings = new SettingsStore(this);
			}
			AppState.timeoutMillis = settings.getTimeoutMillis();
			long now = Calendar.getInstance().getTimeInMillis();
			if (settings.getExpiryTime() > 0) {
				if (now > settings.getExpiryTime()) {
					AlarmHelper.lock(this);
					finish();
				}
				// Clearing after the test means the same expiry is never checked twice, whether it
				// locked or not.
				settings.setExpiryTime(0L);
			}
		}
	}
}
