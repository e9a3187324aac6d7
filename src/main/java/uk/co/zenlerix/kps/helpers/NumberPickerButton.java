/*
 * An image button that tells its NumberPicker to stop stepping when it is released. Touch and
 * trackball events ending in up or cancel, and key-up of the d-pad centre or Enter key, all lead
 * to cancelStep, which uses the view id to choose between cancelling an increment or a decrement.
 * Every event is still passed on to ImageButton, so normal press and click handling is kept.
 */
package uk.co.zenlerix.kps.Helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import uk.co.zenlerix.kps.IdResources;

public class NumberPickerButton extends ImageButton {

    private NumberPicker picker;

    public NumberPickerButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public NumberPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called before any release reaches cancelStep, which uses picker without a null
     * check.
     */
    public final void setPicker(final NumberPicker picker) {
        this.picker = picker;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        handleMotion(event);

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTrackballEvent(final MotionEvent event) {
        handleMotion(event);

        return super.onTrackballEvent(event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            cancelStep();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void handleMotion(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_UP) {
            cancelStep();
        }
    }

    /**
     * A button whose id is neither the increment nor the decrement id does nothing here.
     */
    private void cancelStep() {
        if (IdResources.incrementButton == getId()) {
            picker.cancelIncrement();
        } else if (IdResources.decrementButton == getId()) {
            picker.cancelDecrement();
        }

    }
}
