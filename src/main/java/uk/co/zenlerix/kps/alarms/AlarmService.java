/*
 * On any broadcast it receives, it reschedules the earliest alarm of every wallet by calling
 * SetNextAlarm for each name.
 */
package uk.co.zenlerix.kps.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.zenlerix.kps.login.Wallet;

public class AlarmService extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent intent)
    {
        try {
            CharSequence[] WalletNames = Wallet.getWalletNames(c);
            for(CharSequence s:WalletNames){
                // The per-wallet catch stops one failing wallet from blocking the rest.
                try{
                    AlarmHelper.SetNextAlarm(c, s.toString());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {

        }
    }

}
