/*
 * Shows one template folder as a list of cards and sub folders, with a category header row before
 * each run of cards when categories are enabled. The folder id comes from the intent or the saved
 * bundle, and loadFolder feeds showItems, which rebuilds the adapter on resume, after a search
 * edit, and after a create, rename or paste. Tapping a folder opens another instance of this
 * activity for it, and tapping a card shows a yes/no prompt. Context menu actions and dialog
 * listeners act on getSelectedEntry, so the static selectedPosition must be set first. Cut and
 * paste go through the shared AppState.cutItemId and cutMode, so a cut started on one folder
 * screen can be pasted on another.
 */
package uk.co.zenlerix.kps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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
import uk.co.zenlerix.kps.Helpers.ItemType;
import uk.co.zenlerix.kps.Helpers.TimeoutListActivity;
import uk.co.zenlerix.kps.Swipe.CardItemCarousel;
import uk.co.zenlerix.kps.cards.Card;
import uk.co.zenlerix.kps.cards.CardAdapter;
import uk.co.zenlerix.kps.cards.CardComparator;
import uk.co.zenlerix.kps.dialogs.IconPickerDialog;
import uk.co.zenlerix.kps.items.ItemSource;
import uk.co.zenlerix.kps.items.ListItem;

public class TemplateFolderItemList extends TimeoutListActivity {

