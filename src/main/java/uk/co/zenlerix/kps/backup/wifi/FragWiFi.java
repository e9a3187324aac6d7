/*
 * Backs up or restores the wallet over the local network when the user presses OK with a backup or
 * restore choice checked. Backup runs asyncWifi and restore runs asyncWifiReceive, each given an
 * IAsyncEventManager. Its hooks update a progress label and, at the end, show the form again,
 * re-enable the activity's view pager and show a result toast. Paging is turned off while a
 * transfer runs. The hooks touch views only while isVisible() is true, because a task can finish
 * after the fragment has left the screen.
 */
package uk.co.zenlerix.kps.backup.wifi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import uk.co.zenlerix.kps.IAsyncEventManager;
import uk.co.zenlerix.kps.backup.BackupActivity;
import uk.co.zenlerix.kps.backup.eBackupType;
import uk.co.zenlerix.kps.backup.eOperationStatus;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.ZenlerixViewPager;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.login.Wallet;
import uk.co.zenlerix.passwordsafe.R;

public class FragWiFi extends Fragment {

	View rootview;
	static final int FILESAVE = 0, FILELOAD = 1;
	eBackupType _type = eBackupType.WIFI;
	/**
	 * Set in onCreate; it supplies the last Wi-Fi backup time, the Wi-Fi port and the current
	 * theme.
	 */
	WalletPrefsHelper wp = null;

