/*
 * Handles a fired alarm broadcast. It reads the message, item id and wallet name from the intent
 * extras, shows the alarm, then deletes that alarm's row from the wallet's Alarms table. Last, it
 * hands AlarmScheduler a request for the MyAlarms table for the same wallet.
 */
package uk.co.zenlerix.kps.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.util.Log;

import uk.co.zenlerix.kps.Helpers.AlarmHelper;
import uk.co.zenlerix.kps.Helpers.AlarmRequestBuilder;
import uk.co.zenlerix.kps.Helpers.AlarmScheduler;
import uk.co.zenlerix.kps.Helpers.DatabaseHelper;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			// A missing extra, such as a null WalletName reaching replace below, throws here and
			// is caught and printed by the outer handler.
			Bundle extras = intent.getExtras();			
			String text = extras.getString("Message");
			int id = extras.getInt("ItemID");
			String walletName = extras.getString("WalletName");
			
			// The ".db" suffix is removed only for display; the database below is opened with the
			// full wallet file name.
			AlarmHelper.showAlarm(context, id, text, walletName.replace(".db", ""));
			DatabaseHelper source = null;
			SQLiteStatement deleteStmt = null;
			try{
				source = new DatabaseHelper(context, walletName);
				SQLiteDatabase database = source.openDatabase();
				deleteStmt = database.compileStatement("DELETE FROM Alarms WHERE _id=?");
				
				deleteStmt.bindLong(1, id);
				deleteStmt.execute();
			}catch(Exception ex){
				Log.e("AutoAlarm", ex.getMessage());
			}finally{
				if (deleteStmt != null) deleteStmt.close();
				if (source != null) source.closeDatabase();
			}
			// This runs whether or not the delete worked, since the inner catch only logs.
			Log.i("AutoAlarm", "Cleared " + String.valueOf(id) + " from " + walletName);
			
			AlarmRequestBuilder request = new AlarmRequestBuilder(128);
			request.setTable("MyAlarms");
			AlarmScheduler.schedule(context, request, walletName);
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
