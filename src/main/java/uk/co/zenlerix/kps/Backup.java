/*
 * Runs backups and restores of the session database to an SD card folder, a paired WiFi device or
 * Dropbox, using whichever destination the user picked and saved in Prefs. The flipper always
 * starts with the options view at index 0; an operation appends a progress view (and an SD restore
 * first appends a file list) and flips to it. The task callbacks show the result and then flip
 * back and drop the progress view. After a successful restore, verifyPassword compares the session
 * password with the restored stored password and sends the user back to login if they differ.
 * Dropbox authentication leaves the activity, so it is finished in onResume through the
 * pendingDropboxAuth flag.
 */
package uk.co.zenlerix.kps;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import uk.co.zenlerix.kps.Helpers.EncryptionType;
import uk.co.zenlerix.kps.Helpers.ZenlerixFlipper;
import uk.co.zenlerix.kps.Helpers.TaskResult;
import uk.co.zenlerix.kps.Helpers.TimeoutActivity;
import uk.co.zenlerix.kps.Helpers.Utils;
import uk.co.zenlerix.kps.sync.dropbox.DropboxHelper;
import uk.co.zenlerix.kps.sync.dropbox.DropboxListener;
import uk.co.zenlerix.kps.sync.dropbox.Operation;
import uk.co.zenlerix.kps.sync.sdcard.SdCardListener;
import uk.co.zenlerix.kps.sync.sdcard.SdCardTask;
import uk.co.zenlerix.kps.sync.wifi.WifiBackupTask;
import uk.co.zenlerix.kps.sync.wifi.WifiListener;
import uk.co.zenlerix.kps.sync.wifi.WifiMessenger;
import uk.co.zenlerix.kps.sync.wifi.WifiRestoreTask;

