/*
 * Shows one card's fields as an editable list, for the card ID passed in the "num" argument.
 * onCreate reads the preference helpers, and onActivityCreated loads the card and its field items
 * into a SafeItemListAdapter. Clicks, context-menu actions and options-menu actions then open
 * dialogs or change items, writing them back through SafeItem. A sort mode lets rows be dragged or
 * swiped in a TouchListView and saves the resulting order in one database transaction. An
 * accelerometer listener, registered in initialiseShake and unregistered and re-registered in
 * onPause and onResume, toggles the adapter's shake state on a strong shake. The host activity is
 * cast to IFragDetailsHost throughout.
 */
package uk.co.zenlerix.kps.cardlist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import uk.co.zenlerix.kps.folderlist.SafeItem;
import uk.co.zenlerix.kps.folderlist.SafeItemComparator;
import uk.co.zenlerix.kps.folderlist.SafeItemListAdapter;
import uk.co.zenlerix.kps.helpers.Base64;
import uk.co.zenlerix.kps.helpers.ClipboardManager;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.TouchListView;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.enums.eFieldType;
import uk.co.zenlerix.kps.login.IceLoginActivity_;
import uk.co.zenlerix.kps.templatelist.TemplateItem;
import uk.co.zenlerix.passwordsafe.R;

public class fragCardDetails extends ListFragment {

	private View rootView;

	/**
	 * These ids serve as options-menu ids, context-menu ids and, for UseCameraImage, also as the
	 * camera request code, so they must stay distinct.
	 */
	private static final int AddFields = 1001;
	private static final int ChangeIcon = 1002;
	private static final int DeleteDetail = 1003;
	private static final int CreateTemplate = 1004;
	private static final int CancelSort = 1005;
	private static final int AlphaSort = 1006;
	private static final int StartSort = 1007;
	private static final int EndSort = 1008;
	private static final int COPYTOCLIP = 1009;
	private static final int CHANGETYPE = 1010;
	private static final int GeneratePassword = 1011;
	private static final int EditTitle = 1012;
	private static final int UseCameraImage = 1013;

	/**
	 * Stores the menuInfo of the last context menu built by this fragment; onContextItemSelected
	 * declines any selection carrying a different menuInfo object by returning false.
	 */
	private ContextMenu.ContextMenuInfo contextMenu;

	public fragCardDetails() {}

	public SafeItemListAdapter sla;
	private int CurrentCardID;
	public SafeItem CurrentItem;
	/**
	 * While true, list clicks and context menus do nothing and the options menu shows only the
	 * end, alphabetic and cancel sort actions.
	 */
	private Boolean _SortMode = false;
	/**
	 * This is the adapter item id of the row whose context menu was opened; SelectedItem reads the
	 * adapter at this value as a position.
	 */
	private int SelectedIndex;
	private EditItemDialog eid;
	private PasswordGeneratorDialog pwd;

	private PrefsHelper ph = null;
	private WalletPrefsHelper wp = null;

	private SensorManager sensor;
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity
	/**
	 * Holds the time in milliseconds of the last accepted shake and enforces a one-second gap
	 * between toggles.
	 */
	private Long LastShake;
	/**
	 * Holds the shake sensitivity preference plus 2, compared against the filtered acceleration;
	 * for example, a preference of 3 gives a threshold of 5.
	 */
	private int shakeSensitivity;

	/**
	 * The card ID travels in the arguments bundle so it survives re-creation of the fragment;
	 * onActivityCreated falls back to card 1 when no arguments exist.
	 */
	public static fragCardDetails newInstance(int CardID)  {
		fragCardDetails f = new fragCardDetails();

		Bundle args = new Bundle();
		args.putInt("num", CardID);
		f.setArguments(args);

		return f;
	}

