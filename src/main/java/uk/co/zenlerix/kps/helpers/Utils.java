/*
 * Gathers the helpers the activities call, plus one piece of run state: the licence flag.
 * writeLicense stores a hashed marker of the package name and installation ID in the app
 * preferences, IsLicenseInstalled recomputes and compares it, and clearLicense blanks it. A
 * wallet's preferences make a round trip through PrefBackup and PrefRestore: the preference map
 * becomes XML and is stored in the Settings table of the wallet database, and on restore it is
 * decrypted with the built-in key, parsed and committed over a cleared preference file.
 * PrepareAutoBackup and CancelAutoBackup set or cancel one AlarmManager broadcast per backup type,
 * aimed at AutoBackupReceiver. Many helpers skip a null view or context, and many catch and log
 * failures rather than throw.
 */
package uk.co.zenlerix.kps.helpers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Xml;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import uk.co.zenlerix.kps.alarms.AutoBackupReceiver;
import uk.co.zenlerix.kps.backup.eBackupType;
import uk.co.zenlerix.kps.helpers.enums.eDataSetting;
import uk.co.zenlerix.kps.helpers.enums.eEncryptionType;
import uk.co.zenlerix.kps.helpers.enums.eFieldType;
import uk.co.zenlerix.kps.helpers.imaging.CustomImage;
import uk.co.zenlerix.kps.login.LoginActivity_;
import uk.co.zenlerix.kps.login.Wallet;
import uk.co.zenlerix.passwordsafe.BuildConfig;
import uk.co.zenlerix.passwordsafe.R;

/**
 * Static helpers shared by the whole app: logging, toasts, icons, themes, locale, keyboard,
 * licence state, wallet settings, preference backup and the auto backup alarms.
 */
public class Utils {

    /**
     * Tag used by Log when the caller passes null.
     */
    private static final String TAG = "KPS";

    /**
     * The licence state of this run. It starts unlicensed and changes only through setIsLicensed,
     * writeLicense, clearLicense and CheckLicense (which reads the marker writeLicense stores).
     */
    private static boolean _isLicensed = false;

    /** An unlicensed full edition may hold this many cards. */
    private static final int MAX_UNLICENSED_CARDS = 10;

    /**
     * Id of the notification channel that triggerNotification creates on Android O and later, the
     * first time it finds the channel missing.
     */
    private static final String NOTIFICATION_CHANNEL = "kps_alarms";

    /** Request codes of the auto backup alarms: this base plus the eBackupType value. */
    private static final int AUTO_BACKUP_REQUEST = 4096;

    private Utils() {
    }

    // ---------------------------------------------------------------------------------------
    // Logging and messages

    public static void Log(String tag, String message) {
        // String.valueOf turns a null message into the text "null", so a call with a null
        // exception message, as the catch blocks here can pass, still prints.
        android.util.Log.d(tag == null ? TAG : tag, String.valueOf(message));
    }

