/*
 * Wraps a Dropbox API session for the current wallet. The app key pair and access type are chosen
 * from the wallet's access-level preference and the package name, and the session is built with
 * any stored token pair. It offers folder operations, folder listing, authentication, logout and
 * revision checks. Authentication runs in order: StartAuthentication, then, once the user is back,
 * EndAuthentication, which stores the new tokens in wallet preferences so that later managers
 * start already linked. The revision helpers compare the wallet file's remote rev with the rev
 * saved after the last download. Dropbox errors in the folder operations are printed and turned
 * into null, false or an empty list.
 */
package uk.co.zenlerix.kps.backup.dropbox;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.zenlerix.kps.App;
import uk.co.zenlerix.kps.filedialog.FileSystemItem;
import uk.co.zenlerix.kps.filedialog.FileSystemItemComparator;
import uk.co.zenlerix.kps.filedialog.FileSystemItemFilter;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.login.Wallet;
import uk.co.zenlerix.passwordsafe.R;

public class DropboxManager
{
    // Private Globals

	private String APP_KEY = "";
	private String APP_SECRET = "";
	private Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX; 
    
    /**
     * One API object per manager, built at the end of the constructor.
     */
    private DropboxAPI<AndroidAuthSession> mApi;
    private Context c;
    
    public DropboxManager(Context c)
    {
    	this.c = c;
        
    	// True selects full Dropbox access; false restricts the session to the app folder.
    	if (WalletPrefsHelper.Current(c).getDropboxAccessLevel())
        {
            // Packages whose name contains "zenlerix.kps" use the first key pair; all others use the
            // alternate pair.
            if (c.getPackageName().contains("zenlerix.kps"))
            {
                this.APP_KEY = "DROPBOX_FULL_APP_KEY";
                this.APP_SECRET = "DROPBOX_FULL_APP_SECRET";
            }
            else
            {
                this.APP_KEY = "DROPBOX_FULL_ALT_APP_KEY";
                this.APP_SECRET = "DROPBOX_FULL_ALT_APP_SECRET";

            }
            this.ACCESS_TYPE = Session.AccessType.DROPBOX;
    	}
        else
        {
            if (c.getPackageName().contains("zenlerix.kps"))
            {
                this.APP_KEY = "DROPBOX_FOLDER_APP_KEY";
                this.APP_SECRET = "DROPBOX_FOLDER_APP_SECRET";
            }
            else
            {
                this.APP_KEY = "DROPBOX_FOLDER_ALT_APP_KEY";
                this.APP_SECRET = "DROPBOX_FOLDER_ALT_APP_SECRET";
            }
    		this.ACCESS_TYPE = Session.AccessType.APP_FOLDER;
    	}
    	// The session must be built after the key pair and access type are set, because
    	// buildSession reads both fields.
    	AndroidAuthSession session = buildSession();
        mApi = new DropboxAPI<AndroidAuthSession>(session);
    }
    
    // PUBLIC METHODS
	public DropboxAPI<?> getApi()
	{
		return mApi;
	}
    
	/**
	 * Returns the new folder's entry, or null when Dropbox reports an error.
	 */
	public DropboxAPI.Entry CreateFolder(String path)
	{
		DropboxAPI.Entry entry = null;
		try
		{
			entry = mApi.createFolder(path);
		}
		catch (DropboxException e)
		{
			e.printStackTrace();
		}
		return entry;
	}
	/**
	 * Returns true only when the delete call completed without a DropboxException.
	 */
	public boolean DeleteFolder(String path)
	{
        try
        {
        	mApi.delete(path);
        	return true;
        }
        catch (DropboxException e)
        {
            e.printStackTrace();
        	return false;
        }
	}
    /**
     * Lists up to 100 entries of the folder and skips deleted ones. Each kept entry becomes a
     * folder or file item with an empty file id, a matching icon, its path and its name, and the
     * filter decides whether it is added. A failed metadata call gives an empty list. A failed
     * sort leaves the list unsorted.
     */
    public List<FileSystemItem> getFolderFileList(FileSystemItem i, FileSystemItemFilter filter) 
    {
    	List<FileSystemItem> list = new ArrayList<FileSystemItem>();
		try
		{
	    	// The arguments are the path, a limit of 100, no hash, listing of contents enabled,
	    	// and no revision.
	    	DropboxAPI.Entry entries = mApi.metadata(i.getFullPath(), 100, null, true, null);
			FileSystemItem itm;
	    	for(DropboxAPI.Entry e : entries.contents)
	    	{
	    		if(!e.isDeleted)
	    		{
	    			itm = new FileSystemItem(e.isDir ? FileSystemItem.eFileSystemItemType.Folder : FileSystemItem.eFileSystemItemType.File);
	    			itm.setFileId("");
	    			itm.setIcon(e.isDir ? R.drawable.image0 : R.drawable.db);
	    			itm.setFullPath(e.path);
	    			itm.setItemName(e.fileName());
	    			if(filter.accept(itm))
	    			{
	    				list.add(itm);
	    			}
	    		}
	    	}
	    	try
	    	{
	    		Collections.sort(list, new FileSystemItemComparator(true, true));
	    	}
	    	catch(Exception e){ }
		}
		catch (DropboxException e){	e.printStackTrace();    }
		return list;
    }

