/*
 * Shows the contents of one folder of stored items as a reorderable list and lets the user open,
 * create, rename, delete, cut and paste, re-icon, favourite and sort those items. Every lifecycle
 * step does nothing when Encryption.Current is null. Data flows from RefreshData, which picks
 * folder contents or search results on a background thread, into displayData, which sorts them,
 * inserts group headers and fills the adapter on the UI thread. Cut-and-paste state (CutItemID,
 * CutItemType) and sort mode (_SortMode) live on the host activity, so every list instance in the
 * back stack sees them. Most actions act on the row at the static SelectedIndex, so a row must be
 * chosen by a click or long press before its action runs.
 */
package uk.co.zenlerix.kps.folderlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.Toolbar.OnMenuItemClickListener;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

import uk.co.zenlerix.passwordsafe.R;
import uk.co.zenlerix.kps.backup.BackupActivity_;
import uk.co.zenlerix.kps.cardlist.CardItemCarousel_;
import uk.co.zenlerix.kps.cardlist.fragCardDetails;
import uk.co.zenlerix.kps.common.AboutDialogActivity_;
import uk.co.zenlerix.kps.common.ZenlerixIconDialog;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.DialogHelper;
import uk.co.zenlerix.kps.helpers.DialogStore;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.Flags;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.TouchListView;
import uk.co.zenlerix.kps.helpers.TouchListView.DropListener;
import uk.co.zenlerix.kps.helpers.TouchListView.RemoveListener;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.enums.eFieldType;
import uk.co.zenlerix.kps.helpers.imaging.CustomIconsActivity_;
import uk.co.zenlerix.kps.login.IceLoginActivity_;
import uk.co.zenlerix.kps.password.ChangePassword_;
import uk.co.zenlerix.kps.prefs.PreferenceActivityHC;
import uk.co.zenlerix.kps.templatelist.TemplateItem;

@EFragment
public class FragFolderList extends ListFragment {

	/**
	 * Reads the folder to show from the arguments written by newInstance. Without arguments it
	 * falls back to folder 0 with the app name as its title.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every lifecycle method here checks the same condition, so a fragment rebuilt while
        // Encryption.Current is null sets up nothing and shows no view.
        if(Encryption.Current!=null) {
	
	        ph = PrefsHelper.Current(getActivity().getApplicationContext());
			wp = WalletPrefsHelper.Current(getActivity().getApplicationContext());
			
			CurrentFolderID = getArguments() != null ? getArguments().getInt("CurrentFolderID") : 0;	
			CurrentFolderName = getArguments() != null ? getArguments().getString("CurrentFolderName") : getActivity().getString(uk.co.zenlerix.dazdrive.R.string.app_name);

	        setHasOptionsMenu(true);
        }
	}

	public static FragFolderList newInstance(int ItemID, String FolderName) {

        FragFolderList f = new FragFolderList_();

        Bundle args = new Bundle();
        args.putInt("CurrentFolderID", ItemID);
        args.putString("CurrentFolderName", FolderName);
        f.setArguments(args);
        // A retained instance survives configuration changes, so fields such as the adapter and
        // the pending selection stay set.
        f.setRetainInstance(true);
        return f;
    }
	
	/**
	 * Makes the user press Back twice at the root to log off. Refreshes and any menu choice clear
	 * it, so both presses must come one right after the other.
	 */
	private Boolean BackPressedOnce = false;
	int CurrentFolderID;
	String CurrentFolderName;
		
	/**
	 * Preference helpers fetched in onCreate. Nearly every method reads options from them, so
	 * onCreate must run first.
	 */
	PrefsHelper ph = null;
	WalletPrefsHelper wp= null;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        if(Encryption.Current!=null) {
	
			// getParent is null under IceLoginActivity_, and there the rows get no context menu,
			// so rename, delete and cut are not offered.
			if(getParent()!=null)
				registerForContextMenu(getListView());
			
			SearchBox = (EditText) rootview.findViewById(R.id.SearchBox);
			SearchBox.setOnFocusChangeListener(new OnFocusChangeListener () {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The keyboard toggles only when the search box gains focus and the
					// auto-keyboard preference is on; losing focus does nothing.
					if(hasFocus)
						if(ph.getAutoKeyboard())
							Utils.toggleSoftKeyboardVisibility(v);
				}
				
			});
		
			SearchLayout = (LinearLayout) rootview.findViewById(R.id.searchLayout);
			inflater = getActivity().getLayoutInflater();
			btnDeepSearch = (ToggleButton) rootview.findViewById(R.id.btnDeepSearch);
			
			// The favourites list clears any pending cut so nothing can be pasted into it, and its
			// empty-list text becomes the no-favourites message.
			if(CurrentFolderID==Flags.FAVES) {
				getParent().CutItemID=-1;
				((TextView) rootview.findViewById(R.id.TextView01)).setText(R.string.NoFav);
			}
			// Must run after rootview is set, because it looks up the paste panel there to show or
			// hide it.
			CheckCutMode();
		
			// The search bar keeps whatever visibility was last saved by onSearchRequested.
			if (ph.getSearchVisible()) SearchLayout.setVisibility(View.VISIBLE); else SearchLayout.setVisibility(View.GONE);
			
