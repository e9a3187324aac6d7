/*
 * Runs background features end to end under Robolectric. Wallets are created and logged into
 * starting from the launcher screen with AppRun and the Drive helpers. Alarms, broadcasts and
 * content queries then go through the shadow system services. The alarm tests read
 * ShadowAlarmManager for what was scheduled and fire entries by hand, and each notification is
 * followed by launching the intent it holds. Wallet data is checked by counting rows in each
 * wallet's database file.
 */
package uk.co.zenlerix.kps.background;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import uk.co.zenlerix.kps.AppRun;
import uk.co.zenlerix.kps.cardlist.fragCardDetails;
import uk.co.zenlerix.kps.folderlist.FolderListActivity_;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.enums.eFieldType;
import uk.co.zenlerix.kps.login.LoginActivity_;
import uk.co.zenlerix.kps.login.Wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.zenlerix.kps.background.Drive.*;

/** Card alarms, the boot receiver, the content provider and the SMS remote wipe. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cardAlarmFiresNotificationThatOpensWalletLoginAndIsSetAgainAfterBoot() {
        // A new wallet is created and then logged into; the screen after login must be the folder
        // list.
        Activity folders = login(createWallet(AppRun.start(), "Home", "pass1", false), "pass1");
        assertTrue(folders instanceof FolderListActivity_);

        fragCardDetails details = newCardWithAlarmField(folders);
        // The alarm is set for tomorrow with seconds and milliseconds zeroed, so it can be checked
        // to the minute.
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_YEAR, 1);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        setAlarm(details, "Renew card", when);

        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, am.getScheduledAlarms().size());
        long at = am.peekNextScheduledAlarm().triggerAtTime;
        // Integer division by 60000 compares whole minutes: 120000 ms and 179999 ms both give 2.
        assertEquals(when.getTimeInMillis() / 60000, at / 60000);

        // A boot loses every alarm; the boot receiver sets the wallet's alarm again.
        ShadowAlarmManager.reset();
        // Once the shadow's alarms are reset, the boot broadcast must put the alarm back at
        // exactly the earlier time.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRun.idle();
        ShadowAlarmManager.ScheduledAlarm again = am.peekNextScheduledAlarm();
        assertNotNull(again);
        assertEquals(at, again.triggerAtTime);

        // It fires: a notification with the message; tapping it opens the login of that wallet.
        am.fireAlarm(again);
        AppRun.idle();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Renew card", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The current wallet is switched to Other first, so the Home subtitle shows that the login
        // takes its wallet from the notification's intent and not from the prefs.
        new PrefsHelper(app).setWalletName("Other");
        // getSavedIntent gives the Intent inside the notification's PendingIntent, which
        // AppRun.launch starts as if it were tapped.
        Activity opened = AppRun.launch(shadowOf(shown.get(0).contentIntent).getSavedIntent());
        assertTrue(opened instanceof LoginActivity_);
        assertEquals("Home", ((AppCompatActivity) opened).getSupportActionBar().getSubtitle());
        // The fired alarm is cleared from the wallet.
        assertTrue(am.getScheduledAlarms().isEmpty());
    }

    /** Two wallets whose alarms sit on the same row id: both are set and each fires for its wallet. */
    @Test
    public void alarmsOfTwoWalletsOnTheSameRowIdBothFire() {
        // The same login screen is reused to log into Home, create Work and log into Work, so both
        // wallets get an alarm at the same time.
        Activity login = createWallet(AppRun.start(), "Home", "pass1", false);
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_YEAR, 1);
        setAlarm(newCardWithAlarmField(login(login, "pass1")), "Home alarm", when);
        createWalletFromLogin(login, "Work", "pass2");
        setAlarm(newCardWithAlarmField(login(login, "pass2")), "Work alarm", when);

        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The loop runs over a copy, so firing alarms does not iterate the manager's own list.
        List<ShadowAlarmManager.ScheduledAlarm> set = new ArrayList<>(am.getScheduledAlarms());
        assertEquals(2, set.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : set) am.fireAlarm(alarm);
        AppRun.idle();
        List<String> opens = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            opens.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + " opens " + ((AppCompatActivity) AppRun.launch(shadowOf(n.contentIntent).getSavedIntent())).getSupportActionBar().getSubtitle());
        // Notification order is not fixed, so the lines are sorted before they are compared.
        Collections.sort(opens);
        assertEquals("[Home alarm opens Home, Work alarm opens Work]", opens.toString());
    }

    @Test
    public void alarmMovedToPastIsCancelledAndNotSetAgainAfterBoot() {
        fragCardDetails details = newCardWithAlarmField(login(createWallet(AppRun.start(), "Home", "pass1", false), "pass1"));
        Calendar when = Calendar.getInstance();
        when.add(Calendar.HOUR, 2);
        setAlarm(details, "Soon", when);
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, am.getScheduledAlarms().size());

        // Moving two days back from two hours ahead leaves the alarm 46 hours in the past; saving
        // that must cancel the scheduled alarm and delete its row.
        when.add(Calendar.DAY_OF_YEAR, -2);
        setAlarm(details, "Soon", when);
        assertTrue(am.getScheduledAlarms().isEmpty());
        assertEquals(0, countRows("Home.db", "Alarms"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppRun.idle();
        assertTrue(am.getScheduledAlarms().isEmpty());
    }

    @Test
    public void providerListsWalletsAndReturnsTableRows() {
        Activity login = createWallet(AppRun.start(), "Home", "pass1", true);
        createWalletFromLogin(login, "Work", "pass2");
        // The named permission is granted to the test application before the provider is queried.
        shadowOf(app).grantPermissions("uk.co.example.lockr.PROVIDER");

        // The wallets path yields one row per wallet with the name in column 0; names are stored
        // by cursor position and sorted, since row order is not fixed.
        Cursor c = app.getContentResolver().query(Uri.parse("content://uk.co.zenlerix.lockr.provider/wallets"), null, null, null, null);
        String[] names = new String[c.getCount()];
        while (c.moveToNext()) names[c.getPosition()] = c.getString(0);
        Arrays.sort(names);
        assertEquals("[Home, Work]", Arrays.toString(names));

        // Each Items query must return as many rows as a direct count of that wallet's table; only
        // Home is required to have rows.
        Cursor items = app.getContentResolver().query(Uri.parse("content://uk.co.zenlerix.lockr.provider/Home/Items"), null, null, null, null);
        Cursor none = app.getContentResolver().query(Uri.parse("content://uk.co.zenlerix.lockr.provider/Work/Items"), null, null, null, null);
        // The first cursor is still read after the second query
        assertEquals(countRows("Home.db", "Items"), items.getCount());
        assertTrue(items.getCount() > 0);
        assertEquals(countRows("Work.db", "Items"), none.getCount());

        // A three-segment path must throw IllegalArgumentException; fail throws AssertionError,
        // which this catch does not take.
        try {
            app.getContentResolver().query(Uri.parse("content://uk.co.zenlerix.lockr.provider/a/b/c"), null, null, null, null);
            fail("unknown path");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void smsWithThePhraseWipesEveryWalletAndOtherSmsChangesNothing() {
        Activity login = createWallet(AppRun.start(), "Home", "pass1", true);
        createWalletFromLogin(login, "Work", "pass2");
        // Logging into Work makes its prefs file exist, so the wipe at the end can be seen to
        // delete it.
        login(login, "pass2");
        assertTrue(prefsFile("workprefs").exists());

        // Remote wipe off: even the phrase changes nothing.
        app.sendBroadcast(sms("Delete my data"));
        AppRun.idle();
        assertEquals(2, Wallet.getWalletNames(app).length);

        // Remote wipe on: another text changes nothing.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("pRemWipe", true).putString("pRemWipeV", "wipe it now").commit();
        // A text that is only the start of the phrase must not wipe anything.
        app.sendBroadcast(sms("wipe it"));
        AppRun.idle();
        assertEquals(2, Wallet.getWalletNames(app).length);

        // The phrase clears every wallet and its prefs; then the receiver ends the process.
        assertTrue(exitTrapped(() -> {
            app.sendBroadcast(sms("wipe it now"));
            AppRun.idle();
        }));
        assertEquals(0, Wallet.getWalletNames(app).length);
        assertFalse(prefsFile("workprefs").exists());
    }
}
