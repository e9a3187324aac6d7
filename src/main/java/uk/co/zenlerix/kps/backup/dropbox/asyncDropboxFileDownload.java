/*
 * Downloads a wallet file from Dropbox on a background thread into a temporary database file and
 * checks that it is a valid wallet. Only then does it replace the target wallet database, restore
 * that wallet's preferences and save the remote revision. Progress and each stage are reported
 * through IAsyncEventManager callbacks. The final callback receives the success string or an error
 * message. When the task ends, the current DataHelper is closed and cleared, whatever the result.
 */
package uk.co.zenlerix.kps.backup.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import uk.co.zenlerix.kps.IAsyncEventManager;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.login.Wallet;
import uk.co.zenlerix.passwordsafe.R;

public class asyncDropboxFileDownload extends AsyncTask<Void, Long, Boolean>
{
	private IAsyncEventManager ia;
    private DropboxManager box;
    private String WalletName;
    private String TargetWalletName;
    private String mPath;
    private String mErrorMsg;
    private FileOutputStream mFos;
    private boolean mCanceled;
    private Context c;

    /**
     * The revision is passed as given to getFile.
     */
    private String revision;
    
    public asyncDropboxFileDownload(Context c, DropboxManager box, String dropboxPath, String WalletName, String TargetWalletName, String Revision, IAsyncEventManager ia)
    {
        this.box = box;
        this.revision = Revision;
        this.WalletName = WalletName;
        // Only the target name gets the wallet extension. WalletName is used as it stands for both
        // the remote name and the temporary name.
        this.TargetWalletName = Wallet.getWalletNameWithExtension(TargetWalletName);
        this.mPath = dropboxPath;
        this.ia = ia;
        this.c = c;
        if (!dropboxPath.endsWith("/"))
        {
            String s = dropboxPath + "/";
        }
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
		// The finally block calls AfterDoInBackground on every path through the try, including the
		// early returns.
		ia.BeforeDoInBackground(null);
		// The temporary file sits in the app's database directory, so IsValidWallet can open it by
		// name.
		String TempFilename = "TemporaryFile_"+WalletName;
		
        try
        {
            if (mCanceled)
            {
                return false;
            }
            String cachePath = c.getDatabasePath(TempFilename).toString();
            try
            {
                mFos = new FileOutputStream(cachePath);
            }
            catch (FileNotFoundException e)
            {
                mErrorMsg = "Couldn't create a local file to store the image";
                return false;
            }
            
            // The remote path is the folder, then "/", then the wallet name.
            box.getApi().getFile(mPath + "/" + WalletName, revision, mFos, new ProgressListener()
			{
				@Override
				public long progressInterval() 
				{
					// This is the minimum interval between onProgress calls, in milliseconds as
					// the Dropbox SDK defines it.
					return 2;
				}
				
				@Override
				public void onProgress(long bytes, long total)
				{
					// Integer percent of the download. For example, 512 of 2048 bytes gives 100 *
					// 512 / 2048 = 25.
					Long percent = (100 * Long.valueOf(bytes)) / total;
					publishProgress(percent);
				}
			});
            
            File newFile = c.getDatabasePath(TempFilename);
            // The check runs before the existing wallet is touched. An invalid download is deleted
            // and the current wallet is left in place.
            if (!DataHelper.IsValidWallet(TempFilename))
            {
            	mErrorMsg = "Invalid or corrupt Wallet. Restoration cancelled";
            	newFile.delete();
            	return false;
            }
            else
            {
                // The existing database is deleted and the temporary file is renamed into its
                // place.
                File OldFile = c.getDatabasePath(TargetWalletName);
                OldFile.delete();
                newFile.renameTo(OldFile);
                Utils.PrefRestore(c, TargetWalletName);
                // The rev is saved after the replacement, so isDropboxDatabaseOlder returns false
                // until the remote file changes.
                String r = box.getRevisionOnDropbox(); 
                box.saveRevision(r);
                Utils.Log("Local Revision", r);
                return true;
            }
        }
        catch (DropboxUnlinkedException e)
        {
            // The AuthSession wasn't properly authenticated or user unlinked.
        }
        catch (DropboxPartialFileException e)
        {
            mErrorMsg = "Download canceled";
        }
        catch (DropboxServerException e)
        {
            // Server-side exception; the message from the server body takes precedence.
            
        	if (e.error == DropboxServerException._304_NOT_MODIFIED)
            {
            }
            else if (e.error == DropboxServerException._401_UNAUTHORIZED)
            {
                mErrorMsg = "Dropbox: Not Authorised";
                // A 401 also unlinks the session and clears the stored tokens, so the next attempt
                // must authenticate again.
                box.LogOut();
            }
            else if (e.error == DropboxServerException._403_FORBIDDEN)
            {
                mErrorMsg = "Dropbox: Access forbidden";
            }
            else if (e.error == DropboxServerException._404_NOT_FOUND)
            {
                mErrorMsg = "Dropbox: File not found";
            }
            else if (e.error == DropboxServerException._406_NOT_ACCEPTABLE)
            {
                mErrorMsg = "Dropbox: Too many entries";
            }
            else if (e.error == DropboxServerException._415_UNSUPPORTED_MEDIA)
            {
            }
            else if (e.error == DropboxServerException._507_INSUFFICIENT_STORAGE)
            {
                mErrorMsg = "Dropbox: Quota Exceeded";
            }
            else
            {
                mErrorMsg = "Dropbox: Error";
            }
            
            mErrorMsg = e.body.userError;
            // When the body has no userError, its error text is used instead.
            if (mErrorMsg == null)
            {
                mErrorMsg = e.body.error;
            }
        }
        catch (DropboxIOException e)
        {
            mErrorMsg = "Network error.  Try again.";
        }
        catch (DropboxParseException e)
        {
            mErrorMsg = "Dropbox error.  Try again.";
        }
        catch (DropboxException e)
        {
            // Unknown error
            mErrorMsg = "Unknown error.  Try again.";
        }
        finally
		{
			ia.AfterDoInBackground(null);
			// The stream is closed after AfterDoInBackground, and a failure to close is ignored.
			try { if (mFos != null) mFos.close(); } catch (java.io.IOException e) { }
		}
        
        // Reached only after a caught exception, because every path inside the try returns.
        return false;
    }

    @Override
	protected void onProgressUpdate(Long... progress)
	{
		// The percent is forwarded to both progress callbacks.
		ia.BeforeProgressUpdate(progress[0]);
		ia.AfterProgressUpdate(progress[0]);
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		ia.BeforePostExecute(result);
		if (result)
		{
			// On failure, mErrorMsg keeps the error text, which can be null, as after a
			// DropboxUnlinkedException.
			mErrorMsg = c.getString(R.string.bk_Restored);
		}
		// The data helper is closed and cleared on both outcomes, so a new one must be made before
		// wallet data is read again.
		DataHelper.CloseCurrent();
		DataHelper.Current = null;
		
		ia.AfterPostExecute(mErrorMsg);
	}
}
