/*
 * Backup destinations with fixed numbers; Dropbox's value 1 is used as a page index.
 */
package uk.co.zenlerix.kps.backup;

public enum eBackupType {
	GDRIVE(0),
	DROPBOX(1),
	SD(2),
	WIFI(3),
	SKYDRIVE(4);

	private int _value;

	eBackupType(int Value) {
		this._value = Value;
	}

	public int getValue() {
		return _value;
	}
}
