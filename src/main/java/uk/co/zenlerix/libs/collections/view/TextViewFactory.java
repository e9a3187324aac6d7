/*
 * Produces TextView rows that show each item's toString, reusing convertView when it already is a
 * TextView and otherwise inflating the layout resource given at construction.
 */
package uk.co.zenlerix.libs.collections.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TextViewFactory<E> implements ICollectionsAdapterViewFactory<E> {

    private final int layoutResource;

    public TextViewFactory(int textViewResourceId) {
        layoutResource = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, E item, LayoutInflater inflater, Context context) {
        View view;
        if (convertView == null || !(convertView instanceof TextView)) {
            // Inflated against parent for its layout params but not attached, which leaves adding
            // the returned view to the caller.
            view = inflater.inflate(layoutResource, parent, false);
        } else {
            view = convertView;
        }

        // A layout whose root is not a TextView fails this cast, and the exception is rethrown
        // with a message naming the resource as the cause.
        try {
            TextView text = (TextView) view;
            text.setText(item.toString());
        } catch (ClassCastException e) {
            throw new ClassCastException("The textViewResourceId does not belong to a TextView element.");
        }

        return view;
    }
}
