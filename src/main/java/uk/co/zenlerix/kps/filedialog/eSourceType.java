/*
 * Storage backends with fixed integer codes; getSourceType maps a code back and returns null for
 * any unmatched code, such as 2.
 */
package uk.co.zenlerix.kps.filedialog;

public enum eSourceType {
	DROPBOX(0), SDCARD(1), SKYDRIVE(3);

	private int SourceType;

	eSourceType(int Value) {
		SourceType = Value;
	}

	public int getValue() {
		return SourceType;
	}

	public static eSourceType getSourceType(int Value) {
		for (eSourceType s : values())
			if (s.getValue() == Value)
				return s;
		return null;
	}
}
