/*
 * Supplies a wheel with fixed strings, one per index, and marks the item at index current in bold.
 */
package uk.co.zenlerix.libs.wheels;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Wheel adapter over fixed texts (the month names). The item at index current is shown in bold.
 */
public class DateArrayAdapter extends AbstractWheelTextAdapter {

    private final String[] items;
    private final int current;

    public DateArrayAdapter(Context context, String[] items, int current, int textSize) {
        super(context);
        this.items = items;
        this.current = current;
        setTextSize(textSize);
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // The typeface is set both ways on every call because the wheel may pass back a recycled
        // view that was bold; a current outside the array leaves every item plain.
        View view = super.getItem(index, convertView, parent);
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(index == current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        return view;
    }

    @Override
    protected CharSequence getItemText(int index) {
        // An index outside 0..length-1 throws from the array access.
        return items[index];
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }
}
