/*
 * Contract for producing the view of one item at a position, given a possibly reusable
 * convertView, its parent, an inflater and a context.
 */
package uk.co.zenlerix.libs.collections.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface ICollectionsAdapterViewFactory<E> {
    public View getView(int position, View convertView, ViewGroup parent, E item, LayoutInflater inflater, Context context);
}
