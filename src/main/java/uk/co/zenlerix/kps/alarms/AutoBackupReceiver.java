/*
 * Runs an automatic backup for the one wallet named in the broadcast extras. It opens that wallet
 * as the shared DataHelper if none is available and does nothing when the wallet prefs report no
 * data change. Otherwise the Type extra chooses between an asynchronous Dropbox upload, which is
 * skipped in the lite version, and an SD card backup. Results are only logged, and the SD path
 * also records the backup time.
 */
package uk.co.zenlerix.kps.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;

import uk.co.zenlerix.kps.IAsyncEventManager;
import uk.co.zenlerix.kps.backup.dropbox.DropboxManager;
import uk.co.zenlerix.kps.backup.dropbox.asyncDropboxFileUpload;
import uk.co.zenlerix.kps.backup.eBackupOperation;
import uk.co.zenlerix.kps.backup.eBackupType;
import uk.co.zenlerix.kps.backup.eOperationStatus;
import uk.co.zenlerix.kps.backup.sd.Executor;
import uk.co.zenlerix.kps.backup.sd.ExecutorCallback;
import uk.co.zenlerix.kps.backup.sd.asyncSD;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;

public class AutoBackupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context c, Intent i)
    {
        try {
            Bundle bundle =  i.getExtras();
            final String Wallet = bundle.getString("Wallet");
            int Type = bundle.getInt("Type");

            // When no DataHelper is available, the broadcast's wallet is opened and made the
            // shared instance before the preference checks below.
            if(!DataHelper.IsAvailable()){
                DataHelper.Current = new DataHelper(c,Wallet,true);
            }

            //check if data has changed
            WalletPrefsHelper prefs = WalletPrefsHelper.Current(c);
            // An unchanged wallet gets no backup of either type.
            if(!prefs.getDataChanged()){
                Utils.Log("Auto Backup","Not required as data not changed");
            }else{

                // Dropbox runs only outside the lite version and only for the DROPBOX type value.
                if(!Utils.isLite(c)) {
                    if(Type == eBackupType.DROPBOX.getValue()){
                        Utils.Log("Perform Auto Dropbox Backup",Wallet);
                        new asyncDropboxFileUpload(c, new DropboxManager(c),WalletPrefsHelper.Current(c).getDropboxPath(),Wallet,false,backupListener).execute();

                    }
                }

                // SD backup has no lite check; it takes the SD path and the getSDBackupMax value
                // from the wallet prefs.
                if(Type == eBackupType.SD.getValue()){
                    Utils.Log("Perform Auto SD Backup",Wallet);

                    new asyncSD(eBackupOperation.BACKUP,WalletPrefsHelper.Current(c).getSDBackupPath(),null,Wallet,
                            WalletPrefsHelper.Current(c).getSDBackupMax(),new Executor(c, new ExecutorCallback() {
                        @Override
                        public void Execute(eBackupOperation op, eOperationStatus result, String ErrorMessage) {
                            // The last SD backup time is stored whatever the result status, and
                            // ErrorMessage is logged as given.
                            WalletPrefsHelper.Current(c).setLastSDBackup(Calendar.getInstance().getTimeInMillis());
                            Log.i("Auto SD Backup",Wallet + " " + ErrorMessage);
                        }
                    }) ).execute();
                }


            }

        } catch (Exception e) {
            // Missing extras or any failure while starting a backup are only printed.
            e.printStackTrace();
        }
    }


    /**
     * Only AfterPostExecute acts; it logs the message through String.valueOf, so a null prints as
     * "null".
     */
    private IAsyncEventManager backupListener = new IAsyncEventManager() {
        @Override
        public void BeforePostExecute(Object message) {

        }

        @Override
        public void BeforeProgressUpdate(Object message) {

        }

        @Override
        public void BeforeDoInBackground(Object message) {

        }

        @Override
        public void AfterProgressUpdate(Object message) {

        }

        @Override
        public void AfterPostExecute(Object message) {
            Log.i("Auto Dropbox Backup",String.valueOf(message));
        }

        @Override
        public void AfterDoInBackground(Object message) {

        }
    };
}
