/*
 * Builds a horizontal picker of five wheels for day, month, year, hour and minute, and converts
 * between wheel positions and a Calendar. init creates the wheels and their adapters. From then
 * on, each wheel reports changes to onChanged, which rebuilds the day wheel for the chosen month
 * and year and passes the result of getDate to the registered listener once initialising is
 * cleared. getDate and setDate map between Calendar fields and zero-based wheel items. The nested
 * DateParcel carries that date as milliseconds through view state save and restore.
 */
package uk.co.zenlerix.libs.wheels;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EventListener;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import uk.co.zenlerix.kps.helpers.Utils;

public class DateWheel extends LinearLayout implements OnWheelChangedListener {


    /**
     * Formats the calendar as day, short month name, year and 24-hour time, then passes the tag
     * and text to Utils.Log.
     */
    private void logDate(String s, Calendar c) {
        SimpleDateFormat SDF = new SimpleDateFormat("dd MMM yyyy HH:mm");
        Utils.Log(s, SDF.format(c.getTime()));
    }

    @Override
    public Parcelable onSaveInstanceState(){
        Parcelable superState = super.onSaveInstanceState();
        DateParcel ss = new DateParcel(superState);
        // The saved value comes from getDate, so fields of hidden wheels are stored with their
        // fallback values rather than what those wheels show.
        ss.TheDate = getDate();
        logDate("Saved", ss.TheDate);
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state){
        // Any other state type goes straight to the superclass; the date is applied only when the
        // parcel was written by onSaveInstanceState.
        if(!(state instanceof  DateParcel)){
            super.onRestoreInstanceState(state);
        } else {
            DateParcel ss = (DateParcel)state;
            // The superclass must get its own nested state back before the wheels are
            // repositioned.
            super.onRestoreInstanceState(ss.getSuperState());
            setDate(ss.TheDate);
            SimpleDateFormat SDF = new SimpleDateFormat("dd MMM yyyy HH:mm");
            Utils.Log("RESTORED", SDF.format(ss.TheDate.getTime()));
        }
    }


    // State Save
    public static class DateParcel extends BaseSavedState {

        /**
         * Starts as the current moment, which the parcel-reading constructor then overwrites.
         */
        private Calendar TheDate = Calendar.getInstance();


        /**
         * Reads the superclass fields first, then the single long written by writeToParcel;
         * reading and writing must keep the same order.
         */
        private DateParcel(Parcel in){
            super(in);
            if(in != null){
                TheDate.setTimeInMillis(in.readLong());
            }
        }


        public DateParcel(Parcelable superstate) {
            super(superstate);
        }
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeLong(TheDate.getTimeInMillis());
        }

        /**
         * The Android framework looks up this static CREATOR field by name to rebuild the state
         * from a parcel.
         */
        public static final Parcelable.Creator<DateParcel> CREATOR = new MyCreator();

        public static class MyCreator implements Parcelable.Creator<DateParcel>{

            @Override
            public DateParcel createFromParcel(Parcel source) {
                return new DateParcel(source);
            }

