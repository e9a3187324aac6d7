/*
 * Hosts a paged screen of backup destinations and runs the Dropbox backup and restore flow.
 * AfterViews builds the adapter with the destinations allowed by the build type and SDK level,
 * picks the starting page, and stores each newly selected page in wallet preferences.
 * DropboxAuthenticate either starts a login and resumes the chosen operation in onResume once it
 * succeeds, or opens the file dialog straight away. onActivityResult then starts an async upload
 * or download, whose callbacks in ia drive the progress bar, reopen the database and check whether
 * a restore changed the password or theme. DropboxAuthenticate must run first, because it sets
 * OpType and LastBackup for these later steps.
 */
package uk.co.zenlerix.kps.backup;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

import uk.co.zenlerix.kps.IAsyncEventManager;
import uk.co.zenlerix.kps.backup.dropbox.DropboxManager;
import uk.co.zenlerix.kps.backup.dropbox.asyncDropboxFileDownload;
import uk.co.zenlerix.kps.backup.dropbox.asyncDropboxFileUpload;
import uk.co.zenlerix.kps.filedialog.FileDialogActivity_;
import uk.co.zenlerix.kps.filedialog.eSourceType;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.base.TimeoutActivity;
import uk.co.zenlerix.kps.login.Wallet;
import uk.co.zenlerix.passwordsafe.R;

