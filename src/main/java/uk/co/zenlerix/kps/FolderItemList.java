/*
 * Shows one folder's folders and cards as a list, and lets the user browse, search, create, edit,
 * delete, move, favourite and reorder them. onCreate opens the database, sets up encryption from a
 * launch password, picks the folder id from the intent or saved state, and wires the list, search
 * box and drag and swipe listeners. onResume reopens the database that onPause closes, then
 * reloads. Every reload passes through loadItems or openSearch into populateList, which sorts,
 * adds category header rows and hides any cut item. Cut state lives in AppState, so an item cut on
 * one folder screen can be pasted on another.
 */
package uk.co.zenlerix.kps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import uk.co.zenlerix.kps.Helpers.AlarmHelper;
import uk.co.zenlerix.kps.Helpers.AppState;
import uk.co.zenlerix.kps.Helpers.DragListener;
import uk.co.zenlerix.kps.Helpers.EncryptionType;
import uk.co.zenlerix.kps.Helpers.ImageViewer;
import uk.co.zenlerix.kps.Helpers.ItemType;
import uk.co.zenlerix.kps.Helpers.PrefKey;
import uk.co.zenlerix.kps.Helpers.RemoveListener;
import uk.co.zenlerix.kps.Helpers.TimeoutListActivity;
import uk.co.zenlerix.kps.Helpers.TouchListView;
import uk.co.zenlerix.kps.Swipe.CardItemCarousel;
import uk.co.zenlerix.kps.data.DataItem;
import uk.co.zenlerix.kps.data.ItemAdapter;
import uk.co.zenlerix.kps.data.ItemComparator;
import uk.co.zenlerix.kps.data.ListItem;
import uk.co.zenlerix.kps.dialogs.IconSelectDialog;
import uk.co.zenlerix.kps.sync.dropbox.ScreenCallback;
import uk.co.zenlerix.kps.sync.dropbox.ScreenTaskHost;
import uk.co.zenlerix.kps.sync.dropbox.TaskResult;

/**
 * One activity instance is shown per folder; opening a subfolder starts another instance on top.
 * As a ScreenCallback it launches sync tasks and receives their results in onTaskFinished.
 */
public class FolderItemList extends TimeoutListActivity implements ScreenCallback
{

	// --------------------------------------------------------------------------
	// Class Level Variables

	ItemAdapter adapter;
	/**
	 * Text box whose changes drive openSearch through runSearch; its contents also persist across
	 * recreation when the search bar is visible.
	 */
	private EditText searchField;
	/**
	 * Armed by the first Back press at the root folder; a second consecutive press exits. Reloads
	 * and menu selections clear it, so the two presses must follow each other.
	 */
	private Boolean exitPending = false;
	/**
	 * 0 is the root folder and -5 the favourites view; other values are folder ids passed in the
	 * "FolderID" extra.
	 */
	int folderId = 0;
	/**
	 * While true, row clicks, context menus and search are ignored, and populateList marks each
	 * item for drag reordering.
	 */
	private Boolean sortMode = false;

	// --------------------------------------------------------------------------

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Display settings are applied before the content view is created.
		uk.co.zenlerix.kps.Helpers.AlarmHelper.applyDisplaySettings(this);

		super.onCreate(savedInstanceState);

		setContentView(Layouts.folderList);

		// Start DB
		uk.co.zenlerix.kps.Helpers.AppState.openDatabase(this);

		
		
		// License check
		try
		{
			// A stored "1" marks the app as licensed; a missing preference reads as "0". A failed
			// read is ignored and leaves both flags at their previous values.
			if(PrefKey.ALICENSE.getValue(AppState.dbAdapter.db, "0").equals("1"))
			{
				AppState.licenseChecked = true;
				AppState.licensed = true;
			}
		}
		catch (Exception e)
		{}

		// Start Encryption
		Intent intent = getIntent();
		// Encryption is touched only when the launch intent carries a password; a later launch
		// without one keeps whatever AppState already holds.
		if (intent.getStringExtra("Password") != null)
		{
			if (AppState.encryption == null)
			{
				// An unset preference defaults to E128, so the 128 branch is taken unless a
				// different type was stored.
				if (PrefKey.ENCRYPTIONTYPE.getValue(AppState.dbAdapter.db, EncryptionType.E128.getValue()).equals(EncryptionType.E128.getValue()))
				{
					AppState.encryption = new uk.co.zenlerix.kps.Helpers.AlarmRequestBuilder(128);
				}
				else
				{
					AppState.encryption = new uk.co.zenlerix.kps.Helpers.AlarmRequestBuilder(256);
				}
			}
			// An existing encryption object is reused, and only its password is replaced.
			AppState.encryption.setPassword(intent.getStringExtra("Password"));
		}

		// Root Folder
		Intent startingIntent = getIntent();
		try
		{
			// A fresh launch reads the folder from the intent, defaulting to 0 (the root). A
			// recreated activity instead uses the id that onSaveInstanceState stored.
			if (savedInstanceState == null)
			{
				folderId = startingIntent.getIntExtra("FolderID", 0);
			}
			else
			{
				folderId = savedInstanceState.getInt("CurrentFolderID");
			}

			// The favourites view clears any pending cut, so nothing can be pasted into it, and it
			// retitles the header.
			if (folderId == -5)
			{
				AppState.cutItemId = -1;
				((TextView) findViewById(Ids.headerTitle)).setText(Strings.favouritesTitle);
			}
		}
		catch (Exception e)
		{
			// Any failure while reading the folder id falls back to the root folder.
			folderId = 0;
		}

