/*
 * Wipes every wallet when remote wipe is enabled and an incoming SMS body exactly equals the wipe
 * text stored in the preferences. It decodes the broadcast's PDUs into messages and checks each
 * one. On a match it clears the current encryption, closes the current data helper, and deletes
 * each wallet's database and preferences file through ClearWallet. It then ends the process.
 */
package uk.co.zenlerix.kps.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import java.io.File;
import java.util.Locale;

import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.login.Wallet;

public class SMSReceiver extends BroadcastReceiver {

	/**
	 * Deletes one wallet: its database file and its "<name>prefs" preferences file (the name is
	 * lowercased, as WalletPrefsHelper names it). The name may be given with or without ".db".
	 */
	public static void ClearWallet(Context context, String WalletName) {
		String name = Wallet.getWalletNameWithoutExtension(WalletName);
		context.deleteDatabase(Wallet.getWalletNameWithExtension(name));

		// Lowercasing with Locale.ENGLISH keeps the file name the same on any device locale.
		String prefsName = name.toLowerCase(Locale.ENGLISH) + "prefs";
		// The preferences are emptied through the editor first, and then the XML file itself is
		// removed from shared_prefs next to the files directory.
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().clear().commit();
		File f = new File(context.getFilesDir().getParent(), "shared_prefs/" + prefsName + ".xml");
		if (f.exists())
			f.delete();
	}

	private static SmsMessage[] getMessages(Intent intent) {
		SmsMessage[] msgs = null;
		Bundle bundle = intent.getExtras();
                
		try{
			// Each "pdus" element is a raw byte[] PDU; a missing extra or a failed cast is logged,
			// and msgs stays null in the first case.
			Object[] pdus = (Object[]) bundle.get("pdus");
			msgs = new SmsMessage[pdus.length];
			for (int i = 0; i < msgs.length; i++)
				msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
		}catch(Exception ex){
			Log.e("GetMessages", "fail", ex);
		}
		return msgs;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")){
			PrefsHelper settings = new PrefsHelper(context);
			if(!settings.getRemoteWipe()) return;
			
			SmsMessage[] msgs = getMessages(intent);
			// The null check covers getMessages returning null.
			for(int i = 0; msgs != null && i < msgs.length; i++){
				String message = msgs[i].getDisplayMessageBody();
				// A message matching the configured text locks the app and deletes the wallet files
				if(message != null && settings.getRemoteWipeValue().equals(message))
				{
						try{
							Encryption.Current = null;
							DataHelper.CloseCurrent();
							
					        CharSequence[] files = Wallet.getWalletNames(context);
					        for(CharSequence file : files){
					            ClearWallet(context, file.toString());
					        }
					        
						} catch(Exception ex){}

					// The process exits even when wiping failed, because the catch above is empty.
					System.exit(0);
				}
			}
		}
	}
}
