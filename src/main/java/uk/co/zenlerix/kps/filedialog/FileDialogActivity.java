/*
 * Shows a list dialog for picking a folder, or a file when ShowFiles is set, from the storage
 * backend that SourceType selects through an IFileChooser. AfterViews builds the name filter, the
 * adapter and the chooser, and resolves StartPath to the first folder, which onResume then lists.
 * Listing, folder creation and deletion each run their chooser call in a @Background method and
 * hand the outcome to a @UiThread method that updates the screen. waitMode blocks OK and New
 * Folder while such a call runs. The answer goes back in the launching intent's extras, with
 * RESULT_CANCELED set up front so any other exit reports a cancel.
 */
package uk.co.zenlerix.kps.filedialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.UiThread;

import uk.co.zenlerix.kps.App;
import uk.co.zenlerix.kps.filedialog.FileSystemItem.eFileSystemItemType;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.base.TimeoutListActivity;
import uk.co.zenlerix.passwordsafe.R;

@EActivity
public class FileDialogActivity extends TimeoutListActivity {

	private IFileChooser fc;
	private FileSystemItemListAdapter la;
	TextView txtPath;
	/**
	 * The folder being shown. It is set from StartPath in AfterViews and afterwards replaced only
	 * in ResumeGetDir, so while a listing runs it still names the previous folder.
	 */
	private FileSystemItem currentItem;
	private FileSystemItemFilter filter;
	/**
	 * Item the context menu was opened on, kept because onContextItemSelected receives only the
	 * chosen MenuItem.
	 */
	FileSystemItem itm;
	@SystemService
	InputMethodManager InputManager;
	private boolean waitMode = false;

	@Extra("STARTPATH")
	String StartPath;
	@Extra("HEADER")
	String Header = "";
	@Extra("HEADERSUB")
	String HeaderSub = "";

	/**
	 * When true, matching files are listed and the menu offers only Cancel, so a result comes only
	 * from tapping a file.
	 */
	@Extra("SHOWFILES")
	Boolean ShowFiles = false;
	@Extra("SOURCETYPE")
	eSourceType SourceType = eSourceType.SDCARD;

	/**
	 * With Menu.FIRST equal to 1, these ids are 2, 3 and 4.
	 */
	public static final int NEWFOLDER = Menu.FIRST + 1;
	public static final int OK = Menu.FIRST + 2;
	public static final int CANCEL = Menu.FIRST + 3;

	/**
	 * Extra keys under which the result is written back into the launching intent.
	 */
	public static final String RESULTPATH = "RESULTPATH";
	public static final String SELECTEDFILE = "SELECTEDFILE";
	public static final String RESULTID = "RESULTID";

	@Override
	public void onCreate(Bundle b) {
		// Must come before setContentView, since window features cannot be requested once content
		// is set; it enables the spinner that SetWait toggles.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(b);
		// This makes cancel the result for back presses, Cancel and error exits; the success paths
		// overwrite it with RESULT_OK.
		setResult(RESULT_CANCELED, getIntent());
		setContentView(R.layout.file_dialog_main);
	}

