/*
 * Supplies a wheel with the numbers minValue to maxValue and marks the one equal to current in
 * bold.
 */
package uk.co.zenlerix.libs.wheels;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Wheel adapter over the numbers min..max (days, years). The item whose value is current is shown in bold.
 */
public class DateNumericAdapter extends NumericWheelAdapter {

    private final int currentIndex;

    public DateNumericAdapter(Context context, int minValue, int maxValue, int current, int textSize) {
        super(context, minValue, maxValue);
        // Stored as an index from the first item: minValue 1 and current 15 give index 14, which
        // getItem compares against.
        this.currentIndex = current - minValue;
        setTextSize(textSize);
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = super.getItem(index, convertView, parent);
        // Plain is set too, since a recycled view may arrive bold.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(index == currentIndex ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        return view;
    }
}
