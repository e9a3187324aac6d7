/*
 * Schedules per-wallet reminder alarms with AlarmManager and removes them from each wallet's
 * Alarms table. SetNextAlarm reads the earliest stored row, decrypts its message and schedules it
 * through CreateAlarm and SetAlarm. When that alarm fires, AlarmReceiver calls ClearAlarm, which
 * deletes the row and calls SetNextAlarm again, so each pass schedules only the earliest remaining
 * alarm of a wallet.
 */
package uk.co.zenlerix.kps.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import java.util.Calendar;

import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.login.Wallet;

public class AlarmHelper {

    /**
     * Set false cancels; the item id and wallet must match the scheduling call, since the request
     * code and data URI identify the PendingIntent.
     */
    public static void SetAlarm(Context c, long AlarmTime,int ItemID, String Message, String WalletName, Boolean Set){
        // Intent to call when alarm fires
        Intent intent = new Intent(c, AlarmReceiver.class);

        intent.putExtra("Message",Message);
        intent.putExtra("ItemID",ItemID);
        intent.putExtra("WalletName",WalletName);
        // Row ids repeat across wallets: the wallet in the data keeps each wallet's alarm apart
        intent.setData(Uri.fromParts("alarm", Wallet.getWalletNameWithExtension(WalletName), null));

        // Item 5 gives request code 8197; FLAG_UPDATE_CURRENT reuses a matching PendingIntent with
        // new extras, so setting it again replaces the earlier alarm.
        PendingIntent sender = PendingIntent.getBroadcast(c, (ItemID + 8192), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(AlarmTime);
        // Zeroes the seconds but not the milliseconds, so 10:15:42.300 becomes 10:15:00.300.
        ca.set(Calendar.SECOND,0);
        long timeInMillis = ca.getTimeInMillis();

        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (Set) {
            am.set(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
        } else{
            am.cancel(sender);
        }
    }

    /**
     * Clears an alarm from the database
     * @param c context
     * @param ItemID Id of the entry in the database
     * @param WalletName Name of the wallet containing the entry
     */
    public static void ClearAlarm(Context c, int ItemID, String WalletName){
        try {
            DataHelper d = new DataHelper(c,WalletName,true);
            SQLiteStatement deleteStmt = d.db().compileStatement("DELETE FROM Alarms WHERE _id=?");
            deleteStmt.bindLong(1,ItemID);
            deleteStmt.execute();
            deleteStmt.close();
            d.Close();
        }catch (Exception e){
            Utils.Log("AutoAlarm",e.getMessage());
        }
        Log.i("AutoAlarm", "Cleared " + String.valueOf(ItemID) + " from " + WalletName);
        SetNextAlarm(c,WalletName);
    }

    public static void SetNextAlarm(Context c, String WalletName) {
        //open the wallet's database
        DataHelper d = new DataHelper(c, Wallet.getWalletNameWithExtension(WalletName),true);
        try{
            // LIMIT 1 means the loop below runs at most once, for the row with the smallest
            // AlarmTime.
            Cursor cu = d.db().rawQuery("SELECT _id, AlarmTime, AlarmMessage FROM Alarms ORDER BY AlarmTime Limit 1", null);

            Encryption en = new Encryption(128);
            // Alarm messages are stored encrypted and are decrypted here with a fixed password.
            en.setPassword("MyAlarms");
            try {
                if (cu.moveToFirst()) {
                    do {
                        int ID = cu.getInt(cu.getColumnIndex("_id"));
                        String AlarmTime = cu.getString(cu.getColumnIndex("AlarmTime"));
                        String AlarmMessage = cu.getString(cu.getColumnIndex("AlarmMessage"));

                        CreateAlarm(c, ID, AlarmTime, en.decrypt(AlarmMessage), WalletName);

                    } while (cu.moveToNext());
                }
            } finally {
                // The nested finally blocks close the cursor and then the database even if parsing
                // or decryption throws.
                if (cu != null && !cu.isClosed()) cu.close();
            }
        }finally {
            d.Close();
        }
    }

    private static void CreateAlarm(Context c, int ID, String AlarmTime, String AlarmMessage, String WalletName) {
        // AlarmTime is stored as a string of epoch milliseconds; a non-numeric value throws
        // NumberFormatException to the caller.
        Long alarmMillis = Long.parseLong(AlarmTime);
        SetAlarm(c, alarmMillis, ID, AlarmMessage, Wallet.getWalletNameWithExtension(WalletName), true);
    }

}
