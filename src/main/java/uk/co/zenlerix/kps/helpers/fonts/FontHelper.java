/*
 * Finds TrueType fonts packaged in installed apps, records them in a private SQLite table, lists
 * them for pickers and turns a stored font reference into a Typeface for labels. ScanFonts
 * rebuilds the table by walking each package's asset folders, and GetFonts reads it back after
 * three built-in system entries. getTypeFace loads either a system face (empty package name) or an
 * asset from the named package. The five label methods share static caches of face and style per
 * label kind and read preferences only while the face field is null, so code that changes those
 * preferences must null the fields.
 */
package uk.co.zenlerix.kps.helpers.fonts;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Typeface;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.passwordsafe.R;

public class FontHelper {

    /**
     * Cached face for folder labels; null means it is reloaded from preferences on next use.
     */
    public static Typeface _FolderFont = null;
    /**
     * Style paired with _FolderFont; it is reloaded together with the face, so it never needs a
     * reset of its own.
     */
    private static int _FolderStyle = 0;
    public static Typeface _GroupFont = null;
    private static int _GroupStyle = 0;
    public static Typeface _CardTitle = null;
    private static int _CardTitleStyle = 0;
    public static Typeface _FieldTitle = null;
    private static int _FieldTitleStyle = 0;
    public static Typeface _FieldContents = null;
    private static int _FieldContentsStyle = 0;

    public static void FolderFont(TextView v) {
        if (_FolderFont == null) {
            // The stored value joins package and asset path with "|" or "@@". "|" is first
            // rewritten to "@@" so one split handles both: "pkg|fonts/a.ttf" gives ["pkg",
            // "fonts/a.ttf"], and "@@MONOSPACE" gives ["", "MONOSPACE"], which is a system font. A
            // value with no separator makes ss[1] throw.
            String[] ss = WalletPrefsHelper.Current(v.getContext().getApplicationContext()).getFolderFont().replace("|", "@@").split("@@");
            String PackageName = ss[0];
            String Path = ss[1];
            _FolderStyle = WalletPrefsHelper.Current(v.getContext().getApplicationContext()).getFolderFontStyle();
            _FolderFont = getTypeFace(PackageName, Path, v.getContext());
        }
        v.setTypeface(_FolderFont, _FolderStyle);
    }


    public static void GroupFont(TextView v) {
        if (_GroupFont == null) {
            String[] ss = WalletPrefsHelper.Current(v.getContext().getApplicationContext()).getGroupHeaderFont().replace("|", "@@").split("@@");
            String PackageName = ss[0];
            String Path = ss[1];
            _GroupStyle = WalletPrefsHelper.Current(v.getContext().getApplicationContext()).getGroupHeaderFontStyle();
            _GroupFont = getTypeFace(PackageName, Path, v.getContext());
        }
        v.setTypeface(_GroupFont, _GroupStyle);
    }

    public static void CardTitle(TextView v) {
        if (_CardTitle == null) {
            String[] ss = WalletPrefsHelper.Current(v.getContext().getApplicationContext()).getCardFont().replace("|", "@@").split("@@");
            String PackageName = ss[0];
            String Path = ss[1];
            _CardTitleStyle = WalletPrefsHelper.Current(v.getContext().getApplicationContext()).getCardFontStyle();
            _CardTitle = getTypeFace(PackageName, Path, v.getContext());
        }
        v.setTypeface(_CardTitle, _CardTitleStyle);
    }

    public static void FieldTitle(TextView v) {
        if (_FieldTitle == null) {
            String[] ss = WalletPrefsHelper.Current(v.getContext().getApplicationContext()).getFieldFont().replace("|", "@@").split("@@");
            String PackageName = ss[0];
            String Path = ss[1];
            _FieldTitleStyle = WalletPrefsHelper.Current(v.getContext().getApplicationContext()).getFieldFontStyle();
            _FieldTitle = getTypeFace(PackageName, Path, v.getContext());
        }
        v.setTypeface(_FieldTitle, _FieldTitleStyle);
    }

