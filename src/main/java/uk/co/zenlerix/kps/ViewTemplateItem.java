/*
 * Lists the child cards of the card given by the CardID extra under a header with that card's icon
 * and name, and lets the user act on them. In normal mode a row tap opens a CardActionDialog, the
 * options menu opens the properties or icon dialogs or enters reorder mode, and a long press
 * offers deletion after confirmation. In reorder mode the menu instead saves the adapter's order,
 * sorts it alphabetically and saves, or discards the changes, with loadCards reloading from the
 * database after each. AppState holds this activity as current from create or resume until pause.
 */
package uk.co.zenlerix.kps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import uk.co.zenlerix.kps.Helpers.AlarmHelper;
import uk.co.zenlerix.kps.Helpers.AppState;
import uk.co.zenlerix.kps.Helpers.DragListener;
import uk.co.zenlerix.kps.Helpers.FontUtils;
import uk.co.zenlerix.kps.Helpers.RemoveListener;
import uk.co.zenlerix.kps.Helpers.TimeoutListActivity;
import uk.co.zenlerix.kps.Helpers.TouchListView;
import uk.co.zenlerix.kps.dialogs.CardPropertiesDialog;
import uk.co.zenlerix.kps.dialogs.IconPickerDialog;
import uk.co.zenlerix.kps.cards.Card;
import uk.co.zenlerix.kps.cards.CardActionDialog;
import uk.co.zenlerix.kps.cards.CardAdapter;
import uk.co.zenlerix.kps.cards.CardComparator;

public class ViewTemplateItem extends TimeoutListActivity {

	Card card;
	CardAdapter adapter;
	private int cardId;
	/**
	 * Shared mode flag: it decides which menu items appear and whether row taps and context menus
	 * act, and loadCards copies it onto every card.
	 */
	private Boolean reorderMode = false;
	private final DragListener dragListener = new CardDragListener(this);
	private final RemoveListener dropListener = new CardDropListener(this);

	public void onCreate(Bundle savedBundle) {
		AlarmHelper.beforeCreate(this);
		super.onCreate(savedBundle);
		setContentView(LayoutResources.g);

		AppState.setCurrentActivity(this);

		// -1 marks a missing extra; finish() then closes the screen without setting up the header,
		// list or adapter.
		cardId = getIntent().getIntExtra("CardID", -1);

		if (cardId == -1) {// invalid card
			finish();
		} else {
			card = Card.getById(cardId);
			
			ImageView img = (ImageView) findViewById(IdResources.am);
			img.setVisibility(View.GONE);
			
			img = (ImageView) findViewById(IdResources.u);
			img.setImageDrawable(card.getIcon(this));

			TextView txt = (TextView) findViewById(IdResources.q);
			txt.setText(card.getName());
			FontUtils.applyTitleFont(txt);

			registerForContextMenu(getListView());

			TouchListView lv = (TouchListView) getListView();
			lv.setDragListener(dragListener);
			lv.setRemoveListener(dropListener);
			lv.setDragParameters(55, IdResources.ag);

			AlarmHelper.afterCreate(this);

			// The adapter must exist before loadCards, which clears and refills it.
			adapter = new CardAdapter(this);
			setListAdapter(adapter);

			loadCards();
		}
	}

	public void onPause() {
		super.onPause();
		AppState.clearCurrentActivity();
	}

	public void onResume() {
		super.onResume();
		AppState.setCurrentActivity(this);
	}