            @Override
            public DateParcel[] newArray(int size) {
                return new DateParcel[size];
            }

        }
    }



    private Context c;
    private WheelView day,month,year;
    private WheelView hours,minutes;
    /**
     * True while init builds the wheels, so updateDays does not notify the listener during setup.
     */
    private Boolean initialising = true;
    private Boolean UseShortMonth = false;
    private int TextSize = 20;
    private onDateChangedListener dcl;
    /**
     * Year wheel item 0 is 1900 and items run to 299 for 2199, so 2024 is item 124.
     */
    private final int MinYear = 1900;
    private final int MaxYear = 2199;

    private void init(Context c){
        this.c = c;
        setOrientation(HORIZONTAL);
        // In the layout editor only a grey background is drawn and no wheels are created.
        if (isInEditMode()) {
            setBackgroundColor(0xff777777);
            return;
        }
        int Pixels = DiptoPx(100);
        // adding day
        day = new WheelView(c);
        addView(day, new LayoutParams(Pixels, LayoutParams.MATCH_PARENT));
        // adding month
        month = new WheelView(c);
        addView(month, new LayoutParams(Pixels, LayoutParams.MATCH_PARENT));
        // adding year
        year = new WheelView(c);
        addView(year, new LayoutParams(Pixels, LayoutParams.MATCH_PARENT));
        LinearLayout spacer = new LinearLayout(c);
        addView(spacer, new LayoutParams(DiptoPx(3), LayoutParams.MATCH_PARENT));
        // adding hours
        hours = new WheelView(c);
        addView(hours, new LayoutParams(Pixels, LayoutParams.MATCH_PARENT));
        // Hours run 0 to 23 without wrapping; minutes below are zero-padded to two digits and
        // cyclic, so 59 rolls round to 00.
        hours.setViewAdapter(new NumericWheelAdapter(c, 0, 23));
        ((NumericWheelAdapter) hours.getViewAdapter()).setTextSize(TextSize);
        hours.addChangingListener(this);
        // adding minutes
        minutes = new WheelView(c);
        addView(minutes, new LayoutParams(Pixels, LayoutParams.MATCH_PARENT));
        minutes.setViewAdapter(new NumericWheelAdapter(c, 0, 59, "%02d"));
        ((NumericWheelAdapter) minutes.getViewAdapter()).setTextSize(TextSize);
        minutes.setCyclic(true);
        minutes.addChangingListener(this);
        // month
        String[] months = getMonths();
        Calendar calendar = Calendar.getInstance();
        int curMonth = calendar.get(Calendar.MONTH);
        // Month and year are positioned before updateDays runs, because it reads both to size the
        // day wheel.
        month.setViewAdapter(new DateArrayAdapter(c, months, curMonth, TextSize));
        month.setCurrentItem(curMonth);
        month.addChangingListener(this);
        // year
        int curYear = calendar.get(Calendar.YEAR);
        year.setViewAdapter(new DateNumericAdapter(c, MinYear, MaxYear, curYear, TextSize));
        year.setCurrentItem(curYear - MinYear);
        year.addChangingListener(this);
        // day
        updateDays(year, month, day);
        // Set after updateDays so the day wheel already holds this month's range; the 15th becomes
        // item 14.
        day.setCurrentItem(calendar.get(Calendar.DAY_OF_MONTH) - 1);
        day.addChangingListener(this);
        initialising = false;
    }

    private String[] getMonths() {
        String[] monthNames = new String[12];
        String[] months;
        if (UseShortMonth) {
            DateFormatSymbols dfs = new DateFormatSymbols();
            months = dfs.getShortMonths();
        } else {
            DateFormatSymbols dfs = new DateFormatSymbols();
            months = dfs.getMonths();
        }
        // DateFormatSymbols returns 13 entries, the last for a thirteenth month, so only the first
        // 12 are copied.
        for (int i = 0; i < 12; i++) {monthNames[i] = months[i];}
        return monthNames;
    }

    public DateWheel(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c);
    }

    public DateWheel(Context c) {
        super(c);
        init(c);
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {//Calculates day range
            // Fires for every wheel, hours and minutes included, so any change rebuilds the day
            // wheel and notifies the listener.
            updateDays(year, month, day);
    }

    void updateDays(WheelView year, WheelView month, WheelView day) {
        // Day 1 of the month on the wheels: a day past its end (31 with February) would roll into
        // the next month.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year.getCurrentItem() + MinYear, month.getCurrentItem(), 1);
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The adapter is rebuilt for 1 to maxDays, and a day that no longer exists is clamped: 31
        // January moved to February 2023 gives maxDays 28, so day 28, item 27.
        day.setViewAdapter(new DateNumericAdapter(c, 1, maxDays, day.getCurrentItem() + 1, TextSize));
        int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
        day.setCurrentItem(curDay - 1, true);
        if (!initialising) {if(dcl != null) dcl.DateChanged(getDate());}
    }

    public void setTextSize(int TextSize) {
        this.TextSize = TextSize;
        // Runs first so the day wheel gets an adapter with the new size; getDate then supplies the
        // year and month used to rebuild those two adapters.
        updateDays(year, month, day);
        Calendar c = getDate();
        year.setViewAdapter(new DateNumericAdapter(this.c, MinYear, MaxYear, c.get(Calendar.YEAR), TextSize));
        month.setViewAdapter(new DateArrayAdapter(this.c, getMonths(), c.get(Calendar.MONTH), TextSize));
        ((NumericWheelAdapter) minutes.getViewAdapter()).setTextSize(TextSize);
        ((NumericWheelAdapter) hours.getViewAdapter()).setTextSize(TextSize);
    }

    public void setDayVisible(int Visibility){
        day.setVisibility(Visibility);
    }

    public void setYearVisible(int Visibility){
        year.setVisibility(Visibility);
    }

    public void setMonthVisible(int Visibility){
        month.setVisibility(Visibility);
    }

    public void setTimeVisible(int Visibility){
        hours.setVisibility(Visibility);
        minutes.setVisibility(Visibility);
    }

    public void setDate(Calendar c){
        // Wheel items are zero-based: day 1 is item 0, year 1900 is item 0. The day comes after
        // month and year, once the day wheel holds that month's days.
        month.setCurrentItem(c.get(Calendar.MONTH));
        year.setCurrentItem(c.get(Calendar.YEAR) - MinYear);
        day.setCurrentItem(c.get(Calendar.DAY_OF_MONTH) - 1);
        hours.setCurrentItem(c.get(Calendar.HOUR_OF_DAY));
        minutes.setCurrentItem(c.get(Calendar.MINUTE));
        logDate("Date Set", c);
    }

    public void setUseShortMonth(Boolean b){
        UseShortMonth = b;
        // Rebuilds every adapter at the current size, which also reloads the month names in the
        // chosen form.
        setTextSize(TextSize);
    }

    public Calendar getDate(){
        Calendar cal = Calendar.getInstance();
        //Hidden wheels fall back to Feb 1st 1900 00:00
        cal.set(1900,1,1,0,0);
        // Only View.VISIBLE counts, so INVISIBLE and GONE wheels both leave the fallback field in
        // place. The set call does not reset seconds or milliseconds, so those keep the current
        // time's values.
        if(year.getVisibility() == View.VISIBLE) cal.set(Calendar.YEAR, year.getCurrentItem()+MinYear);
        if(month.getVisibility() == View.VISIBLE) cal.set(Calendar.MONTH, month.getCurrentItem());
        if(day.getVisibility() == View.VISIBLE) cal.set(Calendar.DAY_OF_MONTH, day.getCurrentItem() + 1);
        if(hours.getVisibility() == View.VISIBLE) cal.set(Calendar.HOUR_OF_DAY, hours.getCurrentItem());
        if(minutes.getVisibility() == View.VISIBLE) cal.set(Calendar.MINUTE, minutes.getCurrentItem());
        return cal;
    }

    private int DiptoPx(int Dips) {
        final float scale = getResources().getDisplayMetrics().density;
        // Truncates rather than rounds: 100 dips at density 1.5 give 150 pixels, and 3 dips at
        // density 0.75 give 2.
        return (int) (Dips * scale);
    }

    public void setWheelWidths(int DayDips, int MonthDips, int YearDips, int HourDips, int MinDips){
        // Each call replaces the wheel's layout parameters; widths are given in dips and converted
        // here, and heights always fill the parent.
        day.setLayoutParams(new LayoutParams(DiptoPx(DayDips), LayoutParams.MATCH_PARENT));
        month.setLayoutParams(new LayoutParams(DiptoPx(MonthDips), LayoutParams.MATCH_PARENT));
        year.setLayoutParams(new LayoutParams(DiptoPx(YearDips), LayoutParams.MATCH_PARENT));
        hours.setLayoutParams(new LayoutParams(DiptoPx(HourDips), LayoutParams.MATCH_PARENT));
        minutes.setLayoutParams(new LayoutParams(DiptoPx(MinDips), LayoutParams.MATCH_PARENT));
    }

    public void setOnDateChangedListener(onDateChangedListener l){
        dcl = l;
    }

    public interface onDateChangedListener extends EventListener {
        /**
         * Receives the result of getDate after each wheel change made once init has finished.
         */
        void DateChanged(Calendar date);
    }

}
