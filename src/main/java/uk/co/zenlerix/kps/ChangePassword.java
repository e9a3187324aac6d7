/*
 * Lets the user set a new master password as text, digits or a drawn pattern, with a 128 or 256
 * bit key where the device allows the choice. The type spinner's listener calls the static show
 * methods, which switch between the form and the pattern layout and reset the fields for the new
 * input type. clickChangePassword validates the two fields, hides the form, and runs
 * ChangePasswordTask, which reports back through onPasswordChanged. The session is started on
 * create and resume and stopped on pause.
 */
package uk.co.zenlerix.kps;

import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import uk.co.zenlerix.kps.Helpers.ChangePasswordTask;
import uk.co.zenlerix.kps.Helpers.EncryptionType;
import uk.co.zenlerix.kps.Helpers.PinKeyListener;
import uk.co.zenlerix.kps.Helpers.TimeoutActivity;
import uk.co.zenlerix.kps.Lockscreen.LockPatternView;

public class ChangePassword extends TimeoutActivity {
	
	/**
	 * The current entry mode. It is changed only through the show methods and is passed to
	 * ChangePasswordTask.
	 */
	uk.co.zenlerix.kps.Helpers.PasswordInputType inputType = uk.co.zenlerix.kps.Helpers.PasswordInputType.TEXT;
	/**
	 * Only 128 maps to E128; any other value gives E256. When the key size spinner is hidden, the
	 * value stays at 128.
	 */
	int keyLength = 128;
	EditText newPasswordField;
	EditText confirmPasswordField;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		uk.co.zenlerix.kps.Helpers.Utils.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(LayoutResources.change_password);
		
		newPasswordField = (EditText) findViewById(IdResources.new_password);
		confirmPasswordField = (EditText) findViewById(IdResources.confirm_password);
	
		uk.co.zenlerix.kps.Helpers.Session.start(this);
		
		String[] items = new String[]{
				getString(StringIds.password_type_text),
				getString(StringIds.password_type_number),
				getString(StringIds.password_type_pattern)
				};
		
