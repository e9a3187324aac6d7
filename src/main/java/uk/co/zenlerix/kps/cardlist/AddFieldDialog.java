/*
 * A dialog lists field types and acts on the one the user taps, in one of three modes chosen by
 * the Type given to the constructor. Mode 0 adds a new SafeItem field to a card, mode 1 adds a
 * TemplateItem field to a template, and mode 2 changes the type of an existing item. The
 * constructor stores the context, the item and the caller's list adapter. onCreateView then builds
 * the list through ProcessDialog. The adding modes offer only the types enabled in PrefsHelper,
 * insert the new item into storage and append it to the caller's adapter. The change mode converts
 * date values, saves the item and closes. The click handlers cast itemListAdapter, so it must be a
 * SafeItemListAdapter in modes 0 and 2 and a TemplateItemListAdapter in mode 1.
 */
package uk.co.zenlerix.kps.cardlist;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import uk.co.zenlerix.kps.folderlist.IsafeItem;
import uk.co.zenlerix.kps.folderlist.SafeItem;
import uk.co.zenlerix.kps.folderlist.SafeItemListAdapter;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.enums.eFieldType;
import uk.co.zenlerix.kps.templatelist.TemplateItem;
import uk.co.zenlerix.kps.templatelist.TemplateItemListAdapter;
import uk.co.zenlerix.passwordsafe.R;

public class AddFieldDialog extends DialogFragment {

    public eFieldType[] _Items;
    /**
     * Selects the mode: 0 card, 1 template, 2 change type; any other value builds no list and
     * wires only the close button.
     */
    private int Type;
    private Context context;
    /**
     * In modes 0 and 1 this is the parent whose ID each new field receives; in mode 2 it is the
     * item whose type is changed.
     */
    private IsafeItem safeItem;
    /**
     * The caller's list adapter; its count gives the sort position of new fields, and it is
     * notified after each change.
     */
    private ListAdapter itemListAdapter;
    private FieldTypeListAdapter fieldAdapter;
    public ListView listView;

    // Create the view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {

        View view = inflater.inflate(R.layout.itemtypelist, container);
        // Recreated by the system (rotation, restore), the dialog has lost the item and list it
        // was given, so it closes
        if (safeItem == null) {
            setShowsDialog(false);
            dismiss();
        } else
            ProcessDialog(view);