			btnDeepSearch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					RefreshData();
				}
			});
			
			SearchBox.addTextChangedListener(new TextWatcher(){
			    public void afterTextChanged(Editable s) {}
			    public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			    public void onTextChanged(CharSequence s, int start, int before, int count) {
			        RefreshData();
			    }
			}); 
		
			// The list view in the layout has to be a TouchListView, or this cast throws. The drop
			// and remove callbacks below edit only the adapter; the new order is stored only when
			// endSort or alphaSort calls saveAll.
			TouchListView tlv = (TouchListView)this.getListView();
	
			// If turning on fast scroll throws, it is set to off and the list still loads.
			try {
				tlv.setFastScrollEnabled(true);
			} catch(Exception e) {
				tlv.setFastScrollEnabled(false);
			}
			
			tlv.setDropListener(new DropListener() {
				@Override
				public void drop(int from, int to) {
							
					// A drop removes the item and inserts it again at the target index. Header
					// rows can be dragged too, because they sit in the same adapter.
					SafeItem item = sla.getItem(from);
					sla.removeItem(item);
					sla.insertItem(item, to);
	
					sla.notifyDataSetChanged();
	
					// The dropped item takes the group of the nearest group header above it
					if(wp.getShowGroups()) {
						String GroupName= "";
                        // Walks the rows from the top and remembers the last header seen, so the
                        // dropped item takes that header's name. Example: rows [Bank header, A,
                        // Work header, B]; dropping A below B sets A's group to "Work". A header
                        // named with the default-group string gives the empty group name.
                        for(int x=0; x<sla.getCount();x++) {                        	
                            SafeItem s = sla.getItem(x);
                            if(s.getType()==eFieldType.GROUP)
                            	GroupName = s.getGroupName();
                            if(GroupName.equals(getString(R.string.DefaultGroup)))
                            	GroupName = "";
                            if(s==item)
								item.setGroupName(GroupName);
                        }
					}
						
				}
			});
			
			// Swipe-remove takes the row out of the adapter only; nothing is deleted from storage
			// here.
			tlv.setRemoveListener(new RemoveListener() {
				@Override
				public void remove(int which) {
					sla.removeItem(sla.getItem(which));
					sla.notifyDataSetChanged();
				}
			});
        }
	}

	@Override
	public void onResume() {
	   super.onResume();
       // Reads the arguments again, since the retained instance may be resumed after another
       // folder's fragment was shown.
       if(Encryption.Current!=null) {
	       
		   CurrentFolderID = getArguments() != null ? getArguments().getInt("CurrentFolderID") : 0;	
		   CurrentFolderName = getArguments() != null ? getArguments().getString("CurrentFolderName") : getActivity().getString(uk.co.zenlerix.dazdrive.R.string.app_name);
		   
		   // On a two-pane FolderListActivity_ with a row still selected, that card opens again in
		   // the right pane. In every other case the selection is cleared.
		   if((getActivity() instanceof FolderListActivity_) && getParent().rightPane!=null && sla!=null && sla.getSelectedPosition()!=-1) {
			   showCardinPane(sla.getSelectedPosition());
		   }
	       else
	    	   HideArrow();       
	       
	       RefreshData();   
	       
	       btnDeepSearch.setVisibility(ph.getDeepSearch()?View.VISIBLE: View.GONE);
       }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returning null here means no view exists, so the other lifecycle methods must keep the
		// same null check before they touch rootview.
		if(Encryption.Current==null) { return null; }
		rootview = inflater.inflate(R.layout.fragfolderlist, container, false);
		return rootview;
	}

	/**
	 * Host activity as a FolderListActivity_, or null under IceLoginActivity_. Callers that use
	 * the result without a null check assume the folder-list host.
	 */
	private FolderListActivity_ getParent() {
		if(getActivity() instanceof IceLoginActivity_)
			return null;
		else
			return (FolderListActivity_) getActivity();
	}
	
    /**
     * Position -1 marks no selected row; onResume checks for that value before it reopens a card.
     */
    public void HideArrow() {
    	if (sla!=null)
    		sla.setSelectedPosition(-1);
    }
    
    /**
     * AndroidAnnotations runs this on a background thread, and displayData posts the result back
     * to the UI thread. If no data helper exists and creating one throws, the list is left as it
     * was.
     */
    @Background
    void RefreshData() {
     	if(!DataHelper.IsAvailable())
     		try {
     			new DataHelper(getParent().getApplicationContext(),ph.getWalletName(),true);
     		}catch(Exception e) {
     			return;
     		}
     	
		BackPressedOnce=false;
			
     	String searchText = SearchBox.getText().toString();
     	List<SafeItem> items;
		// A hidden search bar or empty text lists the current folder. Otherwise the deep-search
		// toggle chooses GetDeepItems or the plain text search.
		if(SearchLayout.getVisibility()==View.GONE || searchText.equals("")) {   			
			items = SafeItem.GetItems(CurrentFolderID, wp.getFavourites());   			
		} else if(btnDeepSearch.isChecked()){
			items = SafeItem.GetDeepItems(searchText);
		} else {
			items = SafeItem.GetItems(searchText);
		}
		displayData(items);
	}

    /**
     * Runs on the UI thread. It rebuilds the adapter from scratch each time, so any order or
     * headers set only in the adapter are replaced by the stored order. On any exception it sends
     * the user back to login.
     */
    @UiThread
    void displayData(List<SafeItem> items) {
    	
    	// This starting value differs from the empty name and from real group names, so the first
    	// card always gets a header. Example: cards in groups "Bank", "bank", "" get one "Bank"
    	// header, because the check ignores case, and then a default-group header.
    	String LastGroupName = "_AcmeLastGroupName_";

     	// The adapter is made on the first display only and reused after that, so the later clear
     	// keeps the same adapter attached to the list.
     	if (sla==null)  {
     		sla = new SafeItemListAdapter(getActivity().getBaseContext());
     		setListAdapter(sla); 
     	}
     	
    	sla.clear();

		try {
			// The comparator takes four wallet options: folders first, auto sort, natural sort and
			// show groups. Headers are added only where the group name changes, so this sort
			// decides where they go.
			Collections.sort(items,new SafeItemComparator(wp.getFoldersFirst(),wp.getAutoSortFolders(),wp.getNaturalSortFolders(),wp.getShowGroups()));
			
			for (SafeItem it : items) {
				
				// Each item learns whether sort mode is on, which the adapter can use to draw rows
				// for dragging.
				if (getParent()!=null)
					it.setSortMode(getParent()._SortMode);
				
				String g="";
				// Headers are made only for cards while groups are shown. An empty group name
				// becomes the default-group label only when a folder-list host exists.
				if((it.getType()==eFieldType.CARD) && (wp.getShowGroups())) {
					g = it.getGroupName();
					if (getParent()!=null)
						if(g.equals(""))
							g = getString(R.string.DefaultGroup);
					if (!LastGroupName.equalsIgnoreCase(g)) {
						sla.addItem(new SafeItem(g,it.getParent(),it.getGroupExpanded()));
					}
				}
				// LastGroupName becomes "" after any non-card item, so a card that follows a
				// folder starts a new header even if its group matches the card before the folder.
				LastGroupName = g;
				// While a cut is pending, the cut item is left out of the list so it cannot be
				// chosen as its own target.
				if(getParent()==null) {
					sla.addItem(it);
				} else {
					if(getParent().CutItemID==-1)
						sla.addItem(it);
					else {
						if(it.getID()!=getParent().CutItemID)
							sla.addItem(it);
					}
				}
			}
			sla.notifyDataSetChanged();
			// Set by the create methods. Selection waits until the new item is in the adapter,
			// then the pending value is cleared so later refreshes do not scroll to it again.
			if (SelectAfterRefresh != null) {
				getListView().setSelection(sla.getItemPosition(SelectAfterRefresh));
				SelectAfterRefresh = null;
			}
		    
		    Utils.Animate(getListView(),getActivity(), wp.getFolderAnimation());
		    
	    } catch (Exception e) {
	    	Utils.ResetToLogin(getActivity());
	    }
	}

	/**
	 * Static, so it is shared by every instance of this list. SelectedItem reads the current
	 * adapter at this index, so the rows must not shift between picking a row and running its
	 * action.
	 */
	private static int SelectedIndex;
    private SafeItem SelectAfterRefresh = null;
    private SafeItemListAdapter sla;
    View rootview;
    
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
    	
		// Clicks are ignored in sort mode, where rows are only dragged.
		if (getParent()==null || !getParent()._SortMode) {
			
		    SelectedIndex =position;
	
			SafeItem itm = (SafeItem) getListAdapter().getItem(SelectedIndex);
	
			// A header click expands or collapses its group in the adapter only; nothing is
			// reloaded.
			if (itm.getType() == eFieldType.GROUP) {
				sla.ToggleExpanded(itm);
				sla.notifyDataSetChanged();
			}
			// Opening a folder hides the right pane, and showFolder also removes the card fragment
			// held there.
			if (itm.getType() == eFieldType.FOLDER) {
	            if (getParent().rightPane != null)
	            	getParent().rightPane.setVisibility(View.GONE);
	            showFolder(itm);
			}			    
			if (itm.getType() == eFieldType.FAVES) {
		        showFolder(itm);
		    }
		    if (itm.getType() == eFieldType.ICE) {
		        showFolder(itm);
		    }
			// Where a card opens depends on the host: full card details under IceLoginActivity_,
			// the carousel on a single pane, or the right pane on two panes.
			if (itm.getType() == eFieldType.CARD) {
	            
	        	if(getParent()==null) { 
	            	showIceCard(position);
		    	} else if (getParent().rightPane == null) {
		            showCardCarousel(position); 
		        } else {
		        	
		            showCardinPane(position);
		        }
	        }
			// Any item whose type value lies strictly between FOLDER and CARD is opened by loading
			// the item named as its parent and showing that one alone.
			if ((itm.getType().getValue() > (eFieldType.FOLDER).getValue()) && (itm.getType().getValue()<(eFieldType.CARD).getValue()) ) {
				SafeItem si = SafeItem.GetItem(itm.getParent());
				ShowSingleCard(si);  
			}
		}
	}

	/**
	 * Replaces this list with a new list for the folder, on the back stack and tagged with the
	 * folder ID. Back returns to this list, and onResume reloads it.
	 */
	private void showFolder(SafeItem itm) {
		
		FragFolderList f = FragFolderList.newInstance(itm.getID(), itm.getName());
		FragmentTransaction ft = getParent().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragHolder, f,String.valueOf(itm.getID()));
    	ft.addToBackStack(String.valueOf(itm.getID()));
    	
        // The right-pane card is removed in the same transaction, so no card from the old folder
        // stays on screen.
        Fragment frag = getParent().getCurrentRightFragment(); 
    	if(frag!=null)
    		ft.remove(frag);

     	
    	ft.commit();
        getParent().getSupportActionBar().setTitle(itm.getName());
        getParent().getSupportActionBar().setIcon(itm.getIcon(getActivity(), DataHelper.Current));

	    if(wp.getFadeTransition())
		    Utils.doTransition(getActivity());        
	}
  
	/**
	 * Posted to the root view so it runs on a later pass of the UI queue. The loop stops at the
	 * row whose index equals position; if position is past the end, nothing opens.
	 */
	private void showIceCard(final int position) {
		rootview.post(new Runnable() {
	        public void run() {
	            int x=0;
	            for(SafeItem s : sla.getItems()) {
	    	   		if(x==position) {
	    	   			sla.setSelectedPosition(position);
	    	   			fragCardDetails f = fragCardDetails.newInstance(s.getID());
	    	           	FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
	    	        	ft.replace(R.id.fragHolder, f,"CardDisplay");
	    	        	ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	    	        	ft.addToBackStack("CardDetailFrag");
	    	        	ft.commit();
	    	        	return;
	    	   		} else
	    	   			x++;
	            }
	        }
	    });
	}
	
	/**
	 * Like showIceCard, but it shows the right pane, swaps out any card already there and asks for
	 * the menu to be rebuilt. onCreateOptionsMenu adds no items while the pane is visible. Any
	 * exception is swallowed.
	 */
	private void showCardinPane(final int position) {
		rootview.post(new Runnable() {
	        public void run() {
	        	try {
		            int x=0;
		            for(SafeItem s : sla.getItems()) {
		    	   		if(x==position) {
		    	   			sla.setSelectedPosition(position);
		    	   			
		    	   			getParent().rightPane.setVisibility(View.VISIBLE);
		    	           	
		    	   			fragCardDetails f = fragCardDetails.newInstance(s.getID());
		    	           	
		    	           	FragmentTransaction ft = getParent().getSupportFragmentManager().beginTransaction();
		    	           	
		    	           	Fragment frag = getParent().getCurrentRightFragment(); 
		    	           	if(frag!=null)
		    	           		ft.remove(frag);
		    	           	
		                    ft.replace(R.id.fragHolder2, f,"CardDisplay");
		                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		                    ft.commit();		                 

		                    getParent().invalidateOptionsMenu();
		                    
		                    return;
		    	   		} else 
		    	   			x++;
		            }
	        	} catch(Exception e) {
	        		
	        	}
	        }
	    });
	}
	
	/**
	 * Opens the carousel with only this item, as card 1 of 1 starting at index 0.
	 */
	private void ShowSingleCard(SafeItem s) {
		Intent intent = new Intent(getActivity().getBaseContext(), CardItemCarousel_.class);
		intent.putExtra("CardIcon",s.getImageId());
		intent.putExtra("CardTitle",s.getName());
		intent.putExtra("CardValue",s.getValue());
		intent.putExtra("Card1",s.getID());
		intent.putExtra("CardCount",1);
		intent.putExtra("CardStart",0);		
		startActivity(intent);	
		if(wp.getFadeTransition())
			Utils.doTransition(getActivity());
	}
	
	/**
	 * Counts only CARD rows and numbers their extras from 1, while CardStart is the zero-based
	 * index of the tapped card among them. Example: rows [header, card A, folder, card B] with
	 * position 3 give Card1=A, Card2=B, CardCount=2, CardStart=1.
	 */
	private void showCardCarousel(int position) {
		
		Intent intent = new Intent(getActivity().getBaseContext(), CardItemCarousel_.class);
	
        int CardNo=0;
        int x=0;
        int ActiveCard =0;
        Boolean FirstCard=true;
        for(SafeItem s : sla.getItems() ) {
            // The tapped row supplies the icon, title and value, and ActiveCard is the number of
            // cards counted before it.
            if (x==position){
            	ActiveCard = CardNo;

            	if (FirstCard) {
            	   	intent.putExtra("CardIcon",s.getImageId());
            		intent.putExtra("CardTitle",s.getName());
            		intent.putExtra("CardValue",s.getValue());
            		FirstCard=false;                        		
            	}
            }
            x++;
            if (s.getType() == eFieldType.CARD) {                     	
            	CardNo++;                        	
            	intent.putExtra("Card" + String.valueOf(CardNo),s.getID());
            }
        }                        
        intent.putExtra("CardCount",CardNo);
    	intent.putExtra("CardStart",ActiveCard);
		startActivity(intent);	
		if(wp.getFadeTransition())
			Utils.doTransition(getActivity());
	}

    /**
     * Always reads through the list adapter using the shared SelectedIndex.
     */
    private SafeItem SelectedItem () {
    	return (SafeItem) getListAdapter().getItem(SelectedIndex);
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		
		// No context menu is offered in sort mode or while a cut is pending, because the menu is
		// cleared before either check returns.
		menu.clear();

		if (getParent()._SortMode)
			return;
		
		if(getParent().CutItemID!=-1) return;
		
		AdapterView.AdapterContextMenuInfo info; 
		
		// Context info of any other type means the long press did not come from an adapter row, so
		// no menu is built.
		try {info =  (AdapterView.AdapterContextMenuInfo) menuInfo; } catch (ClassCastException e) { return;}
	
		SelectedIndex =(int) getListAdapter().getItemId(info.position);
		
		menu.setHeaderIcon(SelectedItem().getIcon(getActivity(), DataHelper.Current));
		menu.setHeaderTitle(SelectedItem().getName());
		
		switch (SelectedItem().getType()) {
			case FOLDER:
				menu.add(0, RenameFolder, 0, R.string.RenameFolder);
				menu.add(0, DeleteFolder, 1, R.string.DeleteFolder);
				menu.add(0, StartCutMode, 2, R.string.CutFolder);
				menu.add(0, ChangeIcon, 3, R.string.ChangeIcon);
				// For folders the favourite mark counts only when the value is exactly "Fave".
				// Cards instead check whether the value contains "Fave" or "Ice".
				if(wp.getFavourites()) {
					if(!SelectedItem().getValue().equals("Fave"))
						menu.add(0, AddFav, 5, R.string.FavAdd);
					if(SelectedItem().getValue().equals("Fave"))
						menu.add(0, RemoveFav, 4, R.string.FavRemove);
				}
				break;
			case CARD:
				menu.add(0, RenameCard, 0, R.string.RenameCard);
				menu.add(0, DeleteCard, 1, R.string.DeleteCard);
				menu.add(0, StartCutMode, 2, R.string.CutCard);
				menu.add(0, ChangeIcon, 3, R.string.ChangeIcon);
				menu.add(0, DuplicateCard, 4, R.string.DuplicateCard);
				if(wp.getFavourites()) {
					if(!SelectedItem().getValue().contains("Fave"))
						menu.add(0, AddFav, 4, R.string.FavAdd);
					if(SelectedItem().getValue().contains("Fave"))
						menu.add(0, RemoveFav, 4, R.string.FavRemove);
				}
				if(!SelectedItem().getValue().contains("Ice"))
					menu.add(0, AddIce, 5, R.string.IceAdd);
				if(SelectedItem().getValue().contains("Ice"))
					menu.add(0, RemoveIce, 5, R.string.IceRemove);
				break;
			case ICE:
				menu.add(0, RenameFolder, 0, R.string.RenameFolder);
				menu.add(0, ChangeIcon, 3, R.string.ChangeIcon);
				break;
			case FAVES:
				menu.add(0, RenameFolder, 0, R.string.RenameFolder);
				menu.add(0, ChangeIcon, 3, R.string.ChangeIcon);
				break;				
		}
	}

	/**
	 * Every case reads SelectedItem, so it depends on onCreateContextMenu having just set
	 * SelectedIndex.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		BackPressedOnce=false;
		
        switch (item.getItemId()) {
			case RenameFolder:
				RenameSafeItem(getString(R.string.RenameFolder),eFieldType.FOLDER);
				break;
			case DeleteFolder:
				DeleteSafeItem();
				break;
			case RenameCard:
				RenameSafeItem(getString(R.string.RenameCard),eFieldType.CARD);
				break;
			case DeleteCard:
				DeleteSafeItem();
				break;
			case StartCutMode:
	            startCutMode();
	            break;
			case ChangeIcon:
				ChangeIcon(null);
				break;
			case RemoveFav:
				// The favourite and ICE marks are kept as text inside the item's value. Removing
				// one replaces every copy of the mark, and adding one puts it at the front for
				// favourites or at the end for ICE.
				SelectedItem().setValue(SelectedItem().getValue().replace("Fave", ""));
				SafeItem.UpdateItem(SelectedItem());
				RefreshData();
				break;
			case AddFav:
				SelectedItem().setValue("Fave" + SelectedItem().getValue());
				SafeItem.UpdateItem(SelectedItem());
				RefreshData();
				break;
			case AddIce:
				SelectedItem().setValue(SelectedItem().getValue()+ "Ice");
				SafeItem.UpdateItem(SelectedItem());
				RefreshData();
				break;
			case RemoveIce:
				SelectedItem().setValue(SelectedItem().getValue().replace("Ice", ""));
				SafeItem.UpdateItem(SelectedItem());
				RefreshData();
				break;				
			// Inserts a copy of the selected card, copies each item listed under its ID to the new
			// parent ID, and then renames the copy with the copy suffix.
			case DuplicateCard:
				List<SafeItem> flds = SafeItem.GetItems(SelectedItem().getID(),true);
				int parent = SafeItem.insertItem(SelectedItem());
				for (SafeItem s : flds)
					SafeItem.insertItem(parent, s.getImageId(), s.getName(), s.getType(), s.getValue(),s.getSort(),s.getGroupName());
				SafeItem s = SafeItem.GetItem(parent);
				s.setName(SelectedItem().getName() + getString(R.string.Copy));
				SafeItem.UpdateItem(s);
				RefreshData();
				break;
        }

        return super.onContextItemSelected(item);
	}

	/**
	 * One dialog layout serves both folders and cards. The group field with its suggestions from
	 * stored group names appears only for cards when groups are shown, but it is always filled
	 * with the current group so CompleteRename keeps it.
	 */
	private void RenameSafeItem(String title, eFieldType type) {
		
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.carddialog);
		dialog.setTitle(title);

		final EditText text = (EditText) dialog.findViewById(R.id.cardName);
		final AutoCompleteTextView grouptext = (AutoCompleteTextView) dialog.findViewById(R.id.groupName);
		text.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		grouptext.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		
		if(type==eFieldType.CARD) {
			if(wp.getShowGroups()) {
				grouptext.setVisibility(View.VISIBLE);
				ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, SafeItem.GetGroups());
				grouptext.setAdapter(arrAdapter);
			}
			else
				grouptext.setVisibility(View.GONE);
			
			text.setHint(R.string.CardName);
		} else if (type==eFieldType.FOLDER) {
			text.setHint(R.string.FolderName);
			grouptext.setVisibility(View.GONE);
		}
		
		grouptext.setText(SelectedItem().getGroupName());
		text.setText(SelectedItem().getName());
		text.selectAll();
		text.requestFocus();

		Button ok = (Button) dialog.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The dialog is dismissed before the rename is saved, and the entered text is
				// passed as it is, even when empty.
				CompleteRename(text.getText().toString(),grouptext.getText().toString());
			}
		});
		Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

	    Utils.setSoftKeyboardShowHandler(text, dialog);
		
		dialog.show();

	}

	/**
	 * A changed group needs a full reload to rebuild headers, while a name-only change just
	 * redraws the rows.
	 */
	public void CompleteRename(String NewName, String NewGroup) {
		String originalGroupName = SelectedItem().getGroupName();
		SelectedItem().setName(NewName);
		SelectedItem().setGroupName(NewGroup);
		SafeItem.UpdateItem(SelectedItem());

		if(originalGroupName.equals(NewGroup))
				sla.notifyDataSetChanged();
		else
				RefreshData();

		// The favourites and ICE entries also keep their names in wallet preferences, so those are
		// updated to match.
		try {
			if(SelectedItem().getID()==Flags.FAVES) {
				wp.setFavName(NewName);
			}
			if(SelectedItem().getID()==Flags.ICE) {
				wp.setIceName(NewName);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The confirmation text is a format string filled with the item's name. Only Yes goes on to
	 * delete, and the dialog cannot be dismissed by tapping outside it.
	 */
	private void DeleteSafeItem() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String msg;
		if(SelectedItem().getType()==eFieldType.FOLDER)
			msg = getString(R.string.ConfirmDeleteFolder);
		else
			msg = getString(R.string.ConfirmDeleteCard);
		msg = String.format(msg,SelectedItem().getName());
		builder.setMessage(msg).setCancelable(false);
		builder.setTitle(SelectedItem().getName());
		builder.setIcon(R.drawable.delete);
		builder.setPositiveButton(R.string.Yes,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				CompleteDeleteSafeItem();
			}
		});
		builder.setNegativeButton(R.string.No,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Deletes from storage and then from the adapter. With groups shown, a full reload rebuilds
	 * the headers instead of only redrawing.
	 */
	private void CompleteDeleteSafeItem(){
		SelectedItem().DeleteItem();
		sla.removeItem(SelectedItem());

		if(wp.getShowGroups())
			RefreshData();
		else
			sla.notifyDataSetChanged();
	}
	
	/**
	 * Stores the cut item on the host with type 0, takes it out of the visible list, and shows the
	 * paste panel through CheckCutMode. The host's menu is rebuilt so it drops its items while the
	 * cut is pending.
	 */
	private void startCutMode() {
		
		getParent().CutItemID = SelectedItem().getID();
		getParent().CutItemType = 0;
		
		sla.removeItem(SelectedItem());
		sla.notifyDataSetChanged();
		
		CheckCutMode();
        
		getParent().invalidateOptionsMenu();
	}
	
	/**
	 * Bound by AndroidAnnotations to the paste panel's cancel button. It clears the cut state on
	 * the host and reloads, so the hidden item shows again.
	 */
	@Click(R.id.btnCancelPaste)
    public void cancelCutMode(View v) { 
    	LinearLayout pp = (LinearLayout)rootview.findViewById(R.id.pastePanel);
		pp.setVisibility(View.GONE);
		getParent().CutItemID = -1;
		getParent().CutItemType = -1;
		RefreshData();
		getParent().invalidateOptionsMenu();
    }
    
    /**
     * Move re-parents the cut item to whichever folder this list shows when the button is pressed,
     * and then clears the cut state.
     */
    @Click(R.id.btnMove)
    public void stopCutMode(View v) {
  
    	LinearLayout pp = (LinearLayout)rootview.findViewById(R.id.pastePanel);
		pp.setVisibility(View.GONE);
		
    	SafeItem si = SafeItem.GetItem(getParent().CutItemID);
		si.setParent(CurrentFolderID);
		SafeItem.UpdateItem(si);
		
		getParent().CutItemID = -1;
		getParent().CutItemType = -1;
		RefreshData();
		getParent().invalidateOptionsMenu();
    }
    
    /**
     * Any cut type other than 0 is cleared, and the panel shows only while a cut item remains.
     * Does nothing under IceLoginActivity_.
     */
    private void CheckCutMode(){
    	
    	if(!(getActivity() instanceof IceLoginActivity_)) {
    	
	    	LinearLayout pp = (LinearLayout)rootview.findViewById(R.id.pastePanel);
	    	// The ICE view, like the favourites one, drops a pending cut: nothing is pasted there.
	    	if(CurrentFolderID==Flags.ICE) getParent().CutItemID = -1;
	    	if(getParent().CutItemType!=0) {
				pp.setVisibility(View.GONE);
				getParent().CutItemID = -1;
				getParent().CutItemType = -1;
			} 	
			if(getParent().CutItemID!=-1) {
				pp.setVisibility(View.VISIBLE);        
		    } else {
		    	pp.setVisibility(View.GONE);       
		    	
		    }
    	}
    }
    
    /**
     * Each grid cell's tag holds its icon ID as text, which is parsed and stored on the selected
     * item. The favourites and ICE entries also store it in wallet preferences.
     */
    public void ChangeIcon(View v) {
	  	final ZenlerixIconDialog icd = new ZenlerixIconDialog(this.getActivity());
	  	icd.Grid().setOnItemClickListener(new OnItemClickListener() {				
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Integer ID = Integer.valueOf(v.getTag().toString());
				SelectedItem().setImageId(ID);
				if(SelectedItem().getID()==Flags.FAVES)
					wp.setFavIcon(ID);
				if(SelectedItem().getID()==Flags.ICE)
					wp.setIceIcon(ID);
				SafeItem.UpdateItem(SelectedItem());
				sla.notifyDataSetChanged();
				icd.dismiss();				
			}
		});
	    icd.show();		
	}
    
    /**
     * Builds the options for this folder, or no options under IceLoginActivity_, while the right
     * pane is visible, or while a cut is pending.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		super.onCreateOptionsMenu(menu, inflater);
    
		// When the activity has a toolbar, its menu is used instead of the one passed in
		Toolbar toolbar = null;
		FolderListActivity folderActivity = getParent();
		if(folderActivity!=null)
			toolbar = folderActivity.getToolbar();
		if(toolbar!=null) {
			toolbar.setContentInsetsAbsolute(0, 0);
			menu = toolbar.getMenu();
			// Toolbar clicks are routed to onOptionsItemSelected so both menu paths share one
			// handler.
			toolbar.setOnMenuItemClickListener(new OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					return FragFolderList.this.onOptionsItemSelected(menuItem);
				}
				
			});
		}
		
		// Cleared before every early return, so a rebuild in one of those states leaves an empty
		// menu.
		menu.clear();
		
		if(getActivity() instanceof IceLoginActivity_) return;

		if(getParent().rightPane!=null && getParent().rightPane.getVisibility()==View.VISIBLE)	return;
        
		// Expert mode drops the with-text flag, so action items show as icons only.
		int ActionMode = MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT;
		
		if(WalletPrefsHelper.Current(getActivity()).getExpertMode())
			ActionMode = MenuItem.SHOW_AS_ACTION_IF_ROOM;
		
		if (getParent().CutItemID!=-1) return;

		MenuItem m ;
		
		// Favourites and ICE lists offer only Cancel, which onOptionsItemSelected handles by
		// popping the back stack.
		if(CurrentFolderID==Flags.FAVES || CurrentFolderID==Flags.ICE) {
			m = menu.add(0,CancelSort, 2, R.string.Cancel);
			m.setShowAsAction(ActionMode);
			m.setIcon(R.drawable.ic_menu_close_clear_cancel);
		} else {
			if (getParent()._SortMode) {
					
				m = menu.add(0,EndSort, 0, R.string.EndSort);
				m.setShowAsAction(ActionMode);
				m.setIcon(R.drawable.ic_menu_sort_by_size);
					
				m = menu.add(0,AlphaSort, 1, R.string.AlphaSort);
				m.setShowAsAction(ActionMode);
				m.setIcon(R.drawable.ic_menu_sort_alphabetically);
					
				m = menu.add(0,CancelSort, 2, R.string.CancelSort);
				m.setShowAsAction(ActionMode);
				m.setIcon(R.drawable.ic_menu_close_clear_cancel);					
			} else {
					
				m = menu.add(0,NewFolder, 0, R.string.NewFolder);
				m.setShowAsAction(ActionMode);
				m.setIcon(R.drawable.ic_menu_archive);
					
				m = menu.add(0,NewCard, 1, R.string.NewCard);
				m.setShowAsAction(ActionMode);
				m.setIcon(R.drawable.ic_menu_tag);
					
				// The upgrade item is offered only when Utils.isLite and Utils.IsLicensed both
				// return false.
				if(!Utils.isLite(getParent()) && !Utils.IsLicensed() ) {
					m = menu.add(0,Upgrade, 2, R.string.Upgrade);
					m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					m.setIcon(R.drawable.iconkeys);
				}
				
				m = menu.add(0,BackupRestore, 3, R.string.BackupRestore);
				m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				m.setIcon(R.drawable.ic_menu_save);
				
				if(!ph.getHideSearch()) {
					m = menu.add(0, Search, 4, R.string.Search);
					m.setIcon(R.drawable.ic_menu_search);
					m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				}

				// Manual sort is offered only when folders are not sorted automatically.
				if(!wp.getAutoSortFolders()) {
					m = menu.add(0, StartSort, 5, R.string.Sort);
					m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					m.setIcon(R.drawable.ic_menu_sort_by_size);
				}

				m = menu.add(0, CustomIcons, 6, R.string.CustomIcons);
				m.setIcon(R.drawable.ic_menu_happy);
				
				m = menu.add(0, Templates, 7, R.string.Templates);
				m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				m.setIcon(R.drawable.ic_menu_tags);
					
				m = menu.add(0, ChangePassword, 8, R.string.ChangePassword);
				m.setIcon(R.drawable.ic_menu_encrypt);
					
				m = menu.add(0, Preferences, 9, R.string.Preferences);
				m.setIcon(R.drawable.ic_menu_settings);
					
				m = menu.add(0, About, 10, R.string.About);
				m.setIcon(R.drawable.ic_menu_info_details);
			}
			
			// On a toolbar, force the first few action items to always show
			if(toolbar!=null) {
				// Allows 4 forced action items, or 5 when the screen width in pixels divided by
				// 100 is over 480. Items beyond that or not asking for an action button keep their
				// flags.
				final int maxIcons = getResources().getDisplayMetrics().widthPixels / 100 <= 480 ? 4 : 5;
				int count = menu.size();
				for(int index = 0; index < count; ++index) {
					MenuItem menuItem = menu.getItem(index);
                    if (index < maxIcons && ((MenuItemImpl) menuItem).requestsActionButton()) {
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
				}
			}
		}	
	}

	/**
	 * Item IDs shared by the context menu and the options menu. Both handlers switch on these
	 * values, so they must stay distinct.
	 */
	private final static int NewFolder = 2;
	private final static int RenameFolder = 3;
	private final static int DeleteFolder = 4;
	private final static int RenameCard = 5;
	private final static int DeleteCard = 6;
    private final static int NewCard = 7;
    private final static int Templates = 8;
    private final static int Preferences = 9;
    private final static int BackupRestore = 10;
    private final static int ChangePassword = 13;       
    private final static int StartCutMode = 14;
    private final static int StartSort = 15;
    private final static int CancelSort = 16;
    private final static int EndSort = 17;
    private final static int AlphaSort = 18;
    private final static int Search = 19;
    private final static int CustomIcons = 20;
    private final static int About = 24;
    private final static int ChangeIcon = 23;
    private final static int RemoveFav = 26;
    private final static int AddFav = 27;
    private final static int AddIce = 28;
    private final static int RemoveIce = 29;
    private final static int Upgrade = 30;
    private final static int DuplicateCard = 31;

    /**
     * Every choice clears the double-back flag, then passes on to the superclass.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		BackPressedOnce=false;
			
	    switch (item.getItemId()) {
	    	// The home button logs off to the login screen.
	    	case android.R.id.home:
	    		Utils.ResetToLogin(getActivity());	
	    	break;
	        case About:
	    		Utils.startActivity(getActivity(),AboutDialogActivity_.class,false);
	        break;
	        case Preferences:
	        	Utils.startActivity(getActivity(),PreferenceActivityHC.class,false);
	        break;
	        case ChangePassword:
	        	Utils.startActivity(getActivity(),ChangePassword_.class,false);
	        break;
	        case BackupRestore:
	        	Utils.startActivity(getActivity(),BackupActivity_.class,false);
	        break;
	        case NewFolder:
	    		startNewFolder();
	        break;
	        case NewCard:
	        	startNewCard();
	        break;
	        case Templates:
	            showTemplates();
	        break;
	        case StartSort:
	        	startSort();
	        break;
	        case EndSort:
	    		endSort();
	        break;
	        case CancelSort:
	        	// In favourites and ICE the cancel item goes back to the previous list instead of
	        	// ending a sort.
	        	if (CurrentFolderID == Flags.FAVES || CurrentFolderID == Flags.ICE)
	        		getFragmentManager().popBackStackImmediate();
	        	else
	        		cancelSort();
	        break;
	        case AlphaSort:
	        	alphaSort();
	        break;
	        case Search:
	        	getActivity().onSearchRequested();
	            rootview.findViewById(R.id.btnDeepSearch).setVisibility(ph.getDeepSearch()?View.VISIBLE: View.GONE);
	        break;
	        case CustomIcons:
	        	Utils.startActivity(getActivity(),CustomIconsActivity_.class,false);
	        break;

	        // Logs the press, then shows the trial-version dialog through DialogHelper.
	        case Upgrade:
	        {
	        	Utils.Log("Upgrade","Pressed");
				DialogHelper d = new DialogHelper(getParent());
				d.Add(DialogStore.getTrialVersion(getParent(), true));
				d.startShow();
			}
	        break;
	    }
		
        return super.onOptionsItemSelected(item);
	}

	/**
	 * The folder is created only from the OK button, with the entered name even if empty. Both
	 * buttons hide the keyboard first.
	 */
	private void startNewFolder() {

		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.folderdialog);
		dialog.setTitle(R.string.NewFolder);
	
		final EditText text = (EditText) dialog.findViewById(R.id.folderName);
		text.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		
		text.selectAll();
		text.requestFocus();
		
		View ok = dialog.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Utils.setSoftKeyboardVisibility(text, false);
		        finishCreateNewFolder(text.getText().toString());
			}
		});
		
		View cancel = dialog.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.setSoftKeyboardVisibility(text, false);
				dialog.cancel();
			}
		});

		Utils.setSoftKeyboardShowHandler(text, dialog);
	
		dialog.show();
        
	}

	/**
	 * Sort is set to the current row count so the new folder goes after every listed row in manual
	 * order.
	 */
	private void finishCreateNewFolder(String folderName) {
        SafeItem s  = new SafeItem();
        s.setImageId(0);
        s.setName(folderName);
        s.setParent(CurrentFolderID);
        s.setType(eFieldType.FOLDER);
        s.setValue("");
        s.setSort(sla.getCount());
        s.setGroupName("");
        s.setID(SafeItem.insertItem(s));
        s.setUID(UUID.randomUUID().toString());
        s.setCreated(Calendar.getInstance().getTimeInMillis());
        s.setModified(s.getCreated());
        s.setTrashed(false);
        // RefreshData runs in the background, so displayData selects the new item once it is listed.
        SelectAfterRefresh = s;
        RefreshData();
	}

	/**
	 * Makes sure an open data helper exists, and returns quietly if creating one fails. Then a
	 * licence check in Utils can stop the dialog with a toast.
	 */
	private void startNewCard() {
		try {
			if(DataHelper.Current==null || !DataHelper.Current.db().isOpen())
				DataHelper.Current = new DataHelper(getActivity().getApplicationContext(),PrefsHelper.Current(getActivity().getApplicationContext()).getWalletName(),true);	
		} catch (Exception e) {
			return;
		}	  
		
		// Outside the lite build, an unlicensed user may add a card only while Utils.AllowCardAdd
		// allows it. In the lite build a licence is always required.
		if(!Utils.isLite(getActivity())) {
			if(!Utils.IsLicensed() && !Utils.AllowCardAdd()) {
				Utils.showToastLong(getActivity(), R.string.Max10);
				return;
			}
		} else {
			if(!Utils.IsLicensed()) {
				Utils.showToastLong(getActivity(), R.string.LicenseFail);
				return;
			}
		}

		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.carddialog);
		dialog.setTitle(R.string.NewCard);
	
		final EditText text = (EditText) dialog.findViewById(R.id.cardName);
		final AutoCompleteTextView grouptext = (AutoCompleteTextView) dialog.findViewById(R.id.groupName);
		text.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		grouptext.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		
		text.selectAll();
		text.requestFocus();
		
		if(wp.getShowGroups()) {
			grouptext.setVisibility(View.VISIBLE);
			ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, SafeItem.GetGroups());
			grouptext.setAdapter(arrAdapter);
		}
		else
			grouptext.setVisibility(View.GONE);
		
		View ok = dialog.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Utils.setSoftKeyboardVisibility(text, false);
		        // Appending "" keeps each argument a String whatever the text field returns.
		        finishCreateNewCard(text.getText().toString() + "",grouptext.getText().toString() + "");
			}
		});
		
		View cancel = dialog.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.setSoftKeyboardVisibility(text, false);
				dialog.cancel();
			}
		});

		Utils.setSoftKeyboardShowHandler(text, dialog);
	
		dialog.show();
        
	}

	/**
	 * Same steps as finishCreateNewFolder, but for a card with image 1 and the group typed in the
	 * dialog.
	 */
	private void finishCreateNewCard(String folderName, String groupName) {
        SafeItem s  = new SafeItem();
        s.setImageId(1);
        s.setName(folderName);
        s.setParent(CurrentFolderID);
        s.setType(eFieldType.CARD);
        s.setValue("");
        s.setSort(sla.getCount());
        s.setGroupName(groupName);
        s.setID(SafeItem.insertItem(s));
        s.setUID(UUID.randomUUID().toString());
        s.setCreated(Calendar.getInstance().getTimeInMillis());
        s.setModified(s.getCreated());

        s.setTrashed(false);
        // RefreshData runs in the background, so displayData selects the new item once it is listed.
        SelectAfterRefresh = s;
        RefreshData();
	}
       
    /**
     * Opens the template list for the current folder. Its result comes back in onActivityResult
     * under TemplateRequest.
     */
    public void showTemplates() {
        Intent intent = new Intent(getActivity(),uk.co.zenlerix.kps.templatelist.FolderListActivity_.class);
        intent.putExtra("RootFolderID", CurrentFolderID);
		startActivityForResult(intent, TemplateRequest);
		if(wp.getFadeTransition())
			Utils.doTransition(getActivity());
    }
    
    private final static int TemplateRequest = 1;

	/**
	 * A template ID of -1 means the result held no "Template" extra. The card is built in the
	 * current folder and opened alone in the carousel with its title ready to edit.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data){
	    super.onActivityResult(requestCode, resultCode, data);

	    if (requestCode == TemplateRequest) {
	        if (resultCode == Activity.RESULT_OK){  
	            int TemplateID = data.getIntExtra("Template", -1);
	          
	            Utils.Log("CREATE FROM TEMPLATE",String.valueOf(TemplateID));
            	
	            // The data helper is opened again if it is not available, since this can run after
	            // returning from another activity.
	            if(!DataHelper.IsAvailable())
		            new DataHelper(getActivity().getApplicationContext(),ph.getWalletName(),true);

	            TemplateItem ti = TemplateItem.GetItem(TemplateID);
	            int NewID = ti.createCard(CurrentFolderID);
			        
	            Intent intent = new Intent(getActivity().getBaseContext(), CardItemCarousel_.class);
				intent.putExtra("Card1",NewID);
				intent.putExtra("EditTitle",true);
				intent.putExtra("CardCount",1);
				intent.putExtra("CardValue","");
					
				startActivity(intent);	
				if(wp.getFadeTransition())
					Utils.doTransition(getActivity());
	        }
	    }
	}

	/**
	 * Sort mode lives on the host. The reload passes the new mode to every item, and the rebuilt
	 * menu shows the sort actions.
	 */
	private void startSort(){
		getParent()._SortMode = true;
		getActivity().invalidateOptionsMenu();
		RefreshData();
	}

	/**
	 * Leaves sort mode, then stores the order the user dragged before reloading it from storage.
	 */
	private void endSort() {
		getParent()._SortMode = false;
		getActivity().invalidateOptionsMenu();
		saveAll();
		RefreshData();
	}

	/**
	 * Writes each row's index as its sort value inside one database transaction. Header rows get
	 * an index but are not stored.
	 */
	private void saveAll() {
		try	{
			DataHelper.Current.db().beginTransaction();
			for ( int x = 0; x < sla.getCount(); x++) {
				SafeItem s = sla.getItem(x);
				s.setSort(x);
				if( s.getType() != eFieldType.GROUP )
					SafeItem.UpdateItem(s);
			}
			DataHelper.Current.db().setTransactionSuccessful();
			DataHelper.Current.db().endTransaction();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Leaves sort mode without saving, so the reload brings back the stored order and drops the
	 * dragged one.
	 */
	private void cancelSort() {
		getParent()._SortMode = false;
		getActivity().invalidateOptionsMenu();
		RefreshData();
	}

	/**
	 * Sorts the adapter by name, then saves that order like endSort.
	 */
	private void alphaSort(){
		sla.SortAlpha();
		getParent()._SortMode = false;
		getActivity().invalidateOptionsMenu();
		saveAll();
		RefreshData();
	}
	
    LinearLayout SearchLayout;
	ToggleButton btnDeepSearch;
     EditText SearchBox;
    LayoutInflater inflater;
    
   
	/**
	 * Toggles the search bar, is ignored in sort mode, and stores its visibility for
	 * onActivityCreated. Hiding it reloads the folder contents, while showing it clears the text,
	 * and that change triggers a reload through the text watcher.
	 */
	public boolean onSearchRequested() {
	
		if (getParent()._SortMode)
			return false;
		
		if(rootview.findViewById(R.id.searchLayout).getVisibility()==View.VISIBLE) {
			rootview.findViewById(R.id.searchLayout).setVisibility(View.GONE);
			RefreshData();
			Utils.setSoftKeyboardVisibility(SearchBox, false);
			ph.setSearchVisible(false);
		} else {
			rootview.findViewById(R.id.searchLayout).setVisibility(View.VISIBLE);		
			SearchBox.setText("");
			SearchBox.requestFocus();
			Utils.setSoftKeyboardVisibility(SearchBox, true);
			ph.setSearchVisible(true);
		}
		return false;
	}

	/**
	 * Returns false when the press was handled here, meaning search text was cleared or the first
	 * press at the root showed the log-off hint. Returns true to leave the press to the caller.
	 */
	public Boolean onBackPressed() {
		if(rootview.findViewById(R.id.searchLayout).getVisibility()==View.VISIBLE && SearchBox.getText().toString().length()>0) {
			SearchBox.setText("");
			return false;
		} else {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			// Only at the root of the back stack does a second press in a row log off.
			if (fm.getBackStackEntryCount() == 0) {
	        	if(BackPressedOnce)
					Utils.ResetToLogin(getActivity());
	        	else {
	        		BackPressedOnce = true;
	        		Utils.showToastShort(getActivity(), R.string.BackToLogOff);
		        	return false;
	        	}
			}
		}
		return true;
	}
}
