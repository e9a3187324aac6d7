/*
 * Feeds a ListView from its own item list rather than from ArrayAdapter's storage, which
 * super(context, 0) leaves empty; count, lookup and row building all read mItems. None of the
 * methods here call notifyDataSetChanged, so the caller must call it after changing the list.
 */
package uk.co.zenlerix.kps.filedialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class FileSystemItemListAdapter extends ArrayAdapter<FileSystemItem> {
	// Backing list
	private List<FileSystemItem> mItems = new ArrayList<FileSystemItem>();

	// Context
	private final Context mContext;

	LayoutInflater li;

	public FileSystemItemListAdapter(Context context) {
		super(context, 0);
		mContext = context;
		li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addItem(FileSystemItem it) {
		mItems.add(it);
	}

	public void removeItem(FileSystemItem it) {
		mItems.remove(it);
	}

	public void insertItem(FileSystemItem it, int pos) {
		mItems.add(pos, it);
	}

	/**
	 * Adopts the given list itself, so later changes through either reference show in both.
	 */
	public void setListItems(List<FileSystemItem> lit) {
		mItems = lit;
	}

	public List<FileSystemItem> getItems() {
		return mItems;
	}

	/**
	 * Overrides ArrayAdapter.clear and empties only mItems.
	 */
	public void clear() {
		mItems.clear();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public FileSystemItem getItem(int position) {
		return mItems.get(position);
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// FileSystemItem item
		FileSystemItem si = mItems.get(position);

		// Pass it to our custom view
		// A new row view is built on every call, and convertView is not reused.
		return new FileSystemItemLayout(mContext, si, li);
	}

}
