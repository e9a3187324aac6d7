package uk.co.zenlerix.kps.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The ViewFlipper of the field edit dialog, inflated from XML.
 */
public class ZenlerixFlipper extends ViewFlipper {

    public ZenlerixFlipper(Context context) {
        super(context);
    }

    public ZenlerixFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
