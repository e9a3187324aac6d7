/*
 * Stores and reads rows of the Ice table, each holding a named user alongside the wallet's main
 * password. Name and Usage are encrypted with a key set from the package name, so they can be read
 * without any user's password. UsrP holds the main password encrypted under the user's own
 * password, and Adp holds the user's password encrypted under the main encryption object. Every
 * method goes through the shared static DataHelper.Current: some open it only when unavailable,
 * while getUser, getUsers and setUsed always close and reopen it.
 */
package uk.co.zenlerix.kps.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import uk.co.zenlerix.passwordsafe.R;

public class IceHelper
{
	/**
	 * Re-keys one row for a new user password in the same layout SaveUser writes: UsrP becomes
	 * en's password encrypted under NewPassword, and Adp becomes NewPassword encrypted by en. It
	 * does not open DataHelper.Current, so the caller must have it open.
	 */
	public static void UpdatePassword(int _id, String NewPassword, Encryption en)
	{
		Encryption e = new Encryption(256);
		e.setPassword(NewPassword);
		SQLiteStatement s = DataHelper.Current.db().compileStatement("UPDATE Ice Set UsrP=?,Adp=? Where _id=?");

		s.bindString(1, e.encrypt(en.getPassword()));
		s.bindString(2, en.encrypt(NewPassword));
		s.bindLong(3, _id);
		s.execute();
		s.close();
	}

	/**
	 * Encryption.Current must already hold the main password, because its password is stored in
	 * UsrP and it encrypts Adp.
	 */
	public static void SaveUser(Context c, String UserName, String Password, int Mode)
	{
		// Open data if needed
		if (!DataHelper.IsAvailable())
		{
			DataHelper.Current = new DataHelper(c, PrefsHelper.Current(c).getWalletName(), true);
		}

		// Set up the two encryption objects we need
		Encryption e = new Encryption(256);
		e.setPassword(Password);
		Encryption common = new Encryption(128);
		common.setPassword(c.getPackageName());

		SQLiteStatement insertStmt;
		insertStmt = DataHelper.Current.db().compileStatement("INSERT INTO Ice (Name,UsrP,Adp,Type,Usage) values (?,?,?,?,?);");
		insertStmt.bindString(1, common.encrypt(UserName));

		insertStmt.bindString(2, e.encrypt(Encryption.Current.getPassword()));
		insertStmt.bindString(3, Encryption.Current.encrypt(Password));
		insertStmt.bindLong(4, Mode);
		// A Usage of "0" means never used, which getLastUsedFormatted shows as an empty string.
		insertStmt.bindString(5, common.encrypt(String.valueOf(0)));
		insertStmt.executeInsert();
		insertStmt.close();
	}

	/**
	 * Reopens the database when DataHelper.Current is null or its db is closed, then reads the
	 * single COUNT(*) row; 0 is returned if no row comes back.
	 */
	public static int IceUserCount(Context c)
	{
		int retval = 0;

		if (DataHelper.Current == null || !DataHelper.Current.db().isOpen())
		{
			DataHelper.Current = new DataHelper(c, PrefsHelper.Current(c).getWalletName(), true);
		}

		Cursor cur = DataHelper.Current.db().rawQuery("SELECT Count(*) FROM Ice", null);

		if (cur.moveToFirst())
		{
			retval = cur.getInt(0);
		}

		if (!cur.isClosed())
		{
			cur.close();
		}

		return retval;
	}

	/**
	 * Returns null when no row has this id. Only Name and Usage are decrypted; both passwords stay
	 * encrypted. Usage must decrypt to a decimal long, or Long.parseLong throws
	 * NumberFormatException.
	 */
	public static IceUser getUser(Context context, int id)
	{
		if (DataHelper.Current != null)
		{
			DataHelper.CloseCurrent();
		}

		DataHelper.Current = new DataHelper(context, PrefsHelper.Current(context).getWalletName(), true);
		Cursor c = DataHelper.Current.db().rawQuery("SELECT _id,Name,UsrP,AdP,Type,Usage FROM Ice WHERE _id=?", new String[]{String.valueOf(id)});

		Encryption common = new Encryption(128);
		common.setPassword(context.getPackageName());
		IceUser i = null;

		if (c.moveToFirst())
		{
			i = new IceUser(context);
			i.setId(c.getInt(c.getColumnIndex("_id")));
			i.setName(common.decrypt(c.getString(c.getColumnIndex("Name"))));
			i.setEncryptedPassword(c.getString(c.getColumnIndex("UsrP")));
			i.setEncryptedAdminPassword(c.getString(c.getColumnIndex("AdP")));
			i.setType(c.getInt(c.getColumnIndex("Type")));
			i.setLastUsed(Long.parseLong(common.decrypt(c.getString(c.getColumnIndex("Usage")))));
		}

		if (!c.isClosed())
		{
			c.close();
		}

		return i;
	}