	@AfterViews
	public void AfterViews() {
		txtPath = (TextView) findViewById(R.id.txtPath);
		// A final local copy lets the anonymous filter read the value as it stands here.
		final Boolean sf = ShowFiles;
		filter = new FileSystemItemFilter() {
			@Override
			public boolean accept(FileSystemItem f) {
				// Names starting with a dot are rejected. Other folders always pass, and files
				// pass only in file mode with a .db, .bak or .wallet ending in any case, so
				// Data.DB is listed while .hidden.db and notes.txt are not.
				if (!f.getItemName().startsWith("."))
					if (f.getType() == eFileSystemItemType.Folder)
						return true;
					else if (sf && f.getItemName().toLowerCase(Locale.getDefault()).endsWith(".db"))
						return true;
					else if (sf && f.getItemName().toLowerCase(Locale.getDefault()).endsWith(".bak"))
						return true;
					else if (sf && f.getItemName().toLowerCase(Locale.getDefault()).endsWith(".wallet"))
						return true;
					else
						return false;
				else
					return false;
			}
		};
		la = new FileSystemItemListAdapter(this);

		switch (SourceType) {
		case SDCARD:
			fc = new FileChooserSDCard();
			break;
		case SKYDRIVE:
			fc = new FileChooserSkyDrive(this);
			break;
		case DROPBOX:
			fc = new FileChooserDropbox(this);
			break;
		default:
			break;
		}

		// Backends that report no visible path hide the path label entirely.
		txtPath.setVisibility(fc.hasVisiblePath() ? View.VISIBLE : View.GONE);

		TextView txt = (TextView) findViewById(R.id.txtMessage);
		boolean isFileSelector = this.ShowFiles;
		// The restore hint appears only when picking a file outside expert mode and the chooser
		// gives a non-zero string id; with id 0 the view keeps its layout visibility.
		if (!WalletPrefsHelper.Current(getApplicationContext()).getExpertMode() & isFileSelector) {
			if (fc.getRestoreMessage() != 0) {
				txt.setText(getString(fc.getRestoreMessage()));
				txt.setVisibility(View.VISIBLE);
			}
		} else
			txt.setVisibility(View.GONE);

		// If this yields null, getDir skips it and no listing starts.
		currentItem = fc.getItem(StartPath);

		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		setTitle(Header);
		getSupportActionBar().setSubtitle(HeaderSub);

		registerForContextMenu(getListView());
		getListView().setEmptyView(findViewById(android.R.id.empty));
		getListView().setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileSystemItem fsi = ((FileSystemItemListAdapter) getListAdapter()).getItem(position);
				// A tapped folder is opened. A tapped file returns the shown folder's path, the
				// file's name and its backend id.
				if (fsi.getType() == eFileSystemItemType.Folder)
					getDir(fsi);
				else {
					getIntent().putExtra(RESULTPATH, currentItem.getFullPath());
					getIntent().putExtra(SELECTEDFILE, fsi.getItemName());
					getIntent().putExtra(RESULTID, fsi.getFileId());
					setResult(RESULT_OK, getIntent());
					finish();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The shown folder is listed again on every resume, including the first one after
		// AfterViews.
		getDir(currentItem);

		// Handler for the authentication page of dropbox API
		if (fc instanceof FileChooserDropbox) {
			FileChooserDropbox dropbox = (FileChooserDropbox) fc;
			// If AuthenticationSuccessful is true, a false EndAuthentication shows a failure
			// toast; otherwise the dialog closes unless isLoggedIn is true.
			if (dropbox.db.AuthenticationSuccessful()) {
				if (!dropbox.db.EndAuthentication())
					Utils.showToastLong(this, "Dropbox Authentication Failed");
			} else if (!dropbox.db.isLoggedIn())
				finish();
		}
	}

	private void SetWait(Boolean mode) {
		setSupportProgressBarIndeterminateVisibility(mode);
		waitMode = mode;
	}

	/**
	 * Null is ignored. The path label changes at once, while the list changes only when the
	 * background listing reports back.
	 */
	private void getDir(FileSystemItem fsi) {
		if (fsi != null) {
			SetWait(true);
			txtPath.setText(fsi.getFullPath());
			BackgroundGetDir(fsi);
		}
	}

	/**
	 * Any exception from listing or from finding the parent ends in ResumeError, which closes the
	 * dialog.
	 */
	@Background
	void BackgroundGetDir(FileSystemItem fsi) {
		try {
			List<FileSystemItem> items = fc.getItems(fsi, filter);
			FileSystemItem parent = fc.getParentItem(fsi);
			ResumeGetDir(fsi, parent, items);
		} catch (Exception e) {
			Log.e("SDPATH", WalletPrefsHelper.Current(getApplication()).getSDBackupPath());
			ResumeError(e.getMessage());
		}
	}

	@UiThread
	void ResumeError(String message) {
		// The toast uses App.Current rather than this activity, which finishes on the next line.
		Toast.makeText(App.Current, "An error occurred enumerating the folders\n\n" + message, Toast.LENGTH_SHORT).show();
		finish();
	}

	@UiThread
	void ResumeGetDir(FileSystemItem fsi, FileSystemItem parent, List<FileSystemItem> MyList) {
		// Rebuilds the list in place: the parent entry first unless getIsRoot marks it, then the
		// items in the order the chooser returned them; parent must not be null.
		la.clear();
		if (!parent.getIsRoot())
			la.addItem(parent);
		try {
			// An exception here is only logged, leaving the list with the items added so far.
			for (FileSystemItem f : MyList)
				la.addItem(f);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Setting the adapter attaches it on the first listing; notifyDataSetChanged refreshes the
		// later ones.
		setListAdapter(la);
		la.notifyDataSetChanged();
		// Only now does the new folder become the one that OK and file taps report.
		currentItem = fsi;
		SetWait(false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (!ShowFiles) {
			MenuItem m = menu.add(0, OK, 0, R.string.OK);
			m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			m.setIcon(R.drawable.ic_menu_tick);

			m = menu.add(0, NEWFOLDER, 0, R.string.NewFolder);
			m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			m.setIcon(R.drawable.ic_menu_add);
		}

		MenuItem m = menu.add(0, CANCEL, 0, R.string.Cancel);
		m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		m.setIcon(R.drawable.ic_menu_stop);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case FileDialogActivity.OK:
			// During a listing currentItem still names the previous folder, so OK is ignored until
			// the listing ends.
			if (!waitMode) {
				getIntent().putExtra(RESULTPATH, currentItem.getFullPath());
				getIntent().putExtra(RESULTID, currentItem.getFileId());
				setResult(RESULT_OK, getIntent());
				finish();
			}
			break;
		case FileDialogActivity.CANCEL:
			finish();
			break;
		case FileDialogActivity.NEWFOLDER:
			if (!waitMode)
				CreateNewFolder();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reuses the carddialog layout as a name prompt: its card name field takes the folder name and
	 * the group field is hidden.
	 */
	private void CreateNewFolder() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.carddialog);
		dialog.setTitle(R.string.NewFolder);
		// Get views
		final EditText text = ((EditText) dialog.findViewById(R.id.cardName));
		final TextView gtv = ((AutoCompleteTextView) dialog.findViewById(R.id.groupName));
		gtv.setVisibility(View.GONE);
		text.setHint(R.string.FolderName);
		text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		text.selectAll();
		text.requestFocus();
		dialog.findViewById(R.id.btn_ok).setOnClickListener(new android.view.View.OnClickListener() {
			// Called when user clicks the OK button
			public void onClick(View v) {
				dialog.dismiss();
				Utils.setSoftKeyboardVisibility(text, false);
				SetWait(true);
				// The typed text goes to the chooser as is; a null from CreateFolder shows the
				// error toast.
				StartCreateFolder(currentItem, text.getText().toString());
			}
		});
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.setSoftKeyboardVisibility(text, false);
				dialog.cancel();
			}
		});
		Utils.setSoftKeyboardShowHandler(text, dialog);

