/*
 * An activity that shows the available themes in a Gallery. It sets the label to the theme under
 * the selection as the user scrolls, and a tap applies the tapped theme. Theme names come from
 * gallery positions through getName. A tap on a theme different from the current one saves its
 * lowercased name to the wallet preferences, sends the app back to login so the theme can take
 * effect, and shows a toast. The views are bound in AfterViews, which runs once setContentView has
 * inflated the layout.
 */
package uk.co.zenlerix.kps.prefs;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.base.TimeoutActivity;
import uk.co.zenlerix.passwordsafe.R;

// Gallery for choosing the theme.
@EActivity
@SuppressWarnings("deprecation")
public class ThemeList extends TimeoutActivity {

    /**
     * Assigned in AfterViews. It is null before then.
     */
    Gallery gallery;
    TextView themeName;

    @SuppressWarnings("unused")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The locale is applied before super and before the layout is inflated, so the text uses
        // the chosen language.
        Utils.setLocale(getApplicationContext(), PrefsHelper.Current(getApplicationContext()).getManualLanguage());
        super.onCreate(savedInstanceState, true);
        setContentView(R.layout.themelist);
    }

    /**
     * AndroidAnnotations calls this after setContentView, which is why the findViewById lookups
     * here succeed.
     */
    @AfterViews
    public void AfterViews() {

        gallery = findViewById(R.id.gallery);
        themeName = findViewById(R.id.themeName);

        // getName decodes positions from this adapter, so the adapter's image order has to match
        // the order of the names in getName.
        gallery.setAdapter(new ThemeImageAdapter(this));
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The comparison ignores case because the name is saved in lowercase. For example,
                // position 2 is saved as "matrix", and a later tap on position 2 matches "Matrix",
                // so nothing happens.
                String newValue = getName(position);

                // If changed then save and restart
                if (!WalletPrefsHelper.Current(ThemeList.this).getCurrentTheme()
                        .equalsIgnoreCase(newValue)) {
                    WalletPrefsHelper.Current(ThemeList.this)
                            .setCurrentTheme(
                                    getName(position).toLowerCase());

                    // Sends the app back to login, so the new theme only applies after that reset.
                    // The toast tells the user why.
                    Utils.ResetToLogin(ThemeList.this);
                    Utils.showToastLong(ThemeList.this,
                            R.string.ThemeChanged);
                }

            }

        });

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The label tracks whichever theme is centred, even without a tap.
                themeName.setText(getName(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Maps positions 0–8 to theme names. Any other position falls back to "Black", which is also
     * the name for position 1.
     */
    private String getName(int position) {
        String result = "Black";
        switch (position) {
            case 0:
                result = "White";
                break;
            case 1:
                result = "Black";
                break;
            case 2:
                result = "Matrix";
                break;
            case 3:
                result = "Tron";
                break;
            case 4:
                result = "Blue";
                break;
            case 5:
                result = "Green";
                break;
            case 6:
                result = "Mint";
                break;
            case 7:
                result = "Sky";
                break;
            case 8:
                result = "Pink";
                break;
        }
        return result;

    }

}
