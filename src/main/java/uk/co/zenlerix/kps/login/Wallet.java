/*
 * Treats each SQLite file ending in .db in the app's databases directory as a wallet, leaving out
 * several library-owned databases and kpsfonts.db. Static helpers list wallets as names or Wallet
 * objects and convert names to and from the .db form. They also check, delete or rename a wallet's
 * database together with its "<name>prefs.xml" shared-preferences file. TableExists and
 * CheckWallet test for the Items, Templates and Settings tables. CheckPassword needs both
 * Encryption.Current and DataHelper.Current to be set.
 */
package uk.co.zenlerix.kps.login;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.enums.eDataSetting;
import uk.co.zenlerix.passwordsafe.R;

public class Wallet {
	private String _Walletname;
	private int _imageID = R.drawable.prefwallet;
	private String _Hint;

	/**
	 * Instances are created only through getWallets.
	 */
	private Wallet() {}
	
	public int getImageID() {
		return _imageID;
	}
	
	public String getWalletName() {
		return _Walletname;
	}
	
	public String toString() {
		return _Walletname;
	}
	
	public String getHint() {
		return _Hint;
	}
	
	public static CharSequence[] getWalletNames(Context c) {
		// The "s" path serves only to locate the databases directory through its parent; no file
		// named "s" needs to exist.
		File sd = c.getDatabasePath("s");
		File sd1 = new File(sd.getParent());
		CharSequence[] WalletNames = sd1.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".db")
						&& !name.toLowerCase().startsWith(
								"com.google.android")
						&& !name.toLowerCase().startsWith("webview")
                        && !name.toLowerCase().startsWith("google_analytics")
                        && !name.equalsIgnoreCase("kpsfonts.db");
			}
		});
		
		// File.list returns null when the directory is missing or can't be read, and that case
		// yields an empty array.
		if (WalletNames != null) {
            List<CharSequence> ls = new ArrayList<>();
            for (int i = 0; i < WalletNames.length; i++) {
                ls.add(WalletNames[i]);
            }
            WalletNames = ls.toArray(new CharSequence[ls.size()]);
            // Sorting uses case-sensitive String order while the extension is still attached, so
            // "Zoo" comes before "apple".
            Arrays.sort(WalletNames);

            for (int i = 0; i < WalletNames.length; i++)
                WalletNames[i] = ((String)WalletNames[i]).replaceAll("\\.db$", "");
		} else {
			WalletNames = new CharSequence[0];
		}
		return WalletNames;
	}
	
	public static List<Wallet> getWallets(Context c) {
		File sd = c.getDatabasePath("s");
		File sd1 = new File(sd.getParent());
		List<Wallet> wallets = new ArrayList<>();
		
		String[] WalletNames = sd1.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".db")
						&& !name.toLowerCase().startsWith(
								"com.google.android")
						&& !name.toLowerCase().startsWith("webview")
                        && !name.toLowerCase().startsWith("google_analytics")
                        && !name.equalsIgnoreCase("kpsfonts.db");
			}
		});
		
		if (WalletNames != null) {
			Arrays.sort(WalletNames);
			for (int i = 0; i < WalletNames.length; i++) {
				Wallet w = new Wallet();
				w._Walletname = WalletNames[i].replaceAll("\\.db$", "");
				wallets.add(w);
			}
		}
		return wallets;
	}
	
	public static String getWalletNameWithoutExtension(String WalletName) {
		// The check ignores case and drops the last three characters, so both "Safe.db" and
		// "Safe.DB" become "Safe".
		if (WalletName.toLowerCase().endsWith(".db"))
			return WalletName.substring(0, WalletName.length() - 3);
		else
			return WalletName;
	}

	public static String getWalletNameWithExtension(String WalletName) {
		// "Safe" becomes "Safe.db", while "Safe.DB" is returned unchanged.
		if (!WalletName.toLowerCase().endsWith(".db"))
			return WalletName + ".db";
		else
			return WalletName;
	}

	public static boolean Exists(Context c, String WalletName) {
		File f = c.getDatabasePath(getWalletNameWithExtension(WalletName));
		return f.exists();
	}

	public static void Delete(Context c, String WalletName) {
		File f = c.getDatabasePath(getWalletNameWithExtension(WalletName));
		
		// The preferences file is removed only when the database existed. Its name is the
		// lowercased wallet name as passed, so "Work" gives shared_prefs/workprefs.xml.
		if (f.exists()) {
			f.delete();

			File f1 = new File(c.getFilesDir().getParent(), "shared_prefs/" + WalletName.toLowerCase() + "prefs.xml");
			if (f1.exists())
				f1.delete();
		}
	}

	public static Boolean Rename(Context c, String OldName, String NewName) {
		Boolean b = false;
		OldName = getWalletNameWithExtension(OldName);
		NewName = getWalletNameWithExtension(NewName);
		File f = c.getDatabasePath(OldName);
		
		if (f.exists()) {
			// Whatever wallet DataHelper.Current holds is closed before the rename, even if it is
			// a different wallet.
			if (DataHelper.Current != null)
				DataHelper.Current.Close();
			
			if (f.renameTo(c.getDatabasePath(NewName))) {
				b = true;

				// Both preference paths are lowercased as a whole, so "Work.db" maps to
				// data/<package>/shared_prefs/workprefs.xml. The result reflects only the database
				// rename, not the preferences rename.
				String _Old = "data/" + c.getPackageName() + "/shared_prefs/" + getWalletNameWithoutExtension(OldName) + "prefs.xml";
				String _New = "data/" + c.getPackageName() + "/shared_prefs/" + getWalletNameWithoutExtension(NewName) + "prefs.xml";
				File f1 = new File(Environment.getDataDirectory(), _Old.toLowerCase());
				f1.renameTo(new File(Environment.getDataDirectory(), _New.toLowerCase()));
			}
		}
		return b;
	}
	
	public static boolean CheckPassword() {
		String CurrentPass = Encryption.Current.getPassword();
		// The stored PASSWORD setting defaults to "", so a wallet without that setting matches
		// only an empty current password.
		String NewPass = eDataSetting.PASSWORD.getSetting(DataHelper.Current.db(), "");
		return CurrentPass.equals(NewPass);
	}

    /**
     * The query filters by the bound table name. The loop then compares each returned name without
     * regard to case and stops at the first match or at the last row. The cursor is closed before
     * returning.
     */
    public static boolean TableExists(SQLiteDatabase db, String TableName) {
        Boolean tableFound = false;
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?;)", new String[]{TableName});

        if (c.moveToFirst())
        {
            while (!tableFound)
            {
                String f = c.getString(c.getColumnIndex("name"));
                if (f.equalsIgnoreCase(TableName))
                    tableFound = true;

                if(!c.moveToNext())
                    break;
            }
        }
        if (c != null && !c.isClosed())
            c.close();
        return tableFound;
    }

    public static boolean CheckWallet(Context context, String WalletName) {
        // Opened with the false flag and closed in finally, so every return path releases it. The
        // result is true only when all three tables exist.
        DataHelper d = new DataHelper(context, WalletName, false);
        try {
            if (!TableExists(d.db(), "Items"))
                return false;

            if (!TableExists(d.db(), "Templates"))
                return false;

            if (!TableExists(d.db(), "Settings"))
                return false;

            return true;
        } finally {
            d.Close();
        }
    }
}