		// Search box
		searchField = (EditText) findViewById(Ids.searchText);
		// The watcher receives this activity; runSearch is the static entry point that such helper
		// classes call.
		searchField.addTextChangedListener(new SearchWatcher(this));
		// The bar starts hidden; onResume decides whether to show it from the stored search-open
		// setting.
		findViewById(Ids.searchBar).setVisibility(View.GONE);

		// Context Menu
		registerForContextMenu(getListView());

		// Header Cancel buttons
		updateCutModeBar();

		// User Reordering
		TouchListView tlv = (TouchListView) this.getListView();
		// The drag and swipe listeners are final fields built with this activity at construction,
		// so they already exist when onCreate runs.
		tlv.setDropListener(dragListener);
		tlv.setRemoveListener(swipeListener);
		tlv.setDragParams(55, Ids.dragGrip);

		uk.co.zenlerix.kps.Helpers.AlarmHelper.onActivityShown(this);

		// Set Adapter
		adapter = new ItemAdapter(this);
		// The adapter starts empty; onResume fills it through loadItems.
		setListAdapter(adapter);

		// Restore last searchbox state
		if (savedInstanceState != null)
		{

			String searchTerm = savedInstanceState.getString("Search");
			if (findViewById(Ids.searchBar).getVisibility() == View.VISIBLE & searchTerm != null)
			{
				searchField.setText(searchTerm);
			}
		}



		// handle incoming tasks
		int dbxType = startingIntent.getIntExtra("DropBoxCheckMode", 0);
		switch (dbxType)
		{
			case 1:
				startTask(TaskResult.REVISIONCHECK);
				break;
			case 2:
				startTask(TaskResult.RESTOREIFDIFFERENT);
				break;

		}

		
		
