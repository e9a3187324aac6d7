/*
 * Activity that lets the user set a new credential as typed text, a swipe pattern, a PIN, or a PIN
 * on a shuffled keypad, each entered twice and compared before use. The toolbar menu holds an
 * auth-type spinner that switches layouts and sets CurrentMode. When Utils.Is256BitInstalled
 * allows, it also holds a bits spinner that picks 128 or 256. Once both entries match,
 * ReturnIcePassword hands the name, password and mode back to the caller if the activity was
 * launched with the Ice extra. Otherwise a PasswordChanger starts, calling StartChangePassword to
 * show the wait layout and later finishPasswordChange to report the result and close.
 */
package uk.co.zenlerix.kps.password;

import android.os.Bundle;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.base.TimeoutActivity;
import uk.co.zenlerix.kps.helpers.enums.eDataSetting;
import uk.co.zenlerix.kps.helpers.enums.eEncryptionType;
import uk.co.zenlerix.kps.helpers.enums.ePasswordType;
import uk.co.zenlerix.libs.lockscreen.LockPatternView;
import uk.co.zenlerix.libs.lockscreen.PinPadView;
import uk.co.zenlerix.passwordsafe.R;

@EActivity
public class ChangePassword extends TimeoutActivity {
	EditText et1;
	EditText et2;
	EditText IceUserName;
	TextView tv;
	TextView pintext1;
	TextView pintext2;
	LockPatternView lpv;
	PinPadView ppv;
	/**
	 * Set while a PasswordChanger runs; onCreateOptionsMenu then returns false with an empty menu,
	 * so mode and bits cannot change mid-run.
	 */
	Boolean IsChanging = false;
	View swipeLayout;
	View passLayout;
	View pinLayout;
	View passwarn;
	View waitLayout;
	@ViewById(R.id.toolbar)
	Toolbar toolbar;

	/**
	 * Injected from the launching intent; when true the activity only collects a name and password
	 * for the caller and never re-encrypts the database.
	 */
	@Extra("Ice")
	Boolean Ice = false;

	/**
	 * Mode saved with the new password or returned to the Ice caller; it starts as TEXT and the
	 * Set* methods change it from the auth spinner.
	 */
	ePasswordType CurrentMode = ePasswordType.TEXT;
	/**
	 * Wherever a password is submitted, 128 maps to E128 and any other value to E256.
	 */
	int Bits = 128;

