/*
 * A list preference whose choices are the Google accounts on the device. Each account name serves
 * as both the label and the stored value. Outside the Lite build, the two-argument constructor
 * fills the list, defaults to the first account, sets a summary and keeps the summary in step with
 * later changes. The Lite build, and any device with no Google accounts, ends up with an empty or
 * unconfigured list.
 */
package uk.co.zenlerix.kps.prefs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;

@SuppressWarnings("deprecation")
public class GoogleAccountPreference extends ListPreference {

    /**
     * This constructor passes null attributes and does not load any accounts, so the list it
     * creates has no entries.
     */
    public GoogleAccountPreference(Context context) {
        super(context, null);

    }

    /**
     * This constructor is used when the preference is inflated from XML. Account loading happens
     * here, after super has applied the XML attributes.
     */
    public GoogleAccountPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only add accounts if not lite as still being read in lite and causes
        // an exception.
        if (!Utils.isLite(context)) {

            // Populate Google accounts
            Account[] accounts = AccountManager.get(context)
                    .getAccountsByType("com.google");
            CharSequence[] entries = new CharSequence[accounts.length];
            for (int x = 0; x < accounts.length; x++) {
                entries[x] = accounts[x].name;
            }
            // The account names serve as both the labels and the stored values, so the stored
            // value is the account name itself.
            this.setEntries(entries);
            this.setEntryValues(entries);

            // No Google accounts on the device, nothing to default to
            if (entries.length == 0) {
                // With no accounts, the method stops here, so no default value, summary or change
                // listener is set.
                return;
            }

            // The first account the AccountManager returns becomes the default.
            this.setDefaultValue(entries[0]);

            // Set the summary
            if (this.getSummary() == null || this.getSummary().equals("")) {
                // An XML summary, if one exists, is kept. Otherwise the summary comes from the
                // current value, then the saved Drive account, then the first account. For
                // example, with no value and no saved Drive account, a device whose first account
                // is "a@b" shows "a@b".
                if (this.getValue() == null || this.getValue().equals("")) {
                    // use saved pref
                    String Drive = WalletPrefsHelper.Current(context)
                            .getDriveAccount();
                    if (Drive == null) {
                        this.setSummary(entries[0]);
                    } else {
                        this.setSummary(Drive);
                    }
                } else {
                    this.setSummary(this.getValue());
                }
            }
            if (this.getValue() == null || this.getValue().equals("")) {
                // An unset value becomes the first account, so getValue is never empty after
                // construction when accounts exist.
                this.setValue(entries[0].toString());
            }

            // Change summary when user clicks
            this.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference,
                                                  Object newValue) {
                    // The summary follows the new selection. Returning true lets the new value be
                    // saved.
                    setSummary((CharSequence) newValue);
                    return true;
                }
            });

        }

    }

}
