/*
 * Copies text to the Android clipboard through whichever clipboard API the running SDK level
 * offers. newInstance stores the Application in the shared static theApp before constructing a
 * subclass, because both constructors read it to fetch the clipboard system service.
 */
package uk.co.zenlerix.kps.helpers;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;

public abstract class ClipboardManager
{
	protected static Application theApp;
	
	public abstract void setText(CharSequence text);

	@TargetApi(11)
	private static class HoneycombClipboardManager extends ClipboardManager {
		/**
		 * Static and overwritten by every constructor, so all instances of this subclass write
		 * through the service fetched by the most recently created one.
		 */
		private static android.content.ClipboardManager clippy = null;
        private static ClipData clipData = null;
		
		public HoneycombClipboardManager () {
			clippy = (android.content.ClipboardManager) theApp.getSystemService (Context.CLIPBOARD_SERVICE);
		}

		@Override
		public void setText(CharSequence text) {
			// The first argument of newPlainText is the clip's label; the text itself is the
			// second argument.
			clipData = ClipData.newPlainText("text/plain", text);
            clippy.setPrimaryClip(clipData);
		}		
	}

	private static class OldClipboardManager extends ClipboardManager {
		
		private static android.text.ClipboardManager clippy = null;
		public OldClipboardManager() {
			clippy = (android.text.ClipboardManager) theApp.getSystemService (Context.CLIPBOARD_SERVICE);			
		}
		
		@Override
		public void setText(CharSequence text) {
			clippy.setText(text);			
		}		
	}
	
	public static ClipboardManager newInstance (Application app)	{
		theApp = app;
		
		// Build.VERSION.SDK is a string, so it is parsed. Honeycomb is API level 11, so level 10
		// takes the older android.text clipboard and level 11 or higher takes ClipData.
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		
		if (sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
			return new OldClipboardManager();
		} else {
			return new HoneycombClipboardManager();
		}
	}	
}
