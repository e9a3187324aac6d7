package uk.co.zenlerix.kps.templatelist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.zenlerix.kps.helpers.Flags;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.passwordsafe.R;

/**
 * Edits one field of a template: its name and, for text and date fields, the shake flag (kept in
 * the image id, as for card fields). OK writes it back through TemplateItem.UpdateItem and
 * refreshes the adapter. A template field holds no value, so the value box is hidden.
 */
public class EditTemplateItemDialog extends Dialog {
	Dialog dialog;
	Activity activity;
	Context context;
	TemplateItem item;
	TemplateItemListAdapter adapter;
	EditText title;
	CheckBox chkShake;

	public EditTemplateItemDialog(Context context, TemplateItem item,
			TemplateItemListAdapter adapter, Activity activity) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.edititemdialog);
		dialog = this;
		this.context = context;
		this.activity = activity;
		this.item = item;
		this.adapter = adapter;

		((Button) this.findViewById(R.id.btn_cancel))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		((Button) this.findViewById(R.id.btn_ok))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickOK(v);
					}
				});
		setupUI();
	}

	/** Only text-like and date fields carry the shake flag. */
	private boolean hasShake() {
		switch (item.getType()) {
		case TEXT:
		case GENERAL_NUMBER:
		case PHONE_NUMBER:
		case EMAIL_ADDRESS:
		case WEB_SITE:
		case FULL_DATE:
		case MONTH_YEAR:
			return true;
		default:
			return false;
		}
	}

	private void setupUI() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.f_edittext, null);

		Drawable icon = context.getResources().getDrawable(
				item.getType().getIconID());
		TextView tv = (TextView) findViewById(R.id.dlgTitle);
		tv.setText(item.getType().getFileTypeName(context));
		tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

		view.findViewById(R.id.editText).setVisibility(View.GONE);

		chkShake = (CheckBox) view.findViewById(R.id.chkShake);
		if (hasShake())
			chkShake.setChecked(item.getImageId() != null
					&& item.getImageId().intValue() == Flags.SHAKE_ON);
		else
			chkShake.setVisibility(View.GONE);

		title = (EditText) view.findViewById(R.id.editTitle);
		title.setText(item.getName());
		// A title equal to the type's default name starts blank, as in the card field editor.
		if (title.getText().toString().equals(item.getType().getFileTypeName(context)))
			title.setText("");
		title.requestFocus();

		((ViewGroup) findViewById(R.id.editFlipper)).addView(view);

		Utils.setSoftKeyboardShowHandler(title, this);
	}

	public void clickOK(View v) {
		item.setName(title.getText().toString());
		if (item.getName().equals(""))
			item.setName(item.getType().getFileTypeName(context));
		if (hasShake()) {
			if (chkShake.isChecked())
				item.setImageId(Flags.SHAKE_ON);
			else
				item.setImageId(Flags.SHAKE_OFF);
		}
		TemplateItem.UpdateItem(item);
		adapter.notifyDataSetChanged();
		this.dismiss();
	}
}
