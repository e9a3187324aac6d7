/*
 * Supplies the list of SafeItems that backs a folder or card view, keeping them in its own mItems
 * list rather than in the base adapter's storage. getView builds a fresh SafeItemLayout for each
 * row, first copying the adapter's shake mode onto the item. addItem carries a group header's
 * expanded state onto the cards added after it, so headers must be added before their cards.
 * ToggleExpanded and setSelectedPosition change item state or the highlighted row.
 */
package uk.co.zenlerix.kps.folderlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.enums.eFieldType;
import uk.co.zenlerix.passwordsafe.R;

public class SafeItemListAdapter extends ArrayAdapter<SafeItem> {

    // =========================================================================
    // Members
    // =========================================================================
    private List<SafeItem> mItems = new ArrayList<SafeItem>();
    /**
     * Holds the expanded state of the most recent group header passed to addItem. It is applied to
     * every card added after that header.
     */
    private boolean expanded = true;
    private final Context mContext;
    private Boolean shakeMode;
    /**
     * Holds the highlighted row's position, or -1 for none.
     */
    private int selectedPos = -1;


    @Override
    public void clear() {
        mItems.clear();
        // Resets the expanded state so cards added before any group header start out expanded.
        expanded = true;
    }
    // =========================================================================
    // Constructor
    // =========================================================================
    public SafeItemListAdapter(Context context) {
        super(context, 0);

        mContext = context;
        // Starts from the saved shake preference. toggleShake flips only this copy, and the new
        // value reaches each item the next time its row is built.
        shakeMode = PrefsHelper.Current(context).getShakeMode();
    }

    // =========================================================================
    // Methods
    // =========================================================================
    public void toggleShake() {
        shakeMode = !shakeMode;
    }

    public void addItem(SafeItem it) {
        if(it.getType() == eFieldType.GROUP) {
            expanded = it.getGroupExpanded();
        }
        if(it.getType() == eFieldType.CARD) {
            it.setGroupExpanded(expanded);
        }
        mItems.add(it);
    }


    public void removeItem(SafeItem it) {
        mItems.remove(it);
    }

    public void insertItem(SafeItem it, int pos) {
        mItems.add(pos, it);
    }

    public void setListItems(List<SafeItem> lit) {
        // Keeps a reference to the caller's list, not a copy, so later adds, removes and sorts
        // also change that list.
        mItems = lit;
    }

    public List<SafeItem> getItems() {
        return mItems;
    }

    public int getItemPosition(SafeItem si) {
        // Matches by ID, not by object identity, so a different instance with the same ID is
        // found. Returns -1 when there is no match.
        int pos = 0;
        for (SafeItem item : mItems) {
            if(item.getID() == si.getID()) {
                return pos;
            }
            pos++;
        }
        return -1;
    }

    public void SortAlpha() {
        try {
            // Sorts in place with the natural-sort preference. A failure is only logged, and the
            // list is left in whatever order the sort reached.
            Collections.sort(mItems, new SafeItemComparator(true, true, WalletPrefsHelper.Current(mContext).getNaturalSortFields(), false));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public SafeItem getItem(int position) {
        return mItems.get(position);
    }


    public boolean areAllItemsSelectable() {
        return false;
    }

    public boolean isSelectable(int position) {
        return mItems.get(position).getSelectable();
    }



    @Override
    public long getItemId(int position) {
        // The ID is just the position, so it changes whenever items are inserted, removed or
        // sorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SafeItem si = mItems.get(position);
        si.setShakeMode(shakeMode);
        // Ignores convertView and builds a new row every time, so no state carries over from
        // recycled views.
        final SafeItemLayout btv = new SafeItemLayout(mContext, si, this);

        // Highlight the selected item
        if (selectedPos == position) {
            btv.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
        }

        return btv;
    }

    // =========================================================================
    // ToggleExpanded
    // =========================================================================
    public void ToggleExpanded(SafeItem itm) {
        // Flips the header's state and saves it. The default group's label is mapped to "" so the
        // loop matches items with an empty group name. Every item in the list with that group name
        // gets the new state. The caller has to refresh the list itself.
        boolean newState = (!itm.getGroupExpanded());
        itm.setGroupExpanded(newState);
        SafeItem.UpdateGroupExpanded(itm);
        String gn = itm.getGroupName();
        if(gn.equals(mContext.getString(R.string.DefaultGroup))) {
            gn = "";
        }
        for (SafeItem s : mItems) {
            if(s.getGroupName().equals(gn)) {
                s.setGroupExpanded(newState);
            }
        }
    }

    public void setSelectedPosition(int pos) {
        selectedPos = pos;
        // Redraws the rows so getView can show the arrow on the new selection.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPos;
    }


}