		Spinner spinner = (Spinner) findViewById(IdResources.password_type_spinner);
		ArrayAdapter<String> adapter =
		        new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new PasswordTypeSpinnerListener(this)); 
				
		Spinner spinnerSwipe = (Spinner) findViewById(IdResources.key_size_spinner);
		
		if (uk.co.zenlerix.kps.Helpers.Utils.isKeySizeSelectable(this)) {
			
			spinnerSwipe.setVisibility(View.VISIBLE);
			String[] items2 = new String[]{
					getString(StringIds.encryption_128),
					getString(StringIds.encryption_256)};
				
				ArrayAdapter<String> adapter2 =
						new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items2);
				adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerSwipe.setAdapter(adapter2);
				spinnerSwipe.setOnItemSelectedListener(new PasswordSwipeSpinnerListener(this));				

		} else {
			// hide
			spinnerSwipe.setVisibility(View.GONE);
		}
			
		final LockPatternView mPatternView = (LockPatternView) this.findViewById(IdResources.pattern_view);
		TextView mHeaderText = (TextView) this.findViewById(IdResources.pattern_header);
		mHeaderText.setText(StringIds.draw_pattern);
		
		// The listener gets both the activity and the view, so a drawn pattern can update this
		// activity and reset the view.
		mPatternView.setOnPatternListener(
				new LockPatternListener(this, mPatternView));
		
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    uk.co.zenlerix.kps.Helpers.Session.stop();
	}
	  
	@Override
	public void onResume() {
	    super.onResume();
	    uk.co.zenlerix.kps.Helpers.Session.start(this);
	}
	
    public void clickChangePassword(View view) {
    	
    	EncryptionType type = EncryptionType.E128;
    	
    	if (this.keyLength == 128) {
    		type = EncryptionType.E128;
    	} else {
    		type = EncryptionType.E256;
    	}
    	
		Boolean valid = true;
		// If either field is empty, the method returns without a message.
		if (uk.co.zenlerix.kps.Helpers.Utils.isEmpty(newPasswordField)) {
			valid = false;
		}
		if (uk.co.zenlerix.kps.Helpers.Utils.isEmpty(confirmPasswordField)) {
			valid = false;
		}
		if (!valid) {
			return;				
		}		
		
		// Passwords must be at least four characters: "abc" is rejected with a message, while
		// "abcd" goes on to the match check.
		if (newPasswordField.getText().length() < 4) {
			uk.co.zenlerix.kps.Helpers.Utils.showMessage(this, StringIds.password_too_short);
			
		} else if (!newPasswordField.getText().toString()
				.equals(confirmPasswordField.getText().toString())) {
		
			uk.co.zenlerix.kps.Helpers.Utils.highlightError((View) newPasswordField);
			uk.co.zenlerix.kps.Helpers.Utils.highlightError((View) confirmPasswordField);
			uk.co.zenlerix.kps.Helpers.Utils.showMessage(this, StringIds.passwords_do_not_match);
			
		} else {
			
			// Hide password form
			findViewById(IdResources.password_form).setVisibility(View.GONE);
			// The form stays hidden while the task runs; onPasswordChanged finishes the activity
			// on success.
			findViewById(IdResources.change_progress).setVisibility(View.VISIBLE);
		    
		    new ChangePasswordTask(newPasswordField
		    .getText().toString(), type, this, this.inputType)
		    	.execute();			
			
		}
    	
    }
    
	
	 public final void onPasswordChanged(Boolean result) {
		 // On failure the activity stays open and only a message is shown.
		 if (result) {
			 uk.co.zenlerix.kps.Helpers.Utils.showMessage(this, StringIds.password_changed);
			 finish();
		 } else {
			 uk.co.zenlerix.kps.Helpers.Utils.showMessage(this, StringIds.password_change_failed);
		 }
	 }
	
	
	   private void configureInput(EditText mPasswordEntry) {
		   // Number mode uses the numeric keyboard, masks the digits and installs PinKeyListener;
		   // any other mode uses a text password field. Both paths clear the text, so switching
		   // modes discards what was typed.
		   if (inputType == uk.co.zenlerix.kps.Helpers.PasswordInputType.NUMBER) {
           mPasswordEntry.setInputType(InputType.TYPE_CLASS_NUMBER);
           mPasswordEntry.setTransformationMethod(PasswordTransformationMethod
                   .getInstance());
           mPasswordEntry.setKeyListener(new PinKeyListener(mPasswordEntry));
       } else {
    	   mPasswordEntry.setInputType(InputType.TYPE_CLASS_TEXT
                   | InputType.TYPE_TEXT_VARIATION_PASSWORD);
       }
       mPasswordEntry.setText("");
	   }
	   
	   // Switch to text password entry
	   static void showTextEntry(ChangePassword password) {
		   password.findViewById(IdResources.pattern_layout).setVisibility(View.GONE);
		   password.findViewById(IdResources.password_form).setVisibility(View.VISIBLE);
		   password.inputType = uk.co.zenlerix.kps.Helpers.PasswordInputType.TEXT;
		   password.configureInput(password.newPasswordField);
		   password.configureInput(password.confirmPasswordField);
	   }
	   
	   // Switch to numeric password entry
	   static void showNumberEntry(ChangePassword password) {
		   password.findViewById(IdResources.pattern_layout).setVisibility(View.GONE);
		   password.findViewById(IdResources.password_form).setVisibility(View.VISIBLE);
		   password.inputType = uk.co.zenlerix.kps.Helpers.PasswordInputType.NUMBER;
		   password.configureInput(password.newPasswordField);
		   password.configureInput(password.confirmPasswordField);
	   }
	   
	   // Switch to pattern entry
	   static void showPatternEntry(ChangePassword password) {
		   // Pattern mode hides the form and the keyboard but leaves the field contents as they
		   // are.
		   password.inputType = uk.co.zenlerix.kps.Helpers.PasswordInputType.SWIPE;
		   password.findViewById(IdResources.password_form).setVisibility(View.GONE);
		   password.findViewById(IdResources.pattern_layout).setVisibility(View.VISIBLE);
		   uk.co.zenlerix.kps.Helpers.Utils.setKeyboardVisible(password.newPasswordField, false);
	   }
	   
	   String password = "";
	   String passwordConfirmation = "";		


}