@EActivity
public class BackupActivity extends TimeoutActivity {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; OpType is
	 * also compared with FILESAVE, and any other value takes the restore path.
	 */
	static final int FILESAVE = 0;
	static final int FILELOAD = 1;
	public ProgressBar prg;
	ViewPager pager;
	TextView LastBackup;
	LinearLayout waitLayout;
	/**
	 * When this is 1, the screen opens on Dropbox; the value is also passed to the adapter as its
	 * Mode.
	 */
	@Extra("DropboxValue")
	int DropboxValue;
	int OpType = 0;
	public DropboxManager db;
	/**
	 * Set only when a login is started, so onResume resumes an operation only after a login this
	 * screen began.
	 */
	Boolean IsAuthenticating = false;
	private BackupTypeAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup);
		db = new DropboxManager(this);
	}

	private void doViews() {
		prg = (ProgressBar) findViewById(R.id.prg);
		pager = (ViewPager) findViewById(R.id.pager);
		waitLayout = (LinearLayout) findViewById(R.id.waitLayout);
	}

	@AfterViews
	void AfterViews() {
		doViews();

		this.getSupportActionBar().setTitle(R.string.BackupRestore);
		// Start Hidden
		EndWait();

		mAdapter = new BackupTypeAdapter(getSupportFragmentManager(), this, DropboxValue);

		// The order of these additions sets page positions, and the adapter's getItem picks
		// fragments by position: GDrive 0, Dropbox 1, SkyDrive 2, SD 3, WiFi 4.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO && !Utils.isLite(getApplicationContext()))
			mAdapter.AddItem(eBackupType.GDRIVE);
		if (!Utils.isLite(getApplicationContext()))
			mAdapter.AddItem(eBackupType.DROPBOX);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO && !Utils.isLite(getApplicationContext()))
			mAdapter.AddItem(eBackupType.SKYDRIVE);
		mAdapter.AddItem(eBackupType.SD);
		if (!Utils.isLite(getApplicationContext()))
			mAdapter.AddItem(eBackupType.WIFI);

		pager.setAdapter(mAdapter);

		TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.title);
		titleIndicator.setViewPager(pager);

		// DROPBOX's value 1 is used as a page index, which is Dropbox's position when Google Drive
		// is listed first.
		if (DropboxValue == 1) {
			titleIndicator.setCurrentItem(eBackupType.DROPBOX.getValue());
		} else {
			titleIndicator.setCurrentItem(WalletPrefsHelper.Current(getApplicationContext()).getActiveBackupType());
		}
		titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) { }
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			@Override
			public void onPageSelected(int position) {
				// Stores the raw page position, which the next visit passes back to
				// setCurrentItem.
				WalletPrefsHelper.Current(getApplicationContext()).setActiveBackupType(position);
			}
		});

		Utils.setupAds(this);
	}

	public void StartWait() {
		waitLayout.setVisibility(View.VISIBLE);
		pager.setVisibility(View.GONE);
	}

	public void EndWait() {
		waitLayout.setVisibility(View.GONE);
		pager.setVisibility(View.VISIBLE);
	}

	public void OpenDatabase() {
		// Opens the wallet named in preferences only when no database is available, so an open one
		// is kept.
		if (!DataHelper.IsAvailable())
			DataHelper.Current = new DataHelper(this, PrefsHelper.Current(getApplicationContext()).getWalletName(), true);
	}

	public void DropboxAuthenticate(int OpType, TextView lb) {
		this.OpType = OpType;
		this.LastBackup = lb;

		// When not logged in, the operation is deferred until onResume sees a successful login.
		if (!db.isLoggedIn()) {
			db.StartAuthentication();
			IsAuthenticating = true;
		} else {
			if (OpType == FILESAVE)
				DoDropboxBackup();
			else
				DoDropboxRestore();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.Log("BA", "RESUME");
		// Both the flag and a successful login are needed, so an ordinary resume does nothing.
		if (IsAuthenticating && db.AuthenticationSuccessful()) {
			Utils.Log("DB", "DONE");
			db.EndAuthentication();
			IsAuthenticating = false;
			if (OpType == FILESAVE)
				DoDropboxBackup();
			else
				DoDropboxRestore();
		} else {
			Utils.Log("DB", "NOTDONE");
		}
	}

	private void DoDropboxBackup() {
		Intent i = new Intent(this, FileDialogActivity_.class);
		i.putExtra("STARTPATH", WalletPrefsHelper.Current(getApplicationContext()).getDropboxPath());
		i.putExtra("HEADER", getString(R.string.bk_sBackupTo));
		i.putExtra("HEADERSUB", getString(R.string.bk_sBackupInfo));
		i.putExtra("SHOWFILES", false);
		i.putExtra("SOURCETYPE", eSourceType.DROPBOX);
		// Shows folders only (SHOWFILES false), and the chosen folder comes back as RESULTPATH.
		startActivityForResult(i, FILESAVE);
	}

	private void DoDropboxRestore() {
		Intent i = new Intent(this, FileDialogActivity_.class);
		i.putExtra("STARTPATH", WalletPrefsHelper.Current(getApplicationContext()).getDropboxPath());
		i.putExtra("HEADER", getString(R.string.bk_sRestoreFrom));
		i.putExtra("HEADERSUB", getString(R.string.bk_sRestoreInfo));
		i.putExtra("SHOWFILES", true);
		i.putExtra("SOURCETYPE", eSourceType.DROPBOX);
		// Shows files so a backup file can be picked; it comes back as SELECTEDFILE.
		startActivityForResult(i, FILELOAD);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only OK results go on, so a cancelled dialog leaves the screen as it was; the chosen
		// folder becomes the saved Dropbox path before the upload reads it back.
		if (requestCode == FILESAVE && resultCode == RESULT_OK) {
			prg.setProgress(0);
			prg.setVisibility(View.VISIBLE);
			StartWait();
			WalletPrefsHelper.Current(getApplicationContext()).setDropboxPath(data.getStringExtra("RESULTPATH"));
			new asyncDropboxFileUpload(
					this,
					db,
					WalletPrefsHelper.Current(getApplicationContext()).getDropboxPath(),
					PrefsHelper.Current(getApplicationContext()).getWalletName(),
					false,
					ia
					)
					.execute();
		}
		if (requestCode == FILELOAD && resultCode == RESULT_OK) {
			prg.setProgress(0);
			prg.setVisibility(View.VISIBLE);
			StartWait();
			WalletPrefsHelper.Current(getApplicationContext()).setDropboxPath(data.getStringExtra("RESULTPATH"));
			String fn = data.getStringExtra("SELECTEDFILE");
			new asyncDropboxFileDownload(
					this,
					db,
					WalletPrefsHelper.Current(getApplicationContext()).getDropboxPath(),
					fn,
					PrefsHelper.Current(getApplicationContext()).getWalletName(),
					null,
					ia
					)
					.execute();
		}
	}

	/**
	 * One callback set is shared by both the upload and the download task, so the restore checks
	 * also run after a backup.
	 */
	private IAsyncEventManager ia = new IAsyncEventManager() {
		// Stays null unless BeforeDoInBackground ran, and DoRestoreChecks does nothing while it is
		// null.
		String Theme;

		@Override
		public void BeforePostExecute(Object result) {

		}

		@Override
		public void AfterPostExecute(Object result) {
			try {
				EndWait();
				// Closes the database and opens it again, so that a restored file is loaded.
				DataHelper.CloseCurrent();
				OpenDatabase();

				Utils.showToastLong(BackupActivity.this, String.valueOf(result));
				prg.setVisibility(View.GONE);
				if (WalletPrefsHelper.isNull())
					WalletPrefsHelper.setCurrent(new WalletPrefsHelper(getApplicationContext(), PrefsHelper.Current(getApplicationContext()).getWalletName()));
				// LastBackup is the label handed over in DropboxAuthenticate.
				Utils.setLastBackup(LastBackup, WalletPrefsHelper.Current(getApplicationContext()).getLastDropboxBackup());
				DoRestoreChecks(Theme);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void AfterProgressUpdate(Object result) {
			// The value is parsed from its text, so an Integer 40 becomes "40" and then 40; a
			// non-numeric value throws NumberFormatException.
			Integer pPos = Integer.parseInt(String.valueOf(result));
			prg.setProgress(pPos);
		}

		@Override
		public void AfterDoInBackground(Object result) {

		}

		@Override
		public void BeforeProgressUpdate(Object result) {

		}

		@Override
		public void BeforeDoInBackground(Object result) {
			// Taken before the background work so that the theme can be compared after a restore.
			Theme = WalletPrefsHelper.Current(getApplicationContext()).getCurrentTheme();
		}
	};

	/**
	 * If the restored wallet fails the password check, or its theme differs, the user is sent back
	 * to login.
	 */
	public void DoRestoreChecks(String Theme) {
		if (Theme != null) {
			if (!Wallet.CheckPassword()) {
				Utils.showToastLong(BackupActivity.this, getString(R.string.RestorePassDiff));
				Utils.ResetToLogin(BackupActivity.this);
			} else {
				WalletPrefsHelper.ClearCurrent();
				// Compares case-insensitively with the value read after ClearCurrent, so "Dark"
				// against "dark" counts as unchanged.
				if (!Theme.equalsIgnoreCase(WalletPrefsHelper.Current(getApplicationContext()).getCurrentTheme())) {
					Utils.showToastLong(BackupActivity.this, getString(R.string.ThemeChanged));
					Utils.ResetToLogin(BackupActivity.this);
				}
			}
		}
	}
}
