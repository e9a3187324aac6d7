/*
 * Edits one SafeItem in a title-less dialog, choosing an editor layout by the item's field type.
 * The constructor stores its collaborators and then calls setupUI, which inflates one
 * type-specific layout into the flipper and fills it from the item. OK calls clickOK, which
 * dispatches on the same type to the matching save method. That method reads the views back by id,
 * writes the item through SafeItem.UpdateItem and refreshes the shared list adapter. Each
 * setup/save pair must agree on the view ids it uses, and a picture passed to setNewBitmap before
 * OK replaces the stored image.
 */
package uk.co.zenlerix.kps.cardlist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;

import uk.co.zenlerix.kps.folderlist.SafeItem;
import uk.co.zenlerix.kps.folderlist.SafeItemListAdapter;
import uk.co.zenlerix.kps.helpers.Base64;
import uk.co.zenlerix.kps.helpers.Flags;
import uk.co.zenlerix.kps.helpers.ZenlerixFlipper;
import uk.co.zenlerix.kps.helpers.NumKeyListener;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.enums.eFieldType;
import uk.co.zenlerix.libs.wheels.DateWheel;
import uk.co.zenlerix.passwordsafe.R;

public class EditItemDialog extends Dialog {
	/**
	 * Holds this instance so the anonymous click listeners can dismiss the dialog.
	 */
	Dialog dialog;
	Activity activity;
	fragCardDetails frag;
	Context context;
	SafeItem item;
	ZenlerixFlipper flipper;
	LayoutInflater inflater;
	SafeItemListAdapter adapter;
	/**
	 * Stays null until setNewBitmap is called; saveImage replaces the picture only when this is
	 * non-null.
	 */
	Bitmap newBitmap;

	public EditItemDialog(fragCardDetails frag, SafeItem item,
			SafeItemListAdapter adapter, Activity activity) {
		super(activity);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The content view is set before any findViewById call, because the flipper, the buttons
		// and the title view all come from this layout.
		this.setContentView(R.layout.edititemdialog);
		dialog = this;
		this.frag = frag;
		this.activity = activity;
		context = activity;
		this.item = item;
		flipper = (ZenlerixFlipper) this.findViewById(R.id.editFlipper);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// setupUI runs last because the setup methods use item, flipper, inflater and context,
		// which are assigned above.
		setupUI();
	}

	/**
	 * Uses the same type-to-method mapping as setupUI, so each save reads the views its setup
	 * inflated. Types that reach default save nothing, and the dialog is dismissed in every case,
	 * including after saveImage has caught an error.
	 */
	public void clickOK(View v) {
		switch (item.getType()) {
		case TEXT:
			saveText();
			break;
		case GENERAL_NUMBER:
			saveText();
			break;
		case PHONE_NUMBER:
			saveText();
			break;
		case MONTH_YEAR:
			saveDate();
			break;
		case CHECKBOX:
			saveBoolean();
			break;
		case PICTURE:
			saveImage();
			break;
		case EMAIL_ADDRESS:
			saveText();
			break;
		case FULL_DATE:
			saveDate();
			break;
		case WEB_SITE:
			saveText();
			break;
		case ALARM:
			saveAlarm();
			break;
		default:
			break;
		}
		this.dismiss();
	}

	private void setupUI() {
		switch (item.getType()) {
		case TEXT:
			setupText();
			break;
		case GENERAL_NUMBER:
			setupText();
			break;
		case PHONE_NUMBER:
			setupText();
			break;
		case MONTH_YEAR:
			setupDate();
			break;
		case CHECKBOX:
			setupBoolean();
			break;
		case PICTURE:
			setupImage();
			break;
		case EMAIL_ADDRESS:
			setupText();
			break;
		case FULL_DATE:
			setupDate();
			break;
		case WEB_SITE:
			setupText();
			break;
		case ALARM:
			setupAlarm();
			break;
		default:
			break;
		}
	}