    public static void FieldContents(TextView v) {
        if (_FieldContents == null) {
            // This label kind reads the title font and title style preferences.
            String[] ss = WalletPrefsHelper.Current(v.getContext().getApplicationContext()).getTitleFont().replace("|", "@@").split("@@");
            String PackageName = ss[0];
            String Path = ss[1];
            _FieldContentsStyle = WalletPrefsHelper.Current(v.getContext().getApplicationContext()).getTitleFontStyle();
            _FieldContents = getTypeFace(PackageName, Path, v.getContext());
        }
        v.setTypeface(_FieldContents, _FieldContentsStyle);
    }

    /**
     * Deleting the database file first means each scan starts from an empty table, so fonts of
     * removed apps drop out. A failed delete is ignored, and the table is created only if absent.
     */
    private static SQLiteDatabase CreateDatabase(Context context) {
        try {
            File sd = context.getDatabasePath("kpsfonts.db");
            sd.delete();
        } catch (Exception ex) {
        }

        DataHelper d = new DataHelper(context, "kpsfonts.db", false);
        SQLiteDatabase db = d.db();
        db.execSQL("CREATE TABLE IF NOT EXISTS Fonts (_id Integer PRIMARY KEY, PackageName String, FontName Text, FontPath Text)");
        return db;
    }

    /**
     * Returns 0 for an empty table and also for any failure, such as the table not existing before
     * the first scan; the cursor and helper are closed on every path.
     */
    public static int FontCount(Context context) {
        DataHelper d = new DataHelper(context, "kpsfonts.db", false);
        try {

            Cursor cu = d.db().rawQuery("SELECT COUNT(*) FROM Fonts", null);
            try {
                if (cu.moveToFirst()) {
                    return cu.getInt(0);
                }
                return 0;
            } catch (Exception ex) {
                return 0;
            } finally {
                if (cu != null && !cu.isClosed()) {
                    cu.close();
                }
            }
        } catch (Exception ex) {
            return 0;
        } finally {
            d.Close();
        }
    }



    /**
     * Three system entries with an empty package name lead the list, and their paths are names
     * getSystemFont accepts, including "SAN_SERIF". Scanned rows follow, ordered by font name. If
     * the query fails, the entries gathered so far are returned, so callers still get the system
     * ones.
     */
    public static List<FontItem> GetFonts(Context context) {
        List<FontItem> fonts = new ArrayList<FontItem>();
        DataHelper d = new DataHelper(context, "kpsfonts.db", false);
        SQLiteDatabase db = d.db();

        fonts.add(new FontItem("", "Monospace", "MONOSPACE"));
        fonts.add(new FontItem("", "Serif", "SERIF"));
        fonts.add(new FontItem("", "San Serif", "SAN_SERIF"));
        try {
            Cursor cu = db.rawQuery("SELECT PackageName,FontName, FontPath FROM Fonts ORDER BY FontName", null);
            try {
                if (cu.moveToFirst()) {
                    do {
                        fonts.add(new FontItem(cu.getString(0), cu.getString(1), cu.getString(2)));
                    } while (cu.moveToNext());
                }
                return fonts;
            } catch (Exception ex) {
                return fonts;
            } finally {
                if ((cu != null) && !cu.isClosed()) {
                    cu.close();
                }
            }
        } catch (Exception ex) {
            return fonts;
        } finally {
            db.close();
        }
    }

    /**
     * Running number of rows inserted during the current scan; ScanFonts resets it and shows it
     * only in its progress text.
     */
    private static int FontCount = 0;

    private static void AddFont(SQLiteDatabase db, String PackageName, String FontName, String FontPath) {
        FontCount++;
        // Values are bound rather than concatenated into the SQL, so quotes in names or paths need
        // no escaping.
        SQLiteStatement insertStmt = db.compileStatement("INSERT INTO Fonts (PackageName, FontName, FontPath) values (?,?,?);");
        insertStmt.bindString(1, PackageName);
        insertStmt.bindString(2, FontName);
        insertStmt.bindString(3, FontPath);
        insertStmt.executeInsert();
        insertStmt.close();
    }

