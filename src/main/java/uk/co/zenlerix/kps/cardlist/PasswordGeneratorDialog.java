/*
 * Generates a random password for one SafeItem from four character classes and, on Accept, stores
 * it as the item's value. Four seek bars set how many lower-case, upper-case, numeric and symbol
 * characters to use. Each change is written straight to PrefsHelper, and clickGenerate reads the
 * counts and character sets from those prefs, not from the bars. Accept starts disabled and is
 * enabled by a successful generate; clickAccept then saves the shown password through
 * SafeItem.UpdateItem and refreshes the adapter.
 */
package uk.co.zenlerix.kps.cardlist;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.Random;

import uk.co.zenlerix.kps.folderlist.SafeItem;
import uk.co.zenlerix.kps.folderlist.SafeItemListAdapter;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.passwordsafe.R;

public class PasswordGeneratorDialog extends Dialog {
	Dialog dialog;
	Context context;
	SafeItem item;
	LayoutInflater inflater;
	SafeItemListAdapter adapter;
	PrefsHelper prefs = null;

	public PasswordGeneratorDialog(Context context, SafeItem item,
			SafeItemListAdapter adapter) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.passgen);
		dialog = this;

		this.context = context;
		this.item = item;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.adapter = adapter;
		prefs = PrefsHelper.Current(context);

		SetupUI();
	}

	private void SetupUI() {
		((Button) findViewById(R.id.btnAccept)).setEnabled(false);

		((Button) findViewById(R.id.btnGenerate))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickGenerate(v);
					}
				});
		((Button) findViewById(R.id.btnAccept))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickAccept(v);
					}
				});

		SeekBar seekLower = (SeekBar) findViewById(R.id.seekLower);
		final TextView seekLowerValue = (TextView) findViewById(R.id.txtLower);
		// Each bar is set from its stored value before its listener is attached, so this initial
		// setProgress does not write back to prefs. A failure leaves the bar at its layout default
		// and is ignored, except on the upper-case bar, which shows it as a toast.
		try {
			seekLower.setProgress(prefs.getPassGenLowerValue());
			seekLowerValue.setText(String.valueOf(seekLower.getProgress()));
		} catch (Exception ex) {
		}
		seekLower
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						seekLowerValue.setText(String.valueOf(progress));
						// Saved on every change, so clickGenerate and the next dialog see the
						// latest count.
						prefs.setPassGenLowerValue(progress);
					}
				});

		SeekBar seekUpper = (SeekBar) findViewById(R.id.SeekUpper);
		final TextView seekUpperValue = (TextView) findViewById(R.id.txtUpper);
		try {
			seekUpper.setProgress(prefs.getPassGenUpperValue());
			seekUpperValue.setText(String.valueOf(seekUpper.getProgress()));
		} catch (Exception ex) {
			Utils.showToastLong(context, ex.getMessage());
		}
		seekUpper
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						seekUpperValue.setText(String.valueOf(progress));
						prefs.setPassGenUpperValue(progress);
					}
				});

		SeekBar seekNumeric = (SeekBar) findViewById(R.id.SeekNumeric);
		final TextView seekNumericValue = (TextView) findViewById(R.id.txtNumeric);
		try {
			seekNumeric.setProgress(prefs.getPassGenNumericValue());
			seekNumericValue.setText(String.valueOf(seekNumeric.getProgress()));
		} catch (Exception ex) {
		}
		seekNumeric
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						seekNumericValue.setText(String.valueOf(progress));
						prefs.setPassGenNumericValue(progress);
					}
				});

		SeekBar seekSymbol = (SeekBar) findViewById(R.id.SeekSymbol);
		final TextView seekSymbolValue = (TextView) findViewById(R.id.txtSymbols);
		try {
			seekSymbol.setProgress(prefs.getPassGenSymbolValue());
			seekSymbolValue.setText(String.valueOf(seekSymbol.getProgress()));
		} catch (Exception ex) {
		}
		seekSymbol
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						seekSymbolValue.setText(String.valueOf(progress));
						prefs.setPassGenSymbolValue(progress);
					}
				});
	}

	/**
	 * Generation is refused with a toast when a class with a positive count has an empty character
	 * set, because getChar would otherwise be called with nothing to draw from.
	 */
	public void clickGenerate(View v) {
		StringBuilder Password = new StringBuilder();
		// SecureRandom supplies both the class choice and the character index.
		Random random = new SecureRandom();
		int Type;
		int LCx = prefs.getPassGenLowerValue();
		int UCx = prefs.getPassGenUpperValue();
		int NCx = prefs.getPassGenNumericValue();
		int SCx = prefs.getPassGenSymbolValue();
		// For example, lower 2, upper 1, numeric 1 and symbol 0 give a length of 4. With every
		// count at zero the length is 0, the loop is skipped and an empty password is shown.
		int RequiredLength = LCx + UCx + NCx + SCx;

		String LC = prefs.getPassGenLowerChars();
		String UC = prefs.getPassGenUpperChars();
		String NC = prefs.getPassGenNumericChars();
		String SC = prefs.getPassGenSymbolChars();

		if (LC.length() == 0 && LCx > 0) {
			Utils.showToastLong(context, R.string.pgMissingChars);
		} else if (UC.length() == 0 && UCx > 0) {
			Utils.showToastLong(context, R.string.pgMissingChars);
		} else if (NC.length() == 0 && NCx > 0) {
			Utils.showToastLong(context, R.string.pgMissingChars);
		} else if (SC.length() == 0 && SCx > 0) {
			Utils.showToastLong(context, R.string.pgMissingChars);
		} else {
			// Pick a random character class each round until every class quota is used up
			while (Password.length() != RequiredLength) {
				// Each round picks one of the four classes uniformly. A class whose count is used
				// up adds nothing, so in the example above a symbol pick is wasted and the loop
				// ends once all four characters have been added.
				Type = random.nextInt(4);
				switch (Type) {
				case 0:
					if (LCx > 0) {
						Password.append(getChar(random, LC));
						LCx--;
					}
					break;
				case 1:
					if (UCx > 0) {
						Password.append(getChar(random, UC));
						UCx--;
					}
					break;
				case 2:
					if (NCx > 0) {
						Password.append(getChar(random, NC));
						NCx--;
					}
					break;
				case 3:
					if (SCx > 0) {
						Password.append(getChar(random, SC));
						SCx--;
					}
					break;
				}
			}
			TextView T = (TextView) this.findViewById(R.id.txtGeneratedPassword);
			T.setText(Password.toString());
			((Button) this.findViewById(R.id.btnAccept)).setEnabled(true);
		}
	}

	/**
	 * Returns one character at a uniform index from 0 to length-1; for example, "abc" with index 2
	 * gives "c". The set must not be empty, which clickGenerate checks first.
	 */
	private String getChar(Random random, String chars) {
		int Offset = random.nextInt(chars.length());
		return chars.substring(Offset, Offset + 1);
	}

	/**
	 * Saves whatever text the password view holds; Accept stays disabled until clickGenerate has
	 * filled it.
	 */
	public void clickAccept(View v) {
		TextView T = (TextView) findViewById(R.id.txtGeneratedPassword);
		item.setValue(T.getText().toString());
		SafeItem.UpdateItem(item);
		adapter.notifyDataSetChanged();
		this.dismiss();
	}
}
