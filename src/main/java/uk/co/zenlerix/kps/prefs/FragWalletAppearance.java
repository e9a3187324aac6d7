/*
 * Per-wallet appearance settings built as a preference fragment. It wires up a font pack rescan
 * and five font pickers, and it shows each chosen font's name and size as that entry's summary.
 * The settings are stored in a preferences file named after the current wallet. Each picker is a
 * separate activity launched with a "TargetType" extra. When any picker returns, onActivityResult
 * rebuilds every summary from the wallet preferences and the font database. The activity and
 * wallet preference fields are filled in onCreate and read later by the listeners and by
 * SetupFonts.
 */
package uk.co.zenlerix.kps.prefs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.fonts.FontHelper;
import uk.co.zenlerix.kps.helpers.fonts.FontPreference_;
import uk.co.zenlerix.kps.helpers.fonts.asyncFontScan;
import uk.co.zenlerix.passwordsafe.R;

@TargetApi(11)
public class FragWalletAppearance extends PreferenceFragment {

    /**
     * Cached in onCreate so that the click listeners and the later summary refreshes have a
     * Context.
     */
    Activity activity;
    /**
     * The wallet's preference helper, which supplies each font ID and size shown in the summaries.
     * It stays null until onCreate runs.
     */
    WalletPrefsHelper wp = null;

    /**
     * The order matters here. The preference file name has to be set before inflating, so the
     * values are read from the wallet's own file. The summaries can only be filled after the
     * listeners' target entries exist.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = getActivity();
        wp = WalletPrefsHelper.Current(activity.getApplicationContext());

        // Each wallet has its own file, named as the lowercased wallet name plus "prefs". For
        // example, a wallet called "Work" uses "workprefs".
        getPreferenceManager()
                .setSharedPreferencesName(
                        PrefsHelper
                                .Current(activity.getApplicationContext())
                                .getWalletName().toLowerCase() + "prefs");
        addPreferencesFromResource(R.xml.preferences_walletappearance);

        // Set fonts summary
        findPreference("prefScanFont").setSummary(
                String.format(activity.getString(R.string.FontPacks),
                        FontHelper.FontCount(activity)));
        // The initial summary shows the number of installed font packs, formatted into the
        // FontPacks string.
        findPreference("prefScanFont")
                .setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // The dialog is shown right away and handed to the scan task. The
                                // font count is only re-read when this dialog is dismissed.
                                ProgressDialog dialog = new ProgressDialog(activity);
                                dialog.setMessage(activity
                                        .getString(R.string.PleaseWait));
                                dialog.show();
                                // Refreshes the pack count once the scan's dialog goes away, so
                                // the summary reflects any newly found packs.
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        findPreference("prefScanFont")
                                                .setSummary(
                                                        String.format(
                                                                activity.getString(R.string.FontPacks),
                                                                FontHelper
                                                                        .FontCount(activity)));
                                    }
                                });
                                new asyncFontScan(dialog).execute();
                                // Returning false does not mark the click as handled, so the
                                // preference's default click handling still runs.
                                return false;
                            }
                        });

        // Set field contents font
        findPreference("prefFieldContentsFont")
                .setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // Every font picker uses request code 0. onActivityResult does not
                                // tell them apart, because it refreshes all five summaries anyway.
                                Intent i = new Intent(activity, FontPreference_.class);
                                // The TargetType value tells the picker which font slot it is
                                // editing. The five picker listeners differ only in this value:
                                // "field", "title", "card", "groupheader" or "folder".
                                i.putExtra("TargetType", "field");
                                startActivityForResult(i, 0);
                                return false;
                            }

                        });
        // Set field title font
        findPreference("prefFieldTitleFont")
                .setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                Intent i = new Intent(activity, FontPreference_.class);
                                i.putExtra("TargetType", "title");
                                startActivityForResult(i, 0);
                                return false;
                            }

                        });
        // Set card font
        findPreference("prefCardFont").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(activity, FontPreference_.class);
                        i.putExtra("TargetType", "card");
                        startActivityForResult(i, 0);
                        return false;
                    }

                });

        // Set group header font
        findPreference("prefGroupHeaderFont").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(activity, FontPreference_.class);
                        i.putExtra("TargetType", "groupheader");
                        startActivityForResult(i, 0);
                        return false;
                    }

                });

        // Set folder font
        findPreference("prefFolderFont").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent i = new Intent(activity, FontPreference_.class);
                        i.putExtra("TargetType", "folder");
                        startActivityForResult(i, 0);
                        return false;
                    }
                });
        // Set labels
        SetupFonts();

    }

    /**
     * All summaries are refreshed after any return from a launched activity, whatever the request
     * or result code, so a cancelled pick simply redraws the same values.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SetupFonts();
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Set labels for each font category
    private void SetupFonts() {
        // Opens "kpsfonts.db" and sets each font entry's summary to "name / size". For example, a
        // folder font found as "Serif" with size 14 shows "Serif / 14". Any exception is swallowed
        // without a report, and any summaries not yet set keep their earlier text.
        SQLiteDatabase db = null;
        try {
            DataHelper dh = new DataHelper(activity, "kpsfonts.db", false);
            db = dh.db();
            findPreference("prefFolderFont").setSummary(
                    getFontName(db, wp.getFolderFont()) + " / "
                            + String.valueOf(wp.getFolderFontSize()));
            findPreference("prefFieldContentsFont").setSummary(
                    getFontName(db, wp.getFieldFont()) + " / "
                            + String.valueOf(wp.getFieldFontSize()));
            findPreference("prefGroupHeaderFont").setSummary(
                    getFontName(db, wp.getGroupHeaderFont()) + " / "
                            + String.valueOf(wp.getGroupHeaderFontSize()));
            findPreference("prefFieldTitleFont").setSummary(
                    getFontName(db, wp.getTitleFont()) + " / "
                            + String.valueOf(wp.getTitleFontSize()));
            findPreference("prefCardFont").setSummary(
                    getFontName(db, wp.getCardFont()) + " / "
                            + String.valueOf(wp.getCardFontSize()));
            db.close();
        } catch (Exception ex) {
        }
    }

    // Get the name of the font from its ID
    private String getFontName(SQLiteDatabase db, String fontID) {
        String result = "Default";
        try {
            String[] parts = fontID.replace("|", "@@").split("@@");
            String PackageName = parts[0];
            String Path = parts[1];

            Cursor cursor = db
                    .rawQuery(
                            "SELECT FontName FROM Fonts WHERE (PackageName=?) AND (FontPath=?)",
                            new String[]{PackageName, Path});
            // Only the first matching row is used if more than one font has the same package and
            // path.
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }


        } catch (Exception ex) {
        }
        return result;
    }
}
