/*
 * Shows a countdown bar while a login wait runs, and records the wait through
 * PrefsHelper.setIsDelayed(true) as soon as the fragment is created. A background CountDown thread
 * sleeps 250 ms per tick and posts each decrement to the UI thread, so the bar drains from Seconds
 * × 4 to zero. If it finishes without interruption it calls EndDelay on the host LoginActivity.
 * The volatile Cancel flag is shared between the UI thread and the worker: onPause sets it, and
 * the worker then stops without calling EndDelay.
 */
package uk.co.zenlerix.kps.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.passwordsafe.R;

public class FragWalletWait extends Fragment {
    View rootview;
    int _Seconds;
    volatile Boolean Cancel = false;

    static FragWalletWait newInstance(int Seconds) {
        FragWalletWait f = new FragWalletWait();

        Bundle args = new Bundle();
        args.putInt("Seconds", Seconds);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the wait is 1 second, which is 4 ticks.
        _Seconds = getArguments() != null ? getArguments().getInt("Seconds") : 1;

        PrefsHelper prefs = new PrefsHelper(getActivity());
        prefs.setIsDelayed(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.login_wait, container, false);
        return rootview;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ProgressBar p = (ProgressBar)rootview.findViewById(R.id.prgWait);
        // There are four ticks per second because each tick sleeps 250 ms; Seconds = 5 gives max
        // 20, and 20 × 250 ms = 5 s.
        p.setMax(_Seconds * 4);
        p.setProgress(_Seconds * 4);

        Runnable t = new CountDown(_Seconds * 4);
        new Thread(t).start();
    }

    @Override
    public void onPause() {
        // Nothing resets Cancel to false. The worker checks it before each tick and before
        // EndDelay, so pausing ends the countdown for good.
        Cancel = true;
        super.onPause();
    }


    public void Decrement(){
        final ProgressBar p = (ProgressBar)rootview.findViewById(R.id.prgWait);
        p.setProgress(p.getProgress() - 1);
    }

    class CountDown implements Runnable {
        private int _secs;

        public CountDown(int secs) {
            _secs = secs;
        }

        public void run() {
            for (int i = _secs; i > 0; i--){
                try {
                    Thread.sleep(250);
                    Utils.Log("Wait", String.valueOf(i));

                    // Views may only be touched on the UI thread, so the decrement is posted there
                    // rather than run on the worker.
                    if (!Cancel)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Decrement();
                            }
                        });
                    else
                        return;
                } catch (InterruptedException ignore) {}
            }

            // The cast requires the host activity to be a LoginActivity, and getActivity() must
            // still be attached at this point.
            if (!Cancel)
                ((LoginActivity)getActivity()).EndDelay();
        }
    }

}