	/**
	 * Unlike FragSkyDrive, no arguments bundle is attached.
	 */
	public static FragWiFi newInstance() {
		return new FragWiFi();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wp = WalletPrefsHelper.Current(getActivity().getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootview = inflater.inflate(R.layout.backup_wifi, container, false);
		return rootview;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final TextView txtLastBackup = (TextView) rootview
				.findViewById(R.id.txtLastBackup);
		// The stored time is shown here and refreshed again after a successful backup.
		Utils.setLastBackup(txtLastBackup, wp.getLastWifiBackup());

		Button btnOK = (Button) rootview.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int selected;
				RadioGroup rdo = (RadioGroup) rootview
						.findViewById(R.id.rdoGroup);
				selected = rdo.getCheckedRadioButtonId();

				// The cast requires the host activity's view with id pager to be a
				// ZenlerixViewPager.
				final ZenlerixViewPager pager = (ZenlerixViewPager) getActivity()
						.findViewById(R.id.pager);
				// Paging is disabled before either branch runs and is re-enabled in the
				// AfterPostExecute hooks.
				pager.setPagingEnabled(false);

				if (selected == R.id.rdoBackup) {

					// Hide layout
					rootview.findViewById(R.id.SDLayout).setVisibility(
							View.GONE);
					// Show progress
					rootview.findViewById(R.id.waitLayout).setVisibility(
							View.VISIBLE);

					// Wait for responses
					asyncWifi w = new asyncWifi(getActivity(),
							new IAsyncEventManager() {
								@Override
								public void BeforePostExecute(Object result) {
								}

								@Override
								public void AfterPostExecute(Object result) {
									// Paging is turned back on before the visibility check, so it
									// is restored even when the fragment is no longer shown.
									pager.setPagingEnabled(true);

									// Check fragment is bound to activity
									if (isVisible()) {
										eOperationStatus r = (eOperationStatus) result;
										Utils.Log("Wifi", r.toString());
										// Show layout
										rootview.findViewById(R.id.SDLayout)
												.setVisibility(View.VISIBLE);
										// Hide progress
										rootview.findViewById(R.id.waitLayout)
												.setVisibility(View.GONE);

										switch (r) {
										case TIMEOUT:
											Utils.showToastLong(getActivity(),
													getString(R.string.bk_TimeOut));
											break;
										case SUCCESS:
											// asyncWifi stores the new backup time in
											// onPostExecute before calling this hook, so the label
											// reads the fresh value.
											Utils.setLastBackup(
													txtLastBackup,
													wp.getLastWifiBackup());
											Utils.showToastLong(getActivity(),
													getString(R.string.bk_BackedUp));
											break;
										case FAILURE:
											Utils.showToastLong(getActivity(),
													getString(R.string.bk_NotBackedUp));
											break;
										}
									}
								}

								@Override
								public void BeforeProgressUpdate(Object data) {
									// Check fragment is bound to activity
									if (isVisible()) {
										((TextView) rootview
												.findViewById(R.id.ProgressText))
												.setText(String.valueOf(data));
									}
								}

								@Override
								public void BeforeDoInBackground(Object data) {
								}

								@Override
								public void AfterProgressUpdate(Object data) {
								}

								@Override
								public void AfterDoInBackground(Object data) {
								}
							});
					w.execute();
				} else if (selected == R.id.rdoRestore) {
					// Hide layout
					rootview.findViewById(R.id.SDLayout).setVisibility(
							View.GONE);
					// Show progress
					rootview.findViewById(R.id.waitLayout).setVisibility(
							View.VISIBLE);

					// Broadcaster used to request the restore
					final WiFi ww = new WiFi(getActivity());
					// The port is read once and used for both broadcast arguments and as the port
					// passed to asyncWifiReceive.
					final long port = wp.getWiFiPort();
					// The theme is captured before the restore so a theme change in the restored
					// data can be detected afterwards.
					final String OldTheme = wp.getCurrentTheme();

					asyncWifiReceive r = new asyncWifiReceive(getActivity(),
							new IAsyncEventManager() {
								@Override
								public void BeforePostExecute(Object result) {
								}

								@Override
								public void AfterPostExecute(Object result) {
									pager.setPagingEnabled(true);

									// Check fragment is bound to activity
									if (isVisible()) {
										eOperationStatus r = (eOperationStatus) result;
										Utils.Log("Wifi", r.toString());
										// Show layout
										rootview.findViewById(R.id.SDLayout)
												.setVisibility(View.VISIBLE);
										// Hide progress
										rootview.findViewById(R.id.waitLayout)
												.setVisibility(View.GONE);

										// The database is closed and reopened whatever the
										// outcome, so the activity works on the file currently on
										// disk.
										DataHelper.CloseCurrent();
										((BackupActivity) getActivity())
												.OpenDatabase();

										if (r == eOperationStatus.SUCCESS) {
											Utils.showToastLong(getActivity(),
													R.string.bk_Restored);

											// If the restored wallet fails the password check, the
											// user is sent back to login. Otherwise a changed
											// theme also forces a return to login, and a matching
											// theme keeps the user here.
											if (!Wallet.CheckPassword()) {
												Utils.showToastLong(
														getActivity(),
														getString(R.string.RestorePassDiff));
												Utils.ResetToLogin(getActivity());
											} else {
												if (!OldTheme
														.equalsIgnoreCase(wp
																.getCurrentTheme())) {
													Utils.showToastLong(
															getActivity(),
															getString(R.string.ThemeChanged));
													Utils.ResetToLogin(getActivity());
												}
											}
										} else {
											// Appending result adds the status enum's name to the
											// failure message, for example FAILURE or TIMEOUT.
											Utils.showToastLong(
													getActivity(),
													getActivity()
															.getString(
																	R.string.bk_NotRestored)
															+ "\n" + result);
										}
									}
								}

								@Override
								public void BeforeProgressUpdate(Object data) {
									// Check fragment is bound to activity
									if (isVisible()) {
										((TextView) rootview
												.findViewById(R.id.ProgressText))
												.setText(String.valueOf(data));
									}
								}

								@Override
								public void BeforeDoInBackground(Object data) {
									// The same port is passed as both broadcast arguments,
									// matching the port the receive task is given.
									ww.sendBroadCast("RESTORE", port, port);
								}

								@Override
								public void AfterProgressUpdate(Object data) {
								}

								@Override
								public void AfterDoInBackground(Object data) {
								}
							}, wp.getWiFiPort());
					r.execute();
				}
			}
		});
	}

}
