/*
 * Lets the user back up the current wallet database to SkyDrive (OneDrive) through the Microsoft
 * Live SDK, or restore it from there. Pressing OK starts a wait state and runs init. init
 * initialises a Live auth client and goes straight to Start when the session is already connected;
 * otherwise it falls back to an interactive login. Start opens the file dialog with a request
 * code, and onActivityResult then either uploads the database file or downloads into a temporary
 * file and swaps it in. The App instance holds the auth and connect clients that these callbacks
 * share.
 */
package uk.co.zenlerix.kps.backup.skydrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveDownloadOperationListener;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.LiveUploadOperationListener;
import com.microsoft.live.OverwriteOption;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

import uk.co.zenlerix.kps.App;
import uk.co.zenlerix.kps.backup.BackupActivity;
import uk.co.zenlerix.kps.backup.eBackupType;
import uk.co.zenlerix.kps.filedialog.FileDialogActivity_;
import uk.co.zenlerix.kps.filedialog.eSourceType;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.login.Wallet;
import uk.co.zenlerix.passwordsafe.R;

@EFragment
public class FragSkyDrive extends Fragment {
	/**
	 * Assigned in onActivityCreated; it carries the LiveAuthClient and LiveConnectClient from one
	 * asynchronous callback to the next.
	 */
	App app;

	/**
	 * These are the request codes given to startActivityForResult and matched in onActivityResult;
	 * FILELOAD is also compared with the "Mode" argument.
	 */
	static final int FILESAVE = 0, FILELOAD = 1;
	BackupActivity ba;
	eBackupType _type;
	TextView txtLastBackup;
	/**
	 * Loaded in onCreate; it supplies the saved SkyDrive folder, the last-backup time and the
	 * current theme.
	 */
	WalletPrefsHelper wp = null;
	View rootview;

	public static FragSkyDrive newInstance() {
		FragSkyDrive f = new FragSkyDrive();
		Bundle args = new Bundle();
		// The bundle is empty, so getInt("Mode") in onCreateView reads 0, which is FILESAVE,
		// unless a caller adds a Mode value.
		f.setArguments(args);
		return f;
	}

	public FragSkyDrive() {
		_type = eBackupType.SKYDRIVE;
	}

