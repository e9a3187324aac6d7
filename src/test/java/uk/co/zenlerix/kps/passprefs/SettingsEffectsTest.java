/*
 * Robolectric tests that change settings on the preference screens opened from the folder list,
 * then check that the running app follows them. They cover the login theme and language, folder
 * and field order, group rows, icon size, the folder animation, the field types the add field
 * dialog offers, and the lock timeout and backup alarm set on pause. Each test builds a wallet and
 * logs in, opens a screen with screen(), and taps or chooses values by preference key. It then
 * resumes, or pauses and resumes, the activity so the app reads the new values before the asserts.
 */
package uk.co.zenlerix.kps.passprefs;

import android.app.Activity;
import android.app.AlarmManager;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.widget.ListView;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.App;
import uk.co.zenlerix.kps.cardlist.AddFieldDialog;
import uk.co.zenlerix.kps.folders.FolderRun;
import uk.co.zenlerix.kps.folderlist.SafeItem;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.login.LoginActivity_;
import uk.co.zenlerix.kps.templates.TemplatesRun;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings chosen on the preference screens change the running app. */
@RunWith(RobolectricTestRunner.class)
public class SettingsEffectsTest {

    /**
     * Runs before every test, so a test does not start from what an earlier test left in PassRun's
     * shared state.
     */
    @Before
    public void reset() throws Exception {
        PassRun.reset();
    }

    /**
     * The calls must run in this order: open the Preferences menu item from the folder list, tap
     * the header titled header, then take the fragment of the screen it opened.
     */
    static PreferenceFragment screen(Activity folders, int header) {
        return PassRun.fragment(PassRun.header(PassRun.menu(folders, SettingsTest.PREFERENCES), header));
    }

    @Test
    public void appThemeAndLanguageRestartLogin() throws Exception {
        // Theme and language are app settings rather than wallet settings, so the test keeps the
        // login activity to see them take effect there.
        Activity login = PassRun.newWallet("Alpha", "walletpass");
        Activity folders = PassRun.login(login, "walletpass");
        PassRun.choose(screen(folders, R.string.AppearanceSettings), "pAppTheme", "Pink");
        PassRun.choose(screen(folders, R.string.GeneralSettings), "pLang", "de");

        // Resuming the login activity that stayed behind the folder list must make it notice the
        // changed settings, finish and start itself again.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(login);
        assertTrue(login.isFinishing());
        // AppRun.follow returns the activity the finishing login started, which must be a fresh
        // LoginActivity_ built with the new settings.
        Activity again = AppRun.follow(login);
        assertTrue(again instanceof LoginActivity_);
        // getThemeResId is not public API on ContextThemeWrapper, so it is read by reflection to
        // get the theme the new login was given.
        assertEquals(R.style.Theme_Pink, ContextThemeWrapper.class.getMethod("getThemeResId").invoke(again));
        assertEquals("de", again.getResources().getConfiguration().locale.getLanguage());
    }