    /**
     * Runs on the caller's thread; asyncFontScan calls it from doInBackground. For each installed
     * package it reports progress, lists the asset root, and scans each top-level entry whose name
     * contains "font" in any case, such as "fonts" or "MyFonts". An exception in one package is
     * swallowed and the loop moves on.
     */
    public static void ScanFonts(Context context, asyncFontScan task) {
        FontCount = 0;
        SQLiteDatabase db = CreateDatabase(context);
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> list = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        for (PackageInfo info : list) {
            try {
                String packageName = info.packageName;
                // The number shown counts fonts found before this package, because the message is
                // published before the package is scanned.
                task.Update(String.format(context.getString(R.string.FontPacks), String.valueOf(FontCount)));
                String[] fontList = pm.getResourcesForApplication(packageName).getAssets().list("");
                if (fontList != null) {
                    for (String fontFolder : fontList) {
                        if (fontFolder.toLowerCase().contains("font")) {
                            ScanFolder(db, pm, info, packageName, fontFolder);
                        }
                    }
                } else break;
            } catch (Exception ex) {
            }
        }
        db.close();
    }

    /**
     * Keeps entries ending in ".ttf" in any case. The name is the text before the first ".ttf",
     * and the stored path is folder plus file: "fonts/Sample.TTF" becomes name "Sample" with path
     * "fonts/Sample.TTF". Only one folder level is read, and an error is printed and ends only
     * this folder.
     */
    private static void ScanFolder(SQLiteDatabase db, PackageManager pm, PackageInfo pi, String PackageName, String Foldername) {
        try {
            final String[] fontList = pm.getResourcesForApplication(PackageName).getAssets().list(Foldername);
            for (String vFontPath : fontList) {
                if (vFontPath.toLowerCase().endsWith(".ttf")) {
                    int n = vFontPath.toLowerCase().indexOf(".ttf");

                    String vPackageName = pi.packageName;
                    String vFontName = vFontPath.substring(0, n);
                    AddFont(db, vPackageName, vFontName, Foldername + "/" + vFontPath);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An empty package name selects a built-in face by name; otherwise the path is loaded from
     * that package's assets. Any failure, including a package that isn't installed, yields
     * Typeface.DEFAULT.
     */
    public static Typeface getTypeFace(FontItem fi, Context context) {
        Typeface typeface;
        try {
            if (fi.PackageName.equalsIgnoreCase("")) {
                typeface = getSystemFont(fi.Path);
            } else {
                typeface = Typeface.createFromAsset(context.getPackageManager()
                        .getResourcesForApplication(fi.PackageName)
                        .getAssets(), fi.Path);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            typeface = Typeface.DEFAULT;
        }

        return typeface;
    }

    /**
     * Resolves the same way as the FontItem overload, but logs the message through Utils.Log
     * instead of printing the stack trace.
     */
    public static Typeface getTypeFace(String PackageName, String path, Context context) {
        Typeface typeface;
        try {
            if (PackageName.equalsIgnoreCase("")) {
                typeface = getSystemFont(path);
            } else {
                typeface = Typeface.createFromAsset(context.getPackageManager().getResourcesForApplication(PackageName).getAssets(), path);
            }
        } catch (Exception ex) {
            Utils.Log("ERROR", ex.getMessage());
            typeface = Typeface.DEFAULT;
        }
        return typeface;
    }

    /**
     * Matching is exact and case-sensitive. Both spellings of sans serif are accepted because the
     * built-in list stores "SAN_SERIF"; anything else, such as "DEFAULT", gives Typeface.DEFAULT.
     */
    public static Typeface getSystemFont(String fontName) {
        if (fontName.equals("MONOSPACE")) {
            return Typeface.MONOSPACE;
        } else if (fontName.equals("SANS_SERIF") || fontName.equals("SAN_SERIF")) {
            return Typeface.SANS_SERIF;
        } else if (fontName.equals("SERIF")) {
            return Typeface.SERIF;
        }
        return Typeface.DEFAULT;
    }
}