	/**
	 * An empty first entry means the next swipe is the initial one, so both are reset to "" to
	 * restart after a mismatch or a short pattern.
	 */
	String SwipePassword1 = "";
	String SwipePassword2 = "";
	/**
	 * First PIN entry, kept while the user confirms it.
	 */
	String ThePin = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up later in AfterViews, after this layout is set.
		setContentView(R.layout.changepassword);
	}

	/**
	 * Looks up every view field by id; it must run before AfterViews touches any of them, or they
	 * stay null.
	 */
	private void doViews() {
		et1 = (EditText) findViewById(R.id.et1);
		et2 = (EditText) findViewById(R.id.et2);
		tv = (TextView) findViewById(R.id.tv);
		pintext1 = (TextView) findViewById(R.id.pintext1);
		pintext2 = (TextView) findViewById(R.id.pintext2);
		lpv = (LockPatternView) findViewById(R.id.lpv);
		ppv = (PinPadView) findViewById(R.id.ppv);

		swipeLayout = findViewById(R.id.swipeLayout);
		pinLayout = findViewById(R.id.pinLayout);
		waitLayout = findViewById(R.id.waitLayout);
		passLayout = findViewById(R.id.passLayout);
		passwarn = findViewById(R.id.passwarn);
		IceUserName = (EditText) findViewById(R.id.IceUserName);

	}

	@AfterViews
	void AfterViews() {
		doViews();
		// The name field shows only for Ice use and the warning only otherwise.
		IceUserName.setVisibility(Ice ? View.VISIBLE : View.GONE);
		passwarn.setVisibility(!Ice ? View.VISIBLE : View.GONE);
		tv.setText(R.string.Swipeinit);
		pintext1.setText("");
		// pintext2's text also serves as the PIN stage marker that PinAccept reads.
		pintext2.setText(getText(R.string.InputNewPin));

		lpv.setOnLockSwipeCompleteListener(new LockPatternView.onLockSwipeCompleteListener() {
			@Override
			public void LockSwipeComplete(String Password, int BulbsLit) {
				// Patterns under four bulbs are rejected and clear both entries, e.g. a three-bulb
				// swipe sends the user back to the first stage.
				if (BulbsLit < 4) {
					tv.setText(R.string.Swipe4);
					lpv.SetPatternLockIncorrect();
					SwipePassword1 = "";
					SwipePassword2 = "";
				} else {
					if (SwipePassword1.equals("")) {
						tv.setText(R.string.swipeconfirm);
						SwipePassword1 = Password;
						lpv.ClearPattern();
					} else {
						SwipePassword2 = Password;
						if (SwipePassword1.equals(SwipePassword2)) {
							eEncryptionType enc;
							if (Bits == 128)
								enc = eEncryptionType.E128;
							else
								enc = eEncryptionType.E256;
							// Ice returns at once, skipping the pattern marking at the end of this
							// branch.
							if (Ice) {
								ReturnIcePassword(SwipePassword1);
								return;
							} else {
								new PasswordChanger(SwipePassword1, enc, ChangePassword.this, CurrentMode).execute();
							}
						} else {
							tv.setText(R.string.swipenomatch);
							lpv.SetPatternLockIncorrect();
							SwipePassword1 = "";
							SwipePassword2 = "";
						}

						lpv.SetPatternLockIncorrect();
					}
				}
			}

		});

		ppv.setOnKeyPressListener(new PinPadView.onKeyPressListener() {
			@Override
			public void KeyPressed(String CurrentPinNumber, KeyEvent LastKey) {
				// Enter submits the digits so far; every other key only echoes the current digits.
				if (LastKey.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					PinAccept(CurrentPinNumber);
				} else {
					pintext1.setText(CurrentPinNumber);
				}
			}
		});
	}

	/**
	 * Two-stage check driven by pintext2's label: InputNewPin stores the entry and switches the
	 * label to ConfirmNewPin, and ConfirmNewPin compares the entry with ThePin. A mismatch shows a
	 * toast and returns to InputNewPin with ThePin cleared. Any other label makes Enter only clear
	 * the pad.
	 */
	private void PinAccept(String CurrentPin) {
		ppv.setCurrentPin("");
		pintext1.setText("");
		if (pintext2.getText().toString().equals(getText(R.string.InputNewPin))) {
			pintext2.setText(getText(R.string.ConfirmNewPin));
			ThePin = CurrentPin;
		} else if (pintext2.getText().toString().equals(getText(R.string.ConfirmNewPin))) {
			if (ThePin.equals(CurrentPin)) {
				eEncryptionType enc;
				if (Bits == 128)
					enc = eEncryptionType.E128;
				else
					enc = eEncryptionType.E256;
				if (Ice) {
					ReturnIcePassword(ThePin);
				} else {
					new PasswordChanger(CurrentPin, enc, this, CurrentMode).execute();
				}
			} else {
				Utils.showToastLong(this, R.string.MustMatch);
				pintext2.setText(getText(R.string.InputNewPin));
				ThePin = "";
			}
		}
	}

	private void ReturnIcePassword(String Password) {
		// A blank name field becomes "UnNamed User".
		String name = IceUserName.getText().toString().equals("") ? "UnNamed User" : IceUserName.getText().toString();
		getIntent().putExtra("Name", name);
		getIntent().putExtra("Password", Password);
		getIntent().putExtra("CurrentMode", CurrentMode.getValue());
		// Result code 0 and the launching intent, now carrying Name, Password and the mode's
		// value, go back to the caller.
		setResult(0, getIntent());
		finish();
	}

	@Click(R.id.btnChangePassword)
	public void clickChangePassword(View v) {
		eEncryptionType enc;
		if (Bits == 128)
			enc = eEncryptionType.E128;
		else
			enc = eEncryptionType.E256;
		// The return values of shakeIfEmpty are summed, and submission goes on only when the sum
		// is 0.
		int Empty = 0;
		Empty += Utils.shakeIfEmpty(et1);
		Empty += Utils.shakeIfEmpty(et2);

		if (Empty == 0) {
			// Length is checked before matching, e.g. "abc" in both fields gets the short-password
			// toast, not the match check.
			if (et1.getText().length() < 4) {
				Utils.showToastShort(ChangePassword.this, R.string.ShortPassword);
			} else if (!et1.getText().toString().equals(et2.getText().toString())) {
				Utils.shake(et1);
				Utils.shake(et2);
				Utils.showToastShort(ChangePassword.this, R.string.MustMatch);
			} else {
				if (Ice) {
					ReturnIcePassword(et1.getText().toString());
				} else {
					new PasswordChanger(et1.getText().toString(), enc, this, CurrentMode).execute();
				}
			}

		}
	}

	/**
	 * PasswordChanger's constructor calls this, so the wait layout shows before the background
	 * work starts; the menu rebuild hides the spinners.
	 */
	public void StartChangePassword() {
		IsChanging = true;
		swipeLayout.setVisibility(View.GONE);
		passLayout.setVisibility(View.GONE);
		waitLayout.setVisibility(View.VISIBLE);
		pinLayout.setVisibility(View.GONE);

		invalidateOptionsMenu();
	}

	/**
	 * Called from onPostExecute on the UI thread; the activity closes whether or not the change
	 * worked.
	 */
	public void finishPasswordChange(Boolean result) {
		IsChanging = false;
		invalidateOptionsMenu();
		if (result) {
			Utils.showToastShort(ChangePassword.this, R.string.PassChangeSuccess);
		} else {
			Utils.showToastShort(ChangePassword.this, R.string.PassChangeFail);
		}
		finish();
	}

	/**
	 * Switches the field to masked text and empties it whenever text mode is chosen.
	 */
	private void setPasswordMode(EditText editText) {
		editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		editText.setText("");
	}

	private void SetPassword() {
		CurrentMode = ePasswordType.TEXT;
		swipeLayout.setVisibility(View.GONE);
		passLayout.setVisibility(View.VISIBLE);
		pinLayout.setVisibility(View.GONE);
		setPasswordMode(et1);
		setPasswordMode(et2);
	}

	private void SetPinNumber() {
		CurrentMode = ePasswordType.PIN;
		pintext2.setText(getText(R.string.InputNewPin));
		// PIN keeps the keypad in fixed order, while SUPERPIN below shuffles it.
		ppv.setRandomizeButtons(false);
		swipeLayout.setVisibility(View.GONE);
		passLayout.setVisibility(View.GONE);
		pinLayout.setVisibility(View.VISIBLE);
		// Hides the soft keyboard that text mode may have opened.
		Utils.setSoftKeyboardVisibility(et1, false);
	}

	private void SetSuperPinNumber() {
		CurrentMode = ePasswordType.SUPERPIN;
		pintext2.setText(getText(R.string.InputNewPin));
		ppv.setRandomizeButtons(true);
		swipeLayout.setVisibility(View.GONE);
		passLayout.setVisibility(View.GONE);
		pinLayout.setVisibility(View.VISIBLE);
		Utils.setSoftKeyboardVisibility(et1, false);
	}

	private void SetSwipe() {
		CurrentMode = ePasswordType.LOCKSCREEN;
		passLayout.setVisibility(View.GONE);
		swipeLayout.setVisibility(View.VISIBLE);
		pinLayout.setVisibility(View.GONE);
		Utils.setSoftKeyboardVisibility(et1, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With a toolbar, items go into the toolbar's own menu, and its clicks are routed to
		// onOptionsItemSelected.
		if (toolbar != null) {
			toolbar.setContentInsetsAbsolute(0, 0);
			menu = toolbar.getMenu();
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					return onOptionsItemSelected(menuItem);
				}
			});
		}
		// Cleared first because invalidateOptionsMenu rebuilds the menu, which would otherwise add
		// duplicate items.
		menu.clear();
		if (!IsChanging) {

			// Add AuthSpinner
			MenuItem mm = menu.add("Auth");
			mm.setActionView(R.layout.authtypes);
			mm.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			Spinner sp = (Spinner) mm.getActionView();
			// Preselects the stored password type before the listener is attached.
			ShowCurrentMode(sp);
			sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
					// Positions map as 0 text, 1 swipe, 2 PIN, 3 shuffled PIN; ShowCurrentMode
					// uses the same mapping in reverse.
					switch (position) {
						case 0:
							SetPassword();
							break;
						case 1:
							SetSwipe();
							break;
						case 2:
							SetPinNumber();
							break;
						case 3:
							SetSuperPinNumber();
							break;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}

			});

			// Add Bits
			if (Utils.Is256BitInstalled(this)) {
				// Bits keeps its initial 128 unless this spinner is shown and changed.
				mm = menu.add("Bits");
				mm.setActionView(R.layout.bits);
				mm.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				Spinner sp1 = (Spinner) mm.getActionView();
				sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
						switch (position) {
							case 0:
								Bits = 128;
								break;
							case 1:
								Bits = 256;
								break;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}

				});
			}

			// Items that asked for IF_ROOM are forced to ALWAYS, so the toolbar shows them as
			// action views.
			if (toolbar != null) {
				int size = menu.size();
				for (int i = 0; i < size; i++) {
					MenuItem item = menu.getItem(i);
					MenuItemImpl impl = (MenuItemImpl) item;
					if (impl.requestsActionButton())
						item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
			}
			return super.onCreateOptionsMenu(menu);
		}
		// While a change runs, returning false keeps the cleared menu hidden.
		return false;
	}

	/**
	 * Creates DataHelper.Current for the wallet named in prefs if none is available, then reads
	 * the stored type, defaulting to TEXT. Unmatched types fall to position 0.
	 */
	private void ShowCurrentMode(Spinner sp) {
		if (!DataHelper.IsAvailable())
			DataHelper.Current = new DataHelper(this, PrefsHelper.Current(getApplicationContext()).getWalletName(), true);
		ePasswordType pt = ePasswordType
				.fromString(eDataSetting.PASSWORDTYPE.getSetting(DataHelper.Current.db(), String.valueOf(ePasswordType.TEXT.getValue())));
		switch (pt) {
			case PIN:
				sp.setSelection(2);
				break;
			case LOCKSCREEN:
				sp.setSelection(1);
				break;
			case SUPERPIN:
				sp.setSelection(3);
				break;
			default:
				sp.setSelection(0);
				break;
		}
	}
}
