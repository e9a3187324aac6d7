/*
 * FragmentActivity base for support-library screens that applies the same inactivity lock: each
 * pause records when the time away will expire, and each create or resume either locks and
 * finishes or clears that record.
 */
package uk.co.zenlerix.kps.Helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.Calendar;

public class TimeoutFragmentActivity extends FragmentActivity {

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
			// Re-read on each check, so the expiry written by onPause uses the current timeout
			// setting.
			AppState.timeoutMillis = settings.getTimeoutMillis();
			long now = Calendar.getInstance().getTimeInMillis();
			// An expiry of 0 means nothing is pending; a positive value is checked once and then
			// reset, e.g. expiry 1000 with now 1500 locks, while now 800 only clears it.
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
