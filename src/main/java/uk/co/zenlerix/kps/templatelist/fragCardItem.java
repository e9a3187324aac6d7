/*
 * Lists the fields of one card in a list fragment hosted by CardItemCarousel. The card ID goes
 * into the fragment's arguments; onActivityCreated reads it back, makes sure the database helper
 * exists, attaches the drag-and-drop list to a TemplateItemListAdapter and loads the items through
 * RefreshData. Taps open an item editor, a context menu deletes a field, and the options menu adds
 * fields, changes the icon or enters a sort mode. In sort mode the rows show drag handles and can
 * be dragged into a new order. Ending sort or sorting alphabetically writes each row's index as
 * its sort value, while cancelling reloads the stored order from the database.
 */
package uk.co.zenlerix.kps.templatelist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

import uk.co.zenlerix.kps.cardlist.AddFieldDialog;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.TouchListView;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.passwordsafe.R;

public class fragCardItem extends ListFragment
{
    /**
     * The card being shown; the carousel compares it with its own current ID so that only this
     * page handles menu commands.
     */
    private int CurrentCardID;
    public TemplateItem CurrentItem;

    /**
     * IDs for menu items, shared by the options menu and the context menu.
     */
    private static final int AddFields = 2;
    private static final int ChangeIcon = 3;
    private static final int DeleteDetail = 4;
    private static final int AlphaSort = 9;
    private static final int CancelSort = 8;
    private static final int StartSort = 10;
    private static final int EndSort = 11;
    private int SelectedIndex;
    /**
     * The menu info of the context menu this fragment built, used to tell its selections apart
     * from those of other fragments in the carousel.
     */
    private ContextMenu.ContextMenuInfo contextMenu;

    private EditTemplateItemDialog eid;
    private TemplateItemListAdapter sla;
    /**
     * Controls the drag handles on the rows, which options-menu items are built, and whether a tap
     * opens the editor.
     */
    private Boolean _SortMode = false;
    private WalletPrefsHelper wp = null;
    private View rootView;

