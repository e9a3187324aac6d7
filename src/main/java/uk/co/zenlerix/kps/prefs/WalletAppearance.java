/*
 * Lets the user view and change a wallet's display fonts. onCreate binds the screen to the
 * wallet's own preferences file, shows how many font packs are known, and wires five font entries
 * to open FontPreference_ with a TargetType extra naming which font is being set. SetupFonts fills
 * each entry's summary as "font name / size", and getFontName looks the name up in the font table
 * of kpsfonts.db. SetupFonts runs at creation and again whenever a launched font screen returns.
 * The scan entry starts asyncFontScan behind a progress dialog and re-reads the pack count when
 * that dialog is dismissed.
 */
package uk.co.zenlerix.kps.prefs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.view.Window;

import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.base.TimeoutPreferenceActivity;
import uk.co.zenlerix.kps.helpers.fonts.FontHelper;
import uk.co.zenlerix.kps.helpers.fonts.FontPreference_;
import uk.co.zenlerix.kps.helpers.fonts.asyncFontScan;
import uk.co.zenlerix.passwordsafe.R;

public class WalletAppearance extends TimeoutPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The locale is applied before any preference strings are loaded, so titles and summaries
		// come out in the manually chosen language.
		Utils.setLocale(getApplicationContext(), PrefsHelper.Current(getApplicationContext()).getManualLanguage());
		// requestWindowFeature has to run before any content is set, which is why it comes before
		// super.onCreate and addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Naming the file before addPreferencesFromResource makes every preference in the XML read
		// and write the wallet's own file; for example, wallet "Home" uses "homeprefs".
		getPreferenceManager().setSharedPreferencesName(
				PrefsHelper.Current(getApplicationContext()).getWalletName().toLowerCase() + "prefs");
		addPreferencesFromResource(R.xml.preferences_walletappearance);

		// The FontPacks format string is filled with the current count from FontHelper.FontCount.
		findPreference("prefScanFont").setSummary(String.format(getString(R.string.FontPacks), FontHelper.FontCount(this)));

		// Kept as a final local so the anonymous listeners can use the activity as their Context.
		final Activity appearance = this; 
		findPreference("prefScanFont").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference p) {
						ProgressDialog pDialog = new ProgressDialog(appearance);
						pDialog.setMessage(getString(R.string.PleaseWait));
						pDialog.show();

						// The dialog is handed to asyncFontScan, and whenever it is dismissed the
						// summary is rebuilt with a fresh FontCount.
						pDialog.setOnDismissListener(new OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										findPreference("prefScanFont").setSummary(String.format(appearance.getString(R.string.FontPacks), FontHelper.FontCount(appearance)));
									}
								});

						asyncFontScan fontScan = new asyncFontScan(pDialog);
						fontScan.execute();

						// Returning false leaves the click unconsumed, so the preference's default
						// click handling still runs.
						return false;
					}
				});

		// Each of the five font entries starts the same FontPreference_ screen with request code
		// 0. Only the TargetType extra ("field", "title", "card", "groupheader" or "folder") tells
		// it which font to edit.
		findPreference("prefFieldContentsFont")
				.setOnPreferenceClickListener(
						new OnPreferenceClickListener() {
							public boolean onPreferenceClick(Preference p) {
								Intent fp = new Intent(appearance, FontPreference_.class);
								fp.putExtra("TargetType", "field");
								appearance.startActivityForResult(fp, 0);
								return false;
							}
						});
		
		findPreference("prefFieldTitleFont")
		.setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference p) {
						Intent fp = new Intent(appearance, FontPreference_.class);
						fp.putExtra("TargetType", "title");
						appearance.startActivityForResult(fp, 0);
						return false;
					}
				});		
		
		findPreference("prefCardFont")
		.setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference p) {
						Intent fp = new Intent(appearance, FontPreference_.class);
						fp.putExtra("TargetType", "card");
						appearance.startActivityForResult(fp, 0);
						return false;
					}
				});		

		findPreference("prefGroupHeaderFont")
				.setOnPreferenceClickListener(
						new OnPreferenceClickListener() {
							public boolean onPreferenceClick(Preference p) {
								Intent fp = new Intent(appearance, FontPreference_.class);
								fp.putExtra("TargetType", "groupheader");
								appearance.startActivityForResult(fp, 0);
								return false;
							}
						});

		findPreference("prefFolderFont").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference p) {
						Intent fp = new Intent(appearance, FontPreference_.class);
						fp.putExtra("TargetType", "folder");
						appearance.startActivityForResult(fp, 0);
						return false;
					}
				});

		// Fills the font summaries once at start, and onActivityResult repeats this after each
		// font screen closes.
		SetupFonts();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any request and result code, so the summaries are refreshed even when the font
		// screen was left without changes.
		SetupFonts();
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void SetupFonts() {
		try
		{
			// A new connection is opened for each refresh and closed at the end. Any exception in
			// the block is swallowed, which leaves summaries not yet reached as they were.
			SQLiteDatabase db = new DataHelper(this, "kpsfonts.db", false).db();
			WalletPrefsHelper wp = WalletPrefsHelper.Current(getApplicationContext());
	
			findPreference("prefFolderFont").setSummary(getFontName(db, wp.getFolderFont()) + " / " + String.valueOf(wp.getFolderFontSize()));
			findPreference("prefFieldContentsFont").setSummary(getFontName(db, wp.getFieldFont()) + " / " + String.valueOf(wp.getFieldFontSize()));
			findPreference("prefGroupHeaderFont").setSummary(getFontName(db, wp.getGroupHeaderFont()) + " / " + String.valueOf(wp.getGroupHeaderFontSize()));
			findPreference("prefFieldTitleFont").setSummary(getFontName(db, wp.getTitleFont()) + " / " + String.valueOf(wp.getTitleFontSize()));
			findPreference("prefCardFont").setSummary(getFontName(db, wp.getCardFont()) + " / " + String.valueOf(wp.getCardFontSize()));
	
			db.close();
		}catch (Exception e){}
	}	
	
	private String getFontName(SQLiteDatabase db, String fontSetting)
	{
	    try
	    {
	        // Settings hold a package and a path joined by "|" or "@@". Both separators become
	        // "@@" before splitting, so "com.foo|fonts/a.ttf" gives package "com.foo" and path
	        // "fonts/a.ttf". A setting with no separator throws on parts[1], and a null setting
	        // throws as well; both cases end in "Default".
	        String[] parts = fontSetting.replace("|", "@@").split("@@");
	        String PackageName = parts[0];
	        String Path = parts[1];
	
	        Cursor c;
	        c = db.rawQuery("SELECT FontName FROM Fonts WHERE (PackageName=?) AND (FontPath=?)", new String[] { PackageName, Path });
	        // "Default" is kept when no row matches the package and path pair.
	        String Result = "Default";
	
	        if (c.moveToFirst()) {
	            Result = c.getString(0);
	        }
	
	        if ((c != null) && (!c.isClosed())) {
	            c.close();
	        }
	
	        return Result;
	    }catch (Exception e){return "Default";}
	}
}
