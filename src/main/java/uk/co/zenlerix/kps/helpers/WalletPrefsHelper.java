/*
 * Stores and reads one wallet's settings in an Android SharedPreferences file named after the
 * wallet, opened with MODE_MULTI_PROCESS. A static cached instance is built lazily from the wallet
 * name that PrefsHelper reports and serves most callers. ClearCurrent or setCurrent replace that
 * instance so the next Current call matches a wallet switch. Getters return fixed defaults when a
 * key is absent, and several numeric settings are kept as strings and parsed on each read. Every
 * write goes through Commit, and each setLast...Backup method also records the shared last-backup
 * time and clears the data-changed flag in the same edit.
 */
package uk.co.zenlerix.kps.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Typeface;
import android.os.Environment;

import java.io.File;
import java.util.Locale;
import java.util.Random;

import uk.co.zenlerix.kps.backup.eBackupType;
import uk.co.zenlerix.passwordsafe.R;

@SuppressLint("NewApi")
public class WalletPrefsHelper
{

    /**
     * Cached instance shared by the static methods; it stays null until Current or setCurrent
     * assigns it, and ClearCurrent resets it to null.
     */
    private static WalletPrefsHelper _current;

    public static void ClearCurrent()
    {
        _current = null;
    }

    public static WalletPrefsHelper Current(Context context)
    {
        // The wallet name is read only when the instance is created, so after the active wallet
        // changes, callers must use ClearCurrent or setCurrent first, otherwise the old wallet's
        // preferences keep being returned.
        if (_current == null)
            _current = new WalletPrefsHelper(context,
                    PrefsHelper.Current(context).getWalletName());

        return _current;
    }

    /**
     * Lets callers test for a cached instance without Current creating one as a side effect.
     */
    public static Boolean isNull()
    {
        return _current == null;
    }

    public static void setCurrent(WalletPrefsHelper wallet)
    {
        _current = wallet;
    }

    String WalletName;
    Context context;

    SharedPreferences prefs;

    /**
     * The file name is the lowercased wallet name plus "prefs", so a wallet named "Home" uses
     * "homeprefs". Locale.ENGLISH keeps the lowercasing the same on every device locale. A null
     * WalletName throws NullPointerException at toLowerCase.
     */
    public WalletPrefsHelper(Context context, String WalletName)
    {
        this.context = context;
        this.WalletName = WalletName;
        prefs = context.getSharedPreferences(
                WalletName.toLowerCase(Locale.ENGLISH) + "prefs", Context.MODE_MULTI_PROCESS);
    }

