/*
 * Shows the settings screen, backed by the SharedPreferences file named "Preferences". onCreate
 * first copies the current wallet's port from SettingsStore into that file. It then loads the
 * preference XML, attaches click and change listeners, and removes some entries when
 * AlarmHelper.isLite is true. setupFonts sets each font entry's summary to a name read from
 * "kpsfonts.db" plus a size from Settings, and runs again after any started activity returns.
 * onResume and onPause pair AppState.open with AppState.close.
 */
package uk.co.zenlerix.kps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.view.Window;

import uk.co.zenlerix.kps.Helpers.AlarmHelper;
import uk.co.zenlerix.kps.Helpers.AppState;
import uk.co.zenlerix.kps.Helpers.DatabaseHelper;
import uk.co.zenlerix.kps.Helpers.FontUtils;
import uk.co.zenlerix.kps.Helpers.SettingsStore;
import uk.co.zenlerix.kps.Helpers.TimeoutPreferenceActivity;

public class Preferences extends TimeoutPreferenceActivity {

    /**
     * Set to this in onCreate and used as the Context for SettingsStore, getSharedPreferences and
     * string lookups.
     */
    TimeoutPreferenceActivity activity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme and the no-title window feature are applied before super.onCreate, since window
        // features must be requested before any content is added.
        AlarmHelper.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        activity = this;

        SettingsStore store = new SettingsStore(activity);
        String walletName = store.getCurrentWallet();
        // The port is stored per wallet, so it is looked up by the current wallet name.
        int port = store.getPort(walletName);
        SharedPreferences.Editor editor = activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
                .edit();
        // Written as a string, so a port of 8080 is stored as "8080".
        editor.putString("prefWifiPort", String.valueOf(port));
        // commit writes synchronously, so the value is on disk before the preference XML is loaded
        // and reads it.
        editor.commit();

        // The name must be set before addPreferencesFromResource, so the entries bind to the same
        // file that was just written.
        getPreferenceManager().setSharedPreferencesName("Preferences");
        // Load the preferences from an XML resource
        addPreferencesFromResource(XmlFiles.preferences);

        // Fills the scanFontSummary template with the font name returned by FontUtils.getScanFont.
        findPreference("prefScanFont").setSummary(String.format(activity.getString(Strings.scanFontSummary),
                FontUtils.getScanFont(activity)));
        findPreference("prefScanFont").setOnPreferenceClickListener(new FontClickListener(this));
        findPreference("DropboxAccessLevel").setOnPreferenceClickListener(new DropboxClickListener(
                this));
        findPreference("prefFieldContentsFont")
                .setOnPreferenceClickListener(new FieldContentsFontListener(this));
        findPreference("prefFieldTitleFont").setOnPreferenceClickListener(new FieldTitleFontListener(
                this));
        findPreference("prefCardFont").setOnPreferenceClickListener(new CardFontListener(this));
        findPreference("prefGroupHeaderFont")
                .setOnPreferenceClickListener(new GroupHeaderFontListener(this));
        findPreference("prefFolderFont").setOnPreferenceClickListener(new FolderFontListener(this));

        findPreference("prefWifiPort").setOnPreferenceChangeListener(new WifiPortChangeListener(this));
        findPreference("prefAutoSort").setOnPreferenceChangeListener(new AutoSortChangeListener(this));
        findPreference("prefAutoCheckPassword").setOnPreferenceChangeListener(new AutoCheckChangeListener(
                this));

        // the lite version does not offer these settings
        if (AlarmHelper.isLite(this)) {
            ((PreferenceScreen) findPreference("backup")).removePreference(findPreference("prefWifiPort"));
            ((PreferenceScreen) findPreference("security")).removePreference(findPreference("remotewipe"));
            ((PreferenceScreen) findPreference("backup")).removePreference(findPreference("dropboxopt"));
            ((PreferenceScreen) findPreference("general")).removePreference(findPreference("prefGoogleAnalytics"));
        } else {
            // The listener is attached only in the full version, because in the lite version this
            // entry has just been removed.
            findPreference("prefGoogleAnalytics").setOnPreferenceChangeListener(new GoogleAnalyticsChangeListener(
                    this));
        }
        // Runs last because it looks up preferences that exist only after the XML has been loaded.
        setupFonts();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Summaries are refreshed whenever any started activity returns, whatever its request or
        // result code.
        setupFonts();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.open(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppState.close();
    }

    /**
     * An exception at any step leaves the remaining summaries as they were.
     */
    private void setupFonts() {
        try {
            DatabaseHelper openHelper = new DatabaseHelper(this, "kpsfonts.db");
            SQLiteDatabase fontsDb = openHelper.open();

            // Folder and field-contents fonts both show the shared Settings.getFontSize value.
            findPreference("prefFolderFont").setSummary(
                    readFontName(fontsDb, Settings.getFolderFont()) + " / "
                            + Settings.getFontSize());
            findPreference("prefFieldContentsFont").setSummary(
                    readFontName(fontsDb, Settings.getFieldContentsFont()) + " / "
                            + Settings.getFontSize());
            findPreference("prefGroupHeaderFont").setSummary(
                    readFontName(fontsDb, Settings.getGroupHeaderFont()) + " / "
                            + Settings.getGroupHeaderFontSize());

            findPreference("prefFieldTitleFont").setSummary(
                    readFontName(fontsDb, Settings.getFieldTitleFont()) + " / "
                            + Settings.getFieldTitleFontSize());
            findPreference("prefCardFont").setSummary(
                    readFontName(fontsDb, Settings.getCardFont()) + " / "
                            + Settings.getCardFontSize());
            fontsDb.close();

        } catch (Exception e) {
        }
    }

    // key has the form "package|fontpath"
    private static String readFontName(SQLiteDatabase db, String key) {
        try {
            String[] settings = key.replace("|", "\u00A6").split("\u00A6");
            Cursor fonts = db.rawQuery("SELECT FontName FROM Fonts WHERE (PackageName=?) AND (FontPath=?)",
                    new String[] {
                            settings[0], settings[1]
                    });
            // "Default" is returned when no row matches. A null key or a key without a separator
            // throws inside the try, which also yields "Default".
            String result = "Default";
            if (fonts.moveToFirst()) {
                result = fonts.getString(0);
            }
            if (fonts != null && !fonts.isClosed()) {
                fonts.close();
            }
            return result;
        } catch (Exception e) {
            return "Default";
        }
    }

}
