/*
 * Fragment for creating a new wallet. Each edit to the name or password fields reruns
 * ShowCreateButton, which shows either the create button or a message naming the first problem. A
 * Timer switches a TextSwitcher between two password warnings every five seconds, posting each
 * change to the UI thread; onDestroyView cancels the timer. Create stores the wallet name and
 * installs a fresh global Encryption with the password, using 256-bit keys when available and
 * 128-bit otherwise. It then shows a wait panel and calls LoginActivity.CreateDatabase.
 */
package uk.co.zenlerix.kps.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.zenlerix.kps.App;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.enums.eEncryptionType;
import uk.co.zenlerix.passwordsafe.R;

public class FragNewWallet extends Fragment {
    int _id;
    View rootView;
    EditText txtWalletName, txtPassword, txtConfirmPassword;
    Button btnCreateWallet;
    TextView txtMessage;
    CheckBox chkCreateDefaultData;
    /**
     * Set from PrefsHelper.Current in onCreate.
     */
    PrefsHelper ph = null;

    TextSwitcher switcher;
    /**
     * Selects the next warning: 0 shows PasswordWarning2 and 1 shows PasswordWarning; only the
     * timer thread reads and writes it.
     */
    int Value = 0;
    /**
     * Replaced on every onCreateView, so onDestroyView cancels the timer belonging to the current
     * view.
     */
    Timer timer;

    static FragNewWallet newInstance(int id) {
        FragNewWallet f = new FragNewWallet();

        Bundle args = new Bundle();
        args.putInt("id", id);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _id = getArguments() != null ? getArguments().getInt("id") : 1;

        // getActivity() is non-null here because onCreate runs after the fragment attaches.
        ph = PrefsHelper.Current(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.login_newwallet, container, false);

        txtWalletName = (EditText) rootView.findViewById(R.id.txtWalletName);
        txtPassword = (EditText) rootView.findViewById(R.id.txtPassword);
        txtConfirmPassword = (EditText) rootView.findViewById(R.id.txtConfirmPassword);
        btnCreateWallet = (Button) rootView.findViewById(R.id.btnCreateWallet);
        txtMessage = (TextView) rootView.findViewById(R.id.txtMessage);
        chkCreateDefaultData = (CheckBox) rootView.findViewById(R.id.chkCreateDefaultData);

        switcher = (TextSwitcher) rootView.findViewById(R.id.txtSwitcher);
        switcher.setFactory(new TextViewFactory(getActivity()));
        switcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        switcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        switcher.setText(getString(R.string.Copyright));

        btnCreateWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateWalletClicked();
            }
        });

        // Each field gets its own watcher, and every watcher calls ShowCreateButton.
        txtWalletName.addTextChangedListener(new CustomTextWatcher());
        txtPassword.addTextChangedListener(new CustomTextWatcher());
        txtConfirmPassword.addTextChangedListener(new CustomTextWatcher());

        // Runs once up front so an empty form starts with the button hidden and the NewWallet
        // message shown.
        ShowCreateButton();

        setupTimer();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Each new view starts its own ticker timer, so the old one ends with its view.
        timer.cancel();
        super.onDestroyView();
    }

    /**
     * The checks run in order and stop at the first failure. Example: name "ab" gives
     * ShortWalletName; "Home" when "home" exists gives WalletExists; a valid name with password
     * "abc" gives ShortPassword; matching passwords of four or more characters show the button.
     */
    private void ShowCreateButton() {
        try {
            if (txtWalletName.getText().length() < 1) {
                SetButton(false, R.string.NewWallet);
            } else if (txtWalletName.getText().length() < 3) {
                SetButton(false, R.string.ShortWalletName);
            } else {

                CharSequence[] w = Wallet.getWalletNames(getActivity());
                // A null list of wallets skips the duplicate check.
                if (w != null) {
                    for (CharSequence c : w) {
                        if (c.toString().equalsIgnoreCase(txtWalletName.getText().toString())) {
                            SetButton(false, R.string.WalletExists);
                            return;
                        }
                    }
                }

                if (txtPassword.getText().length() < 4) {
                    SetButton(false, R.string.ShortPassword);
                } else if (!txtPassword.getText().toString().equals(txtConfirmPassword.getText().toString())) {
                    SetButton(false, R.string.SamePassword);
                } else {
                    SetButton(true, R.string.Blank);
                }
            }
        } catch (Exception e) {
            // Any exception during validation hides the button and shows a blank message.
            SetButton(false, R.string.Blank);
        }
    }

    /**
     * When Pass is true the button shows and the message hides; when false the button hides and
     * Message is shown.
     */
    private void SetButton(Boolean Pass, int Message) {
        if (Pass) {
            btnCreateWallet.setVisibility(View.VISIBLE);
            txtMessage.setVisibility(View.GONE);
        } else {
            btnCreateWallet.setVisibility(View.GONE);
            txtMessage.setText(Message);
            txtMessage.setVisibility(View.VISIBLE);
        }
    }

    void ChangeTicker(String text) {
        switcher.setText(text);
    }

    // Alternates the two password warnings in the ticker
    private void setupTimer() {

        int delay = 3;
        int period = 5000;

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {

                // Value toggles between 0 and 1, so the ticker alternates PasswordWarning2,
                // PasswordWarning, PasswordWarning2, and so on.
                switch (Value) {
                    case 0:
                        // TimerTask runs on the Timer's own thread, so the view change is posted
                        // to the switcher's UI thread.
                        switcher.post(new Runnable() {
                            public void run() {
                                ChangeTicker(App.Current.getString(R.string.PasswordWarning2));
                            }
                        });
                        Value = 1;
                        break;
                    case 1:
                        switcher.post(new Runnable() {
                            public void run() {
                                ChangeTicker(App.Current.getString(R.string.PasswordWarning));
                            }
                        });
                        Value = 0;
                        break;
                }

            }
        }, delay, period);
    }

    public void CreateWalletClicked() {
        // The name is saved before the database is created.
        ph.setWalletName(txtWalletName.getText().toString());
        eEncryptionType e = eEncryptionType.E128;

        // E128 is the fallback, raised to E256 only when Utils reports 256-bit support.
        if (Utils.Is256BitInstalled(getActivity()))
            e = eEncryptionType.E256;

        // Replaces the process-wide Encryption.Current, so later code reading it uses this
        // password and key length.
        Encryption.Current = new Encryption(e.getBitLength());
        Encryption.Current.setPassword(txtPassword.getText().toString());

        // Swaps the form for the wait panel; the host must be a LoginActivity or the cast that
        // follows throws.
        rootView.findViewById(R.id.layWait).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.layCreate).setVisibility(View.GONE);

        ((LoginActivity) getActivity()).CreateDatabase(txtWalletName.getText().toString(), chkCreateDefaultData.isChecked(), e);
    }

    /**
     * Only afterTextChanged acts, revalidating the whole form after each edit.
     */
    private class CustomTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            ShowCreateButton();
        }
    }

    /**
     * Builds the views the TextSwitcher swaps between: full-size, centred, red, 14 sp text on a
     * transparent background.
     */
    private class TextViewFactory implements ViewSwitcher.ViewFactory {
        Context c;

        public TextViewFactory(Context c) {
            this.c = c;
        }

        public View makeView() {
            TextView iView = new TextView(c);
            iView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            iView.setBackgroundColor(c.getResources().getColor(R.color.Transparent));
            iView.setGravity(Gravity.CENTER);
            iView.setTextColor(c.getResources().getColor(R.color.Red));
            iView.setTextSize(14);
            return iView;
        }
    }
}