    /** Sorting, grouping, large icons and the folder animation on the folder list. */
    @Test
    public void walletSettingsChangeFolderList() throws Exception {
        Activity folders = SettingsTest.folders();
        ListView lv = (ListView) folders.findViewById(android.R.id.list);
        // The icon width of row 2 before Large Icons is on, kept as the baseline for the size
        // check.
        int small = lv.getAdapter().getView(2, null, lv).findViewById(R.id.ItemImage).getLayoutParams().width;
        assertNull(lv.getLayoutAnimation());

        PreferenceFragment general = screen(folders, R.string.WalletGeneralSettings);
        // Each tap flips the check box with that key, so this turns on folder sorting, which
        // starts off.
        PassRun.tapPreference(general, "pAutoSortFolders");
        PreferenceFragment look = screen(folders, R.string.WalletAppearanceSettings);
        PassRun.tapPreference(look, "pLargeIcons");
        PassRun.choose(look, "pFolderAnim", "1");

        // Pausing and resuming makes the folder list rebuild from the changed preferences; without
        // it the old order and sizes would still show.
        PassRun.pauseResume(folders);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) names.add(((SafeItem) lv.getAdapter().getItem(i)).getName());
        // Favourites and ICE stay on top and the other folders follow in alphabetical order.
        assertEquals("[Favourites, ICE, Credit Cards, Online Banking, Web Sites]", names.toString());
        int large = lv.getAdapter().getView(2, null, lv).findViewById(R.id.ItemImage).getLayoutParams().width;
        // Large icons are one and a half times as wide, with the cast truncating: a 48 pixel icon
        // becomes 72 and a 45 pixel one becomes 67.
        assertEquals((int) (small * 1.5), large);
        assertNotNull(lv.getLayoutAnimation());
    }

    /** Groups off, folders first off and sorted fields: the rows of a folder and the fields of a card. */
    @Test
    public void groupsFoldersFirstAndFieldSorting() throws Exception {
        Activity folders = SettingsTest.folders();
        PreferenceFragment general = screen(folders, R.string.WalletGeneralSettings);
        PassRun.tapPreference(general, "pAutoSortFolders");
        FolderRun.menu(folders, R.string.NewCard);
        // Creates the card Bank Card at the top level with an empty second box, which places it
        // under the [General] group row.
        FolderRun.answer("Bank Card", "");
        // With groups and folders first on, the folders come first and the cards follow under
        // bracketed group rows.
        assertEquals(Arrays.asList("Favourites", "ICE", "Credit Cards", "Online Banking", "Web Sites", "[General]", "Bank Card"),
                FolderRun.rows(folders));
        FolderRun.click(folders, "Credit Cards");
        assertEquals(Arrays.asList("[My Bank]", "Visa", "[Other Cards]", "MasterCard"), FolderRun.rows(folders));
        FolderRun.back(folders);

        // These three taps turn group rows off, turn folders first off and turn field sorting on.
        PassRun.tapPreference(general, "pShowGroups");
        PassRun.tapPreference(general, "pFoldersFirst");
        PassRun.tapPreference(general, "pAutoSortFields");
        PassRun.pauseResume(folders);
        // Bank Card now falls among the folders in name order, and the [General] row is gone.
        assertEquals(Arrays.asList("Favourites", "ICE", "Bank Card", "Credit Cards", "Online Banking", "Web Sites"),
                FolderRun.rows(folders));
        Activity card = FolderRun.openCard(folders, "Credit Cards", "Visa");
        assertEquals(Arrays.asList("MasterCard", "Visa"), FolderRun.rows(folders));
        // The card's fields are listed alphabetically because pAutoSortFields is now on.
        assertEquals(Arrays.asList("Card Number", "Email Address", "Expiry Date", "Pin Number", "Report Stolen Card", "Web Site"),
                FolderRun.rows(FolderRun.fields(card)));
    }

    /** The field types ticked on the general screen are those the add field dialog offers. */
    @Test
    public void fieldTypesOffered() throws Exception {
        Activity folders = TemplatesRun.login();
        PreferenceFragment general = screen(folders, R.string.GeneralSettings);
        // Each tap toggles one field type check box; the expected list below is what the dialog
        // offers after both toggles.
        PassRun.tapPreference(general, "pText");
        PassRun.tapPreference(general, "pchk");

        Activity t = TemplatesRun.menu(folders, R.string.Templates);
        ListView lv = TemplatesRun.list(t);
        Activity c = TemplatesRun.context(t, lv, TemplatesRun.row(lv, "Web Site"), R.string.EditTemplate);
        TemplatesRun.options(c, R.string.AddField);
        // The add field dialog is a support fragment, found by the tag it is shown with.
        AddFieldDialog add = (AddFieldDialog) ((AppCompatActivity) c).getSupportFragmentManager().findFragmentByTag("afdt");
        List<String> types = new ArrayList<>();
        for (int i = 0; i < add.listView.getAdapter().getCount(); i++) types.add(String.valueOf(add.listView.getAdapter().getItem(i)));
        assertEquals("[GENERAL_NUMBER, PHONE_NUMBER, FULL_DATE, MONTH_YEAR, EMAIL_ADDRESS, WEB_SITE, CHECKBOX, ALARM]", types.toString());
    }

    /** The lock timeout and the SD auto backup take effect when the app is left. */
    @Test
    public void lockTimeoutAndAutoBackupOnLeaving() throws Exception {
        Activity folders = SettingsTest.folders();
        // The grace value is in milliseconds and the backup delay is in minutes, which is why they
        // are 10000 and 5.
        PassRun.choose(screen(folders, R.string.SecuritySettings), "pGrace", "10000");
        PreferenceFragment backup = screen(folders, R.string.WalletBackupSettings);
        PassRun.tapPreference(backup, "pAutoSD");
        PassRun.choose(backup, "pAutoSDDelay", "5");

        // The resume makes the app copy the grace period into App.TimeOut.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(folders);
        assertEquals(10000, App.TimeOut);
        // now is taken just before the pause, so both expected times are counted from it, each
        // allowing 2000 ms.
        long now = System.currentTimeMillis();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(folders);
        // On pause the lock time is stored as pause time plus the timeout, for example now +
        // 10000.
        assertEquals(now + 10000, PrefsHelper.Current(folders).getRst(), 2000);
        ShadowAlarmManager am = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE));
        // The backup alarm is set for the 5 minute delay after the pause, that is now + 300000 ms.
        assertEquals(now + 5 * 60000, am.getNextScheduledAlarm().triggerAtTime, 2000);
    }
}
