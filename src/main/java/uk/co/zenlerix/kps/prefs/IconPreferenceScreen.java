/*
 * Shows a preference row through a custom layout that holds an optional icon. setZenlerixIcon
 * stores the drawable and asks for a rebind only when it changes. onBindView then copies the
 * drawable into the layout's image view and hides that view when there is no icon.
 */
package uk.co.zenlerix.kps.prefs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import uk.co.zenlerix.passwordsafe.R;

/**
 * Preference row with an icon beside its title and summary. The icon is set in code with
 * setZenlerixIcon.
 */
public class IconPreferenceScreen extends Preference {

    private Drawable mIcon;

    public IconPreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.iconpreferencescreen);
    }

    public IconPreferenceScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.iconpreferencescreen);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ImageView imageView = (ImageView) view.findViewById(R.id.prefIcon);
        if (imageView != null) {
            imageView.setImageDrawable(mIcon);
            // GONE rather than INVISIBLE, so a row without an icon takes no space for one.
            imageView.setVisibility(mIcon != null ? View.VISIBLE : View.GONE);
        }
    }

    public void setZenlerixIcon(Drawable icon) {
        // Calls that pass null when the icon is already null, or a drawable equal to the current
        // one, do nothing, so a repeated call does not redraw the row.
        if ((icon == null && mIcon != null) || (icon != null && !icon.equals(mIcon))) {
            mIcon = icon;
            notifyChanged();
        }
    }
}
