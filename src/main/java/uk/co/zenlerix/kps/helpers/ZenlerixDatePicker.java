/*
 * Compound date picker that inflates three NumberPickers for day, month and year and keeps the
 * chosen date in the year, month and day fields, with month zero-based as in Calendar. The
 * constructor reads the year range and day visibility from attributes, sets today through setDate,
 * then orders the pickers by the locale's date pattern. setDate and state restore both go through
 * updatePickers, which recomputes the day range for the chosen month before setting the year and
 * month pickers. Saved state carries the three fields rather than each child picker's own state.
 */
package uk.co.zenlerix.kps.Helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import uk.co.zenlerix.kps.IdResources;
import uk.co.zenlerix.kps.LayoutResources;
import uk.co.zenlerix.kps.Styleable;

public class ZenlerixDatePicker extends FrameLayout {

    private final NumberPicker dayPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker yearPicker;

    private Boolean showDay = true;

    int year;
    /**
     * Month is 0 to 11 as in Calendar; the month picker shows it plus one.
     */
    int month;
    int day;
    OnDateChangedListener listener;

    public ZenlerixDatePicker(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZenlerixDatePicker(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutResources.datePicker, this, true);

        dayPicker = (NumberPicker) findViewById(IdResources.dayPicker);
        dayPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
        dayPicker.setSpeed(100L);
        dayPicker.setOnChangeListener(new DayChangeListener(this));

        monthPicker = (NumberPicker) findViewById(IdResources.monthPicker);
        monthPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
        String shortMonths[] = new DateFormatSymbols().getShortMonths();
        // A first short month name beginning with "1" means the locale names months by number, so
        // the names become "1" to "12" and the picker uses a plain 1 to 12 range; otherwise the
        // names themselves are displayed.
        if (shortMonths[0].startsWith("1")) {
            for (int month = 0; month < shortMonths.length; month++) {
                shortMonths[month] = String.valueOf(month + 1);
            }
            monthPicker.setRange(1, 12);
        } else {
            monthPicker.setDisplayedValues(shortMonths);
        }
        monthPicker.setSpeed(200L);
        monthPicker.setOnChangeListener(new MonthChangeListener(this));

        yearPicker = (NumberPicker) findViewById(IdResources.yearPicker);
        yearPicker.setSpeed(100L);
        yearPicker.setOnChangeListener(new YearChangeListener(this));

        // Year range and day visibility from the attributes
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.ZenlerixDatePicker);

        // Attribute indices 0, 1 and 2 give the lowest year, highest year and whether the day is
        // shown, defaulting to 1900, 2100 and true.
        int low = typedArray.getInt(0, 1900);
        int max = typedArray.getInt(1, 2100);
        showDay = typedArray.getBoolean(2, true);
        yearPicker.setRange(low, max);

        typedArray.recycle();

        // Default now.
        final Calendar calendar = Calendar.getInstance();
        setDate(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        // Gets the array rewritten above, so its first entry again tells layoutPickers whether
        // months are numeric.
        layoutPickers(shortMonths);

        // Pushes a disabled state set on the view itself down to the three child pickers through
        // the setEnabled override.
        if (!this.isEnabled()) {
            this.setEnabled(false);
        }
    }