	public IFragDetailsHost getParent() {
		return (IFragDetailsHost)getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (container == null) {
			// With no container, no view is inflated and rootView stays unset.
			return null;
		}
		rootView = inflater.inflate(R.layout.carditem, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Keeps this instance, with its adapter and current item, across configuration changes of
		// the activity.
		setRetainInstance(true);

		// Without an encryption key the user is sent to login and nothing below runs, so sla,
		// CurrentItem and sensor stay null.
		if (Encryption.Current == null) {Utils.ResetToLogin(getActivity());} else {
			// Re-open the database if we need to
			if (DataHelper.Current == null || !DataHelper.Current.db().isOpen()) {new DataHelper(getActivity().getApplicationContext(), ph.getWalletName(), true);}


			if (getArguments() != null) {CurrentCardID = getArguments().getInt("num");} else {CurrentCardID = 1;}
			// Populate the current item data
			CurrentItem = SafeItem.GetItem(CurrentCardID);

			registerForContextMenu(getListView());

			// Set up the TouchListView using a custom DropListener and RemoveListener
			TouchListView tlv = (TouchListView) getListView();
			// Only the adapter changes here. The database sees the new order when endSort or
			// alphaSort runs saveAll, and cancelSort throws it away by reloading.
			tlv.setDropListener(new TouchListView.DropListener() {
				public void drop(int from, int to) {
					SafeItem item = sla.getItem(from);
					sla.removeItem(item);
					sla.insertItem(item, to);
					sla.notifyDataSetChanged();
				}
			});
			// A swiped-away row is removed from the adapter only and is not deleted from the
			// database, so it reappears on the next RefreshData.
			tlv.setRemoveListener(new TouchListView.RemoveListener() {
				public void remove(int which) {
					sla.removeItem(sla.getItem(which));
					sla.notifyDataSetChanged();
				}
			});

			// The listeners above read sla only when they fire, so creating it after them is
			// enough.
			sla = new SafeItemListAdapter(getActivity());
			setListAdapter(sla);
			RefreshData();

			// If we had been sent here from somewhere else with an "edit title" request, perform that now
			if (getActivity().getIntent().getBooleanExtra("EditTitle", false))
			{
				ChangeName();
				// Removing the extra stops the rename dialog from reopening when this fragment is
				// set up again against the same intent.
				getActivity().getIntent().removeExtra("EditTitle");
			}

			// Start listening for shakes
			initialiseShake();
		}


	}

	@Override
	public void onPause() {
		// sensor is null when onActivityCreated sent the user to login, because initialiseShake
		// never ran.
		if (ph.getShakeMode() && sensor != null) {sensor.unregisterListener(mSensorListener);}
		super.onPause();
	}

	@Override
	public void onResume() {
		// sensor stays null when onActivityCreated sent the user back to login
		if (ph.getShakeMode() && sensor != null) {sensor.registerListener(mSensorListener, sensor.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);}

		// Re-open the database if we need to
		if (DataHelper.Current == null || !DataHelper.Current.db().isOpen()) {new DataHelper(getActivity().getApplicationContext(), ph.getWalletName(), true);}

		super.onResume();
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		// ph and wp must be set here because onActivityCreated, onPause, onResume and the menu
		// code all read them.
		ph = PrefsHelper.Current(getActivity().getApplicationContext());
		wp = WalletPrefsHelper.Current(getActivity().getApplicationContext());
		// Without this flag, onCreateOptionsMenu is never called and RefreshMenu never fills the
		// menu.
		setHasOptionsMenu(true);
	}


	// Initiate the arrayadapter with data from the database
	private void RefreshData()
	{
		List<SafeItem> items = SafeItem.GetItems(CurrentCardID, false);
		displayData(items);
	}

	private void displayData(List<SafeItem> items)
	{
		// Clearing first keeps a reload from duplicating rows.
		sla.clear();
		// Sort the items
		Collections.sort(items, new SafeItemComparator(true, wp.getAutoSortFields(), wp.getNaturalSortFields(), false));

		// The sort and shake flags are stamped on each item at load time, so a change of _SortMode
		// only shows after RefreshData rebuilds the list; this is why every sort action calls it.
		Boolean _ShakeMode = ph.getShakeMode();

		// Add each record to our list
		for (SafeItem it : items)
		{
			it.setSortMode(_SortMode);
			it.setShakeMode(_ShakeMode);
			sla.addItem(it);
		}
		sla.notifyDataSetChanged();

		Utils.Animate(getListView(), getActivity(), wp.getFieldAnimation());
	}


	private SafeItem SelectedItem()
	{
		return (SafeItem)getListAdapter().getItem(SelectedIndex);
	}

	// Check if we need to show a copy/paste option
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Saved before any check so that onContextItemSelected can match selections against this
		// exact menu.
		contextMenu = menuInfo;

		// No need for delete/copy in the login screen
		if (!(getActivity() instanceof IceLoginActivity_) && !_SortMode) {

			AdapterView.AdapterContextMenuInfo info;

			// A menu opened from a view that is not an adapter row gets no items.
			try {info = (AdapterView.AdapterContextMenuInfo) menuInfo;}
			catch (ClassCastException e) {return;}

			SelectedIndex = (int)getListAdapter().getItemId(info.position);
			menu.setQwertyMode(true);
			menu.setHeaderTitle(SelectedItem().getName());

			// Copy is offered only for types other than picture, checkbox, full date and
			// month-year, and only when the value is not empty.
			if (SelectedItem().getType()!= eFieldType.PICTURE & SelectedItem().getType() != eFieldType.CHECKBOX & SelectedItem().getType() != eFieldType.FULL_DATE & SelectedItem().getType() != eFieldType.MONTH_YEAR & !"".equals(SelectedItem().getValue())) {menu.add(0, COPYTOCLIP, 1, R.string.CopyToClip);}
			menu.add(0, DeleteDetail, 2, R.string.DeleteDetail);
			if (SelectedItem().getType()!= eFieldType.PICTURE & SelectedItem().getType() != eFieldType.CHECKBOX) {menu.add(0, CHANGETYPE, 3, R.string.ChangeType);}
			if (SelectedItem().getType() == eFieldType.TEXT) {menu.add(0, GeneratePassword, 4, R.string.pgGeneratePassword);}
			// The camera option shares order 2 with the delete entry.
			if (SelectedItem().getType() == eFieldType.PICTURE) {menu.add(0, UseCameraImage, 2, R.string.UseCameraImage);}
		}
	}


