/*
 * Schedules alarms for every wallet in the wallet directory when its broadcast arrives, reusing
 * one MyAlarms request for each wallet.
 */
package uk.co.zenlerix.kps.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.zenlerix.kps.Helpers.AlarmRequestBuilder;
import uk.co.zenlerix.kps.Helpers.AlarmScheduler;
import uk.co.zenlerix.kps.ManageWallets;

public class AlarmService extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			AlarmRequestBuilder t = new AlarmRequestBuilder(128);
			t.setTable("MyAlarms");
			
			for(String wallet : ManageWallets.listWallets(ManageWallets.getWalletDirectory(context)))
				try {
					AlarmScheduler.schedule(context, t, wallet);
				} catch(Exception ex){
					ex.printStackTrace();
				}
		}catch(Exception ex){
				
		}
	}
}
