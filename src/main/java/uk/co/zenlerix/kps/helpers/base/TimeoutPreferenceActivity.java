/*
 * Preference-screen counterpart of the timeout activities, built on the framework
 * PreferenceActivity. It records a deadline on pause and checks it on create and resume. On expiry
 * it redirects to login and also finishes itself. Unlike the other two, InitialiseActivity applies
 * locale but no theme.
 */
package uk.co.zenlerix.kps.helpers.base;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;

import java.util.Calendar;

import uk.co.zenlerix.kps.App;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;

public class TimeoutPreferenceActivity extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Key and deadline are checked before super.onCreate builds the preference screen.
		InitialiseActivity();
		super.onCreate(savedInstanceState);
	}

	// A framework preference activity has no support action bar (a delegate made here would
	// build its decor before the window exists)
	public ActionBar getSupportActionBar() {
		return null;
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Accepts every fragment name, so any preference fragment passed in the launching intent
		// is loaded.
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (WalletPrefsHelper.Current(getApplicationContext()).getFadeTransition())
			Utils.doTransition(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		InitialiseActivity();
		Utils.CancelAutoBackup(getApplicationContext());
	}

	@Override
	protected void onPause() {
		Calendar Rst = Calendar.getInstance();
		// For example, a 120000 ms grace period paused at 10:00:00 stores a deadline of 10:02:00.
		Rst.add(Calendar.MILLISECOND, (int) App.TimeOut);
		PrefsHelper.Current(getApplicationContext()).putRst(Rst.getTimeInMillis());
		DataHelper.CloseCurrent();
		Utils.PrepareAutoBackup(getApplicationContext());
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// Initialises activity - e.g. checks timeout and applies customisations
	private void InitialiseActivity() {
		if (Encryption.Current == null) {
			Utils.Log("ENCRYPTION", "Reset");
			Utils.ResetToLogin(this);
		} else {
			Utils.InitGlobals(getApplicationContext());
			Utils.setLocale(getApplicationContext(), PrefsHelper.Current(getApplicationContext()).getManualLanguage());
			App.TimeOut = PrefsHelper.Current(getApplicationContext()).getGracePeriod();
			final long sysTime = Calendar.getInstance().getTimeInMillis();
			if (PrefsHelper.Current(getApplicationContext()).getRst() > 0L) {
				if (sysTime > PrefsHelper.Current(getApplicationContext()).getRst()) {
					Utils.Log("TIMEOUT", "DONE");
					Utils.ResetToLogin(this);
					// Finishes this activity after requesting login, so it is removed from the
					// back stack and back does not return to it.
					finish();
				}
				// Cleared after every check, so the next resume without a new pause skips the
				// comparison.
				PrefsHelper.Current(getApplicationContext()).putRst(0L);
			}

		}
	}
}
