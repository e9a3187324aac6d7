/*
 * Reacts to screen off and screen on broadcasts for a TimeoutListActivity. On screen off it
 * releases AppState and may queue one LockTask on a timer; this needs both the static
 * timeoutEnabled flag and the activity's screen-off timeout setting. On screen on it initialises
 * AppState again. The static flags are shared by every instance, and taskScheduled stays set until
 * the task reports back through onTaskCompleted.
 */
package uk.co.zenlerix.kps.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Timer;

import uk.co.zenlerix.kps.Helpers.AlarmHelper;
import uk.co.zenlerix.kps.Helpers.AppState;
import uk.co.zenlerix.kps.Helpers.TimeoutListActivity;
import uk.co.zenlerix.kps.tasks.async.ScreenCallback;
import uk.co.zenlerix.kps.tasks.async.ScreenTaskHost;
import uk.co.zenlerix.kps.tasks.async.TaskResult;

public class ScreenReceiver extends BroadcastReceiver implements ScreenCallback {
	
	public static boolean active = false;
	public static boolean screenOn = true;
    public static Boolean timeoutEnabled = false;
    
    static boolean screenOff = false;
    static boolean taskScheduled = false;
    
    private Timer timer = new Timer();
    
    ScreenTaskHost taskHost;
	TimeoutListActivity activity;
	
	public ScreenReceiver(TimeoutListActivity a) {
        activity = a;
        active = true;
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
			Log.i("KPS", "Screen Off");
			
			screenOff = true;
			
			// taskScheduled stops a second screen-off from queuing another LockTask before the
			// first has completed.
			if(!taskScheduled && timeoutEnabled)
			{
				if(activity.settings.isScreenOffTimeoutEnabled())
				{
					// The setting is the delay in milliseconds, as Timer.schedule(task, delay)
					// expects.
					timer.schedule(new LockTask(this), activity.settings.getScreenOffTimeout());
					Log.i("KPS", "Task Scheduled");
					taskScheduled = true;
				}
			}
			
			AppState.release();
			screenOn = false;
		} else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
			Log.i("KPS", "Screen On");
			screenOff = false;
			screenOn = true;
			
			AppState.init(context);
		}
	}

	@Override
	public final Context getContext() {
		return activity.getBaseContext();
	}

	@Override
	public final void onTaskCompleted(TaskResult result, Boolean success, String str) {
		// Clearing the flag here lets the next screen-off schedule a fresh task.
		taskScheduled = false;
		Log.i("KPS", "Task Completed " + success);
		AlarmHelper.onTaskDone(activity);
	}
}
