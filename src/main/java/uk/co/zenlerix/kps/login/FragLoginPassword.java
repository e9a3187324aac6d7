package uk.co.zenlerix.kps.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.passwordsafe.R;

/**
 * Login page unlocked by a typed password. The text is checked by the host activity, which must
 * implement ILoginHost.
 */
public class FragLoginPassword extends Fragment {
    int _id;
    View rootview;
    EditText txtPassword;

    static FragLoginPassword newInstance(int id) {
        FragLoginPassword f = new FragLoginPassword();

        Bundle args = new Bundle();
        args.putInt("id", id);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments give an id of 1.
        _id = getArguments() != null ? getArguments().getInt("id") : 1;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Button ok = (Button) rootview.findViewById(R.id.btnLoginOK);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Check();
            }
        });

        // The keyboard's Done/Enter key does the same as OK.
        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    Check();
                    return true;
                }
                return false;
            }
        });

        txtPassword.requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.login_password, container, false);
        txtPassword = (EditText) rootview.findViewById(R.id.txtLoginPassword);

        return rootview;
    }

    private void Check() {
        // An empty field is not a login attempt, so it does not count as a wrong password.
        if (Utils.shakeIfEmpty(txtPassword) > 0)
            return;

        String Password = txtPassword.getText().toString();
        if (!getParent().CheckPassword(Password)) {
            // The host may have replaced this page (a wait after too many attempts).
            if (!isAdded())
                return;
            txtPassword.setText("");
            txtPassword.setError(getString(R.string.LoginPasswordIncorrect));
            Utils.showToastShort(getActivity(), R.string.LoginPasswordIncorrect);
        }
    }

    private ILoginHost getParent() {
        // Throws ClassCastException if the host activity is not an ILoginHost.
        return (ILoginHost) getActivity();
    }

}
