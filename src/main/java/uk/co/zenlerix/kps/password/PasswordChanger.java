/*
 * Background task that re-encrypts the stored wallet under a new password and key size. The
 * constructor puts the activity into its wait state. doInBackground rewrites each row of Items and
 * Templates and the Ice entries inside one transaction, then writes the settings and the stored
 * password type. Encryption.Current switches to the new key only after the commit. onPostExecute
 * marks wallet data changed and passes the result to finishPasswordChange.
 */
package uk.co.zenlerix.kps.password;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.IceHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.enums.eDataSetting;
import uk.co.zenlerix.kps.helpers.enums.eEncryptionType;
import uk.co.zenlerix.kps.helpers.enums.ePasswordType;

public class PasswordChanger extends AsyncTask<Void, Boolean, Boolean> {
	/**
	 * en encrypts with the new key and de decrypts with the current one.
	 */
	Encryption en, de;
	ChangePassword pc;
	/**
	 * Compiled once and bound again for each row in UpdateItem.
	 */
	final String UPDATEITEMS = "UPDATE Items Set Name=?,Value=?,GroupName=? WHERE ID=?;";
	final String UPDATETEMPLATES = "UPDATE Templates Set Name=?,Value=?,GroupName=? WHERE ID=?;";
	String NewPassword;
	eEncryptionType newKeySize;
	ePasswordType _CurrentMode;
	SQLiteStatement updateItemStmt, updateTemplateStmt;

	public PasswordChanger(String NewPassword, eEncryptionType newKeySize, ChangePassword pc, ePasswordType CurrentMode) {
		this.NewPassword = NewPassword;
		this.pc = pc;
		this.newKeySize = newKeySize;
		_CurrentMode = CurrentMode;
		// Runs on the thread that builds the task, the UI thread in ChangePassword, so the wait
		// layout shows before execute.
		pc.StartChangePassword();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return ChangePassword();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		WalletPrefsHelper.Current(pc.getApplicationContext()).setDataChanged(true);
		pc.finishPasswordChange(result);
	}

	private Boolean ChangePassword() {
		// Compiled before the transaction begins and closed in finally on every path.
		updateItemStmt = DataHelper.Current.db().compileStatement(UPDATEITEMS);
		updateTemplateStmt = DataHelper.Current.db().compileStatement(UPDATETEMPLATES);
		en = new Encryption(newKeySize.getBitLength());
		// Captured before Encryption.Current is replaced, so old rows can still be decrypted.
		de = Encryption.Current;
		en.setPassword(NewPassword);

		try {
			DataHelper.Current.db().beginTransaction();
			// Any step returning false leaves without setTransactionSuccessful, so nothing is
			// committed.
			Boolean result = UpdateTable("Items");
			if (!result) {
				return false;
			}
			result = UpdateTable("Templates");
			if (!result) {
				return false;
			}
			result = UpdateIce();
			if (!result) {
				return false;
			}
			DataHelper.Current.db().rawQuery("DELETE FROM Settings", null);
			// Settings are rewritten from the new Encryption and key size, followed by the chosen
			// mode.
			Utils.setDataSettings(DataHelper.Current.db(), en, newKeySize);
			eDataSetting.PASSWORDTYPE.saveSetting(DataHelper.Current.db(), String.valueOf(_CurrentMode.getValue()));

			switch (_CurrentMode) {
			case TEXT:
				break;
			case LOCKSCREEN:
				break;
			case PIN:
				break;
			case SUPERPIN:
				break;
			}

			DataHelper.Current.db().setTransactionSuccessful();
			DataHelper.Current.db().endTransaction();
			// Swapped only after the commit, so a failure leaves the old key in use.
			Encryption.Current = en;
			return true;
		}
		catch (Exception e) {
		}
		finally {
			// A failed or thrown step leaves the transaction open; ending it here rolls it back.
			if (DataHelper.Current.db().inTransaction()) {
				DataHelper.Current.db().endTransaction();
			}
			updateItemStmt.close();
			updateTemplateStmt.close();
		}
		return false;
	}

	private Boolean UpdateTable(String TableName) {
		// Reads all rows ordered by ID; the first row that fails stops the pass and returns false.
		Cursor cursor = DataHelper.Current.db().rawQuery("SELECT ID,Name,Value,GroupName FROM " + TableName + " ORDER BY ID", null);
		if (cursor.moveToFirst()) {
			do {
				int ID = cursor.getInt(cursor.getColumnIndex("ID"));
				String Name = cursor.getString(cursor.getColumnIndex("Name"));
				String Value = cursor.getString(cursor.getColumnIndex("Value"));
				String GroupName = cursor.getString(cursor.getColumnIndex("GroupName"));

				if (!UpdateItem(ID, Name, Value, GroupName, TableName)) {
					cursor.close();
					return false;
				}
			}
			while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return true;
	}

	private Boolean UpdateItem(int ID, String Name, String Value, String GroupName, String tableName) {
		Boolean success;
		SQLiteStatement statement;

		// Any table name other than "items", compared case-insensitively, uses the Templates
		// statement.
		if (tableName.equalsIgnoreCase("items")) {
			statement = updateItemStmt;
		}
		else {
			statement = updateTemplateStmt;
		}
		// Any decrypt, encrypt or execute exception is turned into false rather than thrown.
		try {
			String decryptedName = de.decrypt(Name);
			String decryptedValue = de.decrypt(Value);
			String decryptedGroupName = de.decrypt(GroupName);

			statement.bindString(1, en.encrypt(decryptedName));
			statement.bindString(2, en.encrypt(decryptedValue));
			statement.bindString(3, en.encrypt(decryptedGroupName));
			statement.bindLong(4, ID);

			statement.execute();
			success = true;
		}
		catch (Exception e) {
			success = false;
		}
		return success;
	}

	private boolean UpdateIce() {
		Cursor cursor = DataHelper.Current.db().rawQuery("SELECT _id,UsrP,AdP FROM Ice", null);
		if (cursor.moveToFirst()) {
			do {
				int ID = cursor.getInt(cursor.getColumnIndex("_id"));
				String AP = cursor.getString(cursor.getColumnIndex("AdP"));
				// Only the admin password is decrypted here; IceHelper re-encrypts the entry with
				// en.
				String AdminPass = de.decrypt(AP);
				IceHelper.UpdatePassword(ID, AdminPass, en);
			}
			while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return true;
	}
}
