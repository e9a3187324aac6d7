/*
 * Shows a PIN pad and copies the digits typed so far into a text field. It plays a key sound when
 * the preference allows. On Enter it passes a non-empty PIN to CheckPassword on the host. A
 * rejected PIN shows a toast and clears the pad. An id of 1, which is also the default, makes the
 * pad randomize its buttons. The layout and the pindigits field come from onCreateView, which runs
 * before onActivityCreated attaches the listener.
 */
package uk.co.zenlerix.kps.login;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.libs.lockscreen.PinPadView;
import uk.co.zenlerix.passwordsafe.R;

/**
 * Login fragment that checks a PIN entered on a pin pad.
 */
public class FragLoginSuperPin extends Fragment {
    int _id;
    View rootview;
    /**
     * Stays null until onActivityCreated, where it is created.
     */
    PrefsHelper ph = null;
    TextView pindigits = null;

    static FragLoginSuperPin newInstance(int id) {
        FragLoginSuperPin f = new FragLoginSuperPin();

        Bundle args = new Bundle();
        args.putInt("id", id);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default of 1 means the pad is randomized when no arguments are given.
        _id = getArguments() != null ? getArguments().getInt("id") : 1;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ph = new PrefsHelper(getActivity().getApplicationContext());

        final PinPadView pp = (PinPadView) rootview.findViewById(R.id.patternlock);

        // Randomize the pin pad buttons when id is 1.
        if (_id == 1)
            pp.setRandomizeButtons(true);

        pp.setOnKeyPressListener(new PinPadView.onKeyPressListener() {
            @Override
            public void KeyPressed(final String CurrentPinNumber, KeyEvent LastKey) {
                // The switch is on the key just pressed; CurrentPinNumber already reflects that
                // key.
                switch (LastKey.getKeyCode()) {
                    case KeyEvent.KEYCODE_ENTER:
                        // The user has finished typing and has pressed enter!

                        if (!CurrentPinNumber.equals("")) {
                            // Each sound effect is played at half volume, 0.5.
                            if (ph.getKeySounds()) {
                                ((AudioManager) getActivity().getSystemService(getActivity().AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEYPRESS_RETURN, 0.5F);
                            }

                            // If the listener already runs on the UI thread, runOnUiThread runs
                            // the check immediately. Otherwise the check is queued, and pindigits
                            // below is cleared first.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!getParent().CheckPassword(CurrentPinNumber)) {
                                        Utils.showToastShort(getActivity(), R.string.IncorrectPin);
                                        // The pad is reset so the next attempt starts empty.
                                        pp.setCurrentPin("");
                                    }
                                }
                            });

                            // The display is cleared on every non-empty Enter, whether the PIN is
                            // accepted or not.
                            pindigits.setText("");
                        }
                        break;
                    case KeyEvent.KEYCODE_DEL:
                        // Delete key pressed
                        if (ph.getKeySounds()) {
                            ((AudioManager) getActivity().getSystemService(getActivity().AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEYPRESS_DELETE, 0.5F);
                        }

                        // Shows the digits that remain after the deletion.
                        pindigits.setText(CurrentPinNumber);
                        break;

                    case KeyEvent.KEYCODE_0:
                    case KeyEvent.KEYCODE_1:
                    case KeyEvent.KEYCODE_2:
                    case KeyEvent.KEYCODE_3:
                    case KeyEvent.KEYCODE_4:
                    case KeyEvent.KEYCODE_5:
                    case KeyEvent.KEYCODE_6:
                    case KeyEvent.KEYCODE_7:
                    case KeyEvent.KEYCODE_8:
                    case KeyEvent.KEYCODE_9:
                    // The digit cases and any other key code share this branch, so every other key
                    // clicks and refreshes the display.
                    default:
                        if (ph.getKeySounds()) {
                            ((AudioManager) getActivity().getSystemService(getActivity().AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK, 0.5F);
                        }

                        pindigits.setText(CurrentPinNumber);
                        break;
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.login_superpin, container, false);
        pindigits = (TextView) rootview.findViewById(R.id.txtPinDigits);
        // The display starts visible and empty.
        pindigits.setVisibility(View.VISIBLE);
        pindigits.setText("");

        return rootview;
    }


    /**
     * Throws ClassCastException if the host does not implement ILoginHost.
     */
    private ILoginHost getParent() {
        return (ILoginHost) getActivity();
    }

}
