/*
 * Receives an SD operation, its status and its error text when the task that ran it finishes.
 */
package uk.co.zenlerix.kps.backup.sd;

import uk.co.zenlerix.kps.backup.eBackupOperation;
import uk.co.zenlerix.kps.backup.eOperationStatus;

public interface ExecutorCallback {
		public void Execute(eBackupOperation op,eOperationStatus result, String ErrorMessage);
}
