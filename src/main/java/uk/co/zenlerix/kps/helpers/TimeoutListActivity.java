/*
 * ListActivity base with the pause-time expiry and resume-time lock check, plus a screen on/off
 * receiver. onCreate registers a ScreenReceiver for ACTION_SCREEN_ON and ACTION_SCREEN_OFF only
 * when AlarmHelper reports no running service and ScreenReceiver.active is false, and onDestroy
 * unregisters the instance this screen created. settings is public here, so other classes can
 * reach this screen's SettingsStore.
 */
package uk.co.zenlerix.kps.Helpers;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;

import uk.co.zenlerix.kps.Services.ScreenReceiver;

public class TimeoutListActivity extends ListActivity {

	public SettingsStore settings;
	private ScreenReceiver screenReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		checkTimeout();

		try {
			// Any exception while checking or registering is swallowed, leaving the screen without
			// a receiver instead of failing to open.
			if (!AlarmHelper.isServiceRunning((Context) this) && !ScreenReceiver.active) {
				Log.i("KPS", "Registering Screen Intent");
				IntentFilter onFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
				onFilter.addAction(Intent.ACTION_SCREEN_OFF);
				screenReceiver = new ScreenReceiver(this);
				registerReceiver(screenReceiver, onFilter);
			}
		} catch (Exception ex) { }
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
	protected void onDestroy() {
		// The receiver holds this screen: it goes with it, and the next list screen registers one.
		if (screenReceiver != null) {
			// Only the receiver this instance registered is unregistered; a screen that skipped
			// registration leaves ScreenReceiver.active untouched.
			unregisterReceiver(screenReceiver);
			ScreenReceiver.active = false;
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		AlarmHelper.beforeConfigurationChange(this);

		super.onConfigurationChanged(newConfig);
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
	protected void onPause() {
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.MILLISECOND, AppState.timeoutMillis);
		settings.setExpiryTime(expiry.getTimeInMillis());

		super.onPause();
	}

	private void checkTimeout() {
		if ( AlarmHelper.isLockRequested() ) {
			AlarmHelper.lock( this );
			finish();
		} else {
			if ( null == settings ) {
				settings = new SettingsStore( this );
			}

			// Kept in shared state, so onPause here and in the other timeout screens computes the
			// expiry from the latest setting.
			AppState.timeoutMillis = settings.getTimeoutMillis();

			long now = Calendar.getInstance().getTimeInMillis();
			if ( settings.getExpiryTime() > 0 ) {
				if ( now > settings.getExpiryTime() ) {
					AlarmHelper.lock( this );
					finish();
				}
				settings.setExpiryTime( 0L );
			}
		}
	}
}