	/**
	 * The same scope list goes to both initialize and login, so a reused session and an
	 * interactive login ask for the same permissions.
	 */
	Iterable<String> scopes = Arrays.asList("wl.signin", "wl.offline_access",
			"wl.skydrive_update");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wp = WalletPrefsHelper.Current(getActivity().getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootview = inflater.inflate(R.layout.backup_skydrive, container, false);
		txtLastBackup = (TextView) rootview.findViewById(R.id.txtLastBackup);
		// The label is filled from the stored time using the container's context, so this relies
		// on a non-null container.
		Utils.setLastBackup(
				txtLastBackup,
				WalletPrefsHelper.Current(
						container.getContext().getApplicationContext())
						.getLastSkyDriveBackup());

		// Only a Mode of 1 (FILELOAD) preselects the restore button; 0 or a missing key leaves the
		// layout's default choice.
		int mode = getArguments().getInt("Mode");
		if (mode == FILELOAD) {
			RadioGroup rdo = (RadioGroup) rootview.findViewById(R.id.rdoGroup);
			rdo.check(R.id.rdoRestore);
		}

		return rootview;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// ba and app are set before the OK listener is attached, so every later callback can use
		// them.
		ba = (BackupActivity) getActivity();
		app = (App) ba.getApplication();

		Button btnOK = (Button) rootview.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// StartWait comes first; each auth failure branch in init and login calls EndWait
				// to end it.
				ba.StartWait();
				init();
			}
		});

	}

	// This is the initial call
	private void init() {
		// A new auth client is built on every press and stored on App, replacing any earlier one;
		// initialize reports CONNECTED when an existing session can be used without prompting.
		app.setAuthClient(new LiveAuthClient(ba,
				"YOUR_LIVE_CLIENT_ID"));
		app.getAuthClient().initialize(scopes, new LiveAuthListener() {
			@Override
			public void onAuthError(LiveAuthException ex, Object userState) {
				Log.e("SKYDRIVE", "LOG IN ERROR " + ex.getError());
				app.setConnectClient(null);
				ba.EndWait();
			}

			@Override
			public void onAuthComplete(LiveStatus status,
					LiveConnectSession session, Object userState) {
				// Any status other than CONNECTED clears the connect client and moves on to the
				// interactive login.
				if (status == LiveStatus.CONNECTED) {
					Log.e("SKYDRIVE", "LOGGED IN");
					app.setConnectClient(new LiveConnectClient(session));
					Start();
				} else {
					Log.e("SKYDRIVE", "NOT LOGGED IN " + status);
					app.setConnectClient(null);
					login();
				}
			}
		});
	}

	/**
	 * This shows the Live sign-in screen from the activity. Success continues exactly as in init;
	 * failure shows a toast and ends the wait.
	 */
	private void login() {
		app.getAuthClient().login(ba, scopes, new LiveAuthListener() {
			@Override
			public void onAuthComplete(LiveStatus status,
					LiveConnectSession session, Object userState) {
				if (status == LiveStatus.CONNECTED) {
					Log.e("SKYDRIVE", "LOGGED IN....");
					app.setConnectClient(new LiveConnectClient(session));
					Start();
				} else {
					showToast("Login did not connect. Status is " + status + ".");
					ba.EndWait();
				}

			}

			@Override
			public void onAuthError(LiveAuthException exception,
					Object userState) {
				showToast(exception.getMessage());
				ba.EndWait();
			}
		});
	}

	private void showToast(String message) {
		Toast toast = Toast.makeText(ba, message, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Runs after a successful sign-in. A checked backup button opens a folder picker that hides
	 * files, a checked restore button opens a picker that shows files, and if neither is checked
	 * no dialog opens.
	 */
	@UiThread
    public void Start() {
		int selected;

		RadioGroup rdo = (RadioGroup) rootview.findViewById(R.id.rdoGroup);
		selected = rdo.getCheckedRadioButtonId();
		if (selected == R.id.rdoBackup) {
			Intent i = new Intent(getActivity(), FileDialogActivity_.class);

			// Starting at the saved path makes the dialog reopen in the folder used last time.
			i.putExtra("STARTPATH",
					wp.getSkyDriveBackupPath());
			i.putExtra("HEADER",
					getString(R.string.bk_sBackupTo));
			i.putExtra("HEADERSUB",
					getString(R.string.bk_sBackupInfo));
			i.putExtra("SHOWFILES", false);
			i.putExtra("SOURCETYPE",
					eSourceType.SKYDRIVE);
			startActivityForResult(i, FILESAVE);
		} else if (selected == R.id.rdoRestore) {
			Intent i = new Intent(getActivity(), FileDialogActivity_.class);

			i.putExtra("STARTPATH",
					wp.getSkyDriveBackupPath());
			i.putExtra("HEADER",
					getString(R.string.bk_sRestoreFrom));
			i.putExtra("HEADERSUB",
					getString(R.string.bk_sRestoreInfo));
			i.putExtra("SHOWFILES", true);
			i.putExtra("SOURCETYPE",
					eSourceType.SKYDRIVE);
			startActivityForResult(i, FILELOAD);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The current wallet name from ph builds both the local database file name and the remote
		// file name.
		final PrefsHelper ph = PrefsHelper.Current(getActivity()
				.getApplicationContext());

		// Save to skydrive
		if (requestCode == FILESAVE && resultCode == Activity.RESULT_OK) {
			ba.StartWait();

			// Save filepath
			wp.setSkyDriveBackupPath(data.getStringExtra("RESULTID"));
			Utils.PrefBackup(app, ph.getWalletName());

			// upload the file
			final File filedata = app.getDatabasePath(Wallet
					.getWalletNameWithExtension(ph.getWalletName()));
			final LiveUploadOperationListener op = new LiveUploadOperationListener() {
				@Override
				public void onUploadProgress(int totalBytes, int bytesRemaining,
						LiveOperation operation) {
					// Percentage done, for example with totalBytes 2000 and bytesRemaining 500:
					// 500/2000*100 = 25, and 100 - 25 = 75.
					int p = (int) (100.0f - (float) bytesRemaining / totalBytes * 100.0f);
					ba.prg.setProgress(p);
				}

				@Override
				public void onUploadFailed(LiveOperationException exception,
						LiveOperation operation) {
					Utils.showToastLong(app, exception.getMessage());
					ba.prg.setVisibility(View.GONE);
					ba.prg.setProgress(0);
					ba.EndWait();
				}

				@Override
				public void onUploadCompleted(LiveOperation operation) {
					// The current time is stored first, so the label refresh on the next line
					// shows the new value.
					wp.setLastSkyDriveBackup(Calendar.getInstance().getTimeInMillis());
					Utils.setLastBackup(txtLastBackup, wp.getLastSkyDriveBackup());
					Utils.showToastLong(app, R.string.bk_BackedUp);
					ba.prg.setVisibility(View.GONE);
					ba.prg.setProgress(0);
					ba.EndWait();
				}
			};

			// The current DataHelper is closed after the listener is built and before the file is
			// handed to uploadAsync.
			DataHelper.CloseCurrent();

			ba.prg.setProgress(0);
			ba.prg.setVisibility(View.VISIBLE);

			// OverwriteOption.Overwrite replaces any file of the same wallet name already in the
			// folder.
			app.getConnectClient().uploadAsync(
					wp.getSkyDriveBackupPath(),
					Wallet.getWalletNameWithExtension(ph.getWalletName()),
					filedata, OverwriteOption.Overwrite, op, null);
		}

		// Restore from skydrive
		if (requestCode == FILELOAD && resultCode == Activity.RESULT_OK) {
			ba.StartWait();

			// Save filepath
			wp.setSkyDriveBackupPath(data.getStringExtra("RESULTPATH"));

			String f = data.getStringExtra("RESULTID") + "/content";

			// The theme is captured before the download so that DoRestoreChecks can compare it
			// once the restored preferences are in place.
			final String OldTheme = wp.getCurrentTheme();
			// The download goes to a TemporaryFile_ copy, so the wallet file in use is not touched
			// until onDownloadCompleted.
			final File newFile = app.getDatabasePath("TemporaryFile_"
					+ Wallet.getWalletNameWithExtension(ph.getWalletName()));
			final LiveDownloadOperationListener op = new LiveDownloadOperationListener() {
				@Override
				public void onDownloadProgress(int totalBytes,
						int bytesRemaining, LiveDownloadOperation operation) {
					int p = (int) (100.0f - (float) bytesRemaining / totalBytes * 100.0f);
					ba.prg.setProgress(p);
				}

				@Override
				public void onDownloadFailed(LiveOperationException exception,
						LiveDownloadOperation operation) {
					Utils.showToastLong(app, exception.getMessage());
					ba.prg.setVisibility(View.GONE);
					ba.prg.setProgress(0);
					ba.EndWait();
				}

				@Override
				public void onDownloadCompleted(LiveDownloadOperation operation) {
					String TempFilename;
					File OldFile;

					// The name is rebuilt the same way as the outer newFile, which this local
					// variable shadows.
					TempFilename = "TemporaryFile_"
							+ Wallet.getWalletNameWithExtension(ph
									.getWalletName());

					File newFile = app.getDatabasePath(TempFilename);
					OldFile = app.getDatabasePath(Wallet
							.getWalletNameWithExtension(ph.getWalletName()));

					// The old wallet file is deleted first, then the downloaded temporary file is
					// renamed into its place.
					OldFile.delete();
					newFile.renameTo(OldFile);

					// Preferences are restored after the swap, and only then are the database
					// reopened and the restore checks run with the old theme.
					Utils.PrefRestore(app, ph.getWalletName());

					Utils.showToastLong(app, R.string.bk_Restored);
					ba.prg.setVisibility(View.GONE);
					ba.prg.setProgress(0);
					ba.EndWait();

					ba.OpenDatabase();
					ba.DoRestoreChecks(OldTheme);
				}
			};

			// close data helper
			DataHelper.CloseCurrent();

			ba.prg.setProgress(0);
			ba.prg.setVisibility(View.VISIBLE);

			app.getConnectClient().downloadAsync(f, newFile, op);
		}
	}

}