	// repopulate the database list
	private void loadCards() {

		final List<Card> data = Card.getChildCards(cardId);
		// Clearing first lets loadCards run again after every mode change without duplicating
		// rows.
		adapter.clear();

		Collections.sort(data, new CardComparator(true, Settings.isAlphabeticalSort(),
				Settings.isSortDescending(), false));

		for (Card card : data) {
			// Cards learn the current mode only here, so a mode switch shows only after a reload.
			card.setReorderMode(reorderMode);
			adapter.addCard(card);
		}
		adapter.notifyDataSetChanged();
	}

	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		// Row taps do nothing while reordering.
		if (!reorderMode) {
			Card item = (Card) getListAdapter().getItem(position);

			CardActionDialog cad = new CardActionDialog(this, item, adapter,
					this);
			cad.getWindow().setBackgroundDrawableResource(
					android.R.drawable.toast_frame);

			WindowManager.LayoutParams lp = cad.getWindow().getAttributes();

			lp.width = WindowManager.LayoutParams.FILL_PARENT;
			cad.getWindow().setAttributes(lp);

			cad.show();
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it is prepared: ids 11, 9 and 8 (save, alphabetical sort,
		// cancel) while reordering, otherwise 2 and 3, plus 10 to enter reordering.
		menu.clear();

		if (reorderMode) {
			menu.add(Menu.NONE, 11, Menu.NONE, StringIds.L).setIcon(
					android.R.drawable.ic_menu_sort_by_size);
			menu.add(Menu.NONE, 9, 1, StringIds.d).setIcon(
					android.R.drawable.ic_menu_sort_alphabetically);
			menu.add(Menu.NONE, 8, 2, StringIds.k).setIcon(
					android.R.drawable.ic_menu_close_clear_cancel);
		} else {
			menu.add(Menu.NONE, 2, Menu.NONE, StringIds.b).setIcon(
					DrawableIds.k);
			menu.add(1, 3, Menu.NONE, StringIds.m).setIcon(DrawableIds.n);

			// Reordering is offered only when alphabetical sorting is off.
			if (Settings.isAlphabeticalSort() == false) {
				menu.add(2, 10, Menu.NONE, StringIds.aG).setIcon(
						android.R.drawable.ic_menu_sort_by_size);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 2:
			CardPropertiesDialog dialog = new CardPropertiesDialog(this, card,
					adapter, this);
			dialog.getWindow().setBackgroundDrawableResource(
					android.R.drawable.toast_frame);

			dialog.okButton
					.setOnClickListener(new CardDialogClickListener(this, dialog));

			dialog.show();
			break;
		case 3:
			// ChangeIcon ignores its View argument, so null is passed.
			ChangeIcon(null);
			break;
		case 9:
			// alphabetically sort
			adapter.sortAlphabetically();
			reorderMode = false;
			saveCardOrder();
			loadCards();
			break;
		case 10:// enter the reordering mode
			reorderMode = true;
			loadCards();
			AlarmHelper.showMessage(this, StringIds.ac);
			break;
		case 11:
			// exit reorder mode and save
			reorderMode = false;
			saveCardOrder();
			loadCards();
			break;
		case 8:
			// cancel reorder without saving
			reorderMode = false;
			// Nothing is saved, so reloading from Card.getChildCards restores the stored order and
			// drops any moves.
			loadCards();
			break;
		}
		// The superclass is called for every item, handled or not.
		return super.onOptionsItemSelected(item);
	}

	public void ChangeName(View v) {
		// update the name data
		final Dialog nameChange = new Dialog(this);
		nameChange.setContentView(LayoutResources.f);
		nameChange.setTitle(StringIds.aC);
		final EditText cardName = (EditText) nameChange
				.findViewById(IdResources.W);
		final EditText cardName2 = (EditText) nameChange
				.findViewById(IdResources.as);

		cardName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		cardName2.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

		// Only the description box's visibility depends on the setting; both fields are filled
		// either way.
		if (Settings.showDescriptions() == true) {
			cardName2.setVisibility(View.VISIBLE);
		} else {
			cardName2.setVisibility(View.GONE);
		}

		cardName.setHint(StringIds.aM);

		cardName2.setText(card.getDescription());
		cardName.setText(card.getName());
		// Selecting all before focusing lets a typed name replace the old one.
		cardName.selectAll();
		cardName.requestFocus();

		Button save = (Button) nameChange.findViewById(IdResources.V);
		save.setOnClickListener(new NameSaveListener(this, nameChange, cardName,
				cardName2));
		Button cancel = (Button) nameChange.findViewById(IdResources.U);
		cancel.setOnClickListener(new NameCancelListener(this, nameChange));

		nameChange.show();
	}

	public void ChangeIcon(View v) {
		final IconPickerDialog ipd = new IconPickerDialog(this);
		ipd.getWindow().setBackgroundDrawableResource(
				android.R.drawable.toast_frame);

		ipd.getIconGrid().setOnItemClickListener(
				new IconPickListener(this, ipd));

		ipd.show();
	}

	/**
	 * Gives each card its adapter index as sort order, so three cards get 0, 1 and 2; the saves
	 * share one transaction, which endTransaction commits because setTransactionSuccessful ran
	 * first.
	 */
	private void saveCardOrder() {
		AppState.dbHelper.db.beginTransaction();

		for (int i = 0; i < adapter.getCount(); i++) {
			Card o = adapter.getCard(i);
			o.setSortOrder(i);
			Card.save(o);
		}

		AppState.dbHelper.db.setTransactionSuccessful();
		AppState.dbHelper.db.endTransaction();
	}

	/*********************** context menu stuff ***********************/
	private int selectedPosition;

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// No context menu is built while reordering.
		if (!reorderMode) {
			AdapterView.AdapterContextMenuInfo info;
			try {
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			} catch (ClassCastException e) {
				// Menu info of another kind leaves the menu empty.
				return;
			}
			selectedPosition = (int) getListAdapter().getItemId(info.position);
			menu.setQwertyMode(true);
			menu.setHeaderTitle(getSelectedCard().getName());
			menu.add(Menu.NONE, 4, 1, StringIds.D);
		}
	}

	public boolean onContextItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case 4:
			// The dialog cannot be cancelled, so deletion waits on one of its two buttons.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
					.setMessage(
							String.format(getString(StringIds.r),
									getSelectedCard().getName()))
					.setCancelable(false)
					.setPositiveButton(StringIds.aV, new DeleteConfirmListener(this))
					.setNegativeButton(StringIds.aj, new DeleteCancelListener(this));
			AlertDialog alert = builder.create();
			alert.show();

			break;
		}
		return super.onContextItemSelected(menuItem);
	}

	// Get the card chosen for the context menu
	final Card getSelectedCard() {
		// Meaningful only after onCreateContextMenu has set selectedPosition.
		return (Card) getListAdapter().getItem(selectedPosition);
	}
}
