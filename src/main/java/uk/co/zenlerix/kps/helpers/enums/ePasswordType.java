/*
 * Password kinds identified by an integer code, with lookups from that code or its decimal text.
 */
package uk.co.zenlerix.kps.helpers.enums;

public enum ePasswordType {
	NONE(-1),
	TEXT(0),
	OLDPIN(1),
	OLDLOCKSCREEN(2),
	LOCKSCREEN(3),
	SUPERPIN(4),
	PIN(5),
	AUTO(99);

	private int _value;

	private ePasswordType(int Value) {
		_value = Value;
	}

	public int getValue() {
		return _value;
	}

	/**
	 * Matches the decimal text of each code; for example, "5" gives PIN and "-1" gives NONE. Null
	 * or unmatched text returns null.
	 */
	public static ePasswordType fromString(String text) {
		if (text != null) {
			for (ePasswordType x : ePasswordType.values()) {
				if (text.equalsIgnoreCase(String.valueOf(x.getValue()))) {
					return x;
				}
			}
		}
		return null;
	}

	public static ePasswordType fromInt(int i) {
		for (ePasswordType x : ePasswordType.values()) {
			if (x.getValue() == i) {
				return x;
			}
		}
		// An unknown code returns null rather than NONE.
		return null;
	}
}