		// Show notice
		if(!uk.co.zenlerix.kps.Helpers.AlarmHelper.isFullVersion(this))
		{
			try
			{
				// The notice dialog is skipped once the stored notice version equals this
				// edition's value. An exception while reading the setting also skips it.
				if(settings.getNoticeVersion() != 14)
				{
					new AlertDialog.Builder(this).setTitle(Strings.noticeTitle).setMessage(Strings.noticeMessage).setOnCancelListener(new FreeNoticeCancelListener(this)).setPositiveButton(Strings.ok, new FreeNoticeOkListener(this)).show();
				}
			}
			catch (Exception e)
			{}
		}
		else
		{
			try
			{
				if(settings.getNoticeVersion() != 10)
				{
					new AlertDialog.Builder(this).setTitle(Strings.noticeTitle).setMessage(Strings.noticeMessage).setOnCancelListener(new FullNoticeCancelListener(this)).setPositiveButton(Strings.ok, new FullNoticeOkListener(this)).show();
				}
			}
			catch (Exception e)
			{}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();		
		// The database is closed on every pause, so database work must happen between onResume and
		// onPause.
		uk.co.zenlerix.kps.Helpers.AppState.closeDatabase();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// restart db (Kill on pause)
		uk.co.zenlerix.kps.Helpers.AppState.openDatabase(this);

		// Reset screen
		sortMode = false;
		findViewById(Ids.searchBar).setVisibility(View.GONE);
		updateCutModeBar();
		loadItems(folderId);
		uk.co.zenlerix.kps.Helpers.AlarmHelper.showKeyboard(searchField, false);

		// Reload lock timeout setting
		AppState.lockTimeout = settings.getLockTimeout();
		AlarmHelper.onActivityShown(this);

		// Restore screen if needed
		if (settings.isSearchOpen())
		{
			findViewById(Ids.searchBar).setVisibility(View.VISIBLE);
			openSearch(searchField.getText().toString());
		}
		else
		{
			findViewById(Ids.searchBar).setVisibility(View.GONE);
			loadItems(folderId);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The folder id is always saved, but the search text only when the bar is visible.
		savedInstanceState.putInt("CurrentFolderID", folderId);
		if (findViewById(Ids.searchBar).getVisibility() == View.VISIBLE)
		{
			savedInstanceState.putString("Search", searchField.getText().toString());
		}
	}

	/**
	 * Moves the selection one row up, recursing past group headers and hidden items; it stops at
	 * position 0. For example, from position 3 with a header at 2, the recursion lands on 1. Any
	 * exception ends the move silently.
	 */
	private void moveSelectionUp()
	{
		try
		{
			int currentPos = getListView().getSelectedItemPosition();
			if (currentPos != 0)
			{
				getListView().requestFocusFromTouch();
				getListView().setSelection(currentPos - 1);
				ListItem li = (ListItem) getListView().getSelectedItem();
				if (li.getType() == ItemType.GROUP || !li.isVisible())
				{
					moveSelectionUp();
				}
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * Moves the selection one row down, recursing past group headers and hidden items. Any
	 * exception, such as an empty selection, ends the move silently.
	 */
	private void moveSelectionDown()
	{
		try
		{
			int currentPos = getListView().getSelectedItemPosition();

			getListView().requestFocusFromTouch();
			getListView().setSelection(currentPos + 1);

			ListItem li = (ListItem) getListView().getSelectedItem();
			if (li.getType() == ItemType.GROUP || !li.isVisible())
			{
				moveSelectionDown();
			}
		}
		catch (Exception e)
		{}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean retVal = false;

		// The volume keys move the list selection and the event is consumed; every other key goes
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			moveSelectionDown();
			retVal = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			moveSelectionUp();
			retVal = true;
		}
		else
		{
			retVal = super.onKeyDown(keyCode, event);
		}

		return retVal;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean retVal = false;
		// Volume key-ups are consumed as well, so the key's default action does not run after the
		// key-downs were used for navigation.
		if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP)
		{
			retVal = super.onKeyUp(keyCode, event);
		}
		else
		{
			retVal = true;
		}

		return retVal;
	}

	@Override
	public boolean onSearchRequested()
	{
		// Search toggling is ignored in sort mode. Returning false reports that no system search
		// was launched, since the in-screen bar is used instead.
		if (!sortMode)
		{
			uk.co.zenlerix.kps.Helpers.AlarmHelper.logEvent("FolderList-Search");

			if (findViewById(Ids.searchBar).getVisibility() == View.VISIBLE)
			{
				findViewById(Ids.searchBar).setVisibility(View.GONE);
				loadItems(folderId);
				uk.co.zenlerix.kps.Helpers.AlarmHelper.showKeyboard(searchField, false);
				settings.setSearchOpen(false);
			}
			else
			{
				findViewById(Ids.searchBar).setVisibility(View.VISIBLE);
				searchField.setText("");
				searchField.requestFocus();
				uk.co.zenlerix.kps.Helpers.AlarmHelper.showKeyboard(searchField, true);
				settings.setSearchOpen(true);
			}
		}
		return false;
	}

	/** Custom Back Behaviour */
	@Override
	public void onBackPressed()
	{
		// Back first clears non-empty search text. At the root, the first press arms exitPending
		// and shows a toast, and the second press finishes and ends the process. In a subfolder,
		// Back returns to the parent folder's activity.
		if (findViewById(Ids.searchBar).getVisibility() == View.VISIBLE && searchField.getText().toString().length() > 0)
		{
			searchField.setText("");
		}
		else
		{
			if (folderId == 0)
			{
				if (exitPending)
				{
					finish();
					System.exit(0);
				}
				else
				{
					exitPending = true;
					uk.co.zenlerix.kps.Helpers.AlarmHelper.showToast(this, Strings.pressBackToExit);
				}
			}
			else
			{
				super.onBackPressed();
			}
		}
	}

	/** On Item click Events */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		if (!sortMode)
		{
			ListItem selectedListItem = (ListItem) getListAdapter().getItem(position);

			// A group header click collapses or expands its group in the adapter; the listing is
			// not reloaded.
			if (selectedListItem.getType() == uk.co.zenlerix.kps.Helpers.ItemType.GROUP)
			{
				((ItemAdapter) adapter).toggleGroup(selectedListItem);
				adapter.notifyDataSetChanged();
			}

			if (selectedListItem.getType() == ItemType.FOLDER)
			{
				openFolder(selectedListItem.getId());
			}

			if (selectedListItem.getType() == ItemType.FAVES)
			{
				openFolder(selectedListItem.getId());
			}

			if (selectedListItem.getType() == ItemType.CARD)
			{
				// The carousel receives every card in the current list, not only the clicked one.
				// Example: rows [header, cardA, folder, cardB] with position 3 give Card1=cardA,
				// Card2=cardB, CardCount=2 and CardStart=1. Card extras are numbered from 1, while
				// CardStart counts the cards placed before the clicked row.
				Intent intent = new Intent(getBaseContext(), CardItemCarousel.class);

				int cardCount = 0;
				int index = 0;
				int actualCard = 0;
				List<ListItem> tmpList = adapter.getItems();

				for (ListItem li : tmpList)
				{

					if (index == position)
					{
						actualCard = cardCount;
					}

					index++;
					if (li.getType() == ItemType.CARD)
					{
						intent.putExtra("Card" + String.valueOf(++cardCount), li.getId());
					}
				}

				intent.putExtra("CardCount", cardCount);
				intent.putExtra("CardStart", actualCard);

				startActivity(intent);

				if (settings.isTransitionEnabled())
				{
					uk.co.zenlerix.kps.Helpers.AlarmHelper.applyTransition(this);
				}
			}
		}
	}

	/** On Long click/Context Events */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// No context menu appears while sorting or while a cut is pending, so getContextItem
		// cannot be redirected mid-cut.
		if (!sortMode && AppState.cutItemId == -1)
		{
			AdapterContextMenuInfo info;
			try
			{
				info = (AdapterContextMenuInfo) menuInfo;
			}
			catch (ClassCastException e)
			{
				return;
			}
			// The adapter's item id for the row is stored and later passed to getItem, so it is
			// used as a list position. The field is static and shared by every folder screen.
			contextMenuPosition = (int) getListAdapter().getItemId(info.position);
			menu.setQwertyMode(true);

			try
			{
				LayoutInflater inflater = getLayoutInflater();
				// If the header cannot be built, for example because the item is missing, no menu
				// items are added.
				LinearLayout layout = (LinearLayout) inflater.inflate(Layouts.contextMenuHeader, null);
				ImageView image = (ImageView) layout.findViewById(Ids.headerIcon);
				image.setImageDrawable(getContextItem().getIcon(this));
				TextView title = (TextView) layout.findViewById(android.R.id.title);
				title.setText(getContextItem().getName());
				menu.setHeaderView(layout);
			}
			catch (Exception e)
			{
				return;
			}

			ItemType li = getContextItem().getType();

			switch (li)
			{
				// Items tagged "Fave" get a remove-from-favourites entry instead of move and
				// add-to-favourites. The ids 3/4/14/23/26/27 and 5/6 match the cases in
				// onContextItemSelected.
				case FOLDER:
					menu.add(0, 3, 0, Strings.editFolder);
					menu.add(0, 4, 1, Strings.deleteFolder);
					if (!getContextItem().getTag().equals("Fave"))
					{
						menu.add(0, 14, 2, Strings.moveFolder);
					}
					menu.add(0, 23, 3, Strings.changeIcon);

					if (!getContextItem().getTag().equals("Fave"))
					{
						menu.add(0, 27, 5, Strings.addToFavourites);
					}

					if (getContextItem().getTag().equals("Fave"))
					{
						menu.add(0, 26, 4, Strings.removeFromFavourites);
					}

					break;

				case CARD:
					menu.add(0, 5, 0, Strings.editCard);
					menu.add(0, 6, 1, Strings.deleteCard);
					if (!getContextItem().getTag().equals("Fave"))
					{
						menu.add(0, 14, 2, Strings.moveCard);
					}
					menu.add(0, 23, 3, Strings.changeIcon);

					if (!getContextItem().getTag().equals("Fave"))
					{
						menu.add(0, 27, 4, Strings.addToFavourites);
					}

					if (getContextItem().getTag().equals("Fave"))
					{
						menu.add(0, 26, 4, Strings.removeFromFavourites);
					}

					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		exitPending = false;
		switch (item.getItemId())
		{
			case 3:
				showItemDialog(getString(Strings.editFolder), ItemType.FOLDER);
				break;
			case 4:
				confirmDelete();
				break;
			case 5:
				showItemDialog(getString(Strings.editCard), ItemType.CARD);
				break;
			case 6:
				confirmDelete();
				break;
			case 14:
				// Cutting only records the id and removes the row from the adapter; the database
				// row is unchanged until stopCutMode reparents it. cutState 0 keeps the cut alive
				// on other folder screens.
				AppState.cutItemId = getContextItem().getId();
				AppState.cutState = 0;
				((ItemAdapter) adapter).removeItem(getContextItem());
				adapter.notifyDataSetChanged();
				updateCutModeBar();
				break;
			case 23:
				ChangeIcon(null);
				break;
			case 26:
				// Favourite membership is just the "Fave" tag. The list is reloaded after saving
				// so the context menu options and the rows reflect the new tag.
				getContextItem().setTag("");
				ListItem.save(getContextItem());
				loadItems(folderId);
				break;
			case 27:
				getContextItem().setTag("Fave");
				ListItem.save(getContextItem());
				loadItems(folderId);
				break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		// No options menu is offered while a cut is pending or in the favourites view (-5).
		if (AppState.cutItemId != -1 || folderId == -5)
		{
			return false;
		}

		menu.clear();

		// License check
		if(!AppState.licenseChecked)
		{
			// Before the license has been checked, the full edition shows a notice and offers no
			// menu, while the other edition sends a broadcast and continues to build the menu.
			if(uk.co.zenlerix.kps.Helpers.AlarmHelper.shouldCheckLicense(this))
			{
				if(uk.co.zenlerix.kps.Helpers.AlarmHelper.isFullVersion(this))
				{
					uk.co.zenlerix.kps.Helpers.AlarmHelper.showLongToast(this, Strings.licenseNotice);
					return false;
				}
				else
				{
					Intent intent = new Intent();
					intent.setAction("uk.co.zenlerix.passwordsafe.ls");
					sendBroadcast(intent);
				}
			}
		}

		// Sort mode replaces the normal menu with save (17), alphabetical (18) and cancel (16).
		if (sortMode)
		{
			menu.add(0, 17, 0, Strings.saveSort).setIcon(android.R.drawable.ic_menu_sort_by_size);
			menu.add(0, 18, 1, Strings.alphaSort).setIcon(android.R.drawable.ic_menu_sort_alphabetically);
			menu.add(0, 16, 2, Strings.cancelSort).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
		else
		{
			// Dont show an upgrade button for the full or licensed version
			if( !uk.co.zenlerix.kps.Helpers.AlarmHelper.isFullVersion(this) && !AppState.licensed)
			{
				menu.add(0, 28, 0, Strings.upgrade).setIcon(Drawables.upgradeIcon);
			}

			menu.add(0, 2, 0, Strings.newFolder).setIcon(Drawables.newFolderIcon);
			menu.add(0, 7, 1, Strings.newCard).setIcon(Drawables.newCardIcon);
			menu.add(0, 8, 2, Strings.templates).setIcon(android.R.drawable.ic_menu_agenda);
			menu.add(0, 10, 3, Strings.backup).setIcon(Drawables.backupIcon);

			// Manual reordering is offered only when alphabetical sorting is off.
			if (!settings.isAlphaSort())
			{
				menu.add(0, 15, 4, Strings.reorder).setIcon(android.R.drawable.ic_menu_sort_by_size);
			}

			// Help appears either before or after Preferences, depending on the help-last setting;
			// exactly one of the two branches adds it.
			if (!settings.isHelpLast())
			{
				menu.add(0, 25, 5, Strings.help).setIcon(Drawables.helpIcon);
			}

			menu.add(0, 9, 6, Strings.preferences).setIcon(Drawables.preferencesIcon);

			if (settings.isHelpLast())
			{
				menu.add(0, 25, 7, Strings.help).setIcon(Drawables.helpIcon);
			}

			menu.add(0, 24, 8, Strings.about);
			menu.add(0, 19, 9, Strings.search);
			menu.add(0, 20, 10, Strings.customIcons);
			menu.add(0, 13, 11, Strings.changePassword);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		exitPending = false;
		switch (item.getItemId())
		{
			case 2:
				uk.co.zenlerix.kps.Helpers.AlarmHelper.logEvent("FolderMenu-NewFolder");
				// The new-folder dialog's OK and Cancel listeners receive the dialog and its input
				// field; addFolder is the static helper for creating the folder.
				Dialog newFolderDialog = new Dialog(this);
				newFolderDialog.setContentView(Layouts.folderDialog);
				newFolderDialog.setTitle(Strings.newFolder);
				EditText input = (EditText) newFolderDialog.findViewById(Ids.folderName);
				input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				input.selectAll();
				input.requestFocus();
				newFolderDialog.findViewById(Ids.okButton).setOnClickListener(new NewFolderOkListener(this, newFolderDialog, input));
				newFolderDialog.findViewById(Ids.cancelButton).setOnClickListener(new NewFolderCancelListener(this, input, newFolderDialog));
				if (settings.isAutoKeyboard())
				{
					newFolderDialog.setOnShowListener(new NewFolderShowListener(this, input));
				}
				newFolderDialog.show();
				break;

			case 7:
				uk.co.zenlerix.kps.Helpers.AlarmHelper.logEvent("FolderMenu-NewCard");
				 
				// Free, unlicensed copies cannot start a new card once the database reports that
				// the card limit has been reached.
				if(!uk.co.zenlerix.kps.Helpers.AlarmHelper.isFullVersion(this) && !AppState.licensed && !AppState.dbAdapter.canAddCard())
				{
					uk.co.zenlerix.kps.Helpers.AlarmHelper.showLongToast(this, Strings.cardLimitReached);
					break;
				}
				Dialog newCardDialog = new Dialog(this);
				newCardDialog.setContentView(Layouts.itemDialog);
				newCardDialog.setTitle(Strings.newCard);
				final EditText newCardName = (EditText) newCardDialog.findViewById(Ids.itemName);
				final AutoCompleteTextView newCardCategory = (AutoCompleteTextView) newCardDialog.findViewById(Ids.itemCategory);
				newCardName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				newCardCategory.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				newCardName.selectAll();
				newCardName.requestFocus();
				// The category field is shown only when grouping by category; its suggestions come
				// from the existing categories.
				if (settings.isGroupByCategory())
				{
					newCardCategory.setVisibility(View.VISIBLE);
					newCardCategory.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, ListItem.getCategories()));
				}
				else
				{
					newCardCategory.setVisibility(View.GONE);
				}
				newCardDialog.findViewById(Ids.okButton).setOnClickListener(new NewCardOkListener(this, newCardDialog, newCardName, newCardCategory));
				newCardDialog.findViewById(Ids.cancelButton).setOnClickListener(new NewCardCancelListener(this, newCardName, newCardDialog));
				if (settings.isAutoKeyboard())
				{
					newCardDialog.setOnShowListener(new NewCardShowListener(this, newCardName));
				}

				newCardDialog.show();

				break;

			case 8:
				uk.co.zenlerix.kps.Helpers.AlarmHelper.logEvent("FolderMenu-Templates");
				Intent listTemplates = new Intent(this, TemplateFolderItemList.class);
				listTemplates.putExtra("RootFolderID", folderId);
				startActivity(listTemplates);
				if (settings.isTransitionEnabled())
				{
					uk.co.zenlerix.kps.Helpers.AlarmHelper.applyTransition(this);
				}
				break;

			case 9:
				uk.co.zenlerix.kps.Helpers.AlarmHelper.logEvent("FolderMenu-Prefs");
				uk.co.zenlerix.kps.Helpers.AlarmHelper.openActivity(this, Preferences.class, false);
				if (settings.isTransitionEnabled())
				{
					uk.co.zenlerix.kps.Helpers.AlarmHelper.applyTransition(this);
				}
				break;

			case 10:
				uk.co.zenlerix.kps.Helpers.AlarmHelper.logEvent("FolderMenu-Backup");
				openBackup();
				break;

			case 13:
				uk.co.zenlerix.kps.Helpers.AlarmHelper.logEvent("FolderMenu-ChangePassword");
				uk.co.zenlerix.kps.Helpers.AlarmHelper.openActivity(this, ChangePassword.class, false);
				break;

			case 15:
				uk.co.zenlerix.kps.Helpers.AlarmHelper.logEvent("FolderMenu-StartSort");
				// Reloading after setting the flag lets populateList mark every item for drag
				// reordering.
				sortMode = true;
				loadItems(folderId);
				uk.co.zenlerix.kps.Helpers.AlarmHelper.showLongToast(this, Strings.sortInstructions);
				break;

			case 16:
				uk.co.zenlerix.kps.Helpers.AlarmHelper.logEvent("FolderMenu-CancelSort");
				sortMode = false;
				loadItems(folderId);
				break;

			case 17:
				uk.co.zenlerix.kps.Helpers.AlarmHelper.logEvent("FolderMenu-EndSort");
				sortMode = false;
				// The current adapter order is persisted before the reload. Case 18 first sorts
				// the adapter alphabetically, then saves that order.
				saveSortOrder();
				loadItems(folderId);
				break;

			case 18:
				uk.co.zenlerix.kps.Helpers.AlarmHelper.logEvent("FolderMenu-AlphaSort");
				((ItemAdapter) adapter).sortAlphabetically();
				sortMode = false;
				saveSortOrder();
				loadItems(folderId);
				break;

			case 19:
				// The menu entry shares the toggle logic of the search key.
				onSearchRequested();
				break;

			case 20:
				uk.co.zenlerix.kps.Helpers.AlarmHelper.logEvent("FolderMenu-CustomIcons");
				uk.co.zenlerix.kps.Helpers.AlarmHelper.openActivity(this, CustomIcons.class, false);
				break;

			case 24:
				uk.co.zenlerix.kps.Helpers.AlarmHelper.logEvent("FolderMenu-About");
				uk.co.zenlerix.kps.Helpers.AlarmHelper.openActivity(this, ZenlerixAboutDialog.class, false);
				if (settings.isTransitionEnabled())
				{
					uk.co.zenlerix.kps.Helpers.AlarmHelper.applyTransition(this);
				}
				break;

			case 25:
				uk.co.zenlerix.kps.Helpers.AlarmHelper.logEvent("FolderMenu-Help");
				
				if(uk.co.zenlerix.kps.Helpers.AlarmHelper.isFullVersion(this))
				{
					// The full edition opens the help page in a browser; the other edition shows
					// the built-in ImageViewer with the "Help" flag.
					uk.co.zenlerix.kps.Helpers.AlarmHelper.openUrl(this, getString(Strings.helpUrl));
				}
				else
				{
					Intent showHelp = new Intent(this, ImageViewer.class);
					showHelp.putExtra("Help", true);
					startActivity(showHelp);				
				}
				break;
				
			case 28:
				uk.co.zenlerix.kps.Helpers.AlarmHelper.logEvent("FolderMenu-Upgrade");
				uk.co.zenlerix.kps.Helpers.AlarmHelper.openUrl(this, "https://market.android.com/details?id=uk.co.zenlerix.passwordsafe");
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	public void ChangeIcon(View view)
	{
		// Each icon list click is handled by an IconClickListener that holds this activity and the
		// dialog.
		IconSelectDialog iconSelectDialog = new IconSelectDialog(this);
		iconSelectDialog.getWindow().setBackgroundDrawableResource(android.R.drawable.toast_frame);
		iconSelectDialog.getIconList().setOnItemClickListener(new IconClickListener(this, iconSelectDialog));
		iconSelectDialog.show();
	}

	// --------------------------------------------------------------------------
	// New Folder/Card

	static void addFolder(FolderItemList list, String name)
	{
		// Static so that dialog listener classes can call it. The sort order equals the current
		// adapter row count, group headers included, so the new folder sorts after existing rows.
		// After inserting, the list reloads and selects the new row.
		ListItem newItem = new ListItem();
		newItem.setKind(0);
		newItem.setName(name);
		newItem.setParentId(list.folderId);
		newItem.setType(ItemType.FOLDER);
		newItem.setTag("");
		newItem.setSortOrder(list.adapter.getCount());
		newItem.setCategory("");
		newItem.setId(ListItem.insert((DataItem) newItem));
		list.loadItems(list.folderId);
		int position = list.adapter.findPosition(newItem);
		list.getListView().setSelection(position);
	}

	static void addCard(FolderItemList list, String name, String category)
	{
		// Same steps as addFolder, but it creates a card and stores the given category, which
		// decides its group header when grouping is on.
		ListItem newItem = new ListItem();
		newItem.setKind(1);
		newItem.setName(name);
		newItem.setParentId(list.folderId);
		newItem.setType(ItemType.CARD);
		newItem.setTag("");
		newItem.setSortOrder(list.adapter.getCount());
		newItem.setCategory(category);
		newItem.setId(ListItem.insert((DataItem) newItem));
		list.loadItems(list.folderId);
		int position = list.adapter.findPosition(newItem);
		list.getListView().setSelection(position);
	}

	// --------------------------------------------------------------------------
	// Helper Methods

	private void openBackup()
	{
		uk.co.zenlerix.kps.Helpers.AlarmHelper.openActivity(this, Backup.class, false);
		if (settings.isTransitionEnabled())
		{
			uk.co.zenlerix.kps.Helpers.AlarmHelper.applyTransition(this);
		}
	}

	private void saveSortOrder()
	{
		// All rows are saved in one transaction, and row index i becomes sort order i. Example:
		// after dragging, rows [B, A, C] are saved with orders 0, 1 and 2.
		uk.co.zenlerix.kps.Helpers.AppState.dbAdapter.db.beginTransaction();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			ListItem li = (ListItem) adapter.getListItem(i);
			li.setSortOrder(i);
			ListItem.save(li);
		}
		uk.co.zenlerix.kps.Helpers.AppState.dbAdapter.db.setTransactionSuccessful();
		uk.co.zenlerix.kps.Helpers.AppState.dbAdapter.db.endTransaction();
	}

	// --------------------------------------------------------------------------
	// Each list item got a context item which gets initialised by onContextMenu
	// which in turn sets this
	private static int contextMenuPosition;

	final ListItem getContextItem()
	{
		// The item is looked up again on every call, so it reflects the adapter's contents at call
		// time rather than when the menu opened.
		return (ListItem) getListAdapter().getItem(contextMenuPosition);
	}

	// --------------------------------------------------------------------------

	private void openFolder(int menuFolder)
	{
		// Each folder opens as a new activity, and Back returns to the previous one.
		Intent intent = new Intent(getBaseContext(), FolderItemList.class);
		intent.putExtra("FolderID", menuFolder);
		startActivity(intent);
		if (settings.isTransitionEnabled())
		{
			uk.co.zenlerix.kps.Helpers.AlarmHelper.applyTransition(this);
		}
	}

	// --------------------------------------------------------------------------
	// Folder Searching

	static void runSearch(FolderItemList list, String term)
	{
		// Static entry point used by the search text watcher.
		list.openSearch(term);
	}

	private void openSearch(String Term)
	{
		exitPending = false;
		// An empty term shows the normal folder contents; any other term replaces the list with
		// ListItem.search results.
		if (Term.equals(""))
		{
			loadItems(folderId);
		}
		else
		{
			populateList(ListItem.search(Term));
		}
	}

	// --------------------------------------------------------------------------
	// Repopulate Folders

	private void loadItems(int menuFolder)
	{
		exitPending = false;
		// The list filter setting is applied when the items are read from the database.
		List<ListItem> tmpList = ListItem.getItems(menuFolder, settings.getListFilter());
		populateList(tmpList);
	}

	// --------------------------------------------------------------------------
	// List Builder

	private void populateList(List<ListItem> tmpList)
	{
		adapter.clear();
		try
		{
			// If the comparator throws, the list keeps the order it arrived in.
			Collections.sort(tmpList, new ItemComparator(settings.isFoldersFirst(), settings.isAlphaSort(), settings.isReverseSort(), settings.isGroupByCategory()));
		}
		catch (Exception e)
		{}

		// Starts as a placeholder so the first card compares against something other than "" and
		// gets a header.
		String lastGroupName = "_ZenlerixLastGroupName_";
		for (ListItem li : tmpList)
		{
			li.setSortMode(sortMode);
			String cardGroupName = "";
			// With grouping on, a header row is added whenever a card's category differs, ignoring
			// case, from the previous row's. Example: categories "Bank", "bank", "" give a "Bank"
			// header, then the uncategorised header. A non-card row resets the tracker to "", so a
			// card after a folder always starts a new header.
			if (li.getType() == ItemType.CARD && settings.isGroupByCategory())
			{
				cardGroupName = li.getCategory();
				if (cardGroupName.equals(""))
				{
					cardGroupName = getString(Strings.uncategorised);
				}

				if (!lastGroupName.equalsIgnoreCase(cardGroupName))
				{
					adapter.addItem(new ListItem(cardGroupName, li.getParentId(), li.isVisible()));
				}
			}
			lastGroupName = cardGroupName;

			// The pending cut item is left out, so it does not appear in any folder until it is
			// pasted or the cut is cancelled.
			if (AppState.cutItemId == -1)
			{
				adapter.addItem(li);
			}
			else
			{
				if (li.getId() != AppState.cutItemId)
				{
					adapter.addItem(li);
				}
			}
		}

		adapter.notifyDataSetChanged();
		// The list style is reapplied after every repopulation.
		uk.co.zenlerix.kps.Helpers.AlarmHelper.applyListStyle(getListView(), settings.getListStyle());
	}

	// --------------------------------------------------------------------------
	// Add Edit Folder/Card Dialog

	private void showItemDialog(String title, ItemType Type)
	{
		// Edits the current context item: the name and category are prefilled from it, and
		// EditItemOkListener receives the fields for updateContextItem.
		Dialog itemInputDialog = new Dialog(this);
		itemInputDialog.setContentView(Layouts.itemDialog);
		itemInputDialog.setTitle(title);
		final EditText newCardName = (EditText) itemInputDialog.findViewById(Ids.itemName);
		final AutoCompleteTextView newCardCategory = (AutoCompleteTextView) itemInputDialog.findViewById(Ids.itemCategory);
		newCardName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		newCardCategory.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

		// Folders never show the category field; cards show it only when grouping by category.
		if (Type == ItemType.CARD)
		{
			if (settings.isGroupByCategory())
			{
				newCardCategory.setVisibility(View.VISIBLE);
				newCardCategory.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, ListItem.getCategories()));
			}
			else
			{
				newCardCategory.setVisibility(View.GONE);
			}
			newCardName.setHint(Strings.cardNameHint);
		}
		else if (Type == ItemType.FOLDER)
		{
			newCardName.setHint(Strings.folderNameHint);
			newCardCategory.setVisibility(View.GONE);
		}

		if (settings.isAutoKeyboard())
		{
			itemInputDialog.setOnShowListener(new EditItemShowListener(this, newCardName));
		}

		newCardCategory.setText(getContextItem().getCategory());
		newCardName.setText(getContextItem().getName());
		newCardName.selectAll();
		newCardName.requestFocus();
		Button itemAddButton = (Button) itemInputDialog.findViewById(Ids.okButton);
		itemAddButton.setOnClickListener(new EditItemOkListener(this, itemInputDialog, newCardName, newCardCategory));
		Button itemCancelButton = (Button) itemInputDialog.findViewById(Ids.cancelButton);
		itemCancelButton.setOnClickListener(new EditItemCancelListener(this, itemInputDialog));
		itemInputDialog.show();
	}

	// Saves the edited name and category; reloads the list if the category changed
	static void updateContextItem(FolderItemList list, String name, String category)
	{
		// The old category is read before it is overwritten. A changed category needs a full
		// reload because group headers depend on it; otherwise a redraw is enough.
		String oldCategory = list.getContextItem().getCategory();
		list.getContextItem().setName(name);
		list.getContextItem().setCategory(category);
		ListItem.save(list.getContextItem());
		if (oldCategory.equals(category))
		{
			list.adapter.notifyDataSetChanged();
		}
		else
		{
			list.loadItems(list.folderId);
		}
	}

	// --------------------------------------------------------------------------
	// Delete Dialog

	private void confirmDelete()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The folder or card confirmation text is chosen by item type, and the item name is
		// inserted into it.
		String messageText = String.format(getContextItem().getType() == ItemType.FOLDER ? getString(Strings.deleteFolderConfirm) : getString(Strings.deleteCardConfirm), getContextItem().getName());
		// Not cancelable, so the dialog ends only through Yes or No.
		builder.setMessage(messageText).setCancelable(false);
		builder.setTitle(getContextItem().getName());
		builder.setIcon(Drawables.alertIcon);

		builder.setPositiveButton(Strings.yes, new DeleteConfirmListener(this));

		builder.setNegativeButton(Strings.no, new DeleteCancelListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}

	static void deleteContextItem(FolderItemList list)
	{
		// The item is deleted from the database first and then removed from the adapter. With
		// grouping on, the list is rebuilt so header rows match the remaining cards.
		list.getContextItem().delete();
		list.adapter.removeItem(list.getContextItem());
		if (list.settings.isGroupByCategory())
		{
			list.loadItems(list.folderId);
		}
		else
		{
			list.adapter.notifyDataSetChanged();
		}
	}

	// --------------------------------------------------------------------------
	// Cut Mode Buttons

	public void cancelCutMode(View view)
	{
		((LinearLayout) findViewById(Ids.cutModeBar)).setVisibility(View.GONE);
		// Cancelling only clears the cut state; the reload shows the item again in its unchanged
		// folder.
		AppState.cutItemId = -1;
		AppState.cutState = -1;
		loadItems(folderId);
	}

	public void stopCutMode(View view)
	{
		((LinearLayout) findViewById(Ids.cutModeBar)).setVisibility(View.GONE);
		// Pasting reparents the cut item into the folder shown on this screen, then clears the cut
		// state so populateList stops hiding it.
		ListItem li = ListItem.load(AppState.cutItemId);
		li.setParentId(folderId);
		ListItem.save(li);
		AppState.cutItemId = -1;
		AppState.cutState = -1;
		loadItems(folderId);
	}

	// --------------------------------------------------------------------------
	// Cut Mode Bar

	private void updateCutModeBar()
	{
		LinearLayout cutModePane = (LinearLayout) findViewById(Ids.cutModeBar);
		// Only cutState 0 keeps a cut alive; any other state clears the id as well, so the bar
		// shows only while a cut is pending.
		if (AppState.cutState != 0)
		{
			cutModePane.setVisibility(View.GONE);
			AppState.cutItemId = -1;
			AppState.cutState = -1;
		}

		if (AppState.cutItemId != -1)
		{
			cutModePane.setVisibility(View.VISIBLE);
		}
		else
		{
			cutModePane.setVisibility(View.GONE);
		}
	}

	// --------------------------------------------------------------------------

	/** User Sorting Listeners */
	private final DragListener dragListener = new FolderDropListener(this);
	private final RemoveListener swipeListener = new FolderRemoveListener(this);

	// --------------------------------------------------------------------------
	// Dropbox code

	private void startTask(TaskResult taskType)
	{
		// The host reports completion back through onTaskFinished because this activity is passed
		// as its callback.
		ScreenTaskHost dbxHost = new ScreenTaskHost(this);
		dbxHost.setup(taskType, "", this);
		dbxHost.launch();
	}

	@Override
	public final Context getContext()
	{
		return this.getBaseContext();
	}

	@Override
	public final void onTaskFinished(TaskResult taskType, Boolean success, String message)
	{
		// On success, both modes toast that the remote copy differs, and restore mode also opens
		// the Backup screen. Failures produce no message.
		switch (taskType)
		{
			case REVISIONCHECK:
			case RESTOREIFDIFFERENT:
				if (taskType == TaskResult.REVISIONCHECK & success)
				{
					uk.co.zenlerix.kps.Helpers.AlarmHelper.showLongToast(this, Strings.dropboxDifferent);
					break;
				}
				if (taskType == TaskResult.RESTOREIFDIFFERENT & success)
				{
					uk.co.zenlerix.kps.Helpers.AlarmHelper.showLongToast(this, Strings.dropboxDifferent);
					openBackup();
				}
				break;
		}
	}

	// --------------------------------------------------------------------------
	 @Override
	 public void onConfigurationChanged( Configuration _newConfig )
	 {

		 // Display settings are reapplied on each configuration change before default handling.
		 uk.co.zenlerix.kps.Helpers.AlarmHelper.applyDisplaySettings( this );
		 super.onConfigurationChanged( _newConfig );
	 }

}
