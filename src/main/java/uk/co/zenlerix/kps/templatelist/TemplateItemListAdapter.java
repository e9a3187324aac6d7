/*
 * Holds the template items behind a list in its own list, replacing ArrayAdapter's storage: the
 * count, item and clear overrides all read or change mItems. Items added one by one take their
 * expanded state from the most recent group header added before them. Each getView builds a new
 * TemplateItemLayout from the item at that position.
 */
package uk.co.zenlerix.kps.templatelist;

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

public class TemplateItemListAdapter extends ArrayAdapter<TemplateItem>
{
    private List<TemplateItem> mItems = new ArrayList<TemplateItem>();
    private final Context mContext;
    Boolean shakeMode=false;
    private boolean expanded=true;

    public TemplateItemListAdapter(Context context)
    {
        super(context, 0);
        mContext = context;
        shakeMode=PrefsHelper.Current(mContext).getShakeMode();
    }

    public void toggleShake()
    {
        shakeMode=!shakeMode;
    }

    /**
     * Flips the group's expanded flag, stores it through UpdateGroupExpanded, and then copies the
     * new state to every item that has the same group name. The header for the default group is
     * matched against items whose group name is empty.
     */
    public void ToggleExpanded(TemplateItem itm)
    {
        boolean newState = false;
        if(!itm.getGroupExpanded())
            newState = true;
        
        itm.setGroupExpanded(newState);
        TemplateItem.UpdateGroupExpanded(itm);
        
        String gn=itm.getGroupName();
        if(gn.equals(mContext.getString(R.string.DefaultGroup)))gn="";
        
        for (TemplateItem item : mItems)
        {
            if(item.getGroupName().equals(gn))item.setGroupExpanded(newState);
        }
    }

    /**
     * Order matters here. A GROUP sets the current expanded state and each CARD added after it
     * inherits that state. For example, adding collapsed group A, then card X, gives X a collapsed
     * state. The shared state starts as expanded, so cards added before any group are shown.
     */
    public void addItem(TemplateItem it)
    {
        if(it.getType()==eFieldType.GROUP)
            expanded=it.getGroupExpanded();
        if(it.getType()==eFieldType.CARD)
            it.setGroupExpanded(expanded);

        mItems.add(it);
    }

    public void removeItem(TemplateItem it)
    {
        mItems.remove(it);
    }

    public void insertItem(TemplateItem it, int pos)
    {
        mItems.add(pos, it);
    }
    
    /**
     * Uses the caller's list itself rather than a copy, so later changes through this adapter also
     * change that list.
     */
    public void setListItems(List<TemplateItem> lit)
    {
        mItems = lit;
    }

    public List<TemplateItem> getItems()
    {
        return mItems;
    }

    /**
     * Matches by item ID, not by object identity, and returns -1 when no item has that ID.
     */
    public int getItemPosition(TemplateItem item)
    {
        int count = 0;
        for (TemplateItem current : mItems)
        {
            if (current.getID() == item.getID())
                return count;
            count += 1;
        }
        return -1;
    }

    @Override
    public void clear()
    {
        mItems.clear();
    }

    public void SortAlpha()
    {
        Collections.sort(mItems, new TemplateItemComparator(true, true,
                WalletPrefsHelper.Current(mContext).getNaturalSortFields(),
                false));
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public TemplateItem getItem(int position)
    {
        return mItems.get(position);
    }

    public boolean areAllItemsSelectable()
    {
        return false;
    }

    @Override
    public long getItemId(int position)
    {
        // The item ID is just the position; fragCardItem depends on this when it stores a
        // context-menu selection as an index.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final TemplateItem item = mItems.get(position);

        return new TemplateItemLayout(mContext, item,
                this);
    }
}