        return view;

    }

    // The system recreates a shown dialog through this constructor
    public AddFieldDialog() {
    }

    /**
     * Reads the theme's CDialog attribute to style the dialog; getResourceId returns 0 when the
     * theme does not define it.
     */
    public AddFieldDialog(Context context, int Type, IsafeItem _s, ListAdapter itemListAdapter) {

        // Theme Parsing
        int[] attsToRetrieve = new int[]{R.attr.CDialog};
        TypedArray ta = context.obtainStyledAttributes(attsToRetrieve);

        int T = ta.getResourceId(0, 0);
        ta.recycle();

        // Only mode 2 keeps a title bar, so the title set in SetupChangeType is shown; the adding
        // modes have none.
        if (Type == 2)
            setStyle(STYLE_NORMAL, T);
        else
            setStyle(STYLE_NO_TITLE, T);

        this.Type = Type;
        this.context = context;
        this.safeItem = _s;
        this.itemListAdapter = itemListAdapter;
    }


    /**
     * Dispatches on Type to fill the list, then wires the close button in every mode, although
     * mode 2 hides that button.
     */
    private void ProcessDialog(View v) {

        switch (Type) {
            case 0:
                SetupCard(v);
                break;
            case 1:
                SetupTemplate(v);
                break;
            case 2:
                SetupChangeType(v);
                break;
        }

        Button btnClose = (Button) v.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
    }

    private void SetupChangeType(View v) {
        getDialog().setTitle(R.string.ChangeType);
        listView = (ListView) v.findViewById(android.R.id.list);
        fieldAdapter = new FieldTypeListAdapter(context);
        listView.setAdapter(fieldAdapter);

        // Held final so the click handler can compare the old type with the chosen one after the
        // item's type has been changed.
        final eFieldType currentType = this.safeItem.getType();

        // Hide unused controls
        v.findViewById(R.id.View01).setVisibility(View.GONE);
        v.findViewById(R.id.HelpText).setVisibility(View.GONE);
        v.findViewById(R.id.btnClose).setVisibility(View.GONE);

        // Offer every type except the current one
        if (currentType != eFieldType.TEXT)
            fieldAdapter.addItem(eFieldType.TEXT);

        if (currentType != eFieldType.GENERAL_NUMBER)
            fieldAdapter.addItem(eFieldType.GENERAL_NUMBER);

        if (currentType != eFieldType.PHONE_NUMBER)
            fieldAdapter.addItem(eFieldType.PHONE_NUMBER);

        if (currentType != eFieldType.FULL_DATE)
            fieldAdapter.addItem(eFieldType.FULL_DATE);

        if (currentType != eFieldType.MONTH_YEAR)
            fieldAdapter.addItem(eFieldType.MONTH_YEAR);

        if (currentType != eFieldType.EMAIL_ADDRESS)
            fieldAdapter.addItem(eFieldType.EMAIL_ADDRESS);

        if (currentType != eFieldType.WEB_SITE)
            fieldAdapter.addItem(eFieldType.WEB_SITE);


        // Only the seven basic types above are offered here; PICTURE, CHECKBOX and ALARM are never
        // offered when changing a type.
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View v, int position, long id) {

                // The list's adapter holds eFieldType values, so the tapped row casts straight to
                // the new type.
                eFieldType ft = (eFieldType) listView.getItemAtPosition(position);

                // Date types store epoch milliseconds as text, so a switch from a non-date type to
                // a date type replaces the old text with the current time.
                if ((ft == eFieldType.MONTH_YEAR || ft == eFieldType.FULL_DATE)
                        && (currentType != eFieldType.FULL_DATE && currentType != eFieldType.MONTH_YEAR))
                    safeItem.setValue(String.valueOf(new Date().getTime()));

                // A switch from a date type to a non-date type formats the stored milliseconds as
                // a locale long date; Long.parseLong throws if the value is not a number.
                // Switching between the two date types runs neither branch and keeps the value.
                if ((ft != eFieldType.MONTH_YEAR && ft != eFieldType.FULL_DATE) && (currentType == eFieldType.FULL_DATE || currentType == eFieldType.MONTH_YEAR)) {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(Long.parseLong(safeItem.getValue()));
                    DateFormat df = android.text.format.DateFormat.getLongDateFormat(context);
                    safeItem.setValue(df.format(c.getTime()));
                }
                // Change Type
                safeItem.setType(ft);

                // Save the item
                SafeItem.UpdateItem((SafeItem) safeItem);
                ((SafeItemListAdapter) itemListAdapter).notifyDataSetChanged();
                // A change mode dialog closes after one choice, unlike the adding modes, which
                // stay open.
                getDialog().dismiss();
            }

        });
    }

    private void SetupTemplate(View v) {
        listView = (ListView) v.findViewById(android.R.id.list);
        fieldAdapter = new FieldTypeListAdapter(context);
        listView.setAdapter(fieldAdapter);

        // addItems looks up the same list and sets a new adapter of its own, so the adapter
        // created just above is replaced.
        addItems(v);

        listView.setItemsCanFocus(false);
        // No row stays checked and the dialog stays open, so several fields can be added in a row.
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View v, int position, long id) {

                eFieldType ft = (eFieldType) listView.getItemAtPosition(position);

                TemplateItem s = new TemplateItem();

                s.setImageId(0);
                s.setName(ft.getFileTypeName(context));
                s.setParent(safeItem.getID());
                // New fields go to the end of the list; with 3 existing fields the new one gets
                // sort 3.
                s.setSort(itemListAdapter.getCount());
                s.setType(ft);
                s.setUID(UUID.randomUUID().toString());
                s.setTrashed(false);
                s.setCreated(Calendar.getInstance().getTimeInMillis());
                s.setModified(s.getCreated());

                // Save ID
                s.setID(TemplateItem.insertItem(s));

                // Update List
                TemplateItemListAdapter la = (TemplateItemListAdapter) itemListAdapter;
                la.addItem(s);
                la.notifyDataSetChanged();

                // The confirmation toast appears only when expert mode is off.
                if (!WalletPrefsHelper.Current(context).getExpertMode()) {
                    Utils.showToastShort(context, String.format(context.getString(R.string.FieldAdded), s.getName()));
                }
            }

        });
    }

    private void SetupCard(View v) {
        listView = (ListView) v.findViewById(android.R.id.list);
        fieldAdapter = new FieldTypeListAdapter(context);
        listView.setAdapter(fieldAdapter);

        addItems(v);

        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View v, int position, long id) {

                eFieldType ft = (eFieldType) listView.getItemAtPosition(position);

                SafeItem s = new SafeItem();

                s.setImageId(0);
                s.setName(ft.getFileTypeName(context));
                s.setParent(safeItem.getID());
                s.setSort(itemListAdapter.getCount());
                s.setType(ft);
                s.setUID(UUID.randomUUID().toString());
                s.setTrashed(false);
                s.setCreated(Calendar.getInstance().getTimeInMillis());
                // The block below gives each new card field a starting value by type: date types
                // get the current epoch milliseconds, PICTURE the literal "{IMG}", ALARM "0", and
                // every other type an empty string.
                s.setModified(s.getCreated());

                //Set Creation Date @ Now
                if (ft == eFieldType.FULL_DATE || ft == eFieldType.MONTH_YEAR)
                    s.setValue(String.valueOf(new Date().getTime()));

                else if (ft == eFieldType.PICTURE)
                    s.setValue("{IMG}");

                else if (ft == eFieldType.ALARM)
                    s.setValue("0");

                else
                    s.setValue("");

                // Save ID
                s.setID(SafeItem.insertItem(s));

                // Update List
                SafeItemListAdapter la = (SafeItemListAdapter) itemListAdapter;
                // The new item is appended to the caller's adapter directly instead of reloading
                // it from storage.
                la.addItem(s);
                la.notifyDataSetChanged();

                if (!WalletPrefsHelper.Current(context).getExpertMode()) {
                    Utils.showToastShort(context, String.format(context.getString(R.string.FieldAdded), s.getName()));
                }
            }

        });
    }

    /**
     * Adds the types enabled in PrefsHelper, in a fixed order from TEXT to ALARM; if none is
     * enabled the list is empty. Expert mode also hides the help text.
     */
    private void addItems(View v) {
        listView = (ListView) v.findViewById(android.R.id.list);

        fieldAdapter = new FieldTypeListAdapter(context);
        listView.setAdapter(fieldAdapter);

        if (WalletPrefsHelper.Current(context).getExpertMode())
            v.findViewById(R.id.HelpText).setVisibility(View.GONE);

        if (PrefsHelper.Current(context).getEFText())
            fieldAdapter.addItem(eFieldType.TEXT);

        if (PrefsHelper.Current(context).getEFGenNum())
            fieldAdapter.addItem(eFieldType.GENERAL_NUMBER);

        if (PrefsHelper.Current(context).getEFPhone())
            fieldAdapter.addItem(eFieldType.PHONE_NUMBER);

        if (PrefsHelper.Current(context).getEFDate())
            fieldAdapter.addItem(eFieldType.FULL_DATE);

        if (PrefsHelper.Current(context).getEFMonth())
            fieldAdapter.addItem(eFieldType.MONTH_YEAR);

        if (PrefsHelper.Current(context).getEFEmail())
            fieldAdapter.addItem(eFieldType.EMAIL_ADDRESS);

        if (PrefsHelper.Current(context).getEFWeb())
            fieldAdapter.addItem(eFieldType.WEB_SITE);

        if (PrefsHelper.Current(context).getEFPic())
            fieldAdapter.addItem(eFieldType.PICTURE);

        if (PrefsHelper.Current(context).getEFCheckBox())
            fieldAdapter.addItem(eFieldType.CHECKBOX);

        if (PrefsHelper.Current(context).getEFAlarm())
            fieldAdapter.addItem(eFieldType.ALARM);

        // The list is notified only once, after all enabled types have been added.
        fieldAdapter.notifyDataSetChanged();
    }

}
