/*
 * Copies the wallet database to or from external storage on a background thread. A backup writes a
 * timestamped .bak file into the chosen folder and then deletes the oldest matching backups beyond
 * MaxBackups. A restore copies the chosen file into a temporary database, deletes the wallet
 * database and renames the temporary file into its place. Both paths catch their exceptions into
 * ErrorMessage, and onPostExecute hands the operation, status and message to the Executor's
 * callback on the UI thread.
 */
package uk.co.zenlerix.kps.backup.sd;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import uk.co.zenlerix.kps.backup.eBackupOperation;
import uk.co.zenlerix.kps.backup.eOperationStatus;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.FileDateComparator;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.login.Wallet;

public class asyncSD extends AsyncTask<Void, Void, eOperationStatus> {
	 private String ErrorMessage="";
	 /**
	  * Zero disables pruning in ClearOldBackups.
	  */
	 private int MaxBackups=0;
	 private String  Foldername ,Filename;
	 private eBackupOperation op;
	 private Executor ex;
	 private String WalletName;
	 
	public asyncSD(eBackupOperation op,String Foldername,String Filename,
			String WalletName, int MaxBackups,Executor ex ){
			this.op =op;
			this.WalletName =Wallet.getWalletNameWithExtension(WalletName);
			this.Filename = Filename;
			this.Foldername = Foldername;
			this.MaxBackups = MaxBackups;
			this.ex = ex;
	}
	@Override
	protected eOperationStatus doInBackground(Void... params) {
		// Any operation other than BACKUP is treated as a restore.
		return (op == eBackupOperation.BACKUP) ? doSDCardBackup() : doSDCardRestore();
	}
	
	@Override
    protected void onPostExecute(eOperationStatus result) {
       ex.doCallback(op,result, ErrorMessage);
    }
	 
	
 	private eOperationStatus doSDCardBackup(){
		try {
			Long l = new Date().getTime();
			SimpleDateFormat f = new SimpleDateFormat("dd-MMM-yy-HH-mm-ss");
			Utils.PrefBackup(ex.getContext(),WalletName);
			
			// db could be open, compact and close
			try{
  	  		DataHelper.Current.CompactDatabase();
			DataHelper.CloseCurrent();
			}catch(Exception e){
				
			}
			
		    File currentDB = ex.getContext().getDatabasePath(WalletName);
		    
		    // Every ".db" in the wallet name becomes "-", and the date and time are appended to
		    // the second, so a wallet file named home.db yields home- followed by
		    // day-month-year-hour-minute-second and .bak.
		    String backupDBPath = WalletName.replace(".db", "-") + f.format(new Date()) + ".bak";
			
		    File backupDB = new File(Foldername);
			backupDB.mkdirs();
			backupDB = new File(Foldername, backupDBPath);
			FileInputStream fis = new FileInputStream(currentDB);
			FileOutputStream fos = new FileOutputStream(backupDB);
			FileChannel src = fis.getChannel();
		    FileChannel dst = fos.getChannel();
		    // The whole source file is copied in one channel transfer starting at offset 0.
		    dst.transferFrom(src, 0, src.size());
		    src.close();
		    dst.close();
		    fis.close();
		    fos.close();
		    // Pruning runs only after the new backup is written, so the new file counts among the
		    // files kept.
		    ClearOldBackups();
		    
		     // must make sure the file date changes by at least a second!
		    if (new Date().getTime() - l < 1000)
		    	Thread.sleep(1000);
		    
		    // Backup names carry only seconds, so the one-second pad above keeps a backup started
		    // straight after this one from reusing the same name.
		    return eOperationStatus.SUCCESS;
		} 
		catch(Exception e){
		    ErrorMessage = e.getMessage();
		    return eOperationStatus.FAILURE;
		}	
	}
	
	    private eOperationStatus doSDCardRestore(){
	    	
	    	try{
	    	// A failure to close is ignored so the restore still proceeds.
	    	DataHelper.CloseCurrent();
	    	}catch (Exception e){
	    		
	    	}
	    	
		    try {
		    	
		        Long l = new Date().getTime();
				File sd;

		         sd = new File(Foldername);
		        // The backup is first copied to safeTEMP.db beside the wallet database, and the
		        // wallet file is replaced only after that copy completes.
		        File currentDB = ex.getContext().getDatabasePath("safeTEMP.db");
		        File backupDB = new File(sd, Filename);
		        
		        FileInputStream fis = new FileInputStream(backupDB);
		        FileOutputStream fos = new FileOutputStream(currentDB);
		        FileChannel dst = fos.getChannel();
		        FileChannel src = fis.getChannel();
		        
		        dst.transferFrom(src, 0, src.size());
		        
		        dst.close();
		        src.close();
		        fis.close();
		        fos.close();
		        
		        File OldFile = ex.getContext().getDatabasePath(WalletName);
		        OldFile.delete();
		        
		        currentDB.renameTo(OldFile);
		        
		        if (new Date().getTime() - l < 1000)
		        	Thread.sleep(1000);
		        
		        // Preferences are restored only after the database file has been swapped.
		        Utils.PrefRestore(ex.getContext(),WalletName);
		        
		        return eOperationStatus.SUCCESS;
		    } catch (Exception e) {
		    	ErrorMessage = e.getMessage();
		    	return eOperationStatus.FAILURE;
		    }
	    }
	    
	    private void ClearOldBackups(){
			if (MaxBackups == 0) return;
			try{
				File SDLocation =new File(Foldername);
				if (SDLocation.exists()){
			    		final List<File> Backups = new ArrayList<File>();
			    		SDLocation.list(new FilenameFilter() {
			                  public boolean accept(File dir, String name) {
			                        // Only files ending in .bak, in any letter case, and starting
			                        // with the wallet base name plus a hyphen are collected, which
			                        // matches the names doSDCardBackup writes.
			                        if (name.toLowerCase().endsWith(".bak") && name.startsWith(Wallet.getWalletNameWithoutExtension(WalletName) + "-")){
			                        	Backups.add(new File(dir,name));
			                        	return true;
			                        }else{
			                        	return false;
			                        }
			                  }
			 			});
			    		
			    		Collections.sort(Backups,new FileDateComparator());
			    		
			    		// Removes from the front of the sorted list until MaxBackups remain: seven
			    		// matching files with a limit of 5 lose the first two in
			    		// FileDateComparator order.
			    		while(Backups.size() > MaxBackups){
			    			Backups.get(0).delete();
			    			Backups.remove(0);
			    		}
			    	
			    }	
			}catch (Exception e){
				
			}
		}
	    
}