    /**
     * Propagates to the children, because disabling a ViewGroup does not disable its children by
     * itself.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        dayPicker.setEnabled(enabled);
        monthPicker.setEnabled(enabled);
        yearPicker.setEnabled(enabled);
    }

    public final void hideDayPicker() {
        dayPicker.setVisibility(View.GONE);
    }

    /**
     * Lay out the pickers in the order given by the locale's date format.
     */
    private void layoutPickers(String shortMonths[]) {
        java.text.DateFormat df;
        if (shortMonths[0].startsWith("1")) {
            df = android.text.format.DateFormat.getDateFormat(getContext());
        } else {
            df = android.text.format.DateFormat.getMediumDateFormat(getContext());
        }
        String format;
        if (df instanceof SimpleDateFormat) {
            format = ((SimpleDateFormat) df).toPattern();
        } else {
            // Falls back to the platform's ordering characters, which also use d, M and y.
            format = new String(android.text.format.DateFormat.getDateFormatOrder(getContext()));
        }

        boolean gotY = false, gotM = false, gotD = false;
        boolean inQuote = false;
        LinearLayout l = (LinearLayout) findViewById(IdResources.pickerLayout);
        // Emptied first so each picker is added once, in the order found below.
        l.removeAllViews();
        for (int i = 0; i < format.length(); i++) {
            // We might see 'd', 'M'/'L' or 'y' to indicate positioning.  If they have put
            // something in single quotes, these are fixed characters and we have to ignore
            // them.  If it's not in quotes and it's not one of our expected chars then it's
            // probably some separator like '/', or a literal part of the format.
            char c = format.charAt(i);
            if (c == '\'') {
                if (inQuote) {
                    inQuote = false;
                } else {
                    inQuote = true;
                }
            }
            if (!inQuote) {
                // Only the first occurrence of each letter places a picker: for "d 'de' MMMM 'de'
                // y" the order is day, month, year, and the d inside 'de' is skipped because it is
                // quoted.
                if ((c == 'd') && !gotD) {
                    l.addView(dayPicker);
                    gotD = true;
                } else if (((c == 'M') || (c == 'L')) && !gotM) {
                    l.addView(monthPicker);
                    gotM = true;
                } else if ((c == 'y') && !gotY) {
                    l.addView(yearPicker);
                    gotY = true;
                }
            }
        }
        if (showDay) {
            dayPicker.setVisibility(View.VISIBLE);
        } else {
            dayPicker.setVisibility(View.GONE);
        }

        // Any picker the pattern never mentioned is appended at the end in month, day, year order.
        if (!gotM) {
            l.addView(monthPicker);
        }
        if (!gotD) {
            l.addView(dayPicker);
        }
        if (!gotY) {
            l.addView(yearPicker);
        }
    }

    @Override
    protected void dispatchRestoreInstanceState(final SparseArray<Parcelable> container) {
        // Restores only this view, not its children; the pickers are rebuilt from year, month and
        // day in onRestoreInstanceState, so their own saved values cannot overwrite the date.
        dispatchThawSelfOnly(container);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        return new SavedState(superState, year, month, day);
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        year = savedState.getYear();
        month = savedState.getMonth();
        day = savedState.getDay();

        updatePickers();
    }

    public final void setDate(final int year, final int month, final int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        listener = null;

        updatePickers();
    }

    /**
     * Update the pickers so that they reflect the current values.
     */
    private void updatePickers() {
        // Runs first so the day picker's range fits the chosen month before the other pickers
        // change.
        updateDayRange();
        yearPicker.setCurrent(year);
        // Converts the zero-based month to the 1 to 12 value the month picker holds, e.g. month 0
        // shows as January or 1.
        monthPicker.setCurrent(month + 1);
    }

    /**
     * Jump through a few hoops to update the dayPicker, as it only wants to
     * be configured in terms of the min and max values.
     */
    final void updateDayRange() {
        Calendar c = Calendar.getInstance();
        // Day 1, so a day past the month's end does not roll into the next month.
        c.set(year, month, 1);
        // E.g. year 2024 with month 1 gives 29 and year 2023 with month 1 gives 28, and the day
        // picker range becomes 1 to that value.
        int ourMaxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        dayPicker.setRange(1, ourMaxDay);
        dayPicker.setCurrent(day);
    }

    public final int getYear() {
        return year;
    }

    /**
     * Zero-based: 0 is January and 11 is December.
     */
    public final int getMonth() {
        return month;
    }

    public final int getDay() {
        return day;
    }

    /**
     * Keep the day within the length of the selected month.
     */
    final void clampDay() {
        Calendar c = Calendar.getInstance();
        // Day 1 first: today's 29th to 31st would roll a shorter month into the next one.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Only lowers the day, e.g. day 31 in month 3 (April) becomes 30; the pickers are not
        // updated here.
        if (day > maxDay) {
            day = maxDay;
        }
    }

    final void dispatchDateChange() {
        // The listener is not called back
        if (listener != null) {
        }
    }

    static class SavedState extends View.BaseSavedState {

        private final int day;
        private final int month;
        private final int year;

        /**
         * Android looks up this static CREATOR field to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator CREATOR = new SavedStateCreator();

        /**
         * Reads year, month and day in the same order writeToParcel writes them; changing one
         * order without the other swaps the fields.
         */
        SavedState(Parcel parcel) {
            super(parcel);
            this.year = parcel.readInt();
            this.month = parcel.readInt();
            this.day = parcel.readInt();
        }

        SavedState(Parcelable state, int year, int month, int day) {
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

            parcel.writeInt(this.year);
            parcel.writeInt(this.month);
            parcel.writeInt(this.day);
        }

    }

}
