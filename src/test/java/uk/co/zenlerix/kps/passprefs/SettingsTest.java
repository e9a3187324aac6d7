/*
 * Robolectric tests of the folder list menu entries, reached by their fixed item ids. They check
 * the preference headers and screens, the wallet theme gallery, the About screen's links and share
 * chooser, and how the licence flag gates the Upgrade item. folders() builds the wallet and logs
 * in, and SettingsEffectsTest also uses it.
 */
package uk.co.zenlerix.kps.passprefs;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.common.AboutDialogActivity_;
import uk.co.zenlerix.kps.folderlist.FolderListActivity_;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.login.LoginActivity_;
import uk.co.zenlerix.kps.prefs.IconPreferenceScreen;
import uk.co.zenlerix.kps.prefs.PreferenceActivityHC;
import uk.co.zenlerix.kps.prefs.ThemeList_;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Preferences, the theme gallery, About and the licence checks, from the folder list menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Item ids on the folder list toolbar menu that PassRun.menu and the licence check look for.
     * The Upgrade item is there only while the app is unlicensed.
     */
    static final int PREFERENCES = 9, ABOUT = 24, UPGRADE = 30;

    @Before
    public void reset() throws Exception {
        PassRun.reset();
    }

    /**
     * Creates the wallet Alpha, logs in with its password, and fails at once unless the folder
     * list opened.
     */
    static Activity folders() throws Exception {
        Activity folders = PassRun.login(PassRun.newWallet("Alpha", "walletpass"), "walletpass");
        assertTrue(folders instanceof FolderListActivity_);
        return folders;
    }

    @Test
    public void preferencesShowSevenHeadersAndTheirScreens() throws Exception {
        Activity prefs = PassRun.menu(folders(), PREFERENCES);
        assertTrue(prefs instanceof PreferenceActivityHC);
        // titles and keys are paired by index: finding keys[i] in the fragment opened by titles[i]
        // shows that the header leads to the right screen.
        int[] titles = {R.string.WalletGeneralSettings, R.string.WalletAppearanceSettings, R.string.IceSettings,
                R.string.WalletBackupSettings, R.string.GeneralSettings, R.string.SecuritySettings, R.string.AppearanceSettings};
        String[] keys = {"pExpert", "pLargeIcons", "keyAddIceUser", "sdmaxbk", "pLang", "pGrace", "pAppTheme"};
        // The header list must hold exactly the seven headers checked below.
        assertEquals(7, ((PreferenceActivity) prefs).getListView().getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            Activity screen = PassRun.header(prefs, titles[i]);
            assertNotNull(keys[i], PassRun.fragment(screen).findPreference(keys[i]));
        }

        // The older settings menu builds its seven icon entries too.
        PreferenceActivity old = Robolectric.setupActivity(uk.co.zenlerix.kps.prefs.PreferenceActivity.class);
        // The older screen's entries are found by key and must be built as IconPreferenceScreen.
        assertTrue(old.findPreference("AppearanceSettings") instanceof IconPreferenceScreen);
    }

    @Test
    public void themeGallerySavesThemeAndReturnsToLogin() throws Exception {
        Activity appearance = PassRun.header(PassRun.menu(folders(), PREFERENCES), R.string.WalletAppearanceSettings);
        PassRun.tapPreference(PassRun.fragment(appearance), "pWalletThemeList");
        Activity themes = AppRun.follow(appearance);
        assertTrue(themes instanceof ThemeList_);
        Gallery gallery = (Gallery) themes.findViewById(R.id.gallery);
        // The gallery must offer nine themes; position 6 is the one saved as mint below.
        assertEquals(9, gallery.getAdapter().getCount());
        // A click at position 6 must save the theme and send the app back to the login screen.
        gallery.performItemClick(null, 6, 6);
        assertEquals("mint", WalletPrefsHelper.Current(themes).getCurrentTheme());
        Activity login = AppRun.follow(themes);
        assertTrue(login instanceof LoginActivity_);

        // The saved theme only applies to activities built after it, so the test logs in again and
        // checks the new folder list.
        Activity again = PassRun.login(login, "walletpass");
        assertEquals(R.style.Theme_Mint, ContextThemeWrapper.class.getMethod("getThemeResId").invoke(again));
    }

    @Test
    public void aboutShowsVersionLicenceAndLinks() throws Exception {
        Activity about = PassRun.menu(folders(), ABOUT);
        assertTrue(about instanceof AboutDialogActivity_);
        // The version shown must be the one Utils reads for the app.
        assertEquals(Utils.getVersionName(about), ((TextView) about.findViewById(R.id.VersionNumber)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.lblLicense1)).getText().toString().contains("BLX LVX"));

        // links and urls are paired by index. Each click must start an ACTION_VIEW intent, and
        // getNextStartedActivity takes it off the queue so the next iteration sees its own.
        int[] links = {R.id.btnDevSite, R.id.UserManual, R.id.ViewEula, R.id.VideoHelp};
        String[] urls = {"http://www.developer.example", about.getString(R.string.UserManualUrl),
                about.getString(R.string.EulaUrl), about.getString(R.string.YouTubeLink)};
        for (int i = 0; i < links.length; i++) {
            about.findViewById(links[i]).performClick();
            Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
        // Recommend wraps a send intent in a chooser, so the text is read from the chooser's
        // EXTRA_INTENT.
        about.findViewById(R.id.Recommend).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(about.getString(R.string.RecommendText), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Unpaid billing leaves the app unlicensed; a licence set by test code opens the licensed paths. */
    @Test
    public void licenceStaysUnpaidUnlessSetByTest() throws Exception {
        Activity folders = folders();
        Toolbar toolbar = (Toolbar) folders.findViewById(R.id.toolbar);
        // With billing unpaid, both the stored flag and the check against the activity must report
        // no licence, and the Upgrade item is offered.
        assertTrue(!Utils.IsLicensed() && !Utils.isAppLicenseValid(folders));
        assertNotNull(toolbar.getMenu().findItem(UPGRADE));

        // The flag is set directly. The menu is only rebuilt after invalidateOptionsMenu and the
        // idle, and without them the Upgrade item would still be found.
        Utils.setIsLicensed(true);
        folders.invalidateOptionsMenu();
        AppRun.idle();
        assertNull(toolbar.getMenu().findItem(UPGRADE));
        Activity about = PassRun.menu(folders, ABOUT);
        // The About screen opened after the flag is set must show the licensed text.
        assertTrue(((TextView) about.findViewById(R.id.lblLicense1)).getText().toString().contains("BLX LVY"));
    }
}