	/**
	 * Serves text, number, phone, email and web-site items. The shake checkbox shows whether
	 * imageId equals Flags.SHAKE_ON, and the title field suggests entries from SafeItem.GetTitles.
	 */
	private void setupText() {
		View view = inflater.inflate(R.layout.f_edittext, null);
		EditText text = (EditText) view.findViewById(R.id.editText);
		Drawable icon = context.getResources().getDrawable(
				item.getType().getIconID());

		TextView tv = (TextView) findViewById(R.id.dlgTitle);
		tv.setText(item.getType().getFileTypeName(activity));
		tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

		CheckBox chkShake = (CheckBox) view.findViewById(R.id.chkShake);
		if (item.getImageId().intValue() == Flags.SHAKE_ON)
			chkShake.setChecked(true);
		else
			chkShake.setChecked(false);

		AutoCompleteTextView title = (AutoCompleteTextView) view
				.findViewById(R.id.editTitle);
		ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_dropdown_item_1line,
				SafeItem.GetTitles());
		title.setAdapter(arrAdapter);
		title.setText(item.getName());
		text.setText(item.getValue());
		// Numbers and phone numbers also get a NumKeyListener on top of their input class. Plain
		// text falls through to the last branch, which allows several lines and shows the
		// characters without suggestions.
		if (item.getType() == eFieldType.GENERAL_NUMBER) {
			text.setInputType(InputType.TYPE_CLASS_NUMBER);
			text.setKeyListener(new NumKeyListener(text));
		} else if (item.getType() == eFieldType.PHONE_NUMBER) {
			text.setInputType(InputType.TYPE_CLASS_PHONE);
			text.setKeyListener(new NumKeyListener(text));
		} else if (item.getType() == eFieldType.WEB_SITE) {
			text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		} else if (item.getType() == eFieldType.EMAIL_ADDRESS) {
			text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else {
			text.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}

		flipper.addView(view);
		// A title equal to the type's default name is shown empty, so an item named just after its
		// type opens with a blank title. saveText writes the default name back if the title is
		// left empty.
		if (title.getText().toString().equals(item.getType().getFileTypeName(context)))
			title.setText("");
		// Focus goes to the field that needs input first: the title when it is empty, otherwise
		// the value.
		if (title.getText().length() == 0)
			title.requestFocus();
		else
			text.requestFocus();
		
		Utils.setSoftKeyboardShowHandler(text, this);
	}

	/**
	 * Reads the views setupText added to the flipper. imageId stores the shake choice as SHAKE_ON
	 * or SHAKE_OFF.
	 */
	private void saveText() {
		item.setName(((EditText) this.findViewById(R.id.editTitle)).getText()
				.toString());
		item.setValue(((EditText) this.findViewById(R.id.editText)).getText()
				.toString());
		if (((CheckBox) findViewById(R.id.chkShake)).isChecked())
			item.setImageId(Flags.SHAKE_ON);
		else
			item.setImageId(Flags.SHAKE_OFF);
		if (item.getName().toString().equals(""))
			item.setName(item.getType().getFileTypeName(context));
		SafeItem.UpdateItem(item);
		adapter.notifyDataSetChanged();
	}

	private void setupBoolean() {
		View view = inflater.inflate(R.layout.f_editboolean, null);
		Drawable icon = context.getResources().getDrawable(
				item.getType().getIconID());

		TextView tv = (TextView) findViewById(R.id.dlgTitle);
		tv.setText(item.getType().getFileTypeName(activity));
		tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

		CheckBox cb = (CheckBox) view.findViewById(R.id.chkBool);
		AutoCompleteTextView title = (AutoCompleteTextView) view
				.findViewById(R.id.editTitle);
		ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_dropdown_item_1line,
				SafeItem.GetTitles());
		title.setAdapter(arrAdapter);
		title.setText(item.getName());
		// Only a stored "1" shows as checked; saveBoolean writes back only "1" or "0".
		if (item.getValue().equalsIgnoreCase("1"))
			cb.setChecked(true);
		else
			cb.setChecked(false);