    /**
     * Each toast helper does nothing when the context is null; the String forms show "null" for a
     * null message.
     */
    public static void showToastLong(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, String.valueOf(message), Toast.LENGTH_LONG).show();
        }
    }

    public static void showToastLong(Context context, int resId) {
        if (context != null) {
            Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
        }
    }

    public static void showToastShort(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, String.valueOf(message), Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToastShort(Context context, int resId) {
        if (context != null) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows when the last backup was made, or that there has been none (0).
     */
    public static void setLastBackup(TextView view, long time) {
        if (view == null) {
            return;
        }
        // Zero is the value for no backup yet. Any other value is epoch milliseconds, shown as a
        // medium date and a short time in the device's locale.
        if (time == 0) {
            view.setText(R.string.NeverBackedUp);
        } else {
            view.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time)));
        }
    }

    public static String getVersionName(Context context) {
        try {
            // Reads the installed package's version name; if that lookup fails, the version name
            // built into the app is used instead.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return BuildConfig.VERSION_NAME;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Edition and licence

    /**
     * The lite edition is any build flavour other than xPro.
     */
    public static boolean isLite(Context context) {
        // The context is not used. Only the build flavour decides, compared without regard to
        // case, so "xpro" also counts as the full edition.
        return !"xPro".equalsIgnoreCase(BuildConfig.FLAVOR);
    }

    public static boolean IsLicensed() {
        return _isLicensed;
    }

    public static void setIsLicensed(Boolean licensed) {
        // A null Boolean counts as not licensed.
        _isLicensed = licensed != null && licensed;
    }

    /**
     * Reads the licence marker of this installation and sets the licence state from it.
     */
    public static void CheckLicense(Application application) {
        setIsLicensed(IsLicenseInstalled(application));
    }

    /**
     * True when writeLicense has stored the marker of this installation.
     */
    public static boolean IsLicenseInstalled(Context context) {
        try {
            String stored = PrefsHelper.Current(context.getApplicationContext()).getIABL();
            // The stored value must be non-empty and equal to a marker recomputed now, so a marker
            // saved under another package name or installation ID fails. Any error while reading
            // it also gives false.
            return stored.length() > 0 && stored.equals(licenseMarker(context));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Called after a purchase is seen: stores the marker of this installation and licenses the run.
     */
    public static void writeLicense(Context context) {
        PrefsHelper ph = PrefsHelper.Current(context.getApplicationContext());
        // Stores the marker first, then sets the last good licence time to now in milliseconds,
        // and only then licenses the run in memory.
        ph.setIABL(licenseMarker(context));
        ph.setLastGoodLicense(Calendar.getInstance().getTimeInMillis());
        setIsLicensed(true);
    }

    /**
     * Called when the billing service reports no purchase: removes the marker and the licence.
     */
    public static void clearLicense(Context context) {
        // An empty marker fails the length check in IsLicenseInstalled, so the next CheckLicense
        // leaves the run unlicensed.
        PrefsHelper.Current(context.getApplicationContext()).setIABL("");
        setIsLicensed(false);
    }

    /**
     * What the billing service reports for the licence product of this app.
     */
    public static boolean isAppLicenseValid(Context context) {
        try {
            // App.Current is checked first because it can be null. That case, and any exception
            // from the purchase check, gives false.
            return uk.co.zenlerix.kps.App.Current != null
                    && uk.co.zenlerix.kps.App.Current.isPurchased("zenlerix_license_v3");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A package that is not installed and any other failure both give false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether an unlicensed full edition may add another card to the open wallet.
     */
    public static boolean AllowCardAdd() {
        Cursor c = null;
        try {
            // Counts the cards of the open wallet that are not in the trash, passing the card type
            // value as a bound argument.
            c = DataHelper.Current.db().rawQuery("SELECT COUNT(*) FROM Items WHERE Type=? AND Trashed=0",
                    new String[]{String.valueOf(eFieldType.CARD.getValue())});
            // True only below the limit: 9 cards give true and 10 give false. An empty cursor also
            // gives false.
            return c.moveToFirst() && c.getInt(0) < MAX_UNLICENSED_CARDS;
        } catch (Exception e) {
            // Any failure, such as there being no open database, refuses the add rather than
            // allowing it.
            return false;
        } finally {
            // The cursor is closed on every path, including the returns inside the try.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    private static String licenseMarker(Context context) {
        // The marker is built from the package name and the installation ID, so it differs from
        // one installation to another.
        String source = context.getPackageName() + ":"
                + PrefsHelper.Current(context.getApplicationContext()).getInstallationID();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // SHA-256 gives 32 bytes. Base64 of 32 bytes is 44 characters ending in one '=',
            // because 32 = 10×3 + 2.
            byte[] hash = md.digest(source.getBytes(StandardCharsets.UTF_8));
            return Base64.encode(hash);
        } catch (Exception e) {
            // Without SHA-256 the plain source text becomes the marker, and it is compared the
            // same way.
            return source;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Encryption and wallet settings

    /**
     * Whether this device allows 256-bit AES keys.
     */
    public static boolean Is256BitInstalled(Context context) {
        try {
            // An unlimited policy reports Integer.MAX_VALUE, so it passes too; a policy capped at
            // 128 bits gives false.
            return Cipher.getMaxAllowedKeyLength("AES") >= 256;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the wallet's password check (PS, the password encrypted with itself) and the key
     * size (ET), as LoginActivity.CheckPassword and getEncryptionType read them.
     */
    public static void setDataSettings(SQLiteDatabase db, Encryption enc, eEncryptionType type) {
        // enc must already hold the wallet password, since that is the value stored. The password
        // is written before the key size.
        eDataSetting.PASSWORD.saveSetting(db, enc, enc.getPassword());
        eDataSetting.ENCRYPTIONTYPE.saveSetting(db, enc, type.getKeyValue());
    }

    /**
     * Stores the wallet's preferences (the "<wallet>prefs" file, in its XML form) in the wallet
     * database, Settings row WP, so that a backup of the database carries them.
     */
    public static void PrefBackup(Context context, String walletName) {
        SQLiteDatabase db = null;
        try {
            // The preferences are read and turned into XML before the database is opened, so an
            // XML failure leaves the database untouched.
            SharedPreferences sp = getWalletPrefs(context, walletName);
            String xml = prefsToXml(sp.getAll());

            // When the wallet's database file does not exist, nothing is stored and no error is
            // raised.
            db = openWalletDatabase(context, walletName);
            if (db != null) {
                // No Encryption is passed here. PrefRestore reads this row back by decrypting it
                // with a 128-bit Encryption whose password is "builtin", so the two methods must
                // stay in step.
                eDataSetting.WALLETPREFS.saveSetting(db, null, xml);
            }
        } catch (Exception e) {
            Log("PrefBackup", e.getMessage());
        } finally {
            // The database is closed on every path, even when saving throws.
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Replaces the wallet's preferences with those stored in the wallet database (Settings row
     * WP). Nothing changes when the database holds none.
     */
    public static void PrefRestore(Context context, String walletName) {
        SQLiteDatabase db = null;
        Cursor c = null;
        String xml = null;
        // This first stage reads the row and closes the cursor and the database before any
        // preference is changed.
        try {
            db = openWalletDatabase(context, walletName);
            if (db == null) {
                return;
            }
            c = db.rawQuery("SELECT Value FROM Settings WHERE Name=?", new String[]{eDataSetting.WALLETPREFS.getName()});
            // When there is no WP row, xml stays null and the method returns below without
            // touching the preferences.
            if (c.moveToFirst()) {
                Encryption builtin = new Encryption(128);
                builtin.setPassword("builtin");
                // A decryption failure lands in the catch and leaves xml null, so it also changes
                // nothing.
                xml = builtin.decrypt(c.getString(0));
            }
        } catch (Exception e) {
            Log("PrefRestore", e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        // An empty or missing backup never clears the existing preferences.
        if (xml == null || xml.length() == 0) {
            return;
        }

        try {
            SharedPreferences sp = getWalletPrefs(context, walletName);
            SharedPreferences.Editor edit = sp.edit();
            // Clearing first removes keys the backup does not hold, so the result matches the
            // backup exactly rather than merging with it.
            edit.clear();
            // If parsing throws, commit is never reached and the cleared editor is dropped, so the
            // old preferences stay as they were.
            xmlToPrefs(xml, edit);
            edit.commit();
            // Runs only after commit has written the restored values.
            WalletPrefsHelper.ClearCurrent();
        } catch (Exception e) {
            Log("PrefRestore", e.getMessage());
        }
    }

    private static SharedPreferences getWalletPrefs(Context context, String walletName) {
        // The file name is the wallet name without its extension, lowercased, plus "prefs": the
        // wallet "Home" uses "homeprefs". Lowercasing with English rules keeps the name the same
        // whatever the device locale is.
        String name = Wallet.getWalletNameWithoutExtension(walletName);
        // MODE_MULTI_PROCESS makes the framework check the file again for changes written by other
        // processes.
        return context.getSharedPreferences(name.toLowerCase(Locale.ENGLISH) + "prefs", Context.MODE_MULTI_PROCESS);
    }

    private static SQLiteDatabase openWalletDatabase(Context context, String walletName) {
        // The caller owns the returned database and must close it.
        File f = context.getDatabasePath(Wallet.getWalletNameWithExtension(walletName));
        // Returns null rather than opening a missing file, because opening without the create flag
        // would throw.
        if (!f.exists()) {
            return null;
        }
        return SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private static String prefsToXml(Map<String, ?> values) throws Exception {
        XmlSerializer out = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        out.setOutput(writer);
        // The root is a map element, and each value goes inside it in the layout Android uses for
        // its own preference files.
        out.startDocument("utf-8", true);
        out.startTag(null, "map");
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object v = entry.getValue();
            // Null values are left out, so their keys are absent after a restore.
            if (v == null) {
                continue;
            }
            if (v instanceof String) {
                out.startTag(null, "string");
                out.attribute(null, "name", entry.getKey());
                // A string carries its value as element text, which the serializer escapes.
                out.text((String) v);
                out.endTag(null, "string");
            } else if (v instanceof Set) {
                out.startTag(null, "set");
                out.attribute(null, "name", entry.getKey());
                // Set members are written as unnamed string elements inside a named set element,
                // each passed through String.valueOf.
                for (Object s : (Set<?>) v) {
                    out.startTag(null, "string");
                    out.text(String.valueOf(s));
                    out.endTag(null, "string");
                }
                out.endTag(null, "set");
            } else {
                String tag;
                if (v instanceof Boolean) {
                    tag = "boolean";
                } else if (v instanceof Integer) {
                    tag = "int";
                } else if (v instanceof Long) {
                    tag = "long";
                } else if (v instanceof Float) {
                    tag = "float";
                } else {
                    // Values of any other type are skipped and so are missing from the backup.
                    continue;
                }
                out.startTag(null, tag);
                out.attribute(null, "name", entry.getKey());
                // Booleans and numbers carry their value in a value attribute: an int 5 named n
                // becomes an int element with name n and value 5.
                out.attribute(null, "value", String.valueOf(v));
                out.endTag(null, tag);
            }
        }
        out.endTag(null, "map");
        out.endDocument();
        // flush pushes the output into the StringWriter before it is read.
        out.flush();
        return writer.toString();
    }

    private static void xmlToPrefs(String xml, SharedPreferences.Editor edit) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new StringReader(xml));

        // setName and set are non-null only between the start and end tags of a set element.
        String setName = null;
        Set<String> set = null;

        int event = p.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = p.getName();
                // Both attributes are read for every start tag. The map root has neither, so it
                // falls through every branch.
                String name = p.getAttributeValue(null, "name");
                String value = p.getAttributeValue(null, "value");
                if ("set".equals(tag)) {
                    setName = name;
                    set = new HashSet<String>();
                } else if ("string".equals(tag)) {
                    // nextText leaves the parser on the string's end tag, so the next() at the
                    // bottom of the loop moves past it.
                    String text = p.nextText();
                    // Inside a set, a string is a member whatever its name; outside one, it needs
                    // a name to be stored.
                    if (set != null) {
                        set.add(text);
                    } else if (name != null) {
                        edit.putString(name, text);
                    }
                } else if (name != null && value != null) {
                    if ("boolean".equals(tag)) {
                        edit.putBoolean(name, Boolean.parseBoolean(value));
                    } else if ("int".equals(tag)) {
                        edit.putInt(name, Integer.parseInt(value));
                    } else if ("long".equals(tag)) {
                        edit.putLong(name, Long.parseLong(value));
                    } else if ("float".equals(tag)) {
                        edit.putFloat(name, Float.parseFloat(value));
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "set".equals(p.getName())) {
                if (setName != null && set != null) {
                    edit.putStringSet(setName, set);
                }
                // Both are reset so that strings after the set are read as plain values again.
                setName = null;
                set = null;
            }
            event = p.next();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Session

    /**
     * Reopens the current wallet's database when it has been closed (onPause closes it).
     */
    public static void InitGlobals(Context context) {
        try {
            // Builds a new DataHelper for the wallet named in the app preferences when none exists
            // or the current one is not available. Failures are only logged.
            if (DataHelper.Current == null || !DataHelper.IsAvailable()) {
                new DataHelper(context, PrefsHelper.Current(context).getWalletName(), true);
            }
        } catch (Exception e) {
            Log("InitGlobals", e.getMessage());
        }
    }

    /**
     * Logs off: forgets the key, closes the database and returns to the login screen.
     */
    public static void ResetToLogin(Activity activity) {
        // The key is cleared first and then the database is closed; both happen even when activity
        // is null.
        Encryption.Current = null;
        DataHelper.CloseCurrent();
        if (activity == null) {
            return;
        }
        Intent i = new Intent(activity, LoginActivity_.class);
        // CLEAR_TOP removes any activities above an existing login screen in the task, and
        // finishing the caller removes the caller as well.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);
        activity.finish();
    }

    public static void startActivity(Activity activity, Class<?> cls, boolean finishCaller) {
        // The caller is finished only after the new activity has been started.
        activity.startActivity(new Intent(activity, cls));
        if (finishCaller) {
            activity.finish();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Appearance

    /**
     * Sets one of the themes White, Black, Matrix, Tron, Blue, Green, Mint, Sky, Pink (the name
     * ignoring case); any other name gives Blue. Call before super.onCreate.
     */
    public static void applyTheme(Activity activity, String theme) {
        activity.setTheme(getThemeId(theme));
    }

    private static int getThemeId(String theme) {
        // The name is trimmed and lowercased with English rules, so " Tron " picks Theme_Tron.
        // Null, "blue" and unknown names fall through to Theme_Blue.
        String t = theme == null ? "" : theme.trim().toLowerCase(Locale.ENGLISH);
        if (t.equals("white")) {
            return R.style.Theme_White;
        } else if (t.equals("black")) {
            return R.style.Theme_Black;
        } else if (t.equals("matrix")) {
            return R.style.Theme_Matrix;
        } else if (t.equals("tron")) {
            return R.style.Theme_Tron;
        } else if (t.equals("green")) {
            return R.style.Theme_Green;
        } else if (t.equals("mint")) {
            return R.style.Theme_Mint;
        } else if (t.equals("sky")) {
            return R.style.Theme_Sky;
        } else if (t.equals("pink")) {
            return R.style.Theme_Pink;
        }
        return R.style.Theme_Blue;
    }

    /**
     * Sets the language of the app's resources: "DEFAULT" (or empty) is the device language,
     * otherwise a code such as "de", "pt_BR" or "pt-rBR".
     */
    public static void setLocale(Context context, String language) {
        Locale locale;
        // Null, empty and "DEFAULT" in any case all follow the system locale.
        if (language == null || language.length() == 0 || language.equalsIgnoreCase("DEFAULT")) {
            locale = Resources.getSystem().getConfiguration().locale;
        } else {
            // "-r" is replaced before "-", so "pt-rBR" becomes "pt_BR" and splits into pt and BR;
            // the other order would give the region "rBR". "de" gives a language-only locale, and
            // any parts past the second are ignored.
            String[] parts = language.replace("-r", "_").replace("-", "_").split("_");
            locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        }
        if (locale == null) {
            return;
        }
        Resources res = context.getResources();
        // A copy is edited, so the current configuration object is not changed until
        // updateConfiguration applies it.
        Configuration config = new Configuration(res.getConfiguration());
        // Skips the update when that locale is already active.
        if (locale.equals(config.locale)) {
            return;
        }
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static void doTransition(Activity activity) {
        if (activity != null) {
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Animates the rows of a list as it is shown. 0 none, 1 fade, 2 slide from the left,
     * 3 slide from the right, 4 drop from the top, 5 grow.
     */
    public static void Animate(ListView list, Activity activity, int animation) {
        if (list == null) {
            return;
        }
        Animation a;
        // A value of 0, or any value outside 1 to 5, removes the list's layout animation and
        // returns.
        switch (animation) {
            case 1:
                a = new AlphaAnimation(0.0f, 1.0f);
                break;
            case 2:
                // Each row starts one full row width to the left of its place; case 3 is the
                // mirror image, coming from the right.
                a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                break;
            case 3:
                a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                break;
            case 4:
                // Passing true makes the fade and the drop share the set's interpolator. The drop
                // starts one row height above the row's place.
                AnimationSet set = new AnimationSet(true);
                set.addAnimation(new AlphaAnimation(0.0f, 1.0f));
                set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f));
                a = set;
                break;
            case 5:
                // Each row grows from nothing about its own centre.
                a = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                break;
            default:
                list.setLayoutAnimation(null);
                return;
        }
        a.setDuration(300);
        // The 0.2 delay is a fraction of the 300 ms duration, so each row starts 60 ms after the
        // one before it.
        LayoutAnimationController controller = new LayoutAnimationController(a, 0.2f);
        list.setLayoutAnimation(controller);
        // scheduleLayoutAnimation runs the animation on the next layout pass.
        list.scheduleLayoutAnimation();
    }

    public static void shake(View view) {
        if (view == null) {
            return;
        }
        // CycleInterpolator(7) turns the 700 ms into 7 swings of 100 ms each, moving between -10
        // and +10 px and ending back at 0.
        TranslateAnimation a = new TranslateAnimation(0, 10, 0, 0);
        a.setDuration(700);
        a.setInterpolator(new CycleInterpolator(7));
        view.startAnimation(a);
    }

    /**
     * Shakes an empty field. Returns 1 when it was empty, else 0.
     */
    public static int shakeIfEmpty(EditText text) {
        // Returning 0 or 1 lets the results for several fields be summed: two empty fields out of
        // three give 2.
        if (text.getText() == null || text.getText().length() == 0) {
            shake(text);
            return 1;
        }
        return 0;
    }

    /**
     * No advertising service is used, so there is nothing to set up.
     */
    public static void setupAds(Activity activity) {
    }

    /**
     * A drawable of the app by name, always as a BitmapDrawable.
     */
    public static Drawable GetIcon(Context context, String name) {
        // getIdentifier gives 0 when no drawable has that name, and then null is returned.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id == 0) {
            return null;
        }
        Drawable d = ContextCompat.getDrawable(context, id);
        if (d == null || d instanceof BitmapDrawable) {
            return d;
        }
        // Drawables without an intrinsic size report -1; clamping to 1 keeps createBitmap from
        // failing.
        int w = Math.max(1, d.getIntrinsicWidth());
        int h = Math.max(1, d.getIntrinsicHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        // The drawable is drawn at its full intrinsic size into the bitmap, which is then wrapped
        // as the result.
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return new BitmapDrawable(context.getResources(), b);
    }

    /**
     * The icon of an item: ids from 0 are the built-in drawables image0, image1, ...; negative
     * ids are custom icons of the wallet. A missing icon gives image0.
     */
    public static Drawable LoadIcon(Context context, DataHelper data, Integer imageId) {
        // A null id is treated as 0.
        int id = imageId == null ? 0 : imageId;
        if (id < 0) {
            try {
                // The DataHelper passed in wins, and DataHelper.Current is the fallback.
                DataHelper d = data != null ? data : DataHelper.Current;
                if (d != null) {
                    Bitmap b = CustomImage.getImage(d, id);
                    if (b != null) {
                        return new BitmapDrawable(context.getResources(), b);
                    }
                }
            } catch (Exception e) {
                Log("LoadIcon", e.getMessage());
            }
            // A custom icon that is missing or fails to load falls back to image0.
            id = 0;
        }
        Drawable d = GetIcon(context, "image" + id);
        // A built-in id that has no drawable also falls back to image0; only a missing image0
        // gives null.
        if (d == null && id != 0) {
            d = GetIcon(context, "image0");
        }
        return d;
    }

    public static eFieldType findFieldType(int value) {
        // Scans the enum in order; an unknown value gives TEXT.
        for (eFieldType t : eFieldType.values()) {
            if (t.getValue() == value) {
                return t;
            }
        }
        return eFieldType.TEXT;
    }

    // ---------------------------------------------------------------------------------------
    // Keyboard

    public static void setSoftKeyboardVisibility(View view, boolean visible) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        if (visible) {
            // The view is focused first because the input method shows only for the focused view.
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding goes through the view's window token, with no flags.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void toggleSoftKeyboardVisibility(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Opens the keyboard of a dialog as soon as its text field has the focus.
     */
    public static void setSoftKeyboardShowHandler(EditText text, final Dialog dialog) {
        if (text == null || dialog == null) {
            return;
        }
        // Each later focus gain sets the dialog window to show the keyboard.
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && dialog.getWindow() != null) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        // The field may have the focus already.
        if (text.hasFocus() && dialog.getWindow() != null) {
            // The listener fires only when the focus changes, so a field that already has the
            // focus is handled here.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Device actions

    public static void Vibrate(Context context) {
        // 12 steps of 25 ms give 300 ms.
        Vibrate(context, 12);
    }

    /**
     * Vibrates for the given number of 25 ms steps.
     */
    public static void Vibrate(Context context, int length) {
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                // Steps below 1 count as 1, so the shortest vibration is 25 ms, and 25L keeps the
                // product a long. Devices without a vibrator are skipped, and failures such as a
                // missing permission are logged.
                v.vibrate(Math.max(1, length) * 25L);
            }
        } catch (Exception e) {
            Log("Vibrate", e.getMessage());
        }
    }

    public static void DialNumber(Context context, String number) {
        // The trimmed number is URI-encoded so symbols such as # survive. ACTION_DIAL only fills
        // in the dialer and does not place the call. A null number opens an empty dialer.
        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number == null ? "" : number.trim())));
        startExternal(context, i);
    }

    /**
     * Opens a mail app with the address, subject and body filled in; html sends the body as
     * HTML.
     */
    public static void sendEmail(Context context, String to, String subject, String body, boolean html) {
        Intent i = new Intent(Intent.ACTION_SEND);
        // The type decides which apps offer to handle the intent: message/rfc822 for plain mail,
        // text/html when html is true.
        i.setType(html ? "text/html" : "message/rfc822");
        if (to != null && to.length() > 0) {
            // The recipient is added only when one is given.
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        }
        i.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
        i.putExtra(Intent.EXTRA_TEXT, body == null ? "" : body);
        // The chooser title is the subject, or the address when the subject is empty.
        startExternal(context, Intent.createChooser(i, subject == null || subject.length() == 0 ? to : subject));
    }

    /**
     * Opens a web address of a card in the browser; an address without a scheme gets http://.
     */
    public static void launchURL(Context context, String url) {
        if (url == null || url.trim().length() == 0) {
            return;
        }
        String u = url.trim();
        if (!u.contains("://")) {
            u = "http://" + u;
        }
        startExternal(context, new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
    }

    public static void launchHttpURL(Activity activity, String url) {
        launchURL(activity, url);
    }

    private static void startExternal(Context context, Intent i) {
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // When no app can take the intent, the exception's message is shown as a toast; other
            // exceptions go to the caller.
            showToastShort(context, e.getMessage());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Alarms and notifications

    /**
     * Shows an alarm of a card. Tapping it opens the login of that wallet.
     */
    @SuppressWarnings("deprecation")
    public static void triggerNotification(Context context, int itemId, String message, String walletFile) {
        // The alarm settings come from the preferences of the wallet that owns the card, not from
        // the wallet that is open.
        WalletPrefsHelper wp = new WalletPrefsHelper(context, Wallet.getWalletNameWithoutExtension(walletFile));

        Intent i = new Intent(context, LoginActivity_.class);
        i.putExtra("Wallet", walletFile);
        // Row ids repeat across wallets: the wallet in the data keeps each wallet's intent apart
        i.setData(Uri.fromParts("alarm", walletFile, null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The card's id is the request code, and FLAG_UPDATE_CURRENT refreshes the extras of a
        // matching earlier intent.
        PendingIntent pi = PendingIntent.getActivity(context, itemId, i, pendingFlags());

        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // The wallet setting picks either the app icon or the alarm icon.
        int icon = wp.getUseAppIcon() ? R.drawable.icon : R.drawable.alarmon;
        // An empty tone gives no custom sound.
        Uri sound = wp.getAlarmTone().length() > 0 ? Uri.parse(wp.getAlarmTone()) : null;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }

        Notification n;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created once with default importance, and later calls reuse it.
            if (nm.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
                nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, title,
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            Notification.Builder b = new Notification.Builder(context, NOTIFICATION_CHANNEL)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis());
            if (sound != null) {
                b.setSound(sound);
            }
            n = b.build();
        } else {
            NotificationCompat.Builder b = new NotificationCompat.Builder(context)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis());
            if (sound != null) {
                b.setSound(sound);
            } else {
                // Before Android O, a card without its own tone gets the default sound.
                b.setDefaults(Notification.DEFAULT_SOUND);
            }
            n = b.build();
        }
        // Tag and id together identify the notification: the same card id in two wallets gives two
        // notifications, and a repeat alarm of one card replaces its earlier notification.
        nm.notify(walletFile, itemId, n);
    }

    /**
     * Sets the auto backup alarms of the current wallet (SD card, and Dropbox in the full
     * edition) from its preferences; a backup that is switched off has its alarm cancelled.
     * The delays are minutes.
     */
    public static void PrepareAutoBackup(Context context) {
        try {
            String wallet = Wallet.getWalletNameWithExtension(PrefsHelper.Current(context).getWalletName());
            WalletPrefsHelper wp = WalletPrefsHelper.Current(context);

            // Each backup type gets its own call, which sets the alarm when that backup is
            // switched on and cancels it when it is off.
            setAutoBackupAlarm(context, wallet, eBackupType.SD, wp.getAutoSDBackup(), wp.getAutoSDBackupDelay());
            // In the lite edition the Dropbox alarm is always cancelled, whatever its preference
            // says.
            setAutoBackupAlarm(context, wallet, eBackupType.DROPBOX, !isLite(context) && wp.getAutoDropboxBackup(),
                    wp.getAutoDropboxBackupDelay());
        } catch (Exception e) {
            Log("PrepareAutoBackup", e.getMessage());
        }
    }

    /**
     * Cancels the auto backup alarms (the app is in use again).
     */
    public static void CancelAutoBackup(Context context) {
        try {
            // Uses the same wallet name and type values as PrepareAutoBackup, so the
            // PendingIntents match.
            String wallet = Wallet.getWalletNameWithExtension(PrefsHelper.Current(context).getWalletName());
            // The delay is ignored when cancelling.
            setAutoBackupAlarm(context, wallet, eBackupType.SD, false, 0);
            setAutoBackupAlarm(context, wallet, eBackupType.DROPBOX, false, 0);
        } catch (Exception e) {
            Log("CancelAutoBackup", e.getMessage());
        }
    }

    private static void setAutoBackupAlarm(Context context, String wallet, eBackupType type, boolean set, int delayMinutes) {
        Intent i = new Intent(context, AutoBackupReceiver.class);
        i.putExtra("Wallet", wallet);
        i.putExtra("Type", type.getValue());
        // Request code 4096 plus the type value gives one PendingIntent per backup type. Extras
        // are not part of the match, so a call for any wallet replaces or cancels the alarm of
        // that type, and FLAG_UPDATE_CURRENT stores the new wallet and type extras.
        PendingIntent pi = PendingIntent.getBroadcast(context, AUTO_BACKUP_REQUEST + type.getValue(), i, pendingFlags());

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        if (set) {
            Calendar when = Calendar.getInstance();
            // A negative delay counts as 0 and fires at once; a delay of 90 schedules the alarm 1
            // h 30 min from now.
            when.add(Calendar.MINUTE, Math.max(0, delayMinutes));
            // RTC_WAKEUP uses wall clock time and wakes the device. set replaces any earlier alarm
            // with the same PendingIntent.
            am.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pi);
        } else {
            am.cancel(pi);
        }
    }

    private static int pendingFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M on, the PendingIntent is made immutable, so whoever fires it cannot
            // fill in or change the intent.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}