		dialog.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.clear();
		try {
			// If menuInfo is not an AdapterContextMenuInfo, the cast throws and the menu stays
			// empty.
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			itm = ((FileSystemItemListAdapter) getListAdapter()).getItem(info.position);
			// Folders get entry id 1 and files id 0; both lead to the same delete call in
			// onContextItemSelected.
			if (itm.getType() == FileSystemItem.eFileSystemItemType.Folder)
				menu.add(0, 1, 1, R.string.DeleteFolder);
			else
				menu.add(0, 0, 1, R.string.bk_DeleteBackup);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any context entry deletes itm through DeleteFolder, for files and folders alike, with
		// the spinner on until the outcome returns.
		SetWait(true);
		StartDeleteFolder(itm);
		return super.onContextItemSelected(item);
	}

	@Background
	void StartDeleteFolder(FileSystemItem itm) {
		Boolean result = fc.DeleteFolder(itm);
		if (result)
			FinishDeleteFolder();
		else
			ErrorDeleteFolder();
	}

	@UiThread
	void ErrorDeleteFolder() {
		Utils.showToastLong(this, R.string.Error);
		SetWait(false);
	}

	@UiThread
	void FinishDeleteFolder() {
		// The listing getDir starts keeps the wait on until it ends.
		SetWait(false);
		getDir(currentItem);
	}

	@Background
	void StartCreateFolder(FileSystemItem itm, String FolderName) {
		// A null return means the folder was not created.
		FileSystemItem newfolder = fc.CreateFolder(itm, FolderName);
		if (newfolder == null)
			ErrorCreateNewFolder();
		else
			FinishCreateNewFolder(itm, newfolder);
	}

	@UiThread
	void ErrorCreateNewFolder() {
		Utils.showToastLong(this, R.string.Error);
		SetWait(false);
	}

	@UiThread
	void FinishCreateNewFolder(FileSystemItem oldFolder, FileSystemItem itm) {
		// Choosers with a visible path open the new folder. Others relist the folder it was
		// created in. The listing getDir starts keeps the wait on until it ends.
		SetWait(false);
		getDir((!fc.hasVisiblePath()) ? oldFolder : itm);
	}

}
