/*
 * Outcomes an operation can report: success, failure or timeout.
 */
package uk.co.zenlerix.kps.backup;

public enum eOperationStatus {
	 SUCCESS,
	 FAILURE,
	 TIMEOUT;
}
