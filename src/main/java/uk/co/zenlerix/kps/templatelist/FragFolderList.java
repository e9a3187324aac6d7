/*
 * Shows one level of a template tree, where folders, template cards and optional group headers sit
 * in one list. It lets the user open folders, pick a template to return to the caller, and create,
 * rename, delete, re-icon, move or reorder items. Each folder level is a new instance pushed onto
 * the host activity's back stack. Cut and sort state live on the host activity (CutItemID,
 * CutItemType, _SortMode) so they carry across levels. RefreshData() is the single path that
 * reloads rows from TemplateItem, sorts them, inserts group headers, hides a cut item and hands
 * the rows to the adapter.
 */
package uk.co.zenlerix.kps.templatelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import uk.co.zenlerix.kps.common.ZenlerixIconDialog;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Flags;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.TouchListView;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.enums.eFieldType;
import uk.co.zenlerix.passwordsafe.R;

public class FragFolderList extends ListFragment
{
    /**
     * Menu item IDs shared by the context menu and the options menu, all offset from RenameFolder
     * so each is distinct: DeleteFolder is 3, RenameTemplate is 5 (4 is skipped), up to
     * EditTemplate at 16.
     */
    private static final int RenameFolder    = 2;
    private static final int DeleteFolder    = RenameFolder + 1;
    private static final int RenameTemplate  = RenameFolder + 3;
    private static final int DeleteTemplate  = RenameFolder + 4;
    private static final int NewTemplate     = RenameFolder + 5;
    private static final int NewFolder       = RenameFolder + 6;
    private static final int StartCutMode    = RenameFolder + 7;
    private static final int Search          = RenameFolder + 8;
    private static final int ChangeIcon      = RenameFolder + 9;
    private static final int StartSort       = RenameFolder + 10;
    private static final int CancelSort      = RenameFolder + 11;
    private static final int EndSort         = RenameFolder + 12;
    private static final int AlphaSort       = RenameFolder + 13;
    private static final int EditTemplate    = RenameFolder + 14;

    /**
     * Static, so one value is shared by every instance of this fragment across folder levels. It
     * is a row position in the current adapter, set by a list click or a context-menu press and
     * read back by SelectedItem().
     */
    private static int SelectedIndex;
    /**
     * Created lazily on the first RefreshData() and reused after that; sort, cut, rename and
     * delete all change this adapter's rows directly.
     */
    private TemplateItemListAdapter sla;

    int CurrentFolderID;
    String CurrentFolderName;
    PrefsHelper ph;
    WalletPrefsHelper wp = null;
    View rootview;
    EditText SearchBox;
    LinearLayout SearchLayout;
    LayoutInflater inflater;

    /**
     * Packs the folder ID and display name into the arguments bundle so they survive fragment
     * re-creation; onCreate reads them back.
     */
    static FragFolderList newInstance(int ItemID, String FolderName)
    {
        FragFolderList f = new FragFolderList();

        // Supply CurrentFolder input as an argument.
        Bundle args = new Bundle();
        args.putInt("CurrentFolderID",   ItemID);
        args.putString("CurrentFolderName", FolderName);
        f.setArguments(args);

        return f;
    }

    @Override
    public void  onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ph = PrefsHelper.Current(getActivity().getApplicationContext());
        wp = WalletPrefsHelper.Current(getActivity().getApplicationContext());

