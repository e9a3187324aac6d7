/*
 * Shows queued DialogItem popups one at a time over the activity's content view. Add pushes items,
 * and startShow pops one and displays it. The popup's dismiss handler runs the item's own dismiss
 * listener and then calls startShow again, so the queue drains popup by popup until it is empty.
 */
package uk.co.zenlerix.kps.helpers;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import java.util.Stack;

import net.londatiga.android.QuickAction;

public class DialogHelper {
	private Activity activity;
	
	/**
	 * A stack, so the item added last is shown first.
	 */
	private Stack<DialogItem> pendingDialogs = new Stack<DialogItem>();
	
	public DialogHelper(Activity tempActivity) {
		this.activity = tempActivity;
	}
	
	public void Add(DialogItem tempDialog) {
		// Null is skipped so DialogStore results, which are null when nothing should show, can be
		// passed straight in.
		if (tempDialog != null) pendingDialogs.push(tempDialog);
	}

	public void startShow(){
		final Activity activity = this.activity;
		final View root = activity.findViewById(android.R.id.content);
		
		if (!pendingDialogs.isEmpty()) {
			final DialogItem dialogItem = pendingDialogs.pop();

			// Posting to the root view runs the display on the UI thread after the current work,
			// rather than inside the caller's stack.
			root.post(new Runnable() {
				@Override
				public void run() {
					dialogItem.getBalloon().setOnActionItemClickListener(dialogItem.getClickListener());
					dialogItem.getBalloon().setOnDismissListener(new QuickAction.OnDismissListener() {
						
						@Override
						public void onDismiss() {
							if (dialogItem.getDismissListener() != null)
								dialogItem.getDismissListener().onDismiss();
							// Re-entering startShow after each dismissal chains the queue; an
							// empty stack ends the chain.
							startShow();
						}
					});
					dialogItem.getBalloon().showAtLocation(root, false, Gravity.CENTER, 0, 0);
				}
			});
		}
	}
}
