package uk.co.zenlerix.kps.Helpers;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Saved picker date: year, month (0-based) and day, on top of the view's own state.
 */
class ZenlerixDatePicker$SavedState extends View.BaseSavedState {
	
	private final int day;
	private final int month;
	private final int year;
	
	public static final Parcelable.Creator CREATOR = new SavedStateCreator();
	
	ZenlerixDatePicker$SavedState(Parcel parcel) {
		super(parcel);
		// Read order year, month, day must match the write order in writeToParcel.
		this.year = parcel.readInt();
		this.month = parcel.readInt();
		this.day = parcel.readInt();
	}
	
	ZenlerixDatePicker$SavedState(Parcelable state, int year, int month, int day) {
		super(state);
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public final int getYear() {
		return year;
	}

	public final int getMonth() {
		return month;
	}

	public final int getDay() {
		return day;
	}
	
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);

		// Same order as the Parcel constructor reads.
		parcel.writeInt(this.year);
		parcel.writeInt(this.month);
		parcel.writeInt(this.day);
	}
	
}
