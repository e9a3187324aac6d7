/*
 * Runs one Drive transfer chosen by the intent extras: a backup uploads the local file under its
 * own name, and a restore downloads a Drive file by title over the local path. onCreate reads the
 * extras into fields and picks the account, either from the extras or from an account picker.
 * SetupService then builds the shared Drive client; it must run before Backup or Restore, since
 * every Drive call reads that client. The work runs on a new thread and yields a FileResult, which
 * ExitActivity turns into a toast and a finish. An auth error that the user can resolve starts a
 * recovery screen instead, and its result comes back through onActivityResult, which runs the
 * operation again.
 */
package uk.co.zenlerix.dazdrive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs one Drive backup or restore described by the intent extras, then shows a toast and finishes
 * itself, with RESULT_OK when the operation succeeded.
 */
public class DriveManagerActivity extends Activity {

	/**
	 * Static, so it is shared by every instance of this activity; SetupService replaces it each
	 * time it runs.
	 */
	private static Drive service;
	/**
	 * Built in onCreate with the DRIVE_FILE scope; SetupService sets its account.
	 */
	private GoogleAccountCredential credential;	
	
	/**
	 * BACKUP or RESTORE; it is also the request code for the account picker, so the result can be
	 * matched to its operation.
	 */
	private int driveOp;
	/**
	 * Local file: the upload source on backup, and the target that a restore overwrites.
	 */
	private String filePath;
	/**
	 * Drive title to look up on restore; backup ignores it and uses the local file's name.
	 */
	private String fileName;
	private String driveAccount;
	/**
	 * Sent with both new uploads and content updates.
	 */
	private String mimeType;
	
	/**
	 * Intent extra keys read in onCreate.
	 */
	public static final String DRIVEOP = "DRIVEOP";
	public static final String FILEPATH = "FILEPATH";
	public static final String FILENAME = "FILENAME";
	public static final String DRIVEACCOUNT = "DRIVEACCOUNT";
	public static final String MIMETYPE = "MIMETYPE";
	
	/**
	 * These double as request codes for startActivityForResult, which is how onActivityResult
	 * tells the two operations apart.
	 */
	public static final int BACKUP = 1000;
	public static final int RESTORE = 1001;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
				
	    setContentView(R.layout.mainactivity);
 	    
	    // Get the parameters passed into the activity
	    Bundle b = getIntent().getExtras();

	    // A missing DRIVEOP means backup; in this branch any value other than BACKUP runs a
	    // restore.
	    driveOp = b.getInt(DRIVEOP, BACKUP);
	    filePath = b.getString(FILEPATH);
	    fileName = b.getString(FILENAME);
	    driveAccount = b.getString(DRIVEACCOUNT);
	    mimeType = b.getString(MIMETYPE);
	        
