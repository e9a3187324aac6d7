/*
 * Supplies the field type choices to a list from its own list, which is filled through addItem,
 * and builds one new FieldTypeLayout for each row.
 */
package uk.co.zenlerix.kps.cardlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import uk.co.zenlerix.kps.helpers.enums.eFieldType;

/**
 * The field types offered by AddFieldDialog; each row is a FieldTypeLayout.
 */
public class FieldTypeListAdapter extends ArrayAdapter<eFieldType> {
	/**
	 * getCount, getItem and getView all read this list rather than the list ArrayAdapter keeps, so
	 * rows come only from addItem.
	 */
	private final List<eFieldType> mItems = new ArrayList<eFieldType>();
	private final Context mContext;

	public FieldTypeListAdapter(Context context) {
		super(context, 0);
		mContext = context;
	}

	public void addItem(eFieldType type) {
		mItems.add(type);
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public eFieldType getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so each call builds a fresh row view for the type at that
		// position.
		return new FieldTypeLayout(mContext, mItems.get(position));
	}
}