		flipper.addView(view);
		if (title.getText().toString().equals(item.getType().getFileTypeName(context)))
			title.setText("");
	}

	private void saveBoolean() {
		item.setName(((EditText) this.findViewById(R.id.editTitle)).getText()
				.toString());
		CheckBox cb = (CheckBox) findViewById(R.id.chkBool);
		if (cb.isChecked())
			item.setValue("1");
		else
			item.setValue("0");

		if (item.getName().toString().equals(""))
			item.setName(item.getType().getFileTypeName(context));
		SafeItem.UpdateItem(item);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The value holds epoch milliseconds as a string. Month-year items hide the day wheel, and
	 * both date types hide the time wheels.
	 */
	private void setupDate() {
		View view = inflater.inflate(R.layout.f_editdate, null);
		final DateWheel dt = (DateWheel) view.findViewById(R.id.EditDate);
		final Button btnToday = (Button) view.findViewById(R.id.btnToday);
		Drawable icon = context.getResources().getDrawable(
				item.getType().getIconID());

		TextView tv = (TextView) findViewById(R.id.dlgTitle);
		tv.setText(item.getType().getFileTypeName(activity));
		tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

		CheckBox chkShake = (CheckBox) view.findViewById(R.id.chkShake);
		if (item.getImageId().intValue() == Flags.SHAKE_ON)
			chkShake.setChecked(true);
		else
			chkShake.setChecked(false);

		AutoCompleteTextView title = (AutoCompleteTextView) view
				.findViewById(R.id.editTitle);
		ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_dropdown_item_1line,
				SafeItem.GetTitles());
		title.setAdapter(arrAdapter);
		title.setText(item.getName());

		if (item.getType() == eFieldType.MONTH_YEAR) 
			dt.setDayVisible(View.GONE);
		dt.setTimeVisible(View.GONE);
		dt.setUseShortMonth(true);
		dt.setWheelWidths(45, 60, 70, 45, 45);
		dt.setOnDateChangedListener(new DateWheel.onDateChangedListener() {
			@Override
			public void DateChanged(Calendar newDate) {
				Utils.Vibrate(context, 1);
			}
		});
		// Today sets the wheel to the current date with hour and minute zeroed, the same way a
		// stored value is shown.
		btnToday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				dt.setDate(cal);
			}
		});
		// An empty value is replaced on the item with the current time before parsing, so
		// Long.parseLong receives a number. The item keeps this change even if the dialog is then
		// cancelled.
		if (item.getValue().equals("")) {
			item.setValue(String.valueOf(new Date().getTime()));
		}

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(item.getValue()));
		// Hour and minute are zeroed before display; seconds and milliseconds keep their stored
		// values.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		dt.setDate(cal);

		flipper.addView(view);
		if (title.getText().toString().equals(item.getType().getFileTypeName(context)))
			title.setText("");
	}

	private void saveDate() {
		item.setName(((EditText) this.findViewById(R.id.editTitle)).getText()
				.toString());
		if (((CheckBox) findViewById(R.id.chkShake)).isChecked())
			item.setImageId(Flags.SHAKE_ON);
		else
			item.setImageId(Flags.SHAKE_OFF);

		if (item.getName().toString().equals(""))
			item.setName(item.getType().getFileTypeName(context));

		DateWheel etDate = (DateWheel) this.findViewById(R.id.EditDate);
		Calendar cal = etDate.getDate();
		// The wheel's Calendar is stored back as epoch milliseconds, the same form that setupDate
		// parses.
		item.setValue(String.valueOf(cal.getTime().getTime()));
		SafeItem.UpdateItem(item);
		adapter.notifyDataSetChanged();
	}

	public void setNewBitmap(Bitmap b) {
		newBitmap = b;
	}

	private void setupImage() {
		View view = inflater.inflate(R.layout.f_editimage, null);

		Drawable icon = context.getResources().getDrawable(
				item.getType().getIconID());

		TextView tv = (TextView) findViewById(R.id.dlgTitle);
		tv.setText(item.getType().getFileTypeName(activity));
		tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

		AutoCompleteTextView title = (AutoCompleteTextView) view
				.findViewById(R.id.editTitle);
		ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_dropdown_item_1line,
				SafeItem.GetTitles());
		title.setAdapter(arrAdapter);
		title.setText(item.getName());

		flipper.addView(view);
		if (title.getText().toString().equals(item.getType().getFileTypeName(context)))
			title.setText("");
	}

	/**
	 * Any exception from compressing, encoding or saving is shown as a long toast.
	 */
	private void saveImage() {
		try {
			item.setName(((EditText) findViewById(R.id.editTitle)).getText()
					.toString());
			// Without a new picture only the title changes and the stored picture stays.
			if (newBitmap != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The bitmap is encoded as PNG and stored in the value as Base64 text. PNG is
				// lossless, so the quality argument has no effect.
				newBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				item.setValue(Base64.encode(baos.toByteArray()));
			}

			if (item.getName().toString().equals(""))
				item.setName(item.getType().getFileTypeName(context));
			SafeItem.UpdateItem(item);
			adapter.notifyDataSetChanged();

			// Setting the adapter again on the fragment's list view makes the list rebuild its
			// rows.
			frag.getListView().setAdapter(adapter);
			Utils.Log("IMAGE", "CHANGED");
		} catch (Exception ex) {
			Utils.showToastLong(context, ex.getMessage());
		}
	}

	/**
	 * Unlike setupDate, the time wheels stay visible and the stored time is shown without zeroing
	 * hour or minute. A value of "0" is replaced on the item with the current time; any other
	 * value must parse as a long.
	 */
	private void setupAlarm() {
		View view = inflater.inflate(R.layout.f_editdatetime, null);
		final DateWheel dt = (DateWheel) view.findViewById(R.id.EditDate);
		
		Drawable icon = context.getResources().getDrawable(
				item.getType().getIconID());

		TextView tv = (TextView) findViewById(R.id.dlgTitle);
		tv.setText(item.getType().getFileTypeName(activity));
		tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

		AutoCompleteTextView title = (AutoCompleteTextView) view
				.findViewById(R.id.editTitle);
		ArrayAdapter<String> arrAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_dropdown_item_1line,
				SafeItem.GetTitles());
		title.setAdapter(arrAdapter);
		title.setText(item.getName());

		if (item.getValue().equals("0")) 
			item.setValue(String.valueOf(Calendar.getInstance().getTimeInMillis()));
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(item.getValue()));
		
		dt.setUseShortMonth(true);
		dt.setWheelWidths(45, 60, 70, 45, 45);
		dt.setDate(cal);
		dt.setOnDateChangedListener(new DateWheel.onDateChangedListener() {
			@Override
			public void DateChanged(Calendar newDate) {
				Utils.Vibrate(context, 1);
			}
		});
		
		flipper.addView(view);
		if (title.getText().toString().equals(item.getType().getFileTypeName(context)))
			title.setText("");
	}

	private void saveAlarm() {
		item.setName(((EditText) this.findViewById(R.id.editTitle)).getText()
				.toString());

		if (item.getName().toString().equals(""))
			item.setName(item.getType().getFileTypeName(context));

		DateWheel etDate = (DateWheel) this.findViewById(R.id.EditDate);
		Calendar cal = etDate.getDate();
		
		// Stored as epoch milliseconds taken from the wheel, including its time part.
		item.setValue(String.valueOf(cal.getTimeInMillis()));
		item.setImageId(1);
		SafeItem.UpdateItem(item);
		adapter.notifyDataSetChanged();
	}

}