	/**
	 * Builds each IceUser the same way as getUser; an empty table gives an empty list. Any
	 * exception from sorting by name is swallowed and the list is returned as it stands.
	 */
	public static ArrayList<IceUser> getUsers(Context context)
	{
		DataHelper.CloseCurrent();
		DataHelper.Current = new DataHelper(context, PrefsHelper.Current(context).getWalletName(), true);

		ArrayList<IceUser> mArrayList = new ArrayList<IceUser>();
		Cursor c = DataHelper.Current.db().rawQuery("SELECT _id,Name,UsrP,AdP,Type,Usage FROM Ice", null);

		Encryption common = new Encryption(128);
		common.setPassword(context.getPackageName());

		IceUser i;

		if (c.moveToFirst())
		{
			do
			{
				i = new IceUser(context);
				i.setId(c.getInt(c.getColumnIndex("_id")));
				i.setName(common.decrypt(c.getString(c.getColumnIndex("Name"))));
				i.setEncryptedPassword(c.getString(c.getColumnIndex("UsrP")));
				i.setEncryptedAdminPassword(c.getString(c.getColumnIndex("AdP")));
				i.setType(c.getInt(c.getColumnIndex("Type")));
				i.setLastUsed(Long.parseLong(common.decrypt(c.getString(c.getColumnIndex("Usage")))));
				mArrayList.add(i);
			} while (c.moveToNext());
		}

		if (!c.isClosed())
		{
			c.close();
		}

		try
		{
			Collections.sort(mArrayList);
		}
		catch (Exception ex)
		{
		}

		return mArrayList;
	}

	/**
	 * Holds one row's values; the Context is kept for date formatting and for reopening the
	 * database in Delete.
	 */
	public static class IceUser implements Comparable<IceUser>
	{
		private String _Name;
		@SuppressWarnings("FieldCanBeLocal")
		private String _Password;
		@SuppressWarnings("FieldCanBeLocal")
		private String _AdminPassword;
		private Long _LastUsed;
		private int _Type;
		private int _id;

		private Context c;

		public IceUser(Context c)
		{
			this.c = c;
		}

		public int getId()
		{
			return _id;
		}

		public void setId(int value)
		{
			_id = value;
		}

		public String getName()
		{
			return _Name;
		}

		public void setName(String value)
		{
			_Name = value;
		}

		public String getEncryptedPassword()
		{
			return _Password;
		}

		public void setEncryptedPassword(String value)
		{
			_Password = value;
		}

		public String getEncryptedAdminPassword()
		{
			return _AdminPassword;
		}

		public void setEncryptedAdminPassword(String value)
		{
			_AdminPassword = value;
		}

		public Long getLastUsed()
		{
			return _LastUsed;
		}

		public void setLastUsed(Long value)
		{
			_LastUsed = value;
		}

		public String getLastUsedFormatted()
		{
			String retval;

			if (_LastUsed == 0)
			{
				retval = "";
			}
			else
			{
				java.text.DateFormat df = android.text.format.DateFormat.getLongDateFormat(c);
				java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(c);

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(_LastUsed);
				// The long date and the time are joined with a space and passed as the single
				// argument to the IceLastLogin format string.
				retval = String.format(c.getString(R.string.IceLastLogin), df.format(cal.getTime()) + " " + tf.format(cal.getTime()));
			}

			return retval;
		}

		public int getType()
		{
			return _Type;
		}

		public void setType(int value)
		{
			_Type = value;
		}

		@Override
		public int compareTo(IceUser another)
		{
			// String.compareTo is case-sensitive, so "bob" sorts after "Zoe" because 'b' (98) is
			// greater than 'Z' (90).
			return _Name.compareTo(another.getName());
		}

		public void Delete()
		{
			// Open data if needed
			if (!DataHelper.IsAvailable())
			{
				DataHelper.Current = new DataHelper(c, PrefsHelper.Current(c).getWalletName(), true);
			}

			SQLiteStatement deleteStmt = DataHelper.Current.db().compileStatement("DELETE FROM Ice WHERE _id=?");
			deleteStmt.bindLong(1, _id);
			deleteStmt.execute();
			deleteStmt.close();
		}

		/**
		 * Stamps this row's Usage with the current time in milliseconds, encrypted with the
		 * package-name key. It reopens the database with the Context passed in rather than the
		 * stored one.
		 */
		public void setUsed(Context c)
		{
			// Close current data if open
			if (DataHelper.Current != null)
			{
				DataHelper.CloseCurrent();
			}

			// Reopen data
			DataHelper.Current = new DataHelper(c, PrefsHelper.Current(c).getWalletName(), true);

			// Set up the encryption objects we need
			Encryption common = new Encryption(128);
			common.setPassword(c.getPackageName());

			SQLiteStatement Stmt = DataHelper.Current.db().compileStatement("Update Ice Set Usage=? WHERE _id=?");
			Stmt.bindString(1, common.encrypt(String.valueOf(Calendar.getInstance().getTimeInMillis())));
			Stmt.bindLong(2, _id);
			Stmt.execute();
			Stmt.close();
		}
	}
}
