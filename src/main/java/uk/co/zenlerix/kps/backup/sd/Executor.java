/*
 * Bundles a Context with an ExecutorCallback so that a background task can use the context while
 * working and report its outcome afterward; doCallback forwards its arguments unchanged to the
 * callback.
 */
package uk.co.zenlerix.kps.backup.sd;

import android.content.Context;

import uk.co.zenlerix.kps.backup.eBackupOperation;
import uk.co.zenlerix.kps.backup.eOperationStatus;

public class Executor {
	private Context c;
    private ExecutorCallback ecb;
	
    public Executor(Context c, ExecutorCallback ecb){
    	this.c = c;
    	this.ecb = ecb;
	}
  	
    public Context getContext(){
    	return c;
    }
    
    public void doCallback(eBackupOperation op,eOperationStatus result, String ErrorMessage){
    	ecb.Execute(op,result, ErrorMessage);
    }
}
