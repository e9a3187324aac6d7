/*
 * Exercises WiFi backup and restore against a WiFiPeer on the loopback address, which stands in
 * for the other device. Each test gets a fresh peer whose store is a temporary file. startPeer
 * binds the peer to a free port and points the WiFi broadcast property at it, and stopPeer undoes
 * all three. openTab writes the same port into the wallet preferences, so the app and the peer
 * meet on one port. The tests then press the tab's radio buttons and check the toast, the wallet
 * file and the peer's store.
 */
package uk.co.zenlerix.kps.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import uk.co.zenlerix.kps.backup.wifi.FragWiFi;
import uk.co.zenlerix.kps.backup.wifi.WiFi;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.login.Wallet;
import uk.co.zenlerix.passwordsafe.R;
import wifipeer.WiFiPeer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** WiFi backup to, and restore from, the other device (the loopback peer of stubs/). */
@RunWith(RobolectricTestRunner.class)
public class WiFiBackupTest {
    /**
     * Pager position handed to BackupRun.tab to pick out the WiFi page.
     */
    static final int WIFI_TAB = 4;
    WiFiPeer peer;
    int port;

    /** The peer, set to a free WiFi port, answers once, as the other device does. */
    @Before
    public void startPeer() throws Exception {
        // Port 0 lets the system choose a free port; the socket closes at the end of the try so
        // the peer can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        peer = new WiFiPeer(File.createTempFile("peer", ".db"), port);
        System.setProperty(WiFi.BROADCAST_PROPERTY, "127.0.0.1:" + peer.getPort());
    }

    @After
    public void stopPeer() {
        // Cleared first so a later test never inherits this peer's address; the store file is
        // deleted only after the peer is closed.
        System.clearProperty(WiFi.BROADCAST_PROPERTY);
        peer.close();
        peer.getStore().delete();
    }

    /** Logs in, sets the wallet's WiFi port to the peer's and opens the WiFi tab. */
    FragWiFi openTab() throws Exception {
        Activity list = BackupRun.login();
        // commit writes the preference synchronously, so the tab opened on the next line already
        // sees the peer's port.
        BackupRun.walletPrefs().edit().putInt("pWiFiPort", port).commit();
        return BackupRun.tab(BackupRun.open(list), WIFI_TAB, FragWiFi.class);
    }

    static File wallet() {
        return RuntimeEnvironment.getApplication().getDatabasePath("Home.db");
    }

    @Test
    public void backupToPeerAndRestoreFromIt() throws Exception {
        FragWiFi wifi = openTab();
        // Label text before any backup, kept to show that a successful backup changes it.
        String never = BackupRun.text(wifi.getView(), R.id.txtLastBackup);

        BackupRun.press(wifi, R.id.rdoBackup);
        assertEquals(wifi.getString(R.string.bk_BackedUp), ShadowToast.getTextOfLatestToast());
        // The peer's store must be a byte-for-byte copy of the wallet file.
        assertArrayEquals(Files.readAllBytes(wallet().toPath()), Files.readAllBytes(peer.getStore().toPath()));
        assertNotEquals(never, BackupRun.text(wifi.getView(), R.id.txtLastBackup));

        // A row added after the backup: the backed-up copy lacks it, so a zero count after restore
        // proves the wallet was replaced.
        ContentValues mark = new ContentValues();
        mark.put("Name", "MARK");
        mark.put("Value", "changed after the backup");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(wallet().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.insert("Settings", null, mark);
        db.close();

        BackupRun.press(wifi, R.id.rdoRestore);
        assertEquals(wifi.getString(R.string.bk_Restored), ShadowToast.getTextOfLatestToast());
        db = SQLiteDatabase.openDatabase(wallet().getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Settings", "Name=?", new String[]{"MARK"}));
        db.close();
    }

    /** A peer that sends no wallet leaves the wallet as it was; with no peer nothing is backed up. */
    @Test
    public void badRestoreOrNoPeerFails() throws Exception {
        FragWiFi wifi = openTab();
        byte[] before = Files.readAllBytes(wallet().toPath());
        // Bytes that are not a database, so the restore must fail.
        Files.write(peer.getStore().toPath(), "not a wallet".getBytes());

        BackupRun.press(wifi, R.id.rdoRestore);
        // startsWith, because the toast may carry more text after the not-restored message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(wifi.getString(R.string.bk_NotRestored)));
        // A failed restore leaves the wallet file unchanged, and Home stays the only wallet.
        assertArrayEquals(before, Files.readAllBytes(wallet().toPath()));
        assertEquals("[Home]", Arrays.toString(Wallet.getWalletNames(wifi.getActivity())));

        // With the peer closed, the backup has nothing to reach, and the last WiFi backup time
        // stays 0.
        peer.close();
        BackupRun.press(wifi, R.id.rdoBackup);
        assertEquals(wifi.getString(R.string.bk_NotBackedUp), ShadowToast.getTextOfLatestToast());
        assertEquals(0, WalletPrefsHelper.Current(wifi.getActivity()).getLastWifiBackup());
    }
}
