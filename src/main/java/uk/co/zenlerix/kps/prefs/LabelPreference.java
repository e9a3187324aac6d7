/*
 * Preference row that shows only its title as centred 14 sp text in a padded horizontal
 * LinearLayout, built in code instead of the default preference layout.
 */
package uk.co.zenlerix.kps.prefs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LabelPreference extends Preference {

	public LabelPreference(Context context) {
		super(context);
	}

	public LabelPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LabelPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {

		LinearLayout layout = new LinearLayout(getContext());
		LinearLayout.LayoutParams layoutParams =
			new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
			);
		// Set on the layout params, this centres the TextView within its parent, while setGravity
		// below centres the text inside it.
		layoutParams.gravity = Gravity.CENTER;

		// Padding values are in pixels, so this spacing does not scale with screen density.
		layout.setPadding(15, 5, 10, 5);

		TextView textView = new TextView(getContext());
		textView.setText( getTitle() );
		textView.setTextSize( 14 );
		textView.setGravity( Gravity.CENTER );
		textView.setLayoutParams( layoutParams );

		layout.addView(textView);
		layout.setId(android.R.id.widget_frame);

		return layout;
	}
}
