/*
 * Login fragment showing a pattern lock. When a swipe completes, the pattern string is passed on
 * the UI thread to CheckPassword on the host activity. The host must implement ILoginHost. A
 * failed check marks the pattern as incorrect, and a passing check clears it.
 */
package uk.co.zenlerix.kps.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.zenlerix.libs.lockscreen.LockPatternView;
import uk.co.zenlerix.passwordsafe.R;

public class FragLoginLockScreen extends Fragment {
    int _id;
    View rootview;

    static FragLoginLockScreen newInstance(int id) {
        FragLoginLockScreen f = new FragLoginLockScreen();

        Bundle args = new Bundle();
        args.putInt("id", id);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the id falls back to 1.
        _id = getArguments() != null ? getArguments().getInt("id") : 1;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // rootview is set in onCreateView, which the framework calls before onActivityCreated.
        final LockPatternView p = (LockPatternView) rootview.findViewById(R.id.patternlock);
        p.setOnLockSwipeCompleteListener(new LockPatternView.onLockSwipeCompleteListener() {
            @Override
            public void LockSwipeComplete(final String Password, int BulbsLit) {
                // The result is applied on the UI thread because the lock view is changed;
                // getActivity() must still be attached when the swipe finishes.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!getParent().CheckPassword(Password)) {
                            p.SetPatternLockIncorrect();
                        } else {
                            p.ClearPattern();
                        }
                    }
                });
            }
        });

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.login_lockscreen, container, false);

        return rootview;
    }

    /**
     * Throws ClassCastException if the host activity does not implement ILoginHost.
     */
    private ILoginHost getParent() {
        return (ILoginHost) getActivity();
    }

}
