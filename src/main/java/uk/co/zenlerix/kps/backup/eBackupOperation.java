/*
 * Lists the kinds of backup, restore, login and listing operations.
 */
package uk.co.zenlerix.kps.backup;

public enum eBackupOperation {
	REVISIONCHECK,
	RESTOREIFDIFFERENT,
	LOGIN,
	BACKUP,
	SILENTBACKUP,
	RESTORE,
	NONE,
	FOLDERFILELIST;
}
