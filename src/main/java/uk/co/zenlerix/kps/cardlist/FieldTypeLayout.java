/*
 * Builds a row for one field type that shows its icon, its name and, unless expert mode is on in
 * WalletPrefsHelper, its description. Only the type constructor inflates the row layout; the three
 * standard constructors create an empty LinearLayout.
 */
package uk.co.zenlerix.kps.cardlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.enums.eFieldType;
import uk.co.zenlerix.passwordsafe.R;

public class FieldTypeLayout extends LinearLayout {

	public FieldTypeLayout(Context context) {
		this(context, null, 0);
	}

	public FieldTypeLayout(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	public FieldTypeLayout(Context context, AttributeSet attr, int defStyleAttr) {
		super(context, attr, defStyleAttr);
	}

	public FieldTypeLayout(Context context, eFieldType type) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.fieldtype, this);

		ImageView icon = (ImageView) this.findViewById(R.id.typeIcon);
		icon.setImageResource(type.getIconID());

		TextView title = (TextView) this.findViewById(R.id.text1);
		title.setText(type.getFileTypeName(context));

		WalletPrefsHelper wph = WalletPrefsHelper.Current(context);
		// In expert mode the description view is removed from the layout with GONE instead of
		// being left blank.
		if (wph.getExpertMode()) {
			TextView desc = (TextView) this
					.findViewById(R.id.text2);
			desc.setVisibility(View.GONE);
		} else {
			TextView desc = (TextView) this
					.findViewById(R.id.text2);
			desc.setText(type.getFileTypeDescription(context));
		}
	}

}