    /**
     * Static, so every instance of this screen shares it. It is the adapter index that
     * getSelectedEntry reads, and it is set by a row tap or a long press.
     */
    private static int selectedPosition;
    private EditText searchField;
    /**
     * folderId is the folder being listed and is 0 when the intent has no extra. rootFolderId is
     * only carried along: it is passed to sub folder screens and kept in the saved state.
     */
    int folderId = 0, rootFolderId = 0;
    CardAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        AlarmHelper.beforeCreate(this);

        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.item_list);
        AppState.setActivity(this);

        // A fresh launch reads the intent extras. A recreated activity reads the bundle from
        // onSaveInstanceState, which uses the key "CurrentFolderID" rather than "FolderID".
        if (savedInstanceState == null) {
            folderId = getIntent().getIntExtra("FolderID", 0);
            rootFolderId = getIntent().getIntExtra("RootFolderID", 0);
        } else {
            folderId = savedInstanceState.getInt("CurrentFolderID");
            rootFolderId = savedInstanceState.getInt("RootFolderID");
        }

        findViewById(IdResources.search_bar).setVisibility(View.GONE);
        findViewById(IdResources.list_container).setPadding(5, 5, 5, 5);

        searchField = (EditText) findViewById(IdResources.search_text);
        searchField.addTextChangedListener(new SearchTextWatcher(this));

        // Context menu on long press
        registerForContextMenu(getListView());

        AlarmHelper.afterCreate(this);
        // The adapter has to exist before loadFolder, because showItems clears and refills it.
        adapter = new CardAdapter(this);
        setListAdapter(adapter);

        loadFolder(folderId);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the setActivity call in onResume, so AppState holds this activity only while
        // it is in the foreground.
        AppState.clearActivity();

    }

    @Override
    public void onResume() {
        super.onResume();

        AppState.setActivity(this);

        findViewById(IdResources.search_bar).setVisibility(View.GONE);

        // The list is reloaded on every resume so that it matches the stored data whenever the
        // screen returns. updateCutModeBar then shows or hides the cut bar from the shared cut
        // state.
        loadFolder(folderId);
        updateCutModeBar();

        AlarmHelper.showKeyboard(searchField, false);

        // The search bar state is kept in Settings rather than in this activity, so a bar opened
        // on one folder screen is also shown by the next screen that resumes.
        if (Settings.isSearchVisible()) {
            findViewById(IdResources.search_bar).setVisibility(View.VISIBLE);
        } else {
            findViewById(IdResources.search_bar).setVisibility(View.GONE);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("CurrentFolderID", folderId);
        outState.putInt("RootFolderID", rootFolderId);
    }

    @Override
    public boolean onSearchRequested() {

        // Hiding the bar reloads the whole folder, which drops any search results, and hides the
        // keyboard. Showing it empties the text and focuses the field. In both cases the new state
        // is saved. Returning false means the system search UI is not started.
        if (findViewById(IdResources.search_bar).getVisibility() == View.VISIBLE) {
            findViewById(IdResources.search_bar).setVisibility(View.GONE);
            loadFolder(folderId);
            AlarmHelper.showKeyboard(searchField, false);
            Settings.setSearchVisible(false);
        } else {
            findViewById(IdResources.search_bar).setVisibility(View.VISIBLE);
            searchField.setText("");
            searchField.requestFocus();
            AlarmHelper.showKeyboard(searchField, true);
            Settings.setSearchVisible(true);
        }

        return false;
    }

    /**
     * Moves up one row and keeps recursing while the row it lands on is a group header or
     * disabled. It stops at row 0 even if that row is a header. Any exception, such as a null
     * selected item, silently ends the walk.
     */
    private void moveSelectionUp() {
        try {
            int position = this.getListView().getSelectedItemPosition();
            if (position != 0) {
                this.getListView().requestFocusFromTouch();

                this.getListView().setSelection(position - 1);
                ListItem li = (ListItem) this.getListView().getSelectedItem();

                if (li.getType() == ItemType.GROUP || !li.isEnabled()) {
                    moveSelectionUp();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Example: with nothing selected, the position is -1, so the first step selects row 0. After
     * that, each disabled row or header triggers one more recursive step down.
     */
    private void moveSelectionDown() {
        try {
            int position = this.getListView().getSelectedItemPosition();
            this.getListView().requestFocusFromTouch();
            this.getListView().setSelection(position + 1);
            ListItem li = (ListItem) this.getListView().getSelectedItem();

            if (li.getType() == ItemType.GROUP || !li.isEnabled()) {
                moveSelectionDown();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys move the selection and are reported as handled. Every other key goes to the
        // default handling.
        boolean stopKeys = true;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            moveSelectionDown();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            moveSelectionUp();
        } else {
            stopKeys = super.onKeyDown(keyCode, event);
        }

        return stopKeys;

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The matching key-up events are consumed as well, so that releasing a volume key is not
        // passed on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // Remember the entry for getSelectedEntry()
        selectedPosition = position;
        // Group header
        if (getSelectedEntry().getType() == ItemType.GROUP) {
            adapter.toggleGroup(getSelectedEntry());
            adapter.notifyDataSetChanged();
        }

        // node is a folder
        if (getSelectedEntry().getType() == ItemType.FOLDER) {

            // Open the sub folder
            int subFolderId = getSelectedEntry().getId();
            // Each sub folder opens as a new activity on the back stack, so Back returns to the
            // parent folder. rootFolderId is passed through unchanged.
            Intent myIntent = new Intent(getBaseContext(), TemplateFolderItemList.class);
            myIntent.putExtra("FolderID", subFolderId);
            myIntent.putExtra("RootFolderID", rootFolderId);
            startActivity(myIntent);
            if (Settings.animateTransitions()) {
                AlarmHelper.animateTransition(this);
            }

        }

        // node is a Card
        if (getSelectedEntry().getType() == ItemType.CARD) {

            // Not cancelable, so the prompt can only be closed with yes or no.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(StringIds.view_card_prompt)).setCancelable(false);

            builder.setTitle(getSelectedEntry().getName());
            builder.setIcon(AlarmHelper.getIcon(this, getSelectedEntry().getIconId()));
            builder.setPositiveButton(StringIds.button_yes, new ViewCardOkListener(this));
            builder.setNegativeButton(StringIds.button_no, new ViewCardCancelListener(this));
            AlertDialog alert = builder.create();
            alert.show();

        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo aMenuInfo;

        // On a standard view
        try {
            // Long presses that do not come from an adapter row carry a different info type and
            // get no menu.
            aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }

        // Store this so long click works
        selectedPosition = (int) this.getListAdapter().getItemId(aMenuInfo.position);

        menu.setQwertyMode(true);

        // If the header view cannot be built, the method returns before any items are added.
        try {

            LinearLayout head = (LinearLayout) this.getLayoutInflater().inflate(LayoutResources.menu_header, null);

            ((ImageView) head.findViewById(IdResources.header_icon))
                    .setImageDrawable(getSelectedEntry().getIconDrawable(this));
            ((TextView) head.findViewById(android.R.id.title))
                    .setText(getSelectedEntry().getName());
            menu.setHeaderView(head);

        } catch (Exception e) {
            return;
        }

        // Only cards and folders get items. Any other entry type gets a menu with nothing but its
        // header.
        switch (getSelectedEntry().getType()) {
            // Show the card Menu.
            case CARD:

                // These item ids are matched in onContextItemSelected. Cut (9) and change icon
                // (23) share the same id for cards and folders, while rename and delete have a
                // separate id for each type.
                menu.add(0, 4, 0, StringIds.view_card);
                menu.add(0, 5, 1, StringIds.rename_card);
                menu.add(0, 6, 2, StringIds.delete_card);
                menu.add(0, 9, 3, StringIds.cut_card);
                menu.add(0, 23, 4, StringIds.change_icon);

                break;

            // Show the folder Menu.
            case FOLDER:

                menu.add(0, 2, 0, StringIds.rename_folder);
                menu.add(0, 3, 1, StringIds.delete_folder);
                menu.add(0, 9, 2, StringIds.cut_folder);
                menu.add(0, 23, 3, StringIds.change_icon);

                break;

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Every case acts on getSelectedEntry, which onCreateContextMenu has just pointed at the
        // long-pressed row.
        switch (item.getItemId()) {
            case 2:
                showNameDialog(getString(StringIds.rename_folder), ItemType.FOLDER);
                break;

            case 3:
                confirmDelete();
                break;

            // The menu's view action opens ViewTemplateItem directly, without the prompt that a
            // plain tap shows.
            case 4:

                // node is a Card
                if (getSelectedEntry().getType() == ItemType.CARD) {

                    // Open the card
                    int cardId = getSelectedEntry().getId();
                    Intent myIntent = new Intent(getBaseContext(), ViewTemplateItem.class);
                    myIntent.putExtra("CardID", cardId);
                    startActivity(myIntent);
                    if (Settings.animateTransitions()) {
                        AlarmHelper.animateTransition(this);
                    }
                }
                break;

            case 5:
                showNameDialog(getString(StringIds.rename_card), ItemType.CARD);
                break;

            case 6:
                confirmDelete();
                break;

            // Cutting only marks the item. Nothing moves until stopCutMode pastes it. cutMode 1
            // means a cut is pending, and -1 together with a cutItemId of -1 means there is none.
            case 9:
                AppState.cutItemId = getSelectedEntry().getId();
                AppState.cutMode = 1;
                adapter.setCutItem(getSelectedEntry());
                adapter.notifyDataSetChanged();
                updateCutModeBar();
                break;

            case 23:
                ChangeIcon(null);
                break;

        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is rebuilt every time it is shown, and clearing it first prevents duplicate
        // entries. Ids 7, 8 and 19 are handled in onOptionsItemSelected.
        menu.clear();

        menu.add(Menu.NONE, 8, Menu.NONE, StringIds.new_folder)
                .setIcon(DrawableIds.ic_new_folder);

        menu.add(Menu.NONE, 7, 1, StringIds.new_card)
                .setIcon(DrawableIds.ic_new_card);

        menu.add(Menu.NONE, 19, 10, StringIds.search)
                .setIcon(android.R.drawable.ic_menu_search);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case 7:

                // New card dialog. The OK listener receives both the name field and the category
                // field, even when the category field is hidden.
                Dialog dialog1 = new Dialog(this);
                dialog1.setContentView(LayoutResources.name_dialog);
                dialog1.setTitle(StringIds.new_card);

                EditText editName1 = (EditText) dialog1.findViewById(IdResources.edit_name);
                AutoCompleteTextView editTextCat1 = (AutoCompleteTextView) dialog1.findViewById(IdResources.edit_category);

                editName1.setHint(StringIds.new_card_hint);

                editName1.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                editTextCat1.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

                editName1.selectAll();
                editName1.requestFocus();

                // The category field and its autocomplete list from ListItem.getCategories appear
                // only when categories are enabled.
                if (Settings.useCategories()) {
                    editTextCat1.setVisibility(View.VISIBLE);
                    ArrayAdapter<String> catList = new ArrayAdapter<String>(this,
                            android.R.layout.simple_dropdown_item_1line, ListItem.getCategories());
                    editTextCat1.setAdapter(catList);
                } else {
                    editTextCat1.setVisibility(View.GONE);
                }

                View bOK1 = dialog1.findViewById(IdResources.button_ok);
                bOK1.setOnClickListener(new NewCardOkListener(this, dialog1, editName1, editTextCat1));

                View bCancel1 = dialog1.findViewById(IdResources.button_cancel);
                bCancel1.setOnClickListener(new NewCardCancelListener(this, editName1, dialog1));

                // The show listener is attached only when automatic keyboard display is turned on.
                if (Settings.autoShowKeyboard()) {
                    dialog1.setOnShowListener(new NewCardShowListener(this, editName1));
                }

                dialog1.show();
                break;

            case 8:

                Dialog dialog2 = new Dialog(this);
                dialog2.setContentView(LayoutResources.folder_dialog);
                dialog2.setTitle(StringIds.new_folder);

                EditText editFolder = (EditText) dialog2.findViewById(IdResources.edit_folder_name);

                editFolder.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                editFolder.selectAll();
                editFolder.requestFocus();

                if (Settings.autoShowKeyboard()) {
                    dialog2.setOnShowListener(new NewFolderShowListener(this, editFolder));
                }

                View bSaveFolder = dialog2.findViewById(IdResources.button_ok);
                bSaveFolder.setOnClickListener(new NewFolderOkListener(this, dialog2, editFolder));

                View bCancelFolder = dialog2.findViewById(IdResources.button_cancel);
                bCancelFolder.setOnClickListener(new NewFolderCancelListener(this, editFolder, dialog2));

                dialog2.show();

                break;

            case 19:
                onSearchRequested();

                break;

        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Takes a View so that it can serve as a layout click handler; the context menu passes null.
     * An icon chosen in the grid is handled by IconSelectedListener.
     */
    public void ChangeIcon(View view) {

        IconPickerDialog pickIcon = new IconPickerDialog(this);

        pickIcon.getWindow().setBackgroundDrawableResource(android.R.drawable.toast_frame);

        pickIcon.getIconGrid().setOnItemClickListener(new IconSelectedListener(this, pickIcon));
        pickIcon.show();

    }

    /**
     * The sort order is the adapter's row count, and that count includes header rows. Example:
     * three cards in two categories give five rows, so the new card gets sort order 5. The stored
     * id is set on the card before the reload so that findPosition can locate and select its row.
     */
    void createCard(String name, String category) {
        Card card = new Card();
        card.setTypeId(1);
        card.setName(name);
        card.setFolderId(folderId);
        card.setType(ItemType.CARD);
        card.setSortOrder(adapter.getCount());
        card.setCategory(category);
        card.setId(Card.insert((ItemSource) card));
        loadFolder(folderId);
        int position = adapter.findPosition(card);
        getListView().setSelection(position);
    }

    /**
     * Reads whatever row is now at the static index. It is only correct while the list has not
     * been rebuilt since the selection was made.
     */
    final Card getSelectedEntry() {
        return (Card) this.getListAdapter().getItem(selectedPosition);
    }

    /**
     * Opens the carousel with exactly one card. editTitle is passed through as the "EditTitle"
     * extra.
     */
    void openCard(int cardId, Boolean editTitle) {
        Intent myIntent = new Intent(getBaseContext(), CardItemCarousel.class);
        myIntent.putExtra("Card1", cardId);
        myIntent.putExtra("EditTitle", editTitle);
        myIntent.putExtra("CardCount", 1);
        startActivity(myIntent);
        if (Settings.animateTransitions()) {
            AlarmHelper.animateTransition(this);
        }
    }

    /**
     * Empty text brings back the current folder. Otherwise Card.search is given only the text, not
     * folderId.
     */
    void filterItems(String text) {
        if (text.equals("")) {
            loadFolder(folderId);
        } else {
            showItems(Card.search(text));
        }
    }

    void loadFolder(Integer folderId) {

        showItems(Card.getFolderItems(folderId));

    }


    /**
     * Sorts the given list in place, then adds a header row whenever a card's category differs,
     * ignoring case, from that of the row before it. The sentinel start value ensures the first
     * card always gets a header. Folders set the last group to "". Example: categories Home, home,
     * Work produce header Home, two cards, header Work, one card.
     */
    private void showItems(List<Card> entries) {
        adapter.clear();

        // The grouping below depends on this sort placing cards of one category next to each
        // other. If they are not adjacent, the same category gets more than one header.
        Collections.sort(entries, new CardComparator(true, true, true, Settings.useCategories()));

        String LastGroupName = "_ZenlerixLastGroupName_";

        for (Card e : entries) {

            String groupName = "";

            if (e.getType() == ItemType.CARD && Settings.useCategories()) {
                groupName = e.getCategory();

                if (groupName.equals(""))
                    groupName = getString(StringIds.uncategorised);

                if (!LastGroupName.equalsIgnoreCase(groupName)) {
                    // The header takes its folder id and enabled flag from the first card in its
                    // group.
                    adapter.addItem(new Card(groupName, e.getFolderId(), e.isEnabled()));
                }

            }

            LastGroupName = groupName;

            adapter.addItem(e);


        }

        adapter.notifyDataSetChanged();

    }

    /**
     * Rename dialog, prefilled from the selected entry. The category field is shown only for cards
     * when categories are enabled.
     */
    private void showNameDialog(String title, ItemType type) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(LayoutResources.name_dialog);
        dialog.setTitle(title);

        EditText editName = (EditText) dialog.findViewById(IdResources.edit_name);
        AutoCompleteTextView editTextCat = (AutoCompleteTextView) dialog.findViewById(IdResources.edit_category);

        editName.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        editTextCat.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        if (type == ItemType.CARD) {
            if (Settings.useCategories()) {
                editTextCat.setVisibility(View.VISIBLE);
                ArrayAdapter<String> catList = new ArrayAdapter<String>(this,
                        android.R.layout.simple_dropdown_item_1line, ListItem.getCategories());
                editTextCat.setAdapter(catList);
            } else {
                editTextCat.setVisibility(View.GONE);
            }

            editName.setHint(StringIds.card_name_hint);
        } else if (type == ItemType.FOLDER) {
            editName.setHint(StringIds.folder_name_hint);
            editTextCat.setVisibility(View.GONE);
        }

        // The category field is filled even when hidden, so for a folder it still holds the
        // folder's current category.
        editTextCat.setText(getSelectedEntry().getCategory());
        editName.setText(getSelectedEntry().getName());
        editName.selectAll();
        editName.requestFocus();

        Button bOK = (Button) dialog.findViewById(IdResources.button_ok);
        bOK.setOnClickListener(new NameDialogOkListener(this, dialog, editName, editTextCat));

        Button bCancel = (Button) dialog.findViewById(IdResources.button_cancel);
        bCancel.setOnClickListener(new NameDialogCancelListener(this, dialog));

        if (Settings.autoShowKeyboard()) {
            dialog.setOnShowListener(new NameDialogShowListener(this, editName));
        }

        dialog.show();
    }

    /**
     * Headers are derived only in showItems. A new category therefore needs a full reload, while
     * an unchanged one needs only a redraw. The comparison is case-sensitive, so a change of case
     * alone also causes a reload.
     */
    void renameSelected(String name, String category) {
        String oldCategory = getSelectedEntry().getCategory();
        getSelectedEntry().setName(name);
        getSelectedEntry().setCategory(category);
        Card.update(getSelectedEntry());
        // A changed category moves the entry to another group
        if (oldCategory.equals(category)) {
            adapter.notifyDataSetChanged();
        } else {
            loadFolder(folderId);
        }
    }

    private void confirmDelete() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = getSelectedEntry().getType() == ItemType.FOLDER
                ? getString(StringIds.confirm_delete_folder)
                : getString(StringIds.confirm_delete_card);
        // The confirmation string is used as a format pattern, with the entry name as its
        // argument.
        builder.setMessage(String.format(message,
                getSelectedEntry().getName()))
                .setCancelable(false);
        builder.setTitle(getSelectedEntry().getName());
        builder.setIcon(DrawableIds.ic_delete);
        builder.setPositiveButton(StringIds.button_yes, new ConfirmDeleteListener(this));

        builder.setNegativeButton(StringIds.button_no, new DeleteCancelListener(this));
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * typeId 0 marks a folder, where createCard uses 1. An empty category means showItems gives
     * folders no header. As with cards, the sort order counts header rows, and the new row is
     * selected after the reload.
     */
    void createFolder(String name) {
        Card folder = new Card();
        folder.setTypeId(0);
        folder.setName(name);
        folder.setFolderId(folderId);
        folder.setType(ItemType.FOLDER);
        Card.prepareNewFolder();
        folder.setSortOrder(adapter.getCount());
        folder.setCategory("");
        folder.setId(Card.insert((ItemSource) folder));
        loadFolder(folderId);
        int position = adapter.findPosition(folder);
        getListView().setSelection(position);
    }

    /**
     * Abandons the cut by resetting the shared state and reloading the list, without moving
     * anything.
     */
    public void cancelCutMode(View view) {
        ((LinearLayout) findViewById(IdResources.cut_bar)).setVisibility(View.GONE);
        AppState.cutItemId = -1;
        AppState.cutMode = -1;
        loadFolder(folderId);
    }

    /**
     * Pastes the cut item into the folder shown on this screen, then clears the cut state. A
     * folder is not pasted into itself or one of its own sub folders; its cut stays pending.
     */
    public void stopCutMode(View view) {
        // Walks from the shown folder up through its parent ids until it reaches an id of 0 or
        // below. Example: with folder 5 cut and folder 9 shown, where 9's parent is 5, the walk
        // visits 9 and then 5 and returns. In that case the bar stays visible and the cut stays
        // pending.
        for (int f = folderId; f > 0; f = Card.load(f).getFolderId())
            if (f == AppState.cutItemId) return;
        ((LinearLayout) findViewById(IdResources.cut_bar)).setVisibility(View.GONE);
        // Only the parent id changes. The item keeps its sort order from the old folder.
        Card toMove = Card.load(AppState.cutItemId);
        toMove.setFolderId(folderId);
        Card.update(toMove);
        AppState.cutItemId = -1;
        AppState.cutMode = -1;
        loadFolder(folderId);
    }

    /**
     * Any state other than cutMode 1 is reset to no cut. After that, the bar is shown exactly when
     * a cut item id is set. Example: a cut started on another folder screen leaves cutMode at 1,
     * so the bar appears when this screen resumes and a paste targets this folder.
     */
    private void updateCutModeBar() {

        LinearLayout cutModeMenu = (LinearLayout) findViewById(IdResources.cut_bar);

        if (AppState.cutMode != 1) {
            cutModeMenu.setVisibility(View.GONE);
            // Reset the cut state unless a cut is in progress
            AppState.cutItemId = -1;
            AppState.cutMode = -1;
        }

        if (AppState.cutItemId != -1) {
            cutModeMenu.setVisibility(View.VISIBLE);
        } else {
            cutModeMenu.setVisibility(View.GONE);
        }

    }
}
