/*
 * Builds the startup popups (first run, trial, what's new, backup reminder, promotion) and the ICE
 * user picker as QuickAction lists. Each builder first checks preferences, licence or wallet state
 * and returns null when its message should not appear, so callers can feed results to
 * DialogHelper.Add unconditionally. Buttons carry numeric action ids, and each click listener
 * switches on those ids rather than on position. All builders except getLockr catch every
 * exception and return null in its place. getIceUsers returns a QuickAction that already has its
 * listener attached, not a DialogItem.
 */
package uk.co.zenlerix.kps.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.Calendar;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickAction.OnActionItemClickListener;

import uk.co.zenlerix.kps.App;
import uk.co.zenlerix.kps.login.IceLoginActivity_;
import uk.co.zenlerix.kps.login.Wallet;
import uk.co.zenlerix.passwordsafe.R;

public class DialogStore
{
    public static DialogItem getFirstRun(final Activity context){
        try {
            final SharedPreferences prefs = context.getSharedPreferences("local", Context.MODE_PRIVATE);

            // On the first call the FirstRun1 flag is cleared and the popup is built. On later
            // calls it is built only while no wallet names exist.
            if(prefs.getBoolean("FirstRun1", true)) {
	        	// The flag is committed before the popup is built, so an exception further down
	        	// still leaves it cleared.
	        	prefs.edit().putBoolean("FirstRun1", false).commit();
	        } else if (Wallet.getWalletNames(context).length != 0) {
	            return null;
	        }
	        
	        // 0 is the default for a date that was never stored, so the first showing's time is
	        // recorded once and never replaced.
	        if (prefs.getLong("FirstRunDate", 0L) == 0){
	        	prefs.edit().putLong("FirstRunDate", Calendar.getInstance().getTimeInMillis()).commit();
	        }
		    
		    final QuickAction qab = new QuickAction(context);
		    ActionItem action;
		            
		    action = new ActionItem();
		    action.setTitle(context.getString(R.string.IntroHeader));
		    action.setIcon(context.getResources().getDrawable(R.drawable.licence));
		    qab.addHeader(action);	
		    
		    action = new ActionItem();
		    action.setTitle(context.getString(R.string.IntroText));
		    qab.addActionItem(action);
		    
		    action = new ActionItem();
		    // Ids 1 and 3 are sticky buttons that open web pages. Id 99 is not sticky, and its
		    // handler dismisses the popup itself.
		    action.setActionId(1);
		    action.setSticky(true);
		    action.setClickable(true);
		    action.setTitle(context.getString(R.string.UserManual));
		    qab.addButton(action);
		    
		    action = new ActionItem();
		    action.setActionId(3);
		    action.setSticky(true);
		    action.setClickable(true);
		    action.setTitle(context.getString(R.string.ViewEula));
		    qab.addButton(action);

		    action = new ActionItem();
		    action.setActionId(99);
		    action.setClickable(true);
		    action.setTitle(context.getString(R.string.LetMeGetOnWithIt));
		    qab.addButton(action);
		    
		    DialogItem item = new DialogItem(qab);
		    item.setClickListener(new OnActionItemClickListener(){
				@Override
                public void onItemClick(QuickAction source, int pos, int actionId) {
					switch (actionId) {
						case 1: // User Manual
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(context.getString(R.string.UserManualUrl)));
							context.startActivity(intent);

			 				break;
						case 2:
							// Youtube vid.
							intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(context.getString(R.string.YouTubeLink)));
							context.startActivity(intent);
							break;
						case 3: // EULA
							intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(context.getString(R.string.EulaUrl)));
							context.startActivity(intent);
							break;
						case 99:
							// Dismissing fires the listener that DialogHelper installed, which
							// moves on to the next queued popup.
							source.dismiss();
							break;
			    	}
			    }
		    });

		    return item;
        } catch (Exception ex){
            return null;
        }
    }

    public static DialogItem getTrialVersion(final Activity context, Boolean ForceShow){
        try {
	    	// ForceShow is a Boolean and is unboxed here, so a null argument throws inside the try
	    	// and makes the method return null.
	    	if (ForceShow == false){
				if(Utils.IsLicenseInstalled(context)){
				    return null;
				}
				if (Utils.IsLicensed()) {
				    return null;
				}
				// Without ForceShow, the popup first appears once the run count reaches 3. A count
				// of 2 returns null and a count of 3 builds it.
				if (PrefsHelper.Current(context.getApplicationContext()).getRunCount() < 3){
				    return null;
				}
	    	}
			    
		    final QuickAction qab = new QuickAction(context);
		    ActionItem action;
		            
		    action = new ActionItem();
		    action.setTitle(context.getString(R.string.TrialVersion));
		    action.setIcon(context.getResources().getDrawable(R.drawable.iconkey));
		    qab.addHeader(action);	
		    
		    action = new ActionItem();
		    action.setTitle(context.getString(R.string.TrialSummary));
		    action.setActionId(0);
		    qab.addActionItem(action);
		    
		    action = new ActionItem();
		    action.setActionId(1);
		    action.setSticky(true);
		    action.setClickable(true);
		    action.setTitle(context.getString(R.string.InstallLicense));
		    qab.addButton(action);
		    
		    action = new ActionItem();
		    action.setActionId(3);
		    action.setSticky(true);
		    action.setClickable(true);
		    action.setTitle(context.getString(R.string.InstallSeparate));
		    // Ids are 1, 3 and 2 in display order. The switch matches by id, so reordering the
		    // addButton calls needs no change to the handler.
		    qab.addButton(action);

		    action = new ActionItem();
		    action.setActionId(2);
		    action.setSticky(true);
		    action.setClickable(true);
		    action.setTitle(context.getString(R.string.DualLicense));
		    qab.addButton(action);
		    
		    DialogItem item = new DialogItem(qab);
		    item.setClickListener(new OnActionItemClickListener(){
				@Override
                public void onItemClick(QuickAction source, int pos, int actionId) {
					switch (actionId) {
						case 1: // Install License
							// The product purchase starts only when App reports billing available;
							// otherwise a toast is the sole feedback.
							if(App.Current.isBillingAvailable())
								App.Current.startPurchase(context, "vendor_license_v3");
							else
								Toast.makeText(App.Current, R.string.RedirectToPlayStore, Toast.LENGTH_LONG).show();
			 				break;
						case 2:
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("http://www.vendor.example/windows"));
							context.startActivity(intent);
							break;
						case 3: // Install Separate versions. 
							intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=uk.co.vendor.passwordsafe"));
							context.startActivity(intent);
							break;
			    	}
			    }
		    });

		    return item;
        } catch (Exception ex){
            return null;
        }
    }
    
    public static DialogItem getWhatsNew(final Context context){
        try {
	    	// The popup shows until the stored last-message value equals 19. This constant and the
	    	// one written in case 99 must match, and raising both shows the popup again to users
	    	// who dismissed the earlier one.
	    	if (PrefsHelper.Current(context.getApplicationContext()).getLastMessage() == 19) {
				return null;
			}
			    
		    final QuickAction qab = new QuickAction(context);
		    ActionItem action;
		            
		    action = new ActionItem();
		    action.setTitle(context.getString(R.string.WhatsNew));
		    action.setIcon(context.getResources().getDrawable(R.drawable.icon));
		    qab.addHeader(action);	
		    
		    action = new ActionItem();
		    // The body text depends on whether Utils reports the lite build.
		    action.setTitle(context.getString(Utils.isLite(context) ? R.string.WhatsNewLite : R.string.WhatsNewPro));
		    qab.addActionItem(action);
		    
		    action = new ActionItem();
		    action.setActionId(1);
		    action.setSticky(true);
		    action.setClickable(true);
		    action.setTitle(context.getString(R.string.ChangeLog));
		    qab.addButton(action);
		    
		    action = new ActionItem();
		    action.setActionId(2);
		    action.setSticky(true);
		    action.setClickable(true);
		    action.setTitle(context.getString(R.string.UserManual));
		    qab.addButton(action);
		    
		    action = new ActionItem();
		    action.setActionId(99);
		    action.setClickable(true);
		    action.setTitle(context.getString(R.string.DontShowAgain));
		    qab.addButton(action);
		    
		    DialogItem item = new DialogItem(qab);
		    item.setClickListener(new OnActionItemClickListener(){
				@Override
                public void onItemClick(QuickAction source, int pos, int actionId) {
					 switch (actionId) {
					 	case 1:
					 		// Changelog.
					 		Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("http://www.vendor.example/android/change-log"));
							context.startActivity(intent);
					 		break;
					 	case 2:
					 		// User manual.
					 		intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("http://www.vendor.example/android/android-user-manual"));
							context.startActivity(intent);
					 		break;
					 	case 99:
					 		// Only the "don't show again" button records 19; the other buttons
					 		// leave the popup due again on the next start.
					 		PrefsHelper.Current(context.getApplicationContext()).setLastMessage(19);
					 		break;
		    		}
			    }
		    });

		    return item;
        } catch (Exception ex){
            return null;
        }
    }
    
    public static DialogItem getBackupReminder(final Activity activity){
        try {
	    	// Nothing is shown before the eighth run, or when the wallet preferences disable the
	    	// reminder.
	    	if (PrefsHelper.Current(activity.getApplicationContext()).getRunCount() < 8) {
				return null;
			} else if (WalletPrefsHelper.Current(activity.getApplicationContext()).getDisableReminder()) {
			    return null;
			}
			
			String message = "";
			
			// A last-backup time of 0 means no backup was ever recorded.
			if (WalletPrefsHelper.Current(activity.getApplicationContext()).getLastBackup() == 0) {
				message = activity.getString(R.string.NeverBackedUp);
			}
			
			// A 0 timestamp becomes the epoch here, which is always before the limit. That is why
			// the next test also requires the message to be empty, so the never-backed-up text is
			// not replaced.
			Calendar lastBackup = Calendar.getInstance();
			lastBackup.setTimeInMillis(WalletPrefsHelper.Current(activity.getApplicationContext()).getLastBackup());
			
			Calendar limit = Calendar.getInstance();
			limit.add(Calendar.DATE, -7);
			
			// Example: a backup 10 days old is before the limit of now minus 7 days and gets the
			// overdue text. A backup 3 days old leaves the message empty, and the method returns
			// null.
			if (message.equals("") & lastBackup.before(limit)) {
				message = activity.getString(R.string.BackupOverDue);
			}
				
			if (message.equals("")) {
				return null;
			}
				    
		    final QuickAction qab = new QuickAction(activity);
		    ActionItem action;
		    
		    action = new ActionItem();
		    action.setTitle(activity.getString(R.string.bk_Backup));
		    action.setIcon(activity.getResources().getDrawable(R.drawable.icon));
		    qab.addHeader(action);	
		    
		    action = new ActionItem();
		    action.setTitle(message);
		    qab.addActionItem(action);   
		    
		    action = new ActionItem();
		    action.setTitle(activity.getString(R.string.BackupWarning));
		    qab.addActionItem(action);
		    
		    action = new ActionItem();
		    action.setActionId(99);
		    action.setClickable(true);
		    action.setTitle(activity.getString(R.string.OK));
		    qab.addButton(action);
		    
		    DialogItem item = new DialogItem(qab);
		    item.setClickListener(new OnActionItemClickListener(){
				@Override
                public void onItemClick(QuickAction source, int pos, int actionId) {
					 // The single OK button is the only clickable item, so any click just
					 // dismisses.
					 source.dismiss();
			    }
		    });

		    return item;
        } catch (Exception ex){
            return null;
        }
    }
    
    public static QuickAction getIceUsers(final Activity activity)
    {
		try {
			QuickAction qab;
	        ActionItem action;
	        
	        // The two drawables are loaded once and shared by all the items.
	        final Drawable evenIcon = activity.getResources().getDrawable(R.drawable.image119);
	        final Drawable oddIcon = activity.getResources().getDrawable(R.drawable.image118);
	        
	        qab = new QuickAction(activity);
	        
	        for (IceHelper.IceUser user : IceHelper.getUsers(activity.getApplicationContext())){
	        	action = new ActionItem();
	        	// The user's id doubles as the action id, so the click handler receives it
	        	// directly as actionId.
	        	action.setActionId(user.getId());
	        	action.setTitle(user.getName());
	        	action.setClickable(true);
	        	// Icons alternate by id parity. Id 4 gets evenIcon; ids 5 and -3 get oddIcon,
	        	// since -3 % 2 is -1, not 0.
	        	action.setIcon(user.getId() % 2 == 0 ? evenIcon : oddIcon);

	            qab.addActionItem(action);
	        }

	        qab.setOnActionItemClickListener(new OnActionItemClickListener(){
				@Override
	            public void onItemClick(QuickAction source, int pos, int actionId) {
	                // Start ICE activity.
					Intent intent = new Intent(activity, IceLoginActivity_.class);
					// The chosen user id travels to the ICE login screen as the "IceUser" extra,
					// and the current activity is closed.
					intent.putExtra("IceUser", actionId);
					activity.startActivity(intent);
					activity.finish();
	            }
	        });

	        return qab;
        } catch (Exception ex){
            return null;
        }
    }
    
    public static DialogItem getLockr(final Activity activity)
    {
    	// No try block here, so exceptions reach the caller. The popup stops appearing once the
    	// preference is set.
    	if (PrefsHelper.Current(activity.getApplicationContext()).getLockr())
    		return null;
    	
	    final QuickAction qab = new QuickAction(activity);
	    ActionItem action = new ActionItem();
	    action.setTitle("Lockrz");
	    action.setIcon(ContextCompat.getDrawable(activity, R.drawable.icon));
	    qab.addHeader(action);
	    
	    action = new ActionItem();
	    action.setTitle(
	    		"Our new Password Management app \'Lockrz\' has now been released " +
	    		"to Play Store.\n\n" +
	    		"Any purchases made between April 22nd and May 21st 2016 will be " +
	    		"discounted. After that date, Lockrz will revert to its full price.\n\nWould " +
	    		"you like more info?"
	    	);
	    qab.addActionItem(action);
	    
	    action = new ActionItem();
	    action.setActionId(1);
	    action.setSticky(true);
	    action.setClickable(true);
	    action.setTitle(activity.getString(R.string.Yes));
	    qab.addButton(action);
	    
	    action = new ActionItem();
	    action.setActionId(2);
	    action.setSticky(true);
	    action.setClickable(true);
	    action.setTitle(activity.getString(R.string.No));
	    qab.addButton(action);
	    
	    action = new ActionItem();
	    action.setActionId(3);
	    action.setSticky(true);
	    action.setClickable(true);
	    action.setTitle("Later");
	    qab.addButton(action);
	    
	    DialogItem item = new DialogItem(qab);
	    item.setClickListener(new OnActionItemClickListener(){
			@Override
	        public void onItemClick(QuickAction source, int pos, int actionId) {
				 switch (actionId) {
				 	// Yes and No both store the preference so the popup is not shown again. Later
				 	// only dismisses, so it returns on a later start.
				 	case 1:
				 		Utils.launchHttpURL(activity, "http://www.vendor.example/index.php/lockrz-pm/");
				 		PrefsHelper.Current(activity.getApplicationContext()).setLockr(true);
				 		source.dismiss();
				 		break;
				 	case 2:
				 		PrefsHelper.Current(activity.getApplicationContext()).setLockr(true);
				 		source.dismiss();
				 		break;
				 	case 3:
				 		source.dismiss();
				 		break;
				 }
		    }
	    });
	    
	    return item;
    }
}