    /**
     * On API 9 and later, apply updates the in-memory values at once and writes to disk in the
     * background; older devices use the synchronous commit. If apply throws, the same editor is
     * committed synchronously instead.
     */
    private void Commit(Editor edit)
    {

        try
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
                edit.apply();
            else
                edit.commit();
        }
        catch (Exception ex)
        {
            edit.commit();

        }

    }

    public Boolean getDisableReminder()
    {
        return prefs.getBoolean("pDisRem", false);
    }

    public Boolean getExpertMode()
    {
        return prefs.getBoolean("pExpert", false);
    }

    public Boolean getFavourites()
    {
        return prefs.getBoolean("pFaves", true);
    }

    public Boolean getIce()
    {
        return prefs.getBoolean("pIce", true);
    }

    public Boolean getUseAppIcon()
    {
        return prefs.getBoolean("pAlarmIcon", false);
    }

    public String getAlarmTone()
    {
        return prefs.getString("pAlarmTone", "");
    }
    
    public String getCurrentTheme() {
    	
    	// Falls back to "Blue" when no theme has been stored for this wallet.
    	return prefs.getString("pWalletTheme", "Blue");
    }

    public void setCurrentTheme(String value) {
       Editor edit = prefs.edit();
       edit.putString("pWalletTheme", value);
       Commit(edit);
    }    

    public Boolean getLargeIcons() {    	
    	return prefs.getBoolean("pLargeIcons", false);
    }
    
    public int getFolderAnimation()
    {
        // The animation choice is stored as a string and parsed on each read, so a stored "2"
        // gives 2; non-numeric text would throw NumberFormatException, and an absent key gives 0.
        return Integer.parseInt(prefs.getString("pFolderAnim", "0"));
    }

    public int getFieldAnimation()
    {
        return Integer.parseInt(prefs.getString("pFieldAnim", "0"));
    }

    public Boolean getFadeTransition()
    {
        return prefs.getBoolean("pFade", false);
    }

    public Boolean getHideActionBar()
    {
        return prefs.getBoolean("pHideAB", false);
    }

    public Boolean getAutoSortFolders()
    {
        return prefs.getBoolean("pAutoSortFolders", false);
    }

    public Boolean getAutoSortFields()
    {
        return prefs.getBoolean("pAutoSortFields", false);
    }

    public Boolean getFoldersFirst()
    {
        return prefs.getBoolean("pFoldersFirst", true);
    }

    public Boolean getNaturalSortFolders()
    {
        return prefs.getBoolean("pNaturalSortFolders", true);
    }

    public Boolean getNaturalSortFields()
    {
        return prefs.getBoolean("pNaturalSortFields", true);
    }

    public Boolean getShowGroups()
    {
        return prefs.getBoolean("pShowGroups", true);
    }
    
    
    public int getTitleFontSize() {
    	// Font sizes are plain ints with per-element defaults: 16 for titles and group headers, 18
    	// for fields, and 20 for folders and cards.
    	return prefs.getInt("TitleFontSize", 16);
    }
    
    public void setTitleFontSize(int value) {
    	Commit(prefs.edit().putInt("TitleFontSize", value));
    }
    
    public String getTitleFont() {
    	// "@@DEFAULT" is returned when no title font has been chosen, and callers can compare
    	// against it.
    	return prefs.getString("TitleFont", "@@DEFAULT");
    }
    
    public void ClearAll()
    {
        // Removes every key in this wallet's file, so later getters return their defaults and
        // getUID generates a new id.
        Commit(prefs.edit().clear());
    }
    
    public void setTitleFont(String value) {
    	Commit(prefs.edit().putString("TitleFont", value));
    }    
     
    public int getTitleFontStyle() {
    	// The style defaults to Typeface.NORMAL, so it can be compared with the Typeface style
    	// constants.
    	return prefs.getInt("TitleFontStyle", Typeface.NORMAL);
    }
    
    public void setTitleFontStyle(int value) {
    	Commit(prefs.edit().putInt("TitleFontStyle", value));
    }
    
    public int getFieldFontSize() {
    	return prefs.getInt("FieldFontSize", 18);
    }
    
    public void setFieldFontSize(int value) {
    	Commit(prefs.edit().putInt("FieldFontSize", value));
    }
    
    public int getFieldFontStyle() {
    	return prefs.getInt("FieldFontStyle", Typeface.NORMAL);
    }
    
    public void setFieldFontStyle(int value) {
    	Commit(prefs.edit().putInt("FieldFontStyle", value));
    }    
    
    public String getFieldFont() {
    	return prefs.getString("FieldFont", "@@DEFAULT");
    }
    
    public void setFieldFont(String value) {
    	Commit(prefs.edit().putString("FieldFont", value));
    } 

    public int getFolderFontSize() {
    	return prefs.getInt("FolderFontSize", 20);
    }

    public int getSDBackupMax()
    {
        // Read as a string and parsed like the other list-style settings; an absent key gives 0.
        return Integer.parseInt(prefs.getString("sdmaxbk", "0"));
    }   
    
    public void setFolderFontSize(int value) {
    	Commit(prefs.edit().putInt("FolderFontSize", value));
    }
    
    public int getFolderFontStyle() {
    	return prefs.getInt("FolderFontStyle", Typeface.NORMAL);
    }
    
    public void setFolderFontStyle(int value) {
    	Commit(prefs.edit().putInt("FolderFontStyle", value));
    }    

    public String getFolderFont() {
    	return prefs.getString("FolderFont", "@@DEFAULT");
    }
    
    public void setFolderFont(String value) {
    	Commit(prefs.edit().putString("FolderFont", value));
    } 
    
    public int getCardFontSize() {
    	return prefs.getInt("CardFontSize", 20);
    }
    
    public void setCardFontSize(int value) {
    	Commit(prefs.edit().putInt("CardFontSize", value));
    }
    
    public int getCardFontStyle() {
    	return prefs.getInt("CardFontStyle", Typeface.NORMAL);
    }
    
    public void setCardFontStyle(int value) {
    	Commit(prefs.edit().putInt("CardFontStyle", value));
    }    

    public String getCardFont() {
    	return prefs.getString("CardFont", "@@DEFAULT");
    }
    
    public void setCardFont(String value) {
    	Commit(prefs.edit().putString("CardFont", value));
    }     
    
    public int getGroupHeaderFontSize() {
    	return prefs.getInt("GroupHeaderFontSize", 16);
    }
    
    public void setGroupHeaderFontSize(int value) {
    	Commit(prefs.edit().putInt("GroupHeaderFontSize", value));
    }
    
    public int getGroupHeaderFontStyle() {
    	return prefs.getInt("GroupHeaderFontStyle", Typeface.NORMAL);
    }
    
    public void setGroupHeaderFontStyle(int value) {
    	Commit(prefs.edit().putInt("GroupHeaderFontStyle", value));
    }    

    public int getActiveBackupType() {
    	// The default depends on the build. When Utils.isLite is true it is the SD backup type's
    	// value, otherwise the Google Drive value. A stored int always overrides either default.
    	return prefs.getInt("Abt", Utils.isLite(context) ? eBackupType.SD.getValue() : eBackupType.GDRIVE.getValue());
    }    
    
    public void setActiveBackupType(int value) {
        Editor edit = prefs.edit();
        edit.putInt("Abt", value);
        Commit(edit);

    }
     
    
    public String getGroupHeaderFont() {
    	return prefs.getString("GroupHeaderFont", "|DEFAULT");
    }
    
    public void setGroupHeaderFont(String value) {
    	Commit(prefs.edit().putString("GroupHeaderFont", value));
    }
    
    public void setSkyDriveBackupPath(String value)
    {
        Editor edit = prefs.edit();
        edit.putString("pSkDrPath", value);
        Commit(edit);
    }

    public String getSkyDriveBackupPath()
    {
        // Returns "me/skydrive" until a path has been stored.
        return prefs.getString("pSkDrPath", "me/skydrive");
    }

    public void setSDBackupPath(String value)
    {
        Editor edit = prefs.edit();
        edit.putString("pSDPath", value);
        Commit(edit);
    }

    /**
     * Each call creates the default "Zenlerix Backup Data" folder under external storage if it is
     * missing. If the stored path no longer exists, the stored preference is reset to that
     * default, and the default is returned.
     */
    public String getSDBackupPath()
    {
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                "Zenlerix Backup Data");
        if (!f.exists())
            f.mkdirs();
        // When no path is stored, the default folder created above is used.
        String s = prefs.getString("pSDPath", f.getAbsolutePath());
        File f1 = new File(s);
        if (!f1.exists()) {
            // The reset is written back, so later reads return the existing default folder. For
            // example, a stored folder that has been deleted is replaced by the default folder
            // path.
            setSDBackupPath(f.getAbsolutePath());
            s = f.getAbsolutePath();
        }
        return s;
    }



    public int getWiFiPort()
    {
        return prefs.getInt("pWiFiPort", 4711);
    }

    public Boolean getDropboxAccessLevel()
    {
        // Only the stored string "0" (also the default) maps to false; any other stored value
        // returns true.
        if (prefs.getString("pDBAccessMode", "0").equals("0")) {
            return false;
        } else {
            return true;
        }
    }

    public String getDropboxPath()
    {
        return prefs.getString("pDBPath", "");
    }

    public void setDropboxPath(String s)
    {
        Editor edit = prefs.edit();
        edit.putString("pDBPath", s);
        Commit(edit);
    }

    public String getDropboxKey()
    {
        return prefs.getString("pDBK", "");
    }

    public void setDropboxKey(String s)
    {
        Editor edit = prefs.edit();
        edit.putString("pDBK", s);
        Commit(edit);
    }

    public String getDropboxSecret()
    {
        return prefs.getString("pDBSe", "");
    }

    public void setDropboxSecret(String s)
    {
        Editor edit = prefs.edit();
        edit.putString("pDBSe", s);
        Commit(edit);
    }

    public int getDropboxCheckMode()
    {
        // The check mode is stored as a string; an absent key parses "1" to 1.
        return Integer.parseInt(prefs.getString("pDBCheckMode", "1"));
    }

    public Boolean getAutoDropboxBackup()
    {
        return prefs.getBoolean("pAutoDB", false);
    }

    public Boolean getDataChanged()
    {
        return prefs.getBoolean("pDCh", false);
    }

    public void setDataChanged(Boolean haschanged)
    {
        // Each change is logged before it is written.
        Utils.Log("DATA CHANGED", String.valueOf(haschanged));
        Editor edit = prefs.edit();
        edit.putBoolean("pDCh", haschanged);
        Commit(edit);
    }

    public int getAutoDropboxBackupDelay()
    {
        // The delay is stored as a string; an absent key gives 10, and non-numeric text would
        // throw NumberFormatException. The SD delay below works the same way.
        return Integer.parseInt(prefs.getString("pAutoDBDelay", "10"));
    }

    public Boolean getAutoSDBackup()
    {
        return prefs.getBoolean("pAutoSD", false);
    }

    public int getAutoSDBackupDelay()
    {
        return Integer.parseInt(prefs.getString("pAutoSDDelay", "10"));
    }

    public String getDropboxRevision()
    {
        return prefs.getString("pdbrevision", "");
    }

    public void setDropboxRevision(String revision)
    {
        Commit(prefs.edit().putString("pdbrevision", revision));
    }

    public long getLastDropboxBackup()
    {
        // Returns 0 when no Dropbox backup time has been recorded.
        return prefs.getLong("ldbo", 0);
    }

    public void setLastDropboxBackup(Long datetime)
    {
        // A single edit stores the Dropbox time, copies it to "labak" for getLastBackup, and
        // clears "pDCh", so getDataChanged returns false after any recorded backup. A null
        // datetime throws NullPointerException when it is unboxed.
        Commit(prefs.edit().putLong("ldbo", datetime).putLong("labak", datetime)
                .putBoolean("pDCh", false));
    }

    public long getLastGDriveBackup()
    {
        return prefs.getLong("lgdr", 0);
    }

    public void setLastGDriveBackup(Long datetime)
    {
        // Same pattern as the Dropbox setter, writing the Google Drive key "lgdr".
        Commit(prefs.edit().putLong("lgdr", datetime).putLong("labak", datetime)
                .putBoolean("pDCh", false));
    }


    public long getLastSDBackup()
    {
        return prefs.getLong("lsdb", 0);
    }

    public void setLastSDBackup(Long datetime)
    {
        // Same pattern, writing the SD key "lsdb".
        Commit(prefs.edit().putLong("lsdb", datetime).putLong("labak", datetime)
                .putBoolean("pDCh", false));
    }

    public long getLastSkyDriveBackup()
    {
        return prefs.getLong("lsskyd", 0);
    }

    public void setLastSkyDriveBackup(Long datetime)
    {
        // Same pattern, writing the "lsskyd" key.
        Commit(prefs.edit().putLong("lsskyd", datetime).putLong("labak", datetime)
                .putBoolean("pDCh", false));
    }

    public long getLastWifiBackup()
    {
        return prefs.getLong("lswifi", 0);
    }

    public void setLastWifiBackup(Long datetime)
    {
        // Same pattern, writing the "lswifi" key.
        Commit(prefs.edit().putLong("lswifi", datetime).putLong("labak", datetime)
                .putBoolean("pDCh", false));
    }

    public long getLastLogin()
    {
        return prefs.getLong("lalog", 0);
    }

    public void setLastLogin(Long datetime)
    {
        // Unlike the backup setters, this changes neither "labak" nor the data-changed flag.
        Commit(prefs.edit().putLong("lalog", datetime));
    }

    /**
     * Returns the time passed to whichever of the five setLast...Backup methods ran most recently,
     * or 0 if none has run.
     */
    public long getLastBackup()
    {
        return prefs.getLong("labak", 0);
    }

    /**
     * A stored 0 means no id has been assigned yet. The first call generates a random int, which
     * may be negative, and persists it so later calls return the same value. If the random value
     * is itself 0, it is regenerated on the next call.
     */
    public int getUID() {
    	int uid = prefs.getInt("uuid", 0);	    	
    	if (uid == 0) {
            Random rnd = new Random();
    		uid = rnd.nextInt();
			Commit(prefs.edit().putInt("uuid", uid));
    	}
    	
    	return uid;
    }
        
    public int getFaveIcon()
    {
        // Falls back to 122 when no favourites icon has been stored.
        return prefs.getInt("FavIcon", 122);
    }

    public void setFavIcon(int value)
    {
        Commit(prefs.edit().putInt("FavIcon", value));
    }

    public String getFaveName()
    {
        // The default name comes from the string resources, so it follows the device language
        // until a custom name is stored.
        return prefs.getString("FavName", context.getString(R.string.Favourites));
    }

    public void setFavName(String value)
    {
        Commit(prefs.edit().putString("FavName", value));
    }

    public int getIceIcon()
    {
        // Falls back to 75 when no ICE icon has been stored.
        return prefs.getInt("IceIconId", 75);
    }

    public void setIceIcon(int value)
    {
        Commit(prefs.edit().putInt("IceIconId", value));
    }

    public String getIceName()
    {
        // Like the favourites name, the ICE name defaults to a localized resource string.
        return prefs.getString("IceName", context.getString(R.string.Ice));
    }

    public void setIceName(String value)
    {
        Commit(prefs.edit().putString("IceName", value));

    } 
     
    
    public void setDriveAccount(String account)
    {
        Commit(prefs.edit().putString("pDriveAccount", account));
    }

    public String getDriveAccount() {
        // Returns an empty string when no Drive account has been stored.
        return prefs.getString("pDriveAccount", "");
    }    
}