public class Backup extends TimeoutActivity
	implements DropboxListener, SdCardListener,
		WifiListener
{

	/**
	 * Holds the stacked screens: options at index 0, then an optional restore list, then a
	 * progress view while a task runs.
	 */
	private ZenlerixFlipper flipper;
	private LayoutInflater inflater;
	/**
	 * Holds the view id of the chosen radio button; any value other than the SD card or WiFi id
	 * falls through to the Dropbox branches.
	 */
	private int backupType = IdResources.dropbox_option;
	private Context context;
	private ListView listView;
	
	/**
	 * Set just before Dropbox authentication starts; onResume consumes it once the user comes back
	 * to this activity.
	 */
	boolean pendingDropboxAuth = false;
	/**
	 * Set from the adapter item id of the long-pressed row; for an ArrayAdapter that id equals the
	 * row position, so it is then used as a position.
	 */
	private int selectedPosition;
	DropboxHelper dropbox;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated layout is
		// styled with it.
		uk.co.zenlerix.kps.Helpers.Utils.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.backup);
		
		context = this.getBaseContext();
		
		uk.co.zenlerix.kps.Helpers.Session.start(this);
		
		flipper = (ZenlerixFlipper) findViewById(IdResources.flipper);
		inflater = getLayoutInflater();	
		
		try {
			uk.co.zenlerix.kps.Helpers.Utils.checkSession(this);
			// The key size comes from the stored encryption type: E128 when the setting equals
			// E128's value, which is also the default when unset, and E256 for any other value.
			uk.co.zenlerix.kps.Helpers.Utils.initEncryption(
	        		uk.co.zenlerix.kps.Helpers.Session.credentials,
	        		uk.co.zenlerix.kps.Helpers.Session.settings,
			        	uk.co.zenlerix.kps.Helpers.Setting.ENCRYPTIONTYPE.getString(uk.co.zenlerix.kps.Helpers.Session.settings.preferences, EncryptionType.E128.getValue()).equals(EncryptionType.E128.getValue())
			        		? EncryptionType.E128 : EncryptionType.E256
			);				        
		} catch (Exception e) {}
		
		showBackupOptions();
		
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored while a progress view is showing. From the restore list it returns to
		// the options, and from the options it leaves only when no back_blocker view is present.
		if (findViewById(IdResources.progress_text) == null) {
			if (flipper.getChildCount() > 1) {
				showBackupOptions();
			} else {
				if (findViewById(IdResources.back_blocker) == null) {
					super.onBackPressed();
				}		
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		uk.co.zenlerix.kps.Helpers.Session.start(this);
		if (pendingDropboxAuth) {
			// Completes the authentication begun in clickDoBackup and, on success, starts the
			// operation that setup prepared there.
			Boolean result = dropbox.finishAuthentication();
			if (result) {
				dropbox.start();
			} else {
				uk.co.zenlerix.kps.Helpers.Utils.showToast(this, "Dropbox Authentication Failed");
			}
			pendingDropboxAuth = false;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		uk.co.zenlerix.kps.Helpers.Session.stop();
	}
	
	public void clickBackupType(View view) {	
		// The clicked radio button's id becomes the destination, its tag text becomes the label,
		// and the choice is saved so showBackupOptions can restore it later.
		backupType = view.getId();
		TextView textView = (TextView) findViewById(IdResources.backup_type_text);
		textView.setText(view.getTag().toString());	
		Prefs.setBackupType(backupType);
	}
	
	public void clickDoBackup(View view) {
		HashMap<String, String> data = new HashMap<>();
		
		if (backupType == IdResources.sd_card_option) {
			data.put("Type", "SD");
			Utils.logEvent("Backup", data);
			
			// The progress view is added and shown before the task starts, so setStatusText can
			// find progress_text when the task reports.
			flipper.addView(createProgressView());
			flipper.showNext();
			new SdCardTask(this, Operation.BACKUP, "").execute();
			
		} else if (backupType == IdResources.wifi_option) {
			data.put("Type", "WiFi");
			Utils.logEvent("Backup", data);
			
			flipper.addView(createProgressView());
			flipper.showNext();
			new WifiBackupTask(this).execute();
			
		} else {
			data.put("Type", "Dropbox");
			Utils.logEvent("Backup", data);
			
			if (dropbox == null) {
				dropbox = new DropboxHelper(this);
			}
			// The helper is kept between clicks and reconfigured for a backup of the session
			// database each time; if the account is not linked, the work is deferred until
			// authentication finishes in onResume.
			dropbox.setup(Operation.BACKUP, uk.co.zenlerix.kps.Helpers.Session.database, this);
			
			if (!dropbox.isLinked()) {
				pendingDropboxAuth = true;				
				dropbox.authenticate();
			} else {
				dropbox.start();
			}
		}
		
	}
	
	public void clickDoRestore(View view) {
		HashMap<String, String> data = new HashMap<>();
		
		if (backupType == IdResources.sd_card_option) {
			data.put("Type", "SD");
			Utils.logEvent("Restore", data);
			
        	File backupDir = new File(Environment.getExternalStorageDirectory(), Prefs.getBackupFolder());
        			// mkdirs makes sure the folder exists before listing; list returns null if the
        			// folder cannot be read, and that case is treated the same as an empty folder.
        			backupDir.mkdirs();
        	String[] files = backupDir.list(new BackupFileFilter(this));
        	
            if ((files != null) && (files.length) != 0) {
            
        		flipper.addView(inflater.inflate(LayoutResources.restore_list, null));
        		flipper.showNext();
        		
        		listView = (ListView) findViewById(android.R.id.list);
        		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
        				getBaseContext(), LayoutResources.restore_list_item, files);
        		listView.setAdapter(adapter);
        		listView.setItemsCanFocus(false);
        		// The first backup is pre-checked, so clickRestoreSD always has a checked position
        		// to restore.
        		listView.setItemChecked(0, true);
        		
        		this.registerForContextMenu(listView);

            } else {        
				uk.co.zenlerix.kps.Helpers.Utils.showToast(this, StringIds.no_backups_found);         
            }
			
		} else if (backupType == IdResources.wifi_option) {
			data.put("Type", "WiFi");
			Utils.logEvent("Restore", data);
			
			// The paired device is first told to send a restore, and then WifiRestoreTask is
			// started against the same address.
			new WifiMessenger(this).send("RESTORE",
					Prefs.getAddress(Prefs.getWifiDevice()), Prefs.getAddress(Prefs.getWifiDevice()));
			flipper.addView(createProgressView());
			flipper.showNext();
			new WifiRestoreTask(this, Prefs.getAddress(Prefs.getWifiDevice()) ).execute();
	
		} else {
			data.put("Type", "Dropbox");
			Utils.logEvent("Restore", data);
			
			AlertDialog.Builder confirmPopup = new AlertDialog.Builder(this)
	        .setMessage(StringIds.dropbox_restore_confirm);
			// The Dropbox restore is started only by RestoreDialogClickListener when OK is
			// pressed; Cancel does nothing.
			confirmPopup.setNegativeButton(StringIds.cancel, null)
						.setPositiveButton(StringIds.ok, new RestoreDialogClickListener(this))
						.show();	

		}
		
	}
	
	private View createProgressView() {
		return inflater.inflate(LayoutResources.progress, null);
	}
	
	private void showBackupOptions() {
		// Clearing the flipper leaves only the options view, so a later back press finishes the
		// activity instead of flipping.
		flipper.removeAllViews();
		flipper.addView(inflater.inflate(LayoutResources.backup_options, null));
		backupType = Prefs.getBackupType();
		RadioButton radioButton = (RadioButton) findViewById(backupType);
		// A saved id that matches no radio button in this layout is ignored, and the label keeps
		// its default text.
		if (radioButton != null) {
			radioButton.setChecked(true);
			clickBackupType(radioButton);	
		}
		
		if (Utils.isSdCardOnly((Context) this)) {
			// Only SD card backup is offered: hide WiFi and Dropbox
			backupType = IdResources.sd_card_option;
			findViewById(IdResources.dropbox_option)
				.setVisibility(View.GONE);
			findViewById(IdResources.wifi_option)
				.setVisibility(View.GONE);
			RadioButton button = (RadioButton) findViewById(IdResources.sd_card_option);
			button.setChecked(true);
			TextView tv = (TextView) findViewById(IdResources.backup_type_text);
			tv.setText(StringIds.sd_card_only);	
		}
	}
	
	private void verifyPassword() {
		// A restore can replace the stored password. If it no longer matches the one used to log
		// in, the credentials are cleared, the session stops, and the user is sent back to the
		// login screen.
		String passwordEntered = uk.co.zenlerix.kps.Helpers.Session.credentials.getPassword();
		String passwordStored = uk.co.zenlerix.kps.Helpers.Setting.PASSWORD.getString(
				uk.co.zenlerix.kps.Helpers.Session.settings.preferences, "");
		
		if (!passwordStored.equals(passwordEntered)) {
			uk.co.zenlerix.kps.Helpers.Session.credentials = null;
			uk.co.zenlerix.kps.Helpers.Session.stop();
			
			uk.co.zenlerix.kps.Helpers.Utils.showToast(context, getString(StringIds.restore_complete) + "\n\n" 
					+ getString(StringIds.login_again) );
			
			uk.co.zenlerix.kps.Helpers.Utils.returnToLogin(this);
			finish();
		} else {
			uk.co.zenlerix.kps.Helpers.Utils.showToast(context, getString(StringIds.restore_complete));
		}		
	}

	@Override
	public final void setStatusText(String text) {
		// Expects the progress view to be on screen, since progress_text only exists inside it.
		TextView statusText = (TextView) findViewById(IdResources.progress_text);
		statusText.setText(text);
	}
	
	@Override
	public final void onOperationFailed(Operation operation, TaskResult status) {
		// Despite its name, this callback handles all three results: SUCCESS on a restore also
		// runs verifyPassword, and TIMEOUT shows the same message for both operations.
		switch (status) {
		case SUCCESS:
			if (operation == Operation.RESTORE) {
				verifyPassword();	
			} else {
				uk.co.zenlerix.kps.Helpers.Utils.showToast(context, getString(StringIds.backup_complete));
			}		
			break;
		case FAILURE:
			if (operation == Operation.BACKUP) {
				uk.co.zenlerix.kps.Helpers.Utils.showToast(context, getString(StringIds.backup_failed));
			} else {
				uk.co.zenlerix.kps.Helpers.Utils.showToast(context, getString(StringIds.restore_failed));
			}	
			break;
		case TIMEOUT:
			uk.co.zenlerix.kps.Helpers.Utils.showToast(context, getString(StringIds.operation_timeout));		
			break;
		}
		
		flipper.showPrevious();
		// Removes the view after the one now displayed, which is the progress view. For an SD
		// restore, with [options, list, progress] showing index 2, showPrevious moves to 1 and
		// index 2 is removed.
		flipper.removeViewAt((flipper.getDisplayedChild() + 1));
	}

	@Override
	public final Context getContext() {
		return getBaseContext();
	}

	@Override
	public final void onOperationFinished(Operation operation, TaskResult status, String result) {
		if (operation == uk.co.zenlerix.kps.sync.dropbox.Operation.BACKUP) {
			if (status == uk.co.zenlerix.kps.Helpers.TaskResult.SUCCESS) {
				uk.co.zenlerix.kps.Helpers.Utils.showToast(context, getString(StringIds.backup_complete));		
			} else {
				// On failure the task's own result text is shown instead of a fixed message.
				uk.co.zenlerix.kps.Helpers.Utils.showToast(context, result);
			}
		} else {
			if (status == uk.co.zenlerix.kps.Helpers.TaskResult.SUCCESS) {
				uk.co.zenlerix.kps.Helpers.Utils.showToast(context, getString(StringIds.restore_complete));		
			} else {
				uk.co.zenlerix.kps.Helpers.Utils.showToast(context, result);
			}	
			// Only a restore that succeeded can have changed the password.
			if (status == uk.co.zenlerix.kps.Helpers.TaskResult.SUCCESS) verifyPassword();
		}
		
		flipper.showPrevious();
		flipper.removeViewAt((flipper.getDisplayedChild() + 1));	
	}

	@Override
	public final void onOperationResult(Operation operation, Boolean status,
			String result) {
		// Restarts the session before handling the result. On success the screen resets to the
		// options; on failure the current view stays where it is.
		uk.co.zenlerix.kps.Helpers.Session.start(this);

		switch (operation) {
		
		case BACKUP:
			if (status) {
				uk.co.zenlerix.kps.Helpers.Utils.showToast(context, getString(StringIds.backup_complete));		
		    	showBackupOptions();
			} else {
				uk.co.zenlerix.kps.Helpers.Utils.showToast(context, getString(StringIds.backup_failed) + "\n" + result);
			}
			break;
		
		case RESTORE:
			if (status) {
	        
				verifyPassword();				
		        showBackupOptions();			
			} else {
				uk.co.zenlerix.kps.Helpers.Utils.showToast(context, getString(StringIds.restore_failed) + "\n" + result);
			}
			break;
		}
	}
	
	public void clickRestoreSD(View view) {
    	// The progress view is added first. The list is still in the view hierarchy, so
    	// findViewById finds it afterwards.
    	flipper.addView(createProgressView());
    	flipper.showNext();
    	
		listView = (ListView) findViewById(android.R.id.list);
		ListAdapter adapter = listView.getAdapter();
		
    	int position = listView.getCheckedItemPosition();
    	String fileName = (String) adapter.getItem(position);
        new SdCardTask(this, Operation.RESTORE, fileName).execute();
    }
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
		
        AdapterView.AdapterContextMenuInfo info;
        // Menu info that is not for an adapter row produces no menu; otherwise Delete is offered
        // with item id 2, which onContextItemSelected matches.
        try {
             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }    	
    	
		ListAdapter adapter = listView.getAdapter();
    	int id = (int) adapter.getItemId(info.position);
    	this.selectedPosition = id;
	    	
        menu.setQwertyMode(true);
        menu.add(0, 2, 0, StringIds.delete);
    }    

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 2:
            	ListAdapter adapter = listView.getAdapter();
            	String fileName = (String) adapter.getItem(this.selectedPosition);

            	File backupFile = new File(Environment.getExternalStorageDirectory(), 
            			Prefs.getBackupFolder());
            	File fileToDelete = new File(backupFile, fileName);
            	// After the file is deleted, the folder is listed again with RestoreFileFilter. If
            	// no backups are left, back returns to the options, because the flipper still
            	// holds more than one child.
            	fileToDelete.delete();
            	
            	File backupDir = new File(Environment.getExternalStorageDirectory(), 
            			Prefs.getBackupFolder());
            	String[] backupFiles = backupDir.list(new RestoreFileFilter(this));
            	
            	if (backupFiles.length == 0) {
            		this.onBackPressed();
            	}
        		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
        				getBaseContext(), LayoutResources.restore_list_item, backupFiles);
        	    listView.setAdapter(arrayAdapter);
        		listView.setItemChecked(0, true);
                break;
        }
        return super.onContextItemSelected(item);
    }
	
	// actionbar menu
	   @Override
	    public boolean onPrepareOptionsMenu(Menu menu) {
	        // The menu is rebuilt on every prepare, so the unlink item (id 3) appears only while
	        // Dropbox is linked.
	        menu.clear();
	        
	        if (dropbox == null) {
	        	dropbox = new DropboxHelper(this);
	        }
			
	        boolean isLinked = dropbox.isLinked();
	        
	        if (isLinked) {
	            menu.add(Menu.NONE, 3, 0, StringIds.unlink_dropbox)
	            .setIcon(DrawableIds.unlink);    	
	        }

	        return super.onPrepareOptionsMenu(menu);
	    }
       
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {

	        switch (item.getItemId()) {
	        case 3:
                if (dropbox == null) {
                	dropbox = new DropboxHelper(this);
                }
                dropbox.unlink();
	            break;
	        }
	        return super.onOptionsItemSelected(item);
	    }

}
