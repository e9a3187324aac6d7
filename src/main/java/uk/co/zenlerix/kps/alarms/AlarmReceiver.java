/*
 * Handles a fired reminder: it shows a notification for the item, then removes the item through
 * ClearAlarm, which also schedules the wallet's next alarm.
 */
package uk.co.zenlerix.kps.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.login.Wallet;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Missing extras or any other exception are only printed.
        try {
            Bundle bundle =  intent.getExtras();
            String Message = bundle.getString("Message");
            int ItemID = bundle.getInt("ItemID");
            String WalletName = bundle.getString("WalletName");

            Utils.Log("Alarm Fired",Message + WalletName);

            // The item id serves as the notification id.
            Utils.triggerNotification(context,ItemID,Message,Wallet.getWalletNameWithExtension(WalletName));
            AlarmHelper.ClearAlarm(context,ItemID,WalletName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