    public void StartAuthentication()
    {
		// The app timeout is raised while the user authorises in the browser. EndAuthentication
		// sets it back to the grace period.
		App.TimeOut=300000L; // 5 minutes
		mApi.getSession().startAuthentication(c);
    }
    public boolean AuthenticationSuccessful()
    {
    	return mApi.getSession().authenticationSuccessful();
    }
    /**
     * The timeout is reset first, whatever the outcome. Returns true only when finishing succeeds
     * and the tokens are stored. An IllegalStateException shows a toast and returns false.
     */
    public boolean EndAuthentication()
    {
    	App.TimeOut = PrefsHelper.Current(c).getGracePeriod();
    	AndroidAuthSession session = mApi.getSession();
    	if (session.authenticationSuccessful())
		{
			try
			{
				session.finishAuthentication();
                TokenPair tokens = session.getAccessTokenPair();
                storeKeys(tokens.key, tokens.secret);
				return true;
			}
			catch (IllegalStateException e)
			{
                Utils.showToastLong(c, "Unable to authenticate with Dropbox\n\n" + e.getLocalizedMessage());
			}
		}
    	return false;
    }
    
    public boolean isLoggedIn()
    {
    	return mApi.getSession().isLinked();
    }
    
    
    // Private Methods
	private AndroidAuthSession buildSession()
	{
	    AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
	    AndroidAuthSession session;
	    
	    // A stored token pair links the session without asking the user again.
	    String[] stored = getKeys();
	    if (stored != null)
	    {
	        AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
	        session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
	    }
	    else
	    {
	        session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
	    }
	    
	    return session;
	}
	private String[] getKeys()
	{
	    String key = WalletPrefsHelper.Current(c).getDropboxKey();
	    String secret = WalletPrefsHelper.Current(c).getDropboxSecret();
	    
	    // Both values must be non-empty. clearKeys sets both to "", which makes this return null.
	    if (!key.equals("") && !secret.equals(""))
	    {
	        String[] ret = new String[2];
	        ret[0] = key;
	        ret[1] = secret;
	        return ret;
	    }
	    else
	    {
	        return null;
	    }
	}
	/**
	 * Unlinks the session and clears the stored pair, so the next manager builds an unlinked
	 * session.
	 */
	public void LogOut()
	{
		mApi.getSession().unlink();
		clearKeys();
	}
	private void storeKeys(String key, String secret)
	{
		WalletPrefsHelper.Current(c).setDropboxKey(key);
		WalletPrefsHelper.Current(c).setDropboxSecret(secret);
	}	   
	private void clearKeys()
	{
		WalletPrefsHelper.Current(c).setDropboxKey("");
		WalletPrefsHelper.Current(c).setDropboxSecret("");
	}

	
	// Revision Control // 
    boolean isDropboxDatabaseOlder()
    {
    	// Returns true only when a remote rev was found and it differs from the saved one. For
    	// example, remote "r2" with saved "r1" gives true, and remote "" after a failed lookup
    	// gives false.
    	String r = getRevisionOnDropbox();
    	String l = getLastRevision();
        Utils.Log("Dropbox Revision Remote", r);
        Utils.Log("Dropbox Revision Local", l);
    	
    	if(r.equals("") || r.equals(l))
    	{
    		return false; // Revision not supported OR remote has not changed 
    	}

    	return true;
    }
    void saveRevision(String Revision)
    {
    	WalletPrefsHelper.Current(c).setDropboxRevision(Revision);
    }
    String getLastRevision()
    {
    	return WalletPrefsHelper.Current(c).getDropboxRevision();
    }
    String getRevisionOnDropbox()
    {
    	String s = "";
    	try
    	{
    		String DropboxPath = WalletPrefsHelper.Current(c).getDropboxPath();
        	// The path is made to start and end with "/". For example, "Backups" becomes
        	// "/Backups/", and then the wallet file name is appended.
        	if(! DropboxPath.endsWith("/"))	{ DropboxPath = DropboxPath + "/"; }
        	if(! DropboxPath.startsWith("/")) {	DropboxPath = "/" + DropboxPath; }
        	DropboxPath = DropboxPath + Wallet.getWalletNameWithExtension(PrefsHelper.Current(c).getWalletName());
        	
    		// A limit of 1 with listing off asks only for the file's own entry. Any exception
    		// turns the result into "".
    		DropboxAPI.Entry e = mApi.metadata(DropboxPath, 1, null, false, null);
    		s = e.rev;
    	}
    	catch(Exception e)
    	{
    		s = "";
    	}
    	
    	return s;
    }
}
