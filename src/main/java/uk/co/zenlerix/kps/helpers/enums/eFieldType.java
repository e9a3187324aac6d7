/*
 * Field kinds, each with a stored integer code, a name string, an icon and a description string.
 * Codes 0 to 10 are user field types; codes 100 and up have no icon or description.
 */
package uk.co.zenlerix.kps.helpers.enums;

import android.content.Context;

import uk.co.zenlerix.passwordsafe.R;

public enum eFieldType {
	FOLDER(0, R.string.f_Folder, 0, 0),
	TEXT(1, R.string.f_Text, R.drawable.type1, R.string.d_Text),
	GENERAL_NUMBER(2, R.string.f_GeneralNumber, R.drawable.type2, R.string.d_GeneralNumber),
	PHONE_NUMBER(3, R.string.f_PhoneNumber, R.drawable.type3, R.string.d_PhoneNumber),
	FULL_DATE(4, R.string.f_FullDate, R.drawable.type4, R.string.d_FullDate),
	/**
	 * Declared out of numeric order (8 before 5), so ordinal() and values() order differ from
	 * getValue(); store and compare by getValue().
	 */
	MONTH_YEAR(8, R.string.f_MonthYear, R.drawable.type8, R.string.d_MonthYear),
	EMAIL_ADDRESS(5, R.string.f_EmailAddress, R.drawable.type5, R.string.d_EmailAddress),
	WEB_SITE(6, R.string.f_WebSite, R.drawable.type6, R.string.d_WebSite),
	PICTURE(7, R.string.f_Picture, R.drawable.type7, R.string.d_Picture),
	CHECKBOX(9, R.string.f_CheckBox, R.drawable.type9, R.string.d_CheckBox),
	ALARM(10, R.string.f_Alarm, R.drawable.alarmon, R.string.d_Alarm),

	/**
	 * These and FOLDER hold 0 for description, so getFileTypeDescription would call getString(0)
	 * and fail; only call it on the typed fields.
	 */
	CARD(100, R.string.No, 0, 0),
	GROUP(101, R.string.No, 0, 0),
	FAVES(102, R.string.No, 0, 0),
	ICE(103, R.string.No, 0, 0);

	private int _Value;
	private int _ResourceID;
	private int _IconID;
	private int _DescriptionID;

	eFieldType(int value, int resourceId, int iconId, int descriptionId) {
		_Value = value;
		_ResourceID = resourceId;
		_IconID = iconId;
		_DescriptionID = descriptionId;
	}

	public int getValue() {
		return _Value;
	}

	public int getResourceID() {
		return _ResourceID;
	}

	public int getIconID() {
		return _IconID;
	}

	public int getDescriptionID() {
		return _DescriptionID;
	}

	public String getFileTypeName(Context c) {
		return c.getString(_ResourceID);
	}

	public String getFileTypeDescription(Context c) {
		return c.getString(_DescriptionID);
	}
}
