/*
 * Wraps the private SharedPreferences file "prefs" in typed getters and setters, each supplying
 * its own default when a key is absent. Current hands out one process-wide instance built from the
 * first Context passed to it; later Contexts are ignored. Every setter sends its edit through
 * Commit, which saves asynchronously where possible, falls back to a blocking commit, and then
 * tells the backup service that data changed. Several numeric settings are stored as strings and
 * parsed on each read.
 */
package uk.co.zenlerix.kps.helpers;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

import uk.co.zenlerix.kps.login.Wallet;
import uk.co.zenlerix.passwordsafe.R;

/**
 * The CommitPrefEdits lint check is suppressed because setters pass each editor to Commit instead
 * of finishing it where it is created.
 */
@SuppressLint("CommitPrefEdits")
public class PrefsHelper
{
	SharedPreferences sp;
	/**
	 * Gives the package name for the backup notification and the string resources used as
	 * character-set defaults.
	 */
	private Context c;
	private static PrefsHelper _current = null;

	public PrefsHelper(Context c)
	{
		sp = c.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		this.c = c;
	}

	public static PrefsHelper Current(Context c)
	{
		if (_current == null)
		{
			_current = new PrefsHelper(c);
		}
		return _current;
	}

	/**
	 * apply() exists from Gingerbread on and writes in the background, while commit() blocks; if
	 * apply throws, commit is tried instead. The backup call runs only from Froyo on, and
	 * Class.forName checks that BackupManager exists first, so a missing class ends in the empty
	 * catch instead of failing.
	 */
	@SuppressLint({"NewApi"})
	private void Commit(SharedPreferences.Editor editor)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			{
				editor.apply();
			}
			else
			{
				editor.commit();
			}
		}
		catch (Exception ex)
		{
			editor.commit();
		}

		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			{
				Class.forName("android.app.backup.BackupManager");
				BackupManager.dataChanged(c.getPackageName());
			}
		}
		catch (ClassNotFoundException e)
		{
			// Backup service not available
		}
	}

	public String getWalletName()
	{
		return sp.getString("pWalletName", "Safe");
	}

	/**
	 * The name is saved with its extension removed by Wallet.getWalletNameWithoutExtension.
	 * Afterwards the current instance held by WalletPrefsHelper is cleared.
	 */
	public void setWalletName(String Name)
	{
		Commit(sp.edit().putString("pWalletName", Wallet.getWalletNameWithoutExtension(Name)));
		WalletPrefsHelper.ClearCurrent();
	}

	public Boolean getAllowDeleteWallet()
	{
		return sp.getBoolean("pAllowDeleteWallet", true);
	}

	public String getAppTheme()
	{
		return sp.getString("pAppTheme", "Blue");
	}

	public Boolean getAutoLanguage()
	{
		return sp.getBoolean("pAutoLang", true);
	}

	public String getManualLanguage()
	{
		return sp.getString("pLang", "DEFAULT");
	}

	public boolean getAutoKeyboard()
	{
		return sp.getBoolean("pKB", true);
	}

	public boolean getStickySearch()
	{
		return sp.getBoolean("pSS", false);
	}

	public boolean getAllowScreenShot()
	{
		return sp.getBoolean("pScreenShot", false);
	}

	/**
	 * The saved SearchVisible flag counts only while sticky search (pSS) is on; otherwise false is
	 * returned whatever was saved.
	 */
	public Boolean getSearchVisible()
	{
		if (!getStickySearch())
		{
			return false;
		}
		else
		{
			return sp.getBoolean("SearchVisible", false);
		}
	}

	public void setSearchVisible(Boolean value)
	{
		Commit(sp.edit().putBoolean("SearchVisible", value));
	}

	public boolean getAnalytics()
	{
		return sp.getBoolean("pAN", false);
	}

	public boolean getHideSearch()
	{
		return sp.getBoolean("HideSearch", false);
	}

	public Boolean getShakeMode()
	{
		return sp.getBoolean("pShake", true);
	}

	public Boolean getShakeBar()
	{
		return sp.getBoolean("pShakeBar", false);
	}

	public int getShakeSensitivity()
	{
		return sp.getInt("pShakeS", 3);
	}

	public int getRunCount()
	{
		return sp.getInt("AppRunCount", 0);
	}

	public boolean getLockr()
	{
		return sp.getBoolean("Lockr2", false);
	}

	public void setLockr(boolean i)
	{
		Commit(sp.edit().putBoolean("Lockr2", i));
	}

	public void setRunCount(int i)
	{
		Commit(sp.edit().putInt("AppRunCount", i));
	}

	public int getGracePeriod()
	{
		// The value is stored as a string, so the default "30000" parses to 30000. A stored value
		// that is not a decimal integer makes parseInt throw NumberFormatException, and the same
		// holds for the other parsed settings below.
		return Integer.parseInt(sp.getString("pGrace", "30000"));
	}

	public Boolean getDelayCheck()
	{
		return sp.getBoolean("pDC", true);
	}

	public Boolean getIsDelayed()
	{
		return sp.getBoolean("isde", false);
	}

	public void setIsDelayed(Boolean value)
	{
		Commit(sp.edit().putBoolean("isde", value));
	}

	public Boolean getKeySounds()
	{
		return sp.getBoolean("sounds", true);
	}

	public void setKeySounds(Boolean value)
	{
		Commit(sp.edit().putBoolean("sounds", value));
	}

	public Boolean getDeleteDataCheck()
	{
		return sp.getBoolean("pDelData", false);
	}

	/**
	 * Stored as a string like pGrace; it parses to 10 when unset.
	 */
	public int getIncorrectAttemptsDelete()
	{
		return Integer.parseInt(sp.getString("pAttDel", "10"));
	}

	public Boolean getRemoteWipe()
	{
		return sp.getBoolean("pRemWipe", false);
	}

	public String getRemoteWipeValue()
	{
		return sp.getString("pRemWipeV", "Delete my data");
	}

	public int getIncorrectAttemptsWait()
	{
		return Integer.parseInt(sp.getString("pIAW", "3"));
	}

	public int getPasswordDelay()
	{
		return Integer.parseInt(sp.getString("pDelay", "60"));
	}

	public long getRst()
	{
		return sp.getLong("Rst", 0);
	}

	public void putRst(long value)
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("Rst", value);
		Commit(editor);
	}

	public int getPassGenLowerValue()
	{
		return sp.getInt("pgLower", 4);
	}

	public void setPassGenLowerValue(int i)
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("pgLower", i);
		Commit(editor);
	}

	public int getPassGenUpperValue()
	{
		return sp.getInt("pgUpper", 4);
	}

	public void setPassGenUpperValue(int i)
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("pgUpper", i);
		Commit(editor);
	}

	public int getPassGenNumericValue()
	{
		return sp.getInt("pgNumeric", 1);
	}

	public void setPassGenNumericValue(int i)
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("pgNumeric", i);
		Commit(editor);
	}

	public int getPassGenSymbolValue()
	{
		return sp.getInt("pgSymbol", 1);
	}

	public void setPassGenSymbolValue(int i)
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("pgSymbol", i);
		Commit(editor);
	}

	/**
	 * When unset, the default comes from the pgLowerCaseChars string resource, and the other three
	 * character sets below work the same way with their own resources.
	 */
	public String getPassGenLowerChars()
	{
		return sp.getString("PassGenLowerChars", c.getString(R.string.pgLowerCaseChars));
	}

	public void setPassGenLowerChars(String i)
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("PassGenLowerChars", i);
		Commit(editor);
	}

	public String getPassGenUpperChars()
	{
		return sp.getString("PassGenUpperChars", c.getString(R.string.pgUpperCaseChars));
	}

	public void setPassGenUpperChars(String i)
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("PassGenUpperChars", i);
		Commit(editor);
	}

	public String getPassGenNumericChars()
	{
		return sp.getString("PassGenNumericChars", c.getString(R.string.pgNumericChars));
	}

	public void setPassGenNumericChars(String i)
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("PassGenNumericChars", i);
		Commit(editor);
	}

	public String getPassGenSymbolChars()
	{
		return sp.getString("PassGenSymbolChars", c.getString(R.string.pgSymbolChars));
	}

	public void setPassGenSymbolChars(String i)
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("PassGenSymbolChars", i);
		Commit(editor);
	}

	public Boolean getEFText()
	{
		return sp.getBoolean("pText", true);
	}

	public Boolean getEFGenNum()
	{
		return sp.getBoolean("pGenNum", true);
	}

	public Boolean getEFPhone()
	{
		return sp.getBoolean("pTel", true);
	}

	public Boolean getEFDate()
	{
		return sp.getBoolean("pD8", true);
	}

	public Boolean getEFMonth()
	{
		return sp.getBoolean("pMnth", true);
	}

	public Boolean getEFEmail()
	{
		return sp.getBoolean("pMail", true);
	}

	public Boolean getEFWeb()
	{
		return sp.getBoolean("pwww", true);
	}

	public Boolean getEFPic()
	{
		return sp.getBoolean("pimg", false);
	}

	public Boolean getEFCheckBox()
	{
		return sp.getBoolean("pchk", false);
	}

	public Boolean getEFAlarm()
	{
		return sp.getBoolean("palm", true);
	}

	public Boolean getDeepSearch()
	{
		return sp.getBoolean("pDS", false);
	}

	public Boolean getCropImage()
	{
		return sp.getBoolean("pCrop", false);
	}

	public void setCropImage(boolean i)
	{
		Commit(sp.edit().putBoolean("pCrop", i));
	}

	public int getLastMessage()
	{
		return sp.getInt("Lastm", 1);
	}

	public void setLastMessage(int i)
	{
		Commit(sp.edit().putInt("Lastm", i));
	}

	public long getLastGoodLicense()
	{
		return sp.getLong("lgl", 0);
	}

	public void setLastGoodLicense(Long l)
	{
		Commit(sp.edit().putLong("lgl", l));
	}

	/**
	 * Returns an empty string when no value has been stored.
	 */
	public String getIABL()
	{
		return sp.getString("iabl", "");
	}

	public void setIABL(String i)
	{
		// The licence value itself is not written to the log
		Utils.Log("LICENSE SET", "X: [hidden]");
		Commit(sp.edit().putString("iabl", i));
	}

	/**
	 * Creates a random UUID the first time it is needed and saves it, so later calls return the
	 * same value. A stored empty string counts as absent and is replaced.
	 */
	public String getInstallationID()
	{
		String id = sp.getString("insid", "");

		if (id.equals(""))
		{
			id = UUID.randomUUID().toString();
			Commit(sp.edit().putString("insid", id));
		}

		return id;
	}
}
