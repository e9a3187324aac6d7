/*
 * Runs box.isDropboxDatabaseOlder() off the UI thread and passes its boolean to
 * ia.AfterPostExecute; any exception is caught, its message stored, and false delivered instead.
 */
package uk.co.zenlerix.kps.backup.dropbox;

import android.os.AsyncTask;

import uk.co.zenlerix.kps.IAsyncEventManager;

public class asyncRevisionCheck extends AsyncTask<Void, Long, Boolean> {
	    private DropboxManager box;
	    private String mErrorMsg ="";
	    private IAsyncEventManager ia;
	    
	    
		public asyncRevisionCheck(DropboxManager box,IAsyncEventManager ia) {
			this.ia = ia;
	        this.box = box;
	    }
	    
	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	Boolean b = false;
	    	try{
	    		b = box.isDropboxDatabaseOlder();
	    	}catch (Exception e){
	    			mErrorMsg = e.getMessage();
	    	}
	        return b;
	    }
	    
	    @Override
	    protected void onPostExecute(Boolean result) {
	       // Only the After hook is called; no Before hooks run for this task.
	       ia.AfterPostExecute(result);
	    }

}