	    // Start going thru the process of backup/restore
        credential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(DriveScopes.DRIVE_FILE));
		
        // If we know what account to use we can do it straight away
        // If not, we call up the account picker, we will get a response later
		if (driveAccount != null){
			// The client has to exist before either operation starts its thread.
			SetupService(driveAccount);
        	if (driveOp == BACKUP){
        		Backup();
        	} else {
        		Restore();
        	}
        	Log.d("onCreate", "");

		} else {
			// The chosen account arrives later in onActivityResult, with driveOp as the request
			// code.
			startActivityForResult(credential.newChooseAccountIntent(), driveOp);
		}
	 }
	 
	    // We don't want a back press to interrupt the backup/restore
		@Override 
		public void onBackPressed() {
		}
	 
	 /**
	  * Handles both the account picker and the auth-recovery screens, because both use BACKUP or
	  * RESTORE as the request code. A cancelled result, or one without extras, ends the activity
	  * with NoAccountChosen.
	  */
	 @Override
	 protected void onActivityResult(
				  final int requestCode, final int resultCode, final Intent data) {
				  switch (requestCode) {
				  case BACKUP:
				   if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				    String accountName =
				      data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				    // With no account name, the client built earlier is kept.
				    if (accountName != null) {
				     SetupService(accountName);
				    }
				    
				    Backup();
				   }
				   else {
				    ExitActivity(new FileResult(FileResult.NoAccountChosen));
				   }
				   break;

				  case RESTORE:
						   if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
						    String accountName =
						      data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
						    if (accountName != null) {
						     SetupService(accountName);
						    }
						    
						    Restore();
						   }
						   else {
						    ExitActivity(new FileResult(FileResult.NoAccountChosen));
						   }
						   break;
				   
				  }
				 }
	 
	 /**
	  * Code 0 shows a success toast and sets RESULT_OK. Any other code leaves the result unset and
	  * shows the code and message; for example, FileNotFound with its default empty message reads
	  * "Operation Failed:30-".
	  */
	 private void ExitActivity(FileResult result){
			switch (result.ResultCode){
				case 0: // FileResult.Success
					showToast("Operation Complete");
					setResult(RESULT_OK);
					break;
				default:
					showToast("Operation Failed:"+result.ResultCode+"-"+result.ResultMessage);
					
			}
			// Backup and Restore call this from their worker thread, so this one-second wait
			// blocks that thread, not the UI.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			finish();
	 }
	 
	 /**
	  * Points the credential at the account, then rebuilds the static client. The system property
	  * drive.root overrides the API root URL; without it, Drive's default is used.
	  */
	 private void SetupService(String accountName){
		  credential.setSelectedAccountName(accountName);
		  
		  // get the droid objects to work with
		  service =
		    new com.google.api.services.drive.Drive.Builder(
		   AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
		     .setRootUrl(System.getProperty("drive.root", Drive.DEFAULT_ROOT_URL))
		     .build();		  
	 }
	 
	 /**
	  * The upload runs on a new thread. The Drive title is the last part of filePath, so
	  * "/sdcard/w.dat" is stored as "w.dat". On an auth error the recovery screen opens with
	  * BACKUP as its code and the activity stays open; when it returns, onActivityResult calls
	  * Backup again.
	  */
	 private void Backup(){
		 Thread t = new Thread(new Runnable(){
			 @Override
			 public void run(){
				 try {
					 java.io.File f = new java.io.File(filePath);
					 FileResult res = InsertOrUpdate(f.getName(), filePath, true);
					 ExitActivity(res);
				 } catch (UserRecoverableAuthIOException e) {
					 startActivityForResult(e.getIntent(), BACKUP);
				 } catch (Exception e) {
					 e.printStackTrace();
					 ExitActivity(new FileResult(FileResult.Failure, e.getMessage()));
				 }
			 }
		 });
		 t.start();
	 }
	 
	 /**
	  * Downloads the Drive file titled fileName over filePath on a new thread. Auth errors are
	  * handled the same way as in Backup, but with the RESTORE code.
	  */
	 private void Restore(){
		 Thread t = new Thread(new Runnable(){
			 @Override
			 public void run(){
				 try {
					 FileResult res = downloadFile(fileName, filePath);
					 ExitActivity(res);
				 } catch (UserRecoverableAuthIOException e) {
					 startActivityForResult(e.getIntent(), RESTORE);
				 } catch (Exception e) {
					 e.printStackTrace();
					 ExitActivity(new FileResult(FileResult.Failure, e.getMessage()));
				 }
			 }
		 });
		 t.start();
	 }	 
	 
	 /**
	  * Lists the non-trashed files with this title, then picks a case: a null list means Failure,
	  * more than one match means MultipleFilesWithSameName and nothing is uploaded, no match means
	  * a new file, and exactly one match has its content replaced. For example, two files titled
	  * "w.dat" give code 10.
	  */
	 public FileResult InsertOrUpdate(String Title, String fileName, boolean newRevision) throws UserRecoverableAuthIOException {

		 List<FileSystemItem> Wallets = ListFiles(Title);
		 return (Wallets == null)? new FileResult(FileResult.Failure)
				 : (Wallets.size() > 1)? new FileResult(FileResult.MultipleFilesWithSameName)
				 					: (Wallets.size() == 0)? uploadNewFile(Title, fileName)
				 										  : UploadFile(Wallets.get(0).getFileId(), fileName, newRevision);
	 }
	 
	 /**
	  * Creates a Drive file with this title, the activity's mimeType and the local file as
	  * content; a returned file means Success.
	  */
	 public FileResult uploadNewFile(String title, String filePath) throws UserRecoverableAuthIOException {
	      File body = new File();
	      body.setTitle(title);
	      body.setMimeType(mimeType);

	      java.io.File fileContent = new java.io.File(filePath);

	      FileContent mediaContent = new FileContent(mimeType, fileContent);
	      FileResult result;
	      try {
	         File file = service.files().insert(body, mediaContent).execute();
	         result = new FileResult((file != null)? FileResult.Success :  FileResult.Failure);
	      } catch (IOException e) {
	         Log.e("GoogleDrive", e.getMessage());
	         result = new FileResult(FileResult.Failure, e.getMessage());
	      }
	      return result;
	   }
	 
	 /**
	  * Fetches the file's current metadata and sends it back unchanged along with the new content,
	  * so only the content changes. newRevision is passed to the update request; Backup passes
	  * true.
	  */
	 public FileResult UploadFile(String fileId, String filePath, boolean newRevision) throws UserRecoverableAuthIOException {

		    FileResult result;
		    try {
		       // First retrieve the file from the API.
		       File file = service.files().get(fileId).execute();
		       // File's new content.
		       java.io.File fileContent = new java.io.File(filePath);
		       FileContent mediaContent = new FileContent(mimeType, fileContent);
		       // Send the request to the API.
		       Drive.Files.Update update = service.files().update(fileId, file, mediaContent);
		       update.setNewRevision(newRevision);
		       File updatedFile = update.execute();
		  	   result = new FileResult((updatedFile != null)? FileResult.Success :  FileResult.Failure);

		    } catch (IOException e) {
		        Log.e("GoogleDrive", e.getMessage());
		        result = new FileResult(FileResult.Failure, e.getMessage());
		    }
		    
		    return result;
	  }
	 
		/**
		 * Builds one FileSystemItem of type File for each match, holding its id, download URL as
		 * FullPath, title and size. A null filename drops the title filter and lists every
		 * non-trashed file. For example, the title it's becomes title='it\'s' in the query. Any
		 * failure returns null, except auth errors, which are rethrown.
		 */
		private List<FileSystemItem> ListFiles(String filename) throws UserRecoverableAuthIOException{
			List<FileSystemItem> list = new ArrayList<FileSystemItem>();
			
			try{

		      Drive.Files.List request = service.files().list();
		      // Escape backslashes and quotes so the title cannot alter the query
		      request.setQ("trashed = false" + ((filename != null)? " AND title='" + filename.replace("\\", "\\\\").replace("'", "\\'") + "'" : ""));
		      
		      // Pages are requested until nextPageToken is null or empty. A failed page clears the
		      // token and the list, ending the loop with null, as any other failure does.
		      do { 
		         try {
		           FileList children = request.execute();
		         
		          for (File child : children.getItems()) {
		            FileSystemItem fsi = new FileSystemItem(FileSystemItem.eFileSystemItemType.File);
		          	fsi.setFileId(child.getId());
		          	fsi.setFullPath(child.getDownloadUrl());
		          	fsi.setItemName(child.getTitle());
		          	fsi.setFileSize(child.getFileSize());
		          	list.add(fsi);
		          }
		          
		         request.setPageToken(children.getNextPageToken());
		         } catch (UserRecoverableAuthIOException e) {
		        	 // Auth errors are passed up so that Backup or Restore can start the recovery
		        	 // screen.
		        	 throw(e);
		         } catch (IOException e) {
		           System.out.println("An error occurred: " + e);
		           request.setPageToken(null);
		           list = null;
		         }
		      }
		      while (request.getPageToken() != null &&
		             request.getPageToken().length() > 0);			
			} catch (UserRecoverableAuthIOException e) {
				throw(e);
			}
			catch (Exception e){
				list = null;
			}

			return list;
		}
	 
	 
		/**
		 * With SkipTrash true the file is deleted for good; otherwise it is moved to the trash.
		 * Any exception, including one from unboxing a null SkipTrash, returns false.
		 */
		public boolean DeleteFile(String FileId, Boolean SkipTrash){
			boolean ret = true;
			
			try {
				if (SkipTrash){
				    service.files().delete(FileId).execute();							
				} else {
					service.files().trash(FileId).execute();
				}
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
			}
			return ret;
		}	 
		
	 
	 
		/**
		 * The folder goes under parent when parent is non-empty, and otherwise under the root
		 * folder id from GetAbout. Returns null if GetAbout fails or the insert throws.
		 */
		public File CreateFolder(String foldername, String parent){
			File body = new File();
			body.setTitle(foldername);
			// This MIME type makes Drive create a folder rather than a file.
			body.setMimeType("application/vnd.google-apps.folder");
		       
		    if (parent != null && parent.length() > 0){
		    	body.setParents(Arrays.asList(new ParentReference().setId(parent)));
		    } else {
		       About a = GetAbout();
		       if (a == null) return null;
		    	body.setParents(Arrays.asList(new ParentReference().setId(a.getRootFolderId())));
		    }
		       File file = null;

		       try {
		           file = service.files().insert(body).execute();
		       } catch (IOException e) {
		           System.out.println("An error occured: " + e);
		       }
		       return file;		
		}	 

		/**
		 * Account metadata, or null when the request throws IOException.
		 */
		public About GetAbout(){
			About about = null;
			try {
				about = service.about().get().execute();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return about;
		}		
		
		/**
		 * Returns FileNotFound when no file has this title. The bytes are written to the field
		 * filePath, not to this parameter.
		 */
		private FileResult downloadFile( String fileName, String filePath) throws UserRecoverableAuthIOException{
			FileSystemItem fsi = GetItem(fileName);
			return (fsi == null)? new FileResult(FileResult.FileNotFound) : downloadFile(fsi, null);
		}
		
		
		/**
		 * When several files share the title, the first one in Drive's list order is used.
		 */
		private FileSystemItem GetItem(String fileName) throws UserRecoverableAuthIOException{
			List<FileSystemItem> Wallets = ListFiles(fileName);
			return (Wallets.size() < 1)? null : Wallets.get(0);
		}		
		
		 /**
		  * Receives the running byte count and the file size recorded at listing time.
		  */
		 interface  ProgressListener{
			 void ReportProgress(long bytesTransferred, long totalBytes);
		 }
		/**
		 * Streams the download URL into filePath+"_TEMP", for example "/data/w.db_TEMP", then
		 * deletes the old file and renames the temp file to take its place. The existing local
		 * file is only touched after the whole download has been written. An item with no download
		 * URL returns FileNotFound.
		 */
		private FileResult downloadFile(FileSystemItem fsi, ProgressListener prg) {
		    FileResult result;
		    if (fsi.getFullPath() != null && fsi.getFullPath().length() > 0) {
		      try {
		          HttpResponse resp =
		                  service.getRequestFactory().buildGetRequest(new GenericUrl(fsi.getFullPath()))
		                      .execute();

		         InputStream is = resp.getContent();
		         

		         java.io.File f = new java.io.File(filePath+"_TEMP");
		         String localFilePath = f.getAbsolutePath();
		         
		         FileOutputStream fos = new FileOutputStream(localFilePath, false);
		         OutputStream os = new BufferedOutputStream(fos);
		         // Copies 1 KB at a time; progress is counted only when a listener is given, and
		         // Restore passes none.
		         byte[] buffer = new byte[1024];
		         Long bytes = 0L;
		         int byteRead;
		         try {
		         while ( (byteRead = is.read(buffer)) != -1) {
		           os.write(buffer, 0, byteRead);
		           if (prg != null){
		        	   bytes += byteRead;
		        	   prg.ReportProgress(bytes, fsi.getFileSize());		        	   
		           }
		         }
		         os.flush();
		         } finally {
		         os.close();
		         fos.close();
		         is.close();
		         }
		         
		         // The old file is removed first, then the temp file is renamed to its path.
		         java.io.File oldfile = new java.io.File(filePath);
		         if (oldfile.exists()){
			         oldfile.delete();
		         }
		         
		         f.renameTo(oldfile);
		         result = new FileResult(FileResult.Success);
		      } catch (IOException e) {
		         result = new FileResult(FileResult.Failure, e.getMessage());
		      }
		    } else {
		      // The file doesn't have any content stored on Drive.
		    	result = new FileResult(FileResult.FileNotFound);
		    }
		    return result;
		  }

		 /**
		  * Posts the toast to the UI thread, so worker threads can call this too.
		  */
		 public void showToast(final String toast)
		 {
			 DriveManagerActivity.this.runOnUiThread(new Runnable()
			 {
				 public void run()
				 {
					 Toast.makeText(DriveManagerActivity.this.getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
				 }
			 });
		 } 		 
}