        // Without arguments the fragment opens folder 0 and titles itself with the Templates
        // string.
        CurrentFolderID   = ( (getArguments() != null ) ? getArguments().getInt   ("CurrentFolderID")   : 0);
        CurrentFolderName = ( (getArguments() != null ) ? getArguments().getString("CurrentFolderName") : getActivity().getString(R.string.Templates));

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // rootview must already be set by onCreateView, which the fragment lifecycle runs before
        // this method.
        registerForContextMenu(getListView());
        SearchBox = (EditText) rootview.findViewById(R.id.SearchBox);
        SearchBox.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                // The keyboard is toggled on both focus gain and focus loss, and only when the
                // auto-keyboard preference is on.
                if(ph.getAutoKeyboard())
                {
                    Utils.toggleSoftKeyboardVisibility(v);
                }
            }
        });

        SearchLayout = (LinearLayout)rootview.findViewById(R.id.searchLayout);
        inflater     = getActivity().getLayoutInflater();

        // The favourites view cannot take a paste, so any pending cut is dropped here, before
        // CheckCutMode decides whether the paste panel shows.
        if(CurrentFolderID==Flags.FAVES)
        {
            getParent().CutItemID = -1;
            ( (TextView) rootview.findViewById(R.id.TextView01) ).setText(R.string.NoFav);
        }

        CheckCutMode();

        // The search bar's visibility is kept in preferences, so it reopens the way it was last
        // left.
        if(ph.getSearchVisible())
        {
            SearchLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            SearchLayout.setVisibility(View.GONE);
        }

        SearchBox.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Every keystroke reloads the list, and RefreshData switches to a text search
                // while the box is visible and not empty.
                RefreshData();
            }
        });

        TouchListView tlv = (TouchListView) getListView();

        // Fast scroll is attempted first and turned off again if enabling it throws.
        try
        {
            tlv.setFastScrollEnabled(true);
        }
        catch(Exception e)
        {
            tlv.setFastScrollEnabled(false);
        }


        tlv.setDropListener(new TouchListView.DropListener()
        {
            @Override
            public void drop(int from, int to)
            {
                // The row is moved only in the adapter; positions are not saved until endSort or
                // alphaSort runs saveAll().
                TemplateItem item = sla.getItem(from);

                sla.removeItem(item);
                sla.insertItem(item, to);

                sla.notifyDataSetChanged();



                // With groups shown, a dragged card takes the group of the nearest header above
                // its new position. Rows are scanned top-down, remembering the last GROUP header's
                // name. For rows [Work header, A, Home header, B], a card dropped after B gets
                // group Home. A card dropped under the default-group header gets "" instead,
                // because that is how ungrouped cards are stored.
                if(wp.getShowGroups())
                {
                    String GroupName = "";

                    for(int x=0; x<sla.getCount(); x++)
                    {
                        TemplateItem s = sla.getItem(x);

                        if(s.getType()==eFieldType.GROUP)
                        {
                            GroupName = s.getGroupName();
                        }

                        if(GroupName.equals(getString(R.string.DefaultGroup)))
                        {
                            GroupName="";
                        }


                        if(s==item)
                        {
                            item.setGroupName(GroupName);
                        }
                    }



                }



            }
        });

        // Only removes the row from the adapter; nothing is deleted from storage here.
        tlv.setRemoveListener(new TouchListView.RemoveListener()
        {
            @Override
            public void remove(int which)
            {
                sla.removeItem(sla.getItem(which));
                sla.notifyDataSetChanged();
            }
        });




        getParent().getSupportActionBar().setTitle(CurrentFolderName);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The list is reloaded on every resume, so changes made by other screens show up when
        // returning.
        RefreshData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = null;
        try
        {
            // If inflation throws, the exception is swallowed and a null view is returned with
            // rootview left unset.
            rootview = inflater.inflate(R.layout.fragfolderlist, container, false);
            view = rootview;
        }
        catch (Exception e)
        {

        }
        return (view);
    }

    /**
     * Assumes the host is always FolderListActivity_; any other host fails this cast.
     */
    private FolderListActivity_ getParent()
    {
        return (FolderListActivity_) getActivity();
    }

    /**
     * The adapter is built only once, so later calls just replace its rows.
     */
    private void RefreshData()
    {
        if(sla==null)
        {
            sla = new TemplateItemListAdapter(getActivity().getBaseContext());
            setListAdapter(sla);
        }

        List<TemplateItem> items;
        String searchText = SearchBox.getText().toString();

        // A hidden search bar or empty text shows this folder's children; otherwise the string
        // overload of GetItems runs a text search instead of listing one folder.
        if(SearchLayout.getVisibility()==View.GONE || searchText.equals(""))
        {
            items = TemplateItem.GetItems(CurrentFolderID);
        }
        else
        {
            items = TemplateItem.GetItems(searchText);
        }

        displayData(items);
    }

    private void displayData(List<TemplateItem> items)
    {
        // Starts as a sentinel rather than "" so that a card with a non-empty group at the top of
        // the list gets a header.
        String LastGroupName = "_ZenlerixLastGroupName_";

        sla.clear();

        try
        {
            // Ordering follows the wallet preferences for folders-first, auto sort, natural sort
            // and grouping. If sorting throws, the error is ignored and rows are shown in the
            // order GetItems returned.
            Collections.sort(items, new TemplateItemComparator(wp.getFoldersFirst(), wp.getAutoSortFolders(), wp.getNaturalSortFolders(), wp.getShowGroups()));
        }
        catch(Exception ex)
        {

        }

        for(TemplateItem t : items)
        {
            // Each row learns the current sort mode, so rows rebuilt after startSort, endSort or
            // cancelSort draw themselves for that mode.
            t.setSortMode(getParent()._SortMode);

            String g = "";

            // Only cards get group headers, and an empty group name is shown under the
            // default-group label. Because folders reset LastGroupName to "", a card that follows
            // a folder always starts a new header, even when its group matches the card before
            // that folder.
            if(t.getType()==eFieldType.CARD && wp.getShowGroups())
            {
                g = t.getGroupName();

                if(g.equals("")) {g = getString(R.string.DefaultGroup);}

                // Insert a group header whenever the group changes
                if(!LastGroupName.equalsIgnoreCase(g))
                {
                    sla.addItem(new TemplateItem(g, t.getParent(), t.getGroupExpanded()));
                }
            }

            LastGroupName = g;

            // A cut item is left out of the list in every folder until it is pasted or the cut is
            // cancelled.
            if(getParent().CutItemID==-1)
            {
                sla.addItem(t);
            }
            else
            {
                if (t.getID()!=getParent().CutItemID)
                {
                    sla.addItem(t);
                }
            }
        }

        sla.notifyDataSetChanged();

        // Plays the list animation chosen in preferences each time the rows are rebuilt.
        Utils.Animate(getListView(), getActivity(), wp.getFolderAnimation());
    }

    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Clicks do nothing in sort mode, so a drag cannot also open a folder or a card.
        if(getParent()._SortMode==false)
        {
            SelectedIndex = position;

            TemplateItem itm     = (TemplateItem) getListAdapter().getItem(SelectedIndex);

            if(itm.getType() == eFieldType.GROUP)
            {
                // Tapping a group header collapses or expands the cards under it.
                sla.ToggleExpanded(itm);
                sla.notifyDataSetChanged();
            }

            if(itm.getType() == eFieldType.FOLDER)
            {
                showFolder(itm);
            }

            if(itm.getType() == eFieldType.CARD)
            {
                // Picking a card asks for confirmation, then returns its ID under the "Template"
                // extra with RESULT_OK.
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMessage(getString(R.string.ConfirmUseTemplate))
                    .setCancelable(false);

                builder.setTitle(SelectedItem().getName());

                builder.setIcon(Utils.LoadIcon(getActivity(),DataHelper.Current, SelectedItem().getImageId()));

                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Intent data = new Intent();
                        data.putExtra("Template", SelectedItem().getID());

                        // When this activity is embedded in a parent activity, the result is set
                        // on the parent, because that activity is the one that reports back to the
                        // caller.
                        if(getActivity().getParent()==null)
                        {
                            getActivity().setResult(Activity.RESULT_OK, data);
                        }
                        else
                        {
                            getActivity().getParent().setResult(Activity.RESULT_OK, data);
                        }

                        getActivity().finish();
                    }

                });

                builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    private void showFolder(TemplateItem itm)
    {
        // Tag and back-stack name are both the folder ID, so pressing back pops to the previous
        // folder level.
        FragFolderList f = newInstance(itm.getID(), itm.getName());
        FragmentTransaction ft = getParent().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragHolder, f, String.valueOf(itm.getID()));
        ft.addToBackStack(String.valueOf(itm.getID()));

        ft.commit();

        getParent().getSupportActionBar().setTitle(itm.getName());

        if(wp.getFadeTransition())
        {
            Utils.doTransition(getActivity());
        }
    }

    /**
     * Opens the card editor with every card in the current list. Cards are numbered from 1 in the
     * extras Card1..CardN. CardStart is the number of cards before the clicked row, because CardNo
     * is read before the row is counted. For rows [header, A, folder, B] and position 3,
     * ActiveCard is 1 and two cards are passed.
     */
    private void showCardCarousel(int position)
    {
        Intent a = new Intent(getActivity().getBaseContext(), CardItemCarousel_.class);

        int CardNo     = 0;
        int x          = 0;
        int ActiveCard = 0;

        for(TemplateItem s : sla.getItems())
        {
            if(x==position)
            {
                ActiveCard = CardNo;
            }

            x++;

            if(s.getType()==eFieldType.CARD)
            {
                CardNo++;
                a.putExtra("Card"+String.valueOf(CardNo), s.getID());
            }
        }

        a.putExtra("CardCount", CardNo);
        a.putExtra("CardStart", ActiveCard);

        startActivity(a);

        if(wp.getFadeTransition())
        {
            Utils.doTransition(getActivity());
        }
    }

    /**
     * Reads the row at SelectedIndex from the current adapter, so it reflects whatever the list
     * holds at the moment of the call.
     */
    private TemplateItem SelectedItem()
    {
        return (TemplateItem) getListAdapter().getItem(SelectedIndex);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // No context menu is shown in sort mode or while a cut is pending.
        if(getParent()._SortMode==false)
        {
            if(getParent().CutItemID==-1)
            {
                AdapterView.AdapterContextMenuInfo info;

                try
                {
                  // Menus built from other views give a different ContextMenuInfo type, and for
                  // those the menu is left empty.
                  info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                }
                catch (ClassCastException e)
                {
                  return;
                }

                // The adapter's item ID for the pressed row is stored and later read back by
                // SelectedItem() as a position.
                SelectedIndex = (int) getListAdapter().getItemId(info.position);

                menu.setHeaderIcon(SelectedItem().getIcon(getActivity(), DataHelper.Current));
                menu.setHeaderTitle(SelectedItem().getName());

                // Group headers match neither case and get no menu items.
                switch(SelectedItem().getType())
                {
                  case FOLDER:

                      menu.add(0, RenameFolder,  0, R.string.RenameFolder);
                      menu.add(0, DeleteFolder,  1, R.string.DeleteFolder);
                      menu.add(0, StartCutMode,  2, R.string.CutFolder);
                      menu.add(0, ChangeIcon,    3, R.string.ChangeIcon);

                      break;

                  case CARD:

                      menu.add(0, EditTemplate,   0, R.string.EditTemplate);
                      menu.add(0, RenameTemplate, 1, R.string.RenameTemplate);
                      menu.add(0, DeleteTemplate, 2, R.string.DeleteTemplate);
                      menu.add(0, StartCutMode,   3, R.string.CutCard);
                      menu.add(0, ChangeIcon,     4, R.string.ChangeIcon);

                      break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // If you return true in this method, you're telling the system
        // that you'll be taking care of actions to be executed on specific
        // context menu items. If, on the other hand, you want the system
        // to invoke the method onOptionsItemSelected (in the Activity)
        // on the resulting selected item, you return false

        switch (item.getItemId())
        {
          // Opens the card editor on the selected card; SelectedIndex here is the row position
          // from the context menu.
          case EditTemplate

          :
              showCardCarousel(SelectedIndex);
              break;

          case RenameFolder
          :
              RenameSafeItem(getString(R.string.RenameFolder), eFieldType.FOLDER);
              break;

          case RenameTemplate
          :
              RenameSafeItem(getString(R.string.RenameTemplate), eFieldType.CARD);
              break;

          // Folders and templates share one delete path, and the message chosen inside depends on
          // the item type.
          case DeleteFolder
          :
              DeleteSafeItem();
              break;

          case DeleteTemplate
          :
              DeleteSafeItem();
              break;

          case StartCutMode
          :
              startCutMode();
              break;

          case ChangeIcon
          :
              ChangeIcon(null);
              break;

        }

        // Every case falls through to the superclass result rather than returning true.
        return super.onContextItemSelected(item);
    }

   /**
    * One dialog layout serves both cards and folders. The group field is shown only for cards when
    * groups are on, and its dropdown is filled with the existing group names.
    */
   private void RenameSafeItem(String title, eFieldType type)
   {
       final Dialog dialog = new Dialog(getActivity());

       dialog.setContentView(R.layout.carddialog);
       dialog.setTitle(title);

       final EditText text = (EditText) dialog.findViewById(R.id.cardName);
       final AutoCompleteTextView grouptext = (AutoCompleteTextView) dialog.findViewById(R.id.groupName);

       text.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
       grouptext.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

       if(type==eFieldType.CARD)
       {
           if(wp.getShowGroups())
           {
               grouptext.setVisibility(View.VISIBLE);

               ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, TemplateItem.GetGroups());
               grouptext.setAdapter(arrAdapter);
           }
           else
           {
               grouptext.setVisibility(View.GONE);
           }

           text.setHint(R.string.CardName);
       }
       else if(type==eFieldType.FOLDER)
       {
           text.setHint(R.string.FolderName);
           grouptext.setVisibility(View.GONE);
       }


       // The group field is filled even when hidden, so for a folder the unchanged group name
       // comes back to CompleteRename as it was.
       grouptext.setText(SelectedItem().getGroupName());

       text.setText(SelectedItem().getName());
       text.selectAll();
       text.requestFocus();

       Button ok = (Button) dialog.findViewById(R.id.btn_ok);
       ok.setOnClickListener(new View.OnClickListener()
       {
           @Override
           public void onClick(View v)
           {
               // The dialog is dismissed before saving, so the typed text is read from the field
               // after dismissal.
               dialog.dismiss();
               CompleteRename(text.getText().toString(), grouptext.getText().toString());
           }
       });

       Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
       cancel.setOnClickListener(new View.OnClickListener()
       {
           @Override
           public void onClick(View v)
           {
               dialog.cancel();
           }
       });

       Utils.setSoftKeyboardShowHandler(text, dialog);

       dialog.show();
   }

   /**
    * The old group is captured before the setters run. A group change needs a full reload to
    * regroup and re-sort the card under its new header. A plain rename only needs the row redrawn.
    */
   private void CompleteRename(String NewName, String NewGroup)
   {
       String originalGroupName = SelectedItem().getGroupName();

       SelectedItem().setName(NewName);
       SelectedItem().setGroupName(NewGroup);

       TemplateItem.UpdateItem(SelectedItem());

       if(originalGroupName.equals(NewGroup))
       {
           sla.notifyDataSetChanged();
       }
       else
       {
           RefreshData();
       }
   }

   private void DeleteSafeItem()
   {
       final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

       String msg;
       if(SelectedItem().getType()== eFieldType.FOLDER)
       {
           msg = getString(R.string.ConfirmDeleteFolder);
       }
       else
       {
           msg = getString(R.string.ConfirmDeleteCard);
       }

       // The confirm string is used as a format pattern with the item name as its argument.
       msg = String.format(msg, SelectedItem().getName());

       builder.setMessage(msg)
               .setCancelable(false);
       builder.setTitle(SelectedItem().getName());
       builder.setIcon(R.drawable.delete);

       builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
       {
           public void onClick(DialogInterface dialog, int id)
           {
               CompleteDeleteSafeItem();
           }
       });

       builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
       {
           public void onClick(DialogInterface dialog, int id)
           {
               dialog.cancel();
           }
       });

       AlertDialog alert = builder.create();
       alert.show();
   }

   private void CompleteDeleteSafeItem()
   {
       // Deletes from storage first, then drops the row from the adapter. With groups shown, the
       // whole list is rebuilt so the group headers match the remaining cards.
       SelectedItem().DeleteItem();
       sla.removeItem(SelectedItem());

       if(wp.getShowGroups())
       {
           RefreshData();
       }
       else
       {
           sla.notifyDataSetChanged();
       }
   }

    private void startCutMode()
    {
        // CutItemType 0 marks a cut made in this list; CheckCutMode drops any cut whose type is
        // not 0.
        getParent().CutItemID   = SelectedItem().getID();
        getParent().CutItemType = 0;

        sla.removeItem(SelectedItem());
        sla.notifyDataSetChanged();

        CheckCutMode();

        // Rebuilding the options menu while a cut is pending leaves it empty, because
        // onCreateOptionsMenu adds items only when CutItemID is -1.
        getParent().invalidateOptionsMenu();
    }

    /**
     * Aborts the move: clears the cut state and reloads, so the hidden item shows again in its
     * original folder.
     */
    public void cancelCutMode(View v)
    {

        LinearLayout pp = (LinearLayout)rootview.findViewById(R.id.pastePanel);

        pp.setVisibility(View.GONE);

        getParent().CutItemID   = -1;
        getParent().CutItemType = -1;

        RefreshData();
        getParent().invalidateOptionsMenu();
    }

    /**
     * Pastes the cut item into the folder shown now by re-parenting it and saving. The reload then
     * shows it here, since the cut ID is already cleared.
     */
    public void stopCutMode(View v)
    {
        LinearLayout pp = (LinearLayout)rootview.findViewById(R.id.pastePanel);
        pp.setVisibility(View.GONE);


        TemplateItem si = TemplateItem.GetItem(getParent().CutItemID);

        si.setParent(CurrentFolderID);

        TemplateItem.UpdateItem(si);

        getParent().CutItemID   = -1;
        getParent().CutItemType = -1;


        RefreshData();
        getParent().invalidateOptionsMenu();
    }

    /**
     * Runs when the view is set up so that a fragment opened mid-cut shows the paste panel. A cut
     * with a type other than 0 is discarded first.
     */
    private void CheckCutMode()
    {
        LinearLayout pp = (LinearLayout)rootview.findViewById(R.id.pastePanel);

        if(getParent().CutItemType!=0)
        {
            pp.setVisibility(View.GONE);
            getParent().CutItemID   = -1;
            getParent().CutItemType = -1;
        }

        if(getParent().CutItemID!=-1)
        {
            pp.setVisibility(View.VISIBLE);
        }
        else
        {
            pp.setVisibility(View.GONE);
        }
    }

    /**
     * Changes the icon of the item at SelectedIndex. The chosen icon ID is parsed from the tapped
     * grid cell's tag, then saved, and the row is redrawn.
     */
    public void ChangeIcon(View v)
    {
        final ZenlerixIconDialog icd = new ZenlerixIconDialog(getActivity());

        icd.Grid().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                Integer ID = Integer.valueOf(v.getTag().toString());

                SelectedItem().setImageId(ID);

                TemplateItem.UpdateItem(SelectedItem());

            	sla.notifyDataSetChanged();

                icd.dismiss();
            }
        });

        icd.show();
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // When the host has a toolbar, items go into the toolbar's own menu instead of the one
        // passed in, and toolbar clicks are routed to onOptionsItemSelected.
        Toolbar toolbar = getParent().getToolbar();

        if (toolbar != null)
        {
            toolbar.setContentInsetsAbsolute(0, 0);
            menu = toolbar.getMenu();

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem)
                {
                    return FragFolderList.this.onOptionsItemSelected(menuItem);
                }
            });
        }

        // Cleared first because this method rebuilds the whole menu each time it is invalidated,
        // for example on entering sort or cut mode.
        menu.clear();

        // No items are added while a cut is pending or when the folder ID is -5.
        if(getParent().CutItemID==-1 && CurrentFolderID!=-5)
        {
            // When a licence component is installed but the licence check fails, lite builds show
            // a toast and leave the menu empty. Other builds send a broadcast and carry on
            // building the menu.
            if(!Utils.IsLicensed() && Utils.IsLicenseInstalled(getActivity()))
            {
                if(Utils.isLite(getActivity()))
                {
                    Utils.showToastLong(getActivity(), R.string.LicenseFail);
                    return;
                }
                else
                {
                    Intent i = new Intent();
                    i.setAction("uk.co.zenlerix.passwordsafe.ls");
                    getActivity().sendBroadcast(i);
                }
            }

            MenuItem m;

            // Sort mode offers only end, alphabetical and cancel, so no new items can be added
            // mid-sort.
            if(getParent()._SortMode)
            {
                m = menu.add(0, EndSort,      0, R.string.EndSort);
                m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                m.setIcon(R.drawable.ic_menu_sort_by_size);

                m = menu.add(0, AlphaSort, 1, R.string.AlphaSort);
                m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                m.setIcon(R.drawable.ic_menu_sort_alphabetically);

                m = menu.add(0, CancelSort,   2, R.string.CancelSort);
                m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                m.setIcon(R.drawable.ic_menu_close_clear_cancel);
            }
            else
            {
                m = menu.add(0, NewFolder,    0, R.string.NewFolder);
                m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                m.setIcon(R.drawable.ic_menu_archive);

                m = menu.add(0, NewTemplate,  1, R.string.NewTemplate);
                m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                m.setIcon(R.drawable.ic_menu_tag);

                // Manual sorting is offered only when auto-sort is off, because auto-sort would
                // reorder the rows anyway.
                if(!wp.getAutoSortFolders())
                {
                    m = menu.add(0, StartSort,    4, R.string.Sort);
                    m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    m.setIcon(R.drawable.ic_menu_sort_by_size);
                }

                if(!ph.getHideSearch())
                {
                    m = menu.add(0, Search,       9, R.string.Search);
                    m.setIcon(R.drawable.ic_menu_search);
                    m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }
            }

            if (toolbar != null)
            {
                // Force the first action items onto the toolbar
                final int size = menu.size();
                for (int i = 0; i < size; i++)
                {
                    final MenuItem item = menu.getItem(i);
                    // Only the first five items that asked for an action button are promoted to
                    // always-show.
                    if (i < 5
                            && ((MenuItemImpl) item).requestsActionButton())
                    {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case NewTemplate
                    :
                startNewCard();
                break;

            case NewFolder
                    :
                startNewFolder();
                break;

            // Goes through the activity, which is expected to call back into this fragment's
            // onSearchRequested to toggle the bar.
            case Search
                    :
                getActivity().onSearchRequested();
                break;

            case StartSort
                    :
               startSort();
               break;

            case EndSort
                    :
               endSort();
               break;

            case CancelSort
                    :
               cancelSort();
               break;

            case AlphaSort
                    :
               alphaSort();
               break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Folder names need no group, so this uses a smaller dialog than the card one. The keyboard is
     * hidden on both buttons before the dialog closes.
     */
    private void startNewFolder()
    {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.folderdialog);
        dialog.setTitle(R.string.NewFolder);

        final EditText text = (EditText) dialog.findViewById(R.id.folderName);
        text.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        text.selectAll();
        text.requestFocus();

        dialog.findViewById(R.id.btn_ok).setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                Utils.setSoftKeyboardVisibility(text, false);
                finishCreateNewFolder(text.getText().toString());
            }
        });

        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new android.view.View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utils.setSoftKeyboardVisibility(text, false);
                dialog.cancel();
            }
        });

        Utils.setSoftKeyboardShowHandler(text, dialog);

        dialog.show();
    }

    private void finishCreateNewFolder(String folderName)
    {
        TemplateItem s = new TemplateItem();
        s.setImageId(0);
        s.setName(folderName);
        s.setParent(CurrentFolderID);
        s.setType(eFieldType.FOLDER);
        s.setValue("");
        // Sort is set to the current row count, so the new folder lands after the existing rows,
        // header rows included.
        s.setSort(sla.getCount());
        s.setGroupName("");
        // insertItem returns the new ID, which is stored on the in-memory item; the later fields
        // are set only on this object.
        s.setID(TemplateItem.insertItem(s));
        s.setUID(UUID.randomUUID().toString());
        s.setCreated(Calendar.getInstance().getTimeInMillis());
        s.setModified(s.getCreated());
        s.setTrashed(false);

        // Reloads, then scrolls to the new item's position in the rebuilt list.
        RefreshData();

        int pos = sla.getItemPosition(s);

        getListView().setSelection(pos);
    }

    private void startNewCard()
    {
        // The card limit applies only to builds that are neither lite nor licensed, and only while
        // AllowCardAdd reports false.
        if(!Utils.isLite(getActivity()) && !Utils.IsLicensed() && !Utils.AllowCardAdd())
        {
            Utils.showToastLong(getActivity(),R.string.Max10);
        }
        else
        {
            final Dialog dialog = new Dialog(getActivity());

            dialog.setContentView(R.layout.carddialog);
            dialog.setTitle(R.string.NewCard);

            final EditText text = (EditText) dialog.findViewById(R.id.cardName);
            final AutoCompleteTextView grouptext = (AutoCompleteTextView) dialog.findViewById(R.id.groupName);

            text.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            grouptext.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

            text.selectAll();
            text.requestFocus();

            if(wp.getShowGroups())
            {
                grouptext.setVisibility(android.view.View.VISIBLE);

                ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, TemplateItem.GetGroups());
                grouptext.setAdapter(arrAdapter);
            }
            else
            {
                grouptext.setVisibility(android.view.View.GONE);
            }

            dialog.findViewById(R.id.btn_ok).setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    Utils.setSoftKeyboardVisibility(text, false);
                    // The "" + prefix turns the field text into a new String before it is passed
                    // on.
                    finishCreateNewCard("" + text.getText().toString(), "" + grouptext.getText().toString());
                }
            });

            dialog.findViewById(R.id.btn_cancel).setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Utils.setSoftKeyboardVisibility(text, false);

                    dialog.cancel();
                }
            });

            Utils.setSoftKeyboardShowHandler(text, dialog);

            dialog.show();
        }
    }

    private void finishCreateNewCard(String cardName, String groupName)
    {
        TemplateItem s = new TemplateItem();

        // New cards start with image 1 and new folders with image 0.
        s.setImageId(1);
        s.setName(cardName);
        s.setParent(CurrentFolderID);
        s.setType(eFieldType.CARD);
        s.setValue("");
        s.setSort(sla.getCount());
        s.setGroupName(groupName);
        s.setID(TemplateItem.insertItem(s));
        s.setUID(UUID.randomUUID().toString());
        s.setCreated(Calendar.getInstance().getTimeInMillis());
        s.setModified(s.getCreated());
        s.setTrashed(false);

        RefreshData();

        int pos = sla.getItemPosition(s);

        getListView().setSelection(pos);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    private void startSort()
    {
        // Rebuilding the menu swaps in the sort actions, and reloading lets each row pick up sort
        // mode through setSortMode.
        getParent()._SortMode = true;
        getActivity().invalidateOptionsMenu();
        RefreshData();
    }

    private void endSort()
    {
        getParent()._SortMode = false;
        getActivity().invalidateOptionsMenu();
        // Positions are saved before the reload, so the reload reads back the new order instead of
        // the old one.
        saveAll();
        RefreshData();
    }

    /**
     * Writes each row's adapter position as its sort value inside one database transaction. Header
     * rows take up positions but are not saved, so for rows [header, A, B] the saved sorts are A=1
     * and B=2.
     */
    private void saveAll()
    {
        DataHelper.Current.db().beginTransaction();

        for(int x=0; x<sla.getCount(); x++)
        {
            TemplateItem s = sla.getItem(x);
            s.setSort(x);

            if(s.getType()!=eFieldType.GROUP)
            {
                TemplateItem.UpdateItem(s);
            }
        }

        // All updates are committed together only when setTransactionSuccessful is reached before
        // endTransaction.
        DataHelper.Current.db().setTransactionSuccessful();
        DataHelper.Current.db().endTransaction();
    }

    /**
     * Leaves the changes unsaved and reloads, which restores the stored order and undoes any
     * drags.
     */
    private void cancelSort()
    {
        getParent()._SortMode = false;
        getActivity().invalidateOptionsMenu();
        RefreshData();
    }

    private void alphaSort()
    {
        // Orders the adapter's rows alphabetically, then saves them as the new manual order.
        sla.SortAlpha();
        getParent()._SortMode = false;
        getActivity().invalidateOptionsMenu();
        saveAll();
        RefreshData();
    }

    public boolean onSearchRequested()
    {
        if(getParent()._SortMode==false)
        {
            // Hiding the bar reloads the list, and because RefreshData checks visibility, the list
            // returns to the folder's contents.
            if(rootview.findViewById(R.id.searchLayout).getVisibility() == android.view.View.VISIBLE)
            {
                rootview.findViewById(R.id.searchLayout).setVisibility(android.view.View.GONE);
                RefreshData();
                ph.setSearchVisible(false);
            }
            else
            {
                ((ToggleButton)rootview.findViewById(R.id.btnDeepSearch)).setVisibility(android.view.View.GONE);
                rootview.findViewById(R.id.searchLayout).setVisibility(android.view.View.VISIBLE);
                // Clearing the text fires the text watcher, which reloads the list for the
                // now-visible empty search.
                SearchBox.setText("");
                SearchBox.requestFocus();
                ph.setSearchVisible(true);
            }
        }
        // Returns false in every case.
        return(false);
    }

    public Boolean onBackPressed()
    {
        Boolean b = true;

        // Pressing back with a non-empty search clears the search text.
        if (rootview.findViewById(R.id.searchLayout).getVisibility() == android.view.View.VISIBLE && SearchBox.getText().toString().length() > 0)
        {
            SearchBox.setText("");
            b = true;
        }

        return b;
    }
}
