/*
 * Fragment for backing up the wallet to external storage and restoring it from there. onCreateView
 * shows the last SD backup time and swaps the form for a no-storage notice when storage is not
 * writable. The OK button opens FileDialogActivity_ for backup or restore, depending on the
 * checked radio button. onActivityResult saves the chosen folder, calls the activity's StartWait
 * and starts asyncSD. The task's callback ends the wait, reopens the database and shows a toast,
 * then updates the last-backup time, or after a restore checks the password and theme.
 */
package uk.co.zenlerix.kps.backup.sd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;

import uk.co.zenlerix.kps.backup.BackupActivity;
import uk.co.zenlerix.kps.backup.eBackupOperation;
import uk.co.zenlerix.kps.backup.eBackupType;
import uk.co.zenlerix.kps.backup.eOperationStatus;
import uk.co.zenlerix.kps.filedialog.FileDialogActivity_;
import uk.co.zenlerix.kps.filedialog.eSourceType;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.login.Wallet;
import uk.co.zenlerix.passwordsafe.R;

public class FragSD extends Fragment {
 		 eBackupType _type = eBackupType.SD;
		 /**
		  * Both preference helpers are obtained in onCreate, before onCreateView and the click
		  * handler use them.
		  */
		 PrefsHelper ph = null;
		 WalletPrefsHelper wp =null;
		 
		 /**
		  * Request codes that let onActivityResult tell a backup selection from a restore
		  * selection.
		  */
		 static final int FILESAVE = 0;
		 static final int FILELOAD = 1;	 
		 TextView txtLastBackup;
		 
		 /**
		  * Inflated view kept from onCreateView; onActivityCreated and the click handler look up
		  * widgets through it, so they rely on onCreateView having run.
		  */
		 View rootview;
		/**
		 * Returns a new instance of this fragment.
		 */
		public static FragSD newInstance() {
			return new FragSD();
		}
		
		public FragSD(){
			
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			ph = PrefsHelper.Current(getActivity().getApplicationContext());
			wp = WalletPrefsHelper.Current(getActivity().getApplicationContext());
			
		}

		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			rootview = inflater.inflate(R.layout.backup_sd, container, false);
			txtLastBackup = (TextView) rootview.findViewById(R.id.txtLastBackup);
			Utils.setLastBackup(txtLastBackup, wp.getLastSDBackup());
			
			// Write access is required here, so storage mounted read-only also hides the backup
			// form.
			if (!hasStorage(true)){
				rootview.findViewById(R.id.SDLayout).setVisibility(View.GONE);
				rootview.findViewById(R.id.NoStorage).setVisibility(View.VISIBLE);
			}
		
