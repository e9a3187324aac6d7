/*
 * Manages a wallet's ICE users. The add entry opens ChangePassword_ with an "Ice" flag. When that
 * screen returns with request and result code 0 and an intent, its name, password and mode are
 * saved through IceHelper.SaveUser. RefreshIce rebuilds the user category from IceHelper.getUsers
 * at start, after each save and after each deletion, and each listed user asks for confirmation
 * before being deleted.
 */
package uk.co.zenlerix.kps.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.view.Window;

import java.util.List;

import org.androidannotations.annotations.EActivity;

import uk.co.zenlerix.kps.helpers.IceHelper;
import uk.co.zenlerix.kps.helpers.IceHelper.IceUser;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.base.TimeoutPreferenceActivity;
import uk.co.zenlerix.kps.password.ChangePassword_;
import uk.co.zenlerix.passwordsafe.R;

@EActivity
public class WalletIce extends TimeoutPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.setLocale(getApplicationContext(), PrefsHelper.Current(getApplicationContext()).getManualLanguage());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(
				PrefsHelper.Current(getApplicationContext()).getWalletName().toLowerCase() + "prefs");
		addPreferencesFromResource(R.xml.preferences_walletice);

		final Activity ice = this;
		findPreference("keyAddIceUser").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference p) {

						Intent i = new Intent(ice, ChangePassword_.class);
						i.putExtra("Ice", true);
						ice.startActivityForResult(i, 0);

						// The fade transition is applied after startActivityForResult, and only
						// when the wallet's fade setting is on.
						if (WalletPrefsHelper.Current(getApplicationContext()).getFadeTransition()){
							Utils.doTransition(ice);}

						return true;
					}
				});

		RefreshIce();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the add-user request (code 0) with result code 0 is handled. Since 0 is the value
		// of Activity.RESULT_CANCELED, ChangePassword_ must finish with that code and attach an
		// intent for a user to be saved.
		if ((requestCode == 0) && (resultCode == 0))
		{
			if (data != null) {
				// Get data from intent
				String IceName;
				String IcePassword;
				int CurrentMode;

				// Add Ice User
				IceName = data.getStringExtra("Name");
				IcePassword = data.getStringExtra("Password");
				// A missing CurrentMode extra falls back to 0, and a missing name or password
				// arrives as null.
				CurrentMode = data.getIntExtra("CurrentMode", 0);

				IceHelper.SaveUser(getApplicationContext(), IceName, IcePassword, CurrentMode);

				RefreshIce();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void RefreshIce(){
		// Clear all and refresh
		PreferenceCategory cat = (PreferenceCategory)findPreference("catIceUsers");
		// Removing all entries first stops users from being listed twice when this runs again.
		cat.removeAll();

		List<IceUser> Users = IceHelper.getUsers(this);
		// With no users, a single non-selectable label is shown in place of the list.
		if (Users.size() == 0) {
			LabelPreference p = new LabelPreference(this);
			p.setTitle(getString(R.string.IceNoUsers));
			p.setSelectable(false);
			cat.addPreference(p);
		}
		else{
			for (final IceUser i : Users){
				Preference p = new Preference(this);
				// The key is built from the user id; for example, id 7 gives "IceUser7".
				p.setKey("IceUser" + String.valueOf(i.getId()));
				p.setTitle(i.getName());
				p.setSummary(i.getLastUsedFormatted());
				p.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {

						String message = String.format(getString(R.string.IceRemoveUser), i.getName());
						AlertDialog.Builder builder = new AlertDialog.Builder(WalletIce.this);
						// setCancelable(false) stops the back button from closing the dialog, so
						// the user has to choose Yes or No.
						builder.setMessage(message)
								.setCancelable(false)
								.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// The category is rebuilt after deletion so the removed
										// user disappears at once, and the no-users label returns
										// if it was the last one.
										i.Delete();
										RefreshIce();
										dialog.cancel();
									}
								});

						builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});

						AlertDialog alert = builder.create();
						alert.show();

						return false;
					}

				});
				cat.addPreference(p);
			}
		}
	}

}
