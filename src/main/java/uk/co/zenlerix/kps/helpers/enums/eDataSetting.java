/*
 * Named application settings stored as Name/Value rows in the Settings table. Each constant pairs
 * its row key with an eEncryptMode. On save the value is encrypted with the supplied or current
 * Encryption (Password), with a fixed 128-bit built-in Encryption (BuiltIn), or kept as is (None).
 * On read the row is decrypted the same way.
 */
package uk.co.zenlerix.kps.helpers.enums;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import uk.co.zenlerix.kps.App;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.PrefsHelper;

public enum eDataSetting {
	PASSWORD("PS", eEncryptMode.Password),
	PASSWORDTYPE("PST", eEncryptMode.None),
	GMAIL("GM", eEncryptMode.Password),
	ALICENSE("AL", eEncryptMode.Password),
	ENCRYPTIONTYPE("ET", eEncryptMode.None),
	ISV2("V", eEncryptMode.None),
	SQLLV("SQLLV", eEncryptMode.None),
	APPV("APPV", eEncryptMode.None),
	DATABASEID("UID", eEncryptMode.None),
	WALLETPREFS("WP", eEncryptMode.BuiltIn);

	private String _name;
	private eEncryptMode _mode;

	eDataSetting(String name, eEncryptMode mode) {
		_name = name;
		_mode = mode;
	}

	public String getName() {
		return _name;
	}

	public eEncryptMode Mode() {
		return _mode;
	}

	public void saveSetting(SQLiteDatabase db, String Value) {
		// Uses the global Encryption.Current, so Password-mode settings need it loaded before
		// saving.
		saveSetting(db, Encryption.Current, Value);

	}

	public void saveSetting(SQLiteDatabase db, Encryption enc, String Value) {

		if (_mode == eEncryptMode.Password) {
			// enc must be non-null here; it is only read for Password-mode settings.
			Value = enc.encrypt(Value);
		}

		if (_mode == eEncryptMode.BuiltIn) {
			Encryption builtinEncrypter = new Encryption(128);
			builtinEncrypter.setPassword("builtin");
			Value = builtinEncrypter.encrypt(Value);
		}

		// Delete then insert in one transaction, so each name keeps at most one row and the old
		// value is not lost if the insert never commits.
		db.beginTransaction();
		db.execSQL("DELETE FROM SETTINGS WHERE Name=?", new Object[]{_name});
		db.execSQL("INSERT INTO Settings (Name,Value) values (?,?)", new Object[]{_name, Value});
		db.setTransactionSuccessful();
		db.endTransaction();

	}

	public Boolean getSettingExists() {
		// Queries the database of DataHelper.Current, not a passed-in one, so that helper must be
		// open.
		Cursor x = DataHelper.Current.db().rawQuery("SELECT Value FROM Settings WHERE Name=?", new String[]{_name});
		try {
			if (x.moveToFirst()) {
				return true;
			}
		} finally {
			if (x != null && !x.isClosed()) {
				x.close();
			}
		}

		return false;
	}

	public String getSetting(SQLiteDatabase db, String DefVal) {
		String Value = DefVal;
		// Constructs a DataHelper for the stored wallet name when none is available; the query
		// below still uses the db argument.
		if (!DataHelper.IsAvailable()) {
			@SuppressWarnings("unused")
			DataHelper DH = new DataHelper(App.Current, PrefsHelper.Current(App.Current).getWalletName(), true);
		}

		Cursor x = db.rawQuery("SELECT Value FROM Settings WHERE Name=?", new String[]{_name});
		if (x.moveToFirst()) {
			Value = x.getString(x.getColumnIndex("Value"));
			if (Encryption.Current != null) {
				// Without a current Encryption or its password, a Password-mode value is returned
				// still encrypted.
				if (_mode == eEncryptMode.Password && Encryption.Current.getPassword() != null) {
					Value = Encryption.Current.decrypt(Value);
				}
			}
			if (_mode == eEncryptMode.BuiltIn) {
				Encryption builtinEncrypter = new Encryption(128);
				builtinEncrypter.setPassword("builtin");

				Value = builtinEncrypter.decrypt(Value);
			}

		}
		if (x != null && !x.isClosed()) {
			x.close();
		}

		// No row, or a null value from the column or decryption, yields DefVal.
		return Value == null ? DefVal : Value;
	}
}
