package uk.co.zenlerix.kps.helpers;

import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.widget.EditText;

/**
 * Accepts digits and the symbols of phone numbers (and a decimal point) for the number and phone
 * fields. It asks for the phone keypad, which offers those symbols.
 */
public class NumKeyListener extends NumberKeyListener {

    private static final char[] ACCEPTED = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            '+', '-', '*', '#', '(', ')', '/', '.', ',', ';', ' ', 'N', 'P', 'W', 'n', 'p', 'w'};

    /**
     * The field the listener is set on.
     */
    public NumKeyListener(EditText editText) {
        super();
    }

    @Override
    protected char[] getAcceptedChars() {
        return ACCEPTED;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_PHONE;
    }
}
