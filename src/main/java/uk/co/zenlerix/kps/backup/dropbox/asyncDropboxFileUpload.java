/*
 * Uploads the current wallet database file to a Dropbox folder on a background thread, overwriting
 * any file of the same name. The constructor fixes the target folder and file name. doInBackground
 * calls IAsyncEventManager hooks around the work, reports percentage progress through
 * onProgressUpdate, and on success stores the uploaded entry's revision in DropboxManager.
 * onPostExecute records the backup time when the upload succeeded and passes the wallet name plus
 * a status or error message to AfterPostExecute.
 */
package uk.co.zenlerix.kps.backup.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Calendar;

import uk.co.zenlerix.kps.IAsyncEventManager;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.login.Wallet;
import uk.co.zenlerix.passwordsafe.R;

public class asyncDropboxFileUpload extends AsyncTask<Void, Long, Boolean> {
    private Context c;
    private DropboxManager box;
    private DropboxAPI.UploadRequest mRequest;
    private String mPath;
    /**
     * Set on the background thread by the catch blocks and read in onPostExecute; AsyncTask makes
     * those writes visible on the UI thread.
     */
    private String mErrorMsg;
    private String WalletName;
    private IAsyncEventManager ia;
    
	public asyncDropboxFileUpload(Context c, DropboxManager box, String DropboxPath, String Walletname, boolean Silent,IAsyncEventManager ia) {
		String path = DropboxPath;

        // A trailing slash is added so that mPath plus the file name forms a path; for example, a
        // folder of "/Backups" and a file named x give "/Backups/x".
        if (!path.endsWith("/")) { 
            path = path + "/"; 
        }
        
        this.c = c;
        this.mPath = path;
        this.WalletName = Wallet.getWalletNameWithExtension(Walletname);
        this.box = box;
        this.ia = ia;
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
    	// The After counterpart of this hook sits in the finally block, so every exit from this
    	// method, including a successful return, calls both hooks.
    	ia.BeforeDoInBackground(null);
    	FileInputStream fis = null;
        try {
                
                Utils.PrefBackup(c,WalletName);
                DataHelper.CloseCurrent();
                
                File mFile = c.getDatabasePath(WalletName);

                fis = new FileInputStream(mFile);
                String path = mPath + mFile.getName();
                mRequest = box.getApi().putFileOverwriteRequest(path, fis, mFile.length(),
                        new ProgressListener() {
                			
                            @Override
                            public long progressInterval() {
                                return 2;
                            }

                            @Override
                            public void onProgress(long bytes, long total) {
                            	// Whole-number percentage by long division: 512 bytes of 2048
                            	// gives 100*512/2048 = 25.
                            	Long percent =  (100 * Long.valueOf(bytes))/ total;
                                publishProgress(percent);
                            }
                          
                        });

                if (mRequest != null) {
                    DropboxAPI.Entry e = mRequest.upload();
                    // The entry's rev is saved and true returned only when upload() returns; a
                    // null request falls through to false.
                    box.saveRevision(e.rev);
                    return true;
                }

        } catch (DropboxUnlinkedException e) {
            // This session wasn't authenticated properly or user unlinked
            mErrorMsg = "This app wasn't authenticated properly.";
            // This case and a 401 server error below both call box.LogOut(); other failures leave
            // the session as it is.
            box.LogOut();
        } catch (DropboxFileSizeException e) {
            // File size too big to upload via the API
            mErrorMsg = "This file is too big to upload";
        } catch (DropboxPartialFileException e) {
            // The operation was canceled
            mErrorMsg = "Upload canceled";
        } catch (DropboxServerException e) {
            // Server-side exception
            if (e.error == DropboxServerException._401_UNAUTHORIZED) {
                // Unauthorized, so log the user out
            	mErrorMsg ="Dropbox Access Not Authorised";
            	box.LogOut();
            } else if (e.error == DropboxServerException._403_FORBIDDEN) {
                // Not allowed to access this
            	mErrorMsg ="Dropbox Access Forbidden";
            } else if (e.error == DropboxServerException._404_NOT_FOUND) {
                // path not found
            	mErrorMsg ="File not found on Dropbox server";
            } else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE) {
                // user is over quota
            	mErrorMsg ="Dropbox: Insufficient storage space";
            } else {
                // Something else
            	mErrorMsg ="Dropbox Error";
            }
            // Use the error message returned by the server
            mErrorMsg = e.body.userError;
            // The text finally kept is the server's userError, or its error field when userError
            // is null, so it replaces the status-based message chosen above.
            if (mErrorMsg == null) {
                mErrorMsg = e.body.error;
            }
        } catch (DropboxIOException e) {
        	mErrorMsg ="Network error.  Try again.";
        } catch (DropboxParseException e) {
        	mErrorMsg ="Dropbox error.  Try again.";
        } catch (DropboxException e) {
            // Unknown error
        	mErrorMsg ="Unknown error.  Try again.";
        }catch(FileNotFoundException e){
        	
        }finally{
        	 ia.AfterDoInBackground(null);
        	 try { if (fis != null) fis.close(); } catch (java.io.IOException e) { }
        }
        // Reached after any caught exception or when putFileOverwriteRequest returned null;
        // onPostExecute then reports whatever mErrorMsg holds.
        return false;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
    	// Each progress value is passed unchanged to both progress hooks, Before first.
    	ia.BeforeProgressUpdate(progress[0]);
    	ia.AfterProgressUpdate(progress[0]);
       
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
    	ia.BeforePostExecute(result);
    	// On success the message is replaced by the localized backed-up text, and the current time
    	// in milliseconds is stored as the last Dropbox backup; on failure the message from
    	// doInBackground is kept.
    	if (result){
    			mErrorMsg =c.getString(R.string.bk_BackedUp);
    			WalletPrefsHelper.Current(c).setLastDropboxBackup(Calendar.getInstance().getTimeInMillis());
    	}
    	// The manager receives one string: the wallet file name, a space, then the status message.
    	ia.AfterPostExecute(WalletName + " " + mErrorMsg);
    
    }

}
