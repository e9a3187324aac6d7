package uk.co.zenlerix.kps.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.SmsMessage;
import android.util.Log;

import java.io.File;

import uk.co.zenlerix.kps.Helpers.AppState;
import uk.co.zenlerix.kps.Helpers.SettingsStore;

public class SMSReceiver extends BroadcastReceiver {

	private static SmsMessage[] getMessages(Intent intent) {
		SmsMessage[] msgs = null;
		Bundle bundle = intent.getExtras();
                
		try{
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
			SettingsStore settings = new SettingsStore(context);
			if(!settings.isEnabled()) return;
			
			SmsMessage[] msgs = getMessages(intent);
			for(int i = 0; i < msgs.length; i++){
				String message = msgs[i].getDisplayMessageBody();
				// A message matching the configured text locks the app and deletes the wallet files
				if(message != null && settings.getPassphrase().equals(message))
				{
					settings.update("", "");
						try{
							if(AppState.instance == null)
								AppState.init(context);
							
							AppState.instance.lock();
							SettingsStore s = new SettingsStore(context);
							
						    File sdcard = Environment.getExternalStorageDirectory();
					        File root = new File(sdcard, s.getFolderName());
					        
					        String[] files = root.list(new AllFilesFilter(this));
					        for(String file : files){
					            File f = new File(root, file);
					            f.delete();
					        }
					        
						} catch(Exception ex){}
				}
			}

			System.exit(0);
		}
	}
}