    static fragCardItem newInstance(int CardID)
    {
        fragCardItem fragment = new fragCardItem();

        Bundle args = new Bundle();
        args.putInt("num", CardID);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        rootView = inflater
                .inflate(R.layout.carditem, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (!DataHelper.IsAvailable())
        {
            DataHelper.Current = new DataHelper(getActivity(), PrefsHelper
                    .Current(getActivity().getApplicationContext())
                    .getWalletName(), true);
        }

        // Falls back to card ID 1 when the fragment was created without arguments.
        CurrentCardID = getArguments() != null ? getArguments().getInt("num")
                : 1;
        CurrentItem = TemplateItem.GetItem(CurrentCardID);

        setHasOptionsMenu(true);
        registerForContextMenu(getListView());
        TouchListView tlv = (TouchListView) getListView();

        // If enabling fast scroll throws, the list falls back to fast scroll off.
        try
        {
            tlv.setFastScrollEnabled(true);
        }
        catch (Exception e)
        {
            tlv.setFastScrollEnabled(false);
        }

        // sla is assigned below; these listeners read it only when a drag or removal finishes, by
        // which time it is set. Each change only reorders or removes rows in the adapter, and the
        // database is not written until saveAll.
        tlv.setDropListener(new TouchListView.DropListener()
        {
            @Override
            public void drop(int from, int to)
            {
                TemplateItem item = sla.getItem(from);
                sla.removeItem(item);
                sla.insertItem(item, to);
                sla.notifyDataSetChanged();
            }
        });

        tlv.setRemoveListener(new TouchListView.RemoveListener()
        {
            @Override
            public void remove(int which)
            {
                sla.removeItem(sla.getItem(which));
                sla.notifyDataSetChanged();
            }
        });

        sla = new TemplateItemListAdapter(getActivity());
        setListAdapter(sla);

        RefreshData();
        // If edit title is set, pop up the dialog
        if (getActivity().getIntent().getBooleanExtra("EditTitle", false))
            ((CardItemCarousel) getActivity()).ChangeName(null);  
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // onCreate runs before onActivityCreated, so wp is ready when displayData reads the sort
        // preferences.
        wp = WalletPrefsHelper.Current(getActivity().getApplicationContext());
        setHasOptionsMenu(true);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Taps are ignored in sort mode, so dragging a row never opens the editor.
        if (!_SortMode)
        {
            TemplateItem itm = (TemplateItem) getListAdapter().getItem(position);
            EditItem(itm);
        }
    }

    private void EditItem(TemplateItem item)
    {
        eid = new EditTemplateItemDialog(getActivity(), item, sla, getActivity());
        // Widens the dialog window to the full screen width.
        WindowManager.LayoutParams params = eid.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        eid.getWindow().setAttributes(params);
        eid.show();
    }

    private void RefreshData()
    {
        List<TemplateItem> items = TemplateItem.GetItems(CurrentCardID);
        displayData(items);
    }

    private void displayData(List<TemplateItem> items)
    {
        // Clears the adapter and reloads it, sorted by the comparator, so the adapter's
        // group-then-card order in addItem sees each group before its cards.
        sla.clear();
        
        Collections.sort(items, new TemplateItemComparator(true,
                wp.getAutoSortFields(), wp.getNaturalSortFields(),
                false));
        
        for (TemplateItem it : items)
        {
            // Every item gets the current sort mode, which decides whether its row shows a drag
            // handle.
            it.setSortMode(_SortMode);
            sla.addItem(it);
        }
        
        sla.notifyDataSetChanged();       
        Utils.Animate(getListView(), getActivity(), wp.getFieldAnimation());    
    }

    private TemplateItem SelectedItem()
    {
        return (TemplateItem) getListAdapter().getItem(SelectedIndex);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        // The menu info is stored before the sort-mode check, so onContextItemSelected can still
        // recognise the menu this fragment built.
        contextMenu = menuInfo;
        if (_SortMode)
            return;

        AdapterView.AdapterContextMenuInfo info;
        try
        {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        }
        catch (ClassCastException e)
        {
            return;
        }
        // getItemId returns the position, so SelectedIndex is the row index that SelectedItem
        // reads.
        SelectedIndex = (int) getListAdapter().getItemId(info.position);
        menu.setQwertyMode(true);
        menu.setHeaderTitle(SelectedItem().getName());
        menu.add(0, DeleteDetail, 2, R.string.DeleteDetail);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Every fragment in the carousel receives the selection. A fragment returns false when it
        // did not build this menu, so the event passes to the fragment that did.
        if (contextMenu != item.getMenuInfo())
            return false;

        switch (item.getItemId())
        {
        case DeleteDetail:
            DeleteCard();
            break;
        }
        return true;
    }

    private void DeleteCard()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The confirmation text fills the field's name into the ConfirmDeleteCard format string.
        String msg = String.format(getString(R.string.ConfirmDeleteCard),
                SelectedItem().getName());
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.Yes,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // The field is deleted from storage first and then removed from
                                // the adapter.
                                SelectedItem().DeleteItem();
                                sla.removeItem(SelectedItem());
                                sla.notifyDataSetChanged();
                            }
                        })
                .setNegativeButton(R.string.No,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Rebuilds the menu from scratch each time invalidateOptionsMenu is called, so items from
        // the other mode do not remain.
        menu.clear();
        MenuItem menuItem = null;

        if (_SortMode)
        {
            menuItem = menu.add(0, EndSort, 0, R.string.EndSort);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menuItem.setIcon(R.drawable.ic_menu_sort_by_size);

            menuItem = menu.add(0, AlphaSort, 1, R.string.AlphaSort);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menuItem.setIcon(R.drawable.ic_menu_sort_alphabetically);

            menuItem = menu.add(0, CancelSort, 2, R.string.CancelSort);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menuItem.setIcon(R.drawable.ic_menu_close_clear_cancel);
        }
        else
        {
            menuItem = menu.add(0, AddFields, 0, R.string.AddField);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menuItem.setIcon(R.drawable.ic_menu_addfield);

            menuItem = menu.add(0, ChangeIcon, 1, R.string.ChangeIcon);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                    | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menuItem.setIcon(R.drawable.ic_menu_happy);

            // Manual sorting is offered only when automatic field sorting is off.
            if (!wp.getAutoSortFields())
            {
                menuItem = menu.add(0, StartSort, 2, R.string.Sort);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                menuItem.setIcon(R.drawable.ic_menu_sort_by_size);              
            }

        }

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Several card pages may receive the same menu event. Only the page whose card ID matches
        // the carousel's current one acts on it; the others return false.
        if(((CardItemCarousel)getActivity()).getSafeItemID() != this.CurrentCardID)
            return false;
        
        switch (item.getItemId())
        {
        case AddFields:
            addFields();
            break;
        case ChangeIcon:
            ((CardItemCarousel) getActivity()).ChangeIcon(null);
            break;
        case StartSort:
            startSort();
            break;
        case EndSort:
            endSort();
            break;
        case CancelSort:
            cancelSort();
            break;
        case AlphaSort:
            alphaSort();
            break;
        }

        return true;
    }

    public void addFields()
    {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        new AddFieldDialog(getActivity(), 1, CurrentItem, sla).show(fm,
                "afdt");
    }
    
    /**
     * Turning on the mode, rebuilding the menu and then reloading puts the drag handles on every
     * row.
     */
    private void startSort()
    {
        _SortMode = true;
        getActivity().invalidateOptionsMenu();
        RefreshData();
    }

    /**
     * Saves before reloading; without that, RefreshData would read the old order back and the
     * dragged order would be lost.
     */
    private void endSort()
    {
        _SortMode = false;
        getActivity().invalidateOptionsMenu();
        saveAll();
        RefreshData();
    }

    /**
     * Writes each row's index as its sort value in one transaction. For example, after dragging to
     * C, A, B, the sort values become C=0, A=1, B=2.
     */
    private void saveAll()
    {       
        DataHelper.Current.db().beginTransaction();
        for (int x = 0; x < sla.getCount(); x++)
        { 
            TemplateItem item = sla.getItem(x);
            item.setSort(x);
            TemplateItem.UpdateItem(item);
        }
        DataHelper.Current.db().setTransactionSuccessful();
        DataHelper.Current.db().endTransaction();
    }

    /**
     * Reloads without saving, which discards any dragging done in sort mode.
     */
    private void cancelSort()
    {
        _SortMode = false;
        getActivity().invalidateOptionsMenu();
        RefreshData();
    }

    /**
     * Sorts the adapter's list alphabetically, leaves sort mode and saves that order as the new
     * sort values.
     */
    private void alphaSort()
    {
        sla.SortAlpha();
        _SortMode = false;
        getActivity().invalidateOptionsMenu();
        saveAll();
        RefreshData();
    }
}