	// Check if we need to show an edit dialog
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The same guard as the context menu applies: no editing inside the login activity or
		// during sort mode.
		if (!(getActivity() instanceof IceLoginActivity_) && !_SortMode) {
			// Create, and show our edit dialog
			SafeItem itm = (SafeItem)getListAdapter().getItem(position);
			EditItem(itm);
		}
	}

	private void EditItem(SafeItem si) {
		eid = new EditItemDialog(this, si, sla, getActivity());
		final WindowManager.LayoutParams params = eid.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		eid.getWindow().setAttributes(params);

		// Picture fields show the stored bitmap, or the image icon when none exists, and a tap on
		// the image hands this dialog to the host's clickChangePicture.
		if (si.getType() == eFieldType.PICTURE) {
			final ImageView iv = (ImageView)eid.findViewById(R.id.EditImage);
			Bitmap newBitmap = si.forceGetPicture();
			if (newBitmap == null) {
				newBitmap = ((BitmapDrawable)Utils.GetIcon(getActivity(), "imageicon")).getBitmap();
			}
			iv.setImageBitmap(newBitmap);
			if (iv != null) {
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getParent().clickChangePicture(eid, v);
					}
				});
			}
		}

		// The final size is wrap content, built from a copy of the current attributes and applied
		// after show().
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(eid.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		eid.show();
		eid.getWindow().setAttributes(lp);
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Compares by identity, so a context selection that belongs to another fragment's menu is
		// left for that fragment.
		if (contextMenu != item.getMenuInfo()) return false;

		switch (item.getItemId()) {
		case DeleteDetail:
			DeleteCard();
			break;
		case COPYTOCLIP:
			CopytoClipboard();
			break;
		case CHANGETYPE:
			FragmentManager fm = getActivity().getSupportFragmentManager();
			// Reuses AddFieldDialog with mode 2 and the selected field, whereas addFields passes
			// mode 0 and the whole card.
			AddFieldDialog afdc = new AddFieldDialog(getActivity(), 2, SelectedItem(), sla);
			afdc.show(fm, "afdc");
			break;
		case GeneratePassword:
			GeneratePassword();
			break;
		case UseCameraImage:
			Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			// The menu id doubles as the request code, which onActivityResult checks.
			startActivityForResult(cameraIntent, UseCameraImage);
			break;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Utils.Log("CAM", String.valueOf(resultCode));
		// Cancelled captures and results without data leave the field unchanged.
		if(requestCode == UseCameraImage  && resultCode == Activity.RESULT_OK  && data != null)  {
			// Re-open the database if we need to
			if (DataHelper.Current == null || !DataHelper.Current.db().isOpen()) {DataHelper.Current = new DataHelper(getActivity().getApplicationContext(),PrefsHelper.Current(getActivity().getApplicationContext()).getWalletName(), true);}

			// Without an output URI, ACTION_IMAGE_CAPTURE returns a thumbnail bitmap in the "data"
			// extra. It is stored as Base64 PNG text, and the quality argument has no effect for
			// PNG.
			Bitmap photo = (Bitmap)data.getExtras().get("data");
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			photo.compress(Bitmap.CompressFormat.PNG,  100, baos);
			// SelectedIndex still points at the row whose context menu started the capture,
			// because only a new context menu changes it.
			SelectedItem().setValue(Base64.encode(baos.toByteArray()));
			SafeItem.UpdateItem(SelectedItem());
			sla.notifyDataSetChanged();
		}

	}

	private void GeneratePassword()
	{
		pwd = new PasswordGeneratorDialog(getActivity(), SelectedItem(), sla);
		final WindowManager.LayoutParams params = pwd.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		pwd.getWindow().setAttributes(params);
		pwd.show();
	}

	/**
	 * Any exception from setting the clip is ignored, so the user gets no notice of a failure.
	 */
	private void CopytoClipboard() {
		ClipboardManager clipboard = ClipboardManager.newInstance(getActivity().getApplication());
				try {
					clipboard.setText(SelectedItem().getValue());
				}
				catch (Exception e) {
				}			
	}

	private void DeleteCard() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// This deletes the selected field, not the card: the confirmation text is formatted with
		// the field's name.
		String msg = String.format(getString(R.string.ConfirmDeleteCard), SelectedItem().getName());
		builder.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The field is deleted from the database first, then from the adapter; both steps
				// read SelectedItem again at click time.
				SelectedItem().DeleteItem();
				sla.removeItem(SelectedItem());
				sla.notifyDataSetChanged();
			}
		})
		.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only build the menu when the host reports this fragment as visible

		IFragDetailsHost host = getParent();
		// With several pager pages alive at once, only the page the host reports as visible fills
		// the menu.
		if (host != null && host.isVisible(this)) { RefreshMenu(menu); }
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {


		switch (item.getItemId()) {
		case AddFields:
			addFields();
			break;
		case ChangeIcon:
			// Icon changes go to the host's folder list when it has one; otherwise the activity is
			// cast to CardItemCarousel.
			if (getParent().getFolderList() != null) {getParent().getFolderList().ChangeIcon(null);} else {((CardItemCarousel)getActivity()).ChangeIcon(null);}
			break;
		case CreateTemplate:
			CreateTemplate();
			break;
		case StartSort:
			startSort();
			break;
		case CancelSort:
			cancelSort();
			break;
		case AlphaSort:
			alphaSort();
			break;
		case EndSort:
			endSort();
			break;
		case EditTitle:
			ChangeName();
			break;
		}
		// Returns true for every id, including ids not handled above.
		return true;
	}

	public void addFields() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		AddFieldDialog afd = new AddFieldDialog(getActivity(), 0, CurrentItem, sla);
		afd.show(fm, "afd");		
	}

	private void CreateTemplate() {
		TemplateItem.createFromCard(CurrentCardID);
		Utils.showToastShort(getActivity(), R.string.TemplateCreated);
	}

	private void startSort() {
		_SortMode = true;
		// Invalidating the menu leads back to onCreateOptionsMenu, so RefreshMenu swaps in the
		// sort actions.
		getActivity().invalidateOptionsMenu();
		RefreshData();
	}

	private void endSort() {
		_SortMode = false;
		getActivity().invalidateOptionsMenu();
		saveAll();
		RefreshData();
	}

	/**
	 * Writes each row's adapter position as its sort value inside one transaction. For example,
	 * rows in the order B, C, A get the values 0, 1 and 2.
	 */
	private void saveAll() {
		DataHelper.Current.db().beginTransaction();
		for (int x = 0; x < sla.getCount(); x++) {
			SafeItem s = sla.getItem(x);
			s.setSort(x);
			SafeItem.UpdateItem(s);
		}
		DataHelper.Current.db().setTransactionSuccessful();
		DataHelper.Current.db().endTransaction();
	}

	private void cancelSort() {
		_SortMode = false;
		getActivity().invalidateOptionsMenu();
		// Reloading from the database discards any drags and swipes made in sort mode.
		RefreshData();
	}

	private void alphaSort() {
		// The adapter is sorted in memory first, then saveAll persists that order just as endSort
		// does.
		sla.SortAlpha();
		_SortMode = false;
		getActivity().invalidateOptionsMenu();
		saveAll();
		RefreshData();
	}

	@SuppressLint("NewApi")
	public void RefreshMenu(Menu menu) {
		// When the host has a toolbar, items go into the toolbar's own menu, replacing the menu
		// passed in, and toolbar clicks are routed to onOptionsItemSelected.
		Toolbar toolbar = getParent().getToolbar();

		if (toolbar != null) {
			toolbar.setContentInsetsAbsolute(0,0);
			menu = ((toolbar).getMenu());
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					return onOptionsItemSelected(menuItem);
				}
			});
		}

		// Cleared because this runs again on every menu invalidation.
		menu.clear();
		if (_SortMode) {
			MenuItem b;
			b = menu.add(0, EndSort, 0, R.string.EndSort);
			b.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			b.setIcon(R.drawable.ic_menu_sort_by_size);
			b = menu.add(0, AlphaSort, 1, R.string.AlphaSort);
			b.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			b.setIcon(R.drawable.ic_menu_sort_alphabetically);
			b = menu.add(0, CancelSort, 2, R.string.CancelSort);
			b.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			b.setIcon(R.drawable.ic_menu_close_clear_cancel);

		} else {
			MenuItem b;
			b = menu.add(0, AddFields, 1, R.string.AddField);
			b.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			b.setIcon(R.drawable.ic_menu_addfield);
			b = menu.add(0, ChangeIcon, 2, R.string.ChangeIcon);
			b.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			b.setIcon(R.drawable.ic_menu_happy);
			b = menu.add(0, EditTitle, 3, R.string.RenameCard);
			b.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			b.setIcon(R.drawable.ic_menu_edit);
			// Manual sorting is offered only while the wallet's auto-sort preference is off.
			if (!wp.getAutoSortFields()) {
				b = menu.add(0, StartSort, 4, R.string.Sort);
				b.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);					
				b.setIcon(R.drawable.ic_menu_sort_by_size);
			}
			b = menu.add(0, CreateTemplate, 5, R.string.CreateTemplate);
			b.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			b.setIcon(R.drawable.ic_menu_my_calendar);
		}

		if (toolbar != null) {
			// Force the first few action items to always show on the toolbar
			int size = menu.size();
			for (int i=0; i<size; i++) {
				MenuItem item = menu.getItem(i);
				// Every item added above requests SHOW_AS_ACTION_IF_ROOM, and there are at most
				// five of them, so on a toolbar each one is promoted to ALWAYS.
				if (i < 5 && ((MenuItemImpl) item).requestsActionButton()) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
			}
		}
	}

	private void ChangeName() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.carddialog);
		dialog.setTitle(R.string.RenameCard);
		final EditText text = (EditText)dialog.findViewById(R.id.cardName);
		AutoCompleteTextView grouptext = (AutoCompleteTextView)dialog.findViewById(R.id.groupName);
		// Capitalise each word
		text.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		grouptext.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

		// The group box is filled from existing group names only when the groups preference is on.
		if (wp.getShowGroups()) {
			grouptext.setVisibility(View.VISIBLE);
			ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, SafeItem.GetGroups());
			grouptext.setAdapter(arrAdapter);
		} else {
			grouptext.setVisibility(View.GONE);
		}

		text.setHint(R.string.CardName);
		grouptext.setText(CurrentItem.getGroupName());
		text.setText(CurrentItem.getName());
		text.selectAll();
		text.requestFocus();
		Button ok = (Button) dialog.findViewById(R.id.btn_ok);
		final fragCardDetails details = this;
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				String newName = text.getText().toString();
				// When the group box is hidden, it still holds the current group name set above,
				// so renaming keeps the group.
				String newGroup = grouptext.getText().toString();
				details.CurrentItem.setName(newName);
				details.CurrentItem.setGroupName(newGroup);
				SafeItem.UpdateItem(details.CurrentItem);
				// After the item is saved, the host is told the new name and group.
				details.getParent().SetNewName(newName, newGroup);
			}
		});
		Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		Utils.setSoftKeyboardShowHandler(text, dialog);
		dialog.show();
	}


	private void initialiseShake() {
		// The manager is fetched even when shake mode is off, so onPause and onResume can check
		// the preference each time.
		sensor = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		// Starting LastShake at now means no shake is accepted during the first second.
		LastShake = Calendar.getInstance().getTime().getTime();
		shakeSensitivity = ph.getShakeSensitivity() + 2;
		if (ph.getShakeMode()) {
			// set up the shake mode stuff
			sensor.registerListener(mSensorListener, sensor.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
			// The filter starts at rest, with both readings at standard gravity, so the first
			// event does not count as a jump.
			mAccel = 0.0f;
			mAccelCurrent = SensorManager.GRAVITY_EARTH;
			mAccelLast = SensorManager.GRAVITY_EARTH;
		}
	}


	private final SensorEventListener mSensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent se) {
			float x = se.values[0];
			float y = se.values[1];
			float z = se.values[2];
			mAccelLast = mAccelCurrent;
			// Takes the magnitude of the acceleration vector, which is about 9.81 at rest whatever
			// the phone's orientation.
			mAccelCurrent = (float) Math.sqrt((double) (x*x + y*y + z*z));
			float delta = mAccelCurrent - mAccelLast;
			// Each event keeps 90% of the old value and adds the change. At rest mAccel decays
			// toward 0, while a jump from 9.8 to 20 adds about 10.2, which passes a threshold of
			// 5.
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter

			if (mAccel > shakeSensitivity) {
				Long TimeLag = Calendar.getInstance().getTime().getTime() - LastShake;

				// The one-second gap stops a single shake from toggling several times.
				if ((TimeLag)>1000) {
					sla.toggleShake();
					sla.notifyDataSetChanged();
					try {
						// Any exception from Vibrate is ignored, so the toggle stands either way.
						Utils.Vibrate(getActivity().getApplicationContext());
					} catch (Exception e) {
					}
					LastShake = Calendar.getInstance().getTime().getTime();
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
}
