/*
 * Base activity that locks the app after it has been away longer than the configured timeout.
 * onPause stores an expiry time of now plus AppState.timeoutMillis; checkTimeout, run from
 * onCreate and onResume, locks and finishes the screen when a lock was requested or that stored
 * time has passed. Start, stop and configuration changes are reported to AlarmHelper.
 */
package uk.co.zenlerix.kps.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Calendar;

public class TimeoutActivity extends Activity {

	protected SettingsStore settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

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
	protected void onResume() {
		super.onResume();

		checkTimeout();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		AlarmHelper.beforeConfigurationChange(this);

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.MILLISECOND, AppState.timeoutMillis);
		settings.setExpiryTime(expiry.getTimeInMillis());

		super.onPause();
	}

	private void checkTimeout() {
		if (AlarmHelper.isLockRequested()) {
			AlarmHelper.lock(this);
			finish();
		} else {
			if (null == settings) {
				settings = new SettingsStore(this);
			}
			AppState.timeoutMillis = settings.getTimeoutMillis();
			long now = Calendar.getInstance().getTimeInMillis();
			// Example: with a 60000 ms timeout, pausing at T stores T+60000; resuming at T+90000
			// locks, resuming at T+30000 does not. Zero means no pending expiry, and resetting to
			// 0 makes each stored time count once.
			if (settings.getExpiryTime() > 0) {
				if (now > settings.getExpiryTime()) {
					AlarmHelper.lock(this);
					finish();
				}
				settings.setExpiryTime(0L);
			}
		}
	}
}