			return rootview;
		}
		
		/**
		 * Mounted storage always counts; read-only mounted storage counts only when
		 * requireWriteAccess is false, and every other state returns false.
		 */
		public static boolean hasStorage(boolean requireWriteAccess) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }

        return false;
		}

		
		@Override
	      public void onActivityCreated(Bundle savedState) {
	        super.onActivityCreated(savedState);
	        
	        Button b = (Button) rootview.findViewById(R.id.btnOK);
	        
	        b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// The radio group is read at click time, so the current selection decides the
                	// action; with neither button checked nothing happens.
                	RadioGroup rdo = (RadioGroup) rootview.findViewById(R.id.rdoGroup);
	           		 if (rdo.getCheckedRadioButtonId() == R.id.rdoBackup){
		                    Intent i = new Intent(getActivity(), FileDialogActivity_.class);
	
		                    // Start in the last used backup folder
		                    i.putExtra("STARTPATH", wp.getSDBackupPath());
	
		                    i.putExtra("HEADER",getString(R.string.bk_sBackupTo));
		                    i.putExtra("HEADERSUB",getString(R.string.bk_sBackupInfo));
		                    // Backup passes SHOWFILES false and restore passes true; apart from
		                    // this, the two intents differ only in their header strings and
		                    // request code.
		                    i.putExtra("SHOWFILES",false);
		                    i.putExtra("SOURCETYPE", eSourceType.SDCARD);
		                
		                    startActivityForResult(i, FILESAVE);
		               }else if (rdo.getCheckedRadioButtonId() == R.id.rdoRestore){
		            	   Intent i = new Intent(getActivity(), FileDialogActivity_.class);
	
		                   // Start in the last used backup folder
		                   i.putExtra("STARTPATH", wp.getSDBackupPath());
	
		                   i.putExtra("HEADER",getString(R.string.bk_sRestoreFrom));
		                   i.putExtra("HEADERSUB",getString(R.string.bk_sRestoreInfo));
		                   i.putExtra("SHOWFILES",true);
		                   i.putExtra("SOURCETYPE", eSourceType.SDCARD);
		               
		                   startActivityForResult(i, FILELOAD);
		               }
                }
	        });         
	      }
			
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {


	        // Check which request we're responding to
	        super.onActivityResult(requestCode, resultCode, data);
	        if (requestCode == FILESAVE) {
	            // Make sure the request was successful
	            if (resultCode == Activity.RESULT_OK) {
	            	
	            	((BackupActivity) getActivity()).StartWait();
	            	// The returned folder is saved first, so the task below and the next dialog
	            	// both start from it.
	            	wp.setSDBackupPath(data.getStringExtra("RESULTPATH"));
	            	String f = data.getStringExtra("SELECTEDFILE"); 
	            	// asyncSD receives the saved folder, the selected file (unused by the backup
	            	// path, which builds its own name), the wallet name and the configured backup
	            	// limit used for pruning.
	            	new asyncSD(eBackupOperation.BACKUP,wp.getSDBackupPath() ,f, 
	            			ph.getWalletName(),
	            			WalletPrefsHelper.Current(getActivity().getApplicationContext()).getSDBackupMax(),
	            			new Executor(getActivity(), new ExecutorCallback() {
							
							@Override
							public void Execute(eBackupOperation op,eOperationStatus result, String ErrorMessage) {
								((BackupActivity) getActivity()).EndWait();
				  	  	 		((BackupActivity) getActivity()).OpenDatabase();
								// The database has been reopened by this point whatever the
								// outcome, since the backup path closes it first.
								if (result == eOperationStatus.SUCCESS){
				  	  	 			Utils.showToastLong(getActivity(),R.string.bk_BackedUp);
				  	  	 			// The stored time is read back so the label shows exactly what
				  	  	 			// was saved.
				  	  	 			wp.setLastSDBackup(Calendar.getInstance().getTimeInMillis());
				  	  	 			Utils.setLastBackup(txtLastBackup, wp.getLastSDBackup());
								}else{
					  	  	 		Utils.showToastLong(getActivity(),getActivity().getString(R.string.bk_NotBackedUp) + "\n" + ErrorMessage);
								}
							}
						})).execute();
	            	
	            }
	        }
	        
	        if (requestCode == FILELOAD) {
	            // Make sure the request was successful
	            if (resultCode == Activity.RESULT_OK) {
	            	
	            	((BackupActivity) getActivity()).StartWait();
	            	wp.setSDBackupPath(data.getStringExtra("RESULTPATH"));
	            	String f = data.getStringExtra("SELECTEDFILE");
	            	
	            	// The theme is captured before the restore so it can be compared with the
	            	// restored preferences afterward.
	            	String OldTheme = wp.getCurrentTheme();
	            	
	            	// Restore passes 0 as the backup limit; pruning only runs in the backup path.
	            	new asyncSD(eBackupOperation.RESTORE,wp.getSDBackupPath() ,f, 
	            			ph.getWalletName(),0,
	            			new Executor(getActivity(), new ExecutorCallback() {
							
							@Override
							public void Execute(eBackupOperation op, eOperationStatus result, String ErrorMessage) {
							 	((BackupActivity) getActivity()).EndWait();
				  	  	 		// The current database is closed again before reopening so that
				  	  	 		// the activity opens the restored file.
				  	  	 		DataHelper.CloseCurrent();
				  	  	 		((BackupActivity) getActivity()).OpenDatabase();
				  	  	 		
				  	  	 		if (result == eOperationStatus.SUCCESS){
				  	  	 		Utils.showToastLong(getActivity(),R.string.bk_Restored);
				  	  	 		
				  	  	 		// CheckPassword on successful restore
				  				if (!Wallet.CheckPassword()){
				  					// A restored wallet whose password fails the check sends the
				  					// user back to login, and the theme check is then skipped.
				  					Utils.showToastLong(getActivity(),getString(R.string.RestorePassDiff));
				  					Utils.ResetToLogin(getActivity());
				  				} else {
				  					// Check Theme and reset to login screen if different
				  					if (!OldTheme.equalsIgnoreCase(wp.getCurrentTheme())){
				  						// Themes that differ only in letter case count as
				  						// unchanged because of equalsIgnoreCase.
				  						Utils.showToastLong(getActivity(),getString(R.string.ThemeChanged));
				  						Utils.ResetToLogin(getActivity());
				  					}
				  				}
				  	  	 		}else{
				  	  	 		Utils.showToastLong(getActivity(),getActivity().getString(R.string.bk_NotRestored)+ "\n" + ErrorMessage);
				  	  	 		}
							}
						})).execute();
	            }
	        }
	        
	    }
	    


}
