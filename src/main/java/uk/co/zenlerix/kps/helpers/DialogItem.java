/*
 * Pairs a QuickAction popup with the click and dismiss listeners that DialogHelper attaches when
 * it shows the popup. Both listeners may stay null: the dismiss listener is null-checked there,
 * while the click listener is passed as is.
 */
package uk.co.zenlerix.kps.helpers;

import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickAction.OnActionItemClickListener;
import net.londatiga.android.QuickAction.OnDismissListener;

public class DialogItem
{
    private QuickAction balloon;
    private OnActionItemClickListener clickListener;
    private OnDismissListener dismissListener;
    
    public DialogItem(QuickAction tempBalloon){
        balloon = tempBalloon;
    }
    
    public QuickAction getBalloon(){
        return balloon;
    }

    public void setClickListener(OnActionItemClickListener tempListener){
        clickListener = tempListener;
    }
    
    public OnActionItemClickListener getClickListener(){
        return clickListener;
    }

    public void setDismissListener(OnDismissListener tempListener){
        dismissListener = tempListener;
    }
    
    public OnDismissListener getDismissListener(){
        return dismissListener;
    }
}
