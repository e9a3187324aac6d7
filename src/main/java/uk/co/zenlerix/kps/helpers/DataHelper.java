/*
 * Opens, creates, upgrades, checks and closes the SQLite files that hold wallet data, keeping one
 * wallet helper in the shared static Current that other code reaches through db() and IsAvailable.
 * The constructor closes any previous Current, adds the wallet extension to the name and opens the
 * file through one of two SQLiteOpenHelper subclasses; of the two, only the wallet subclass builds
 * tables and migrates older files. db() reopens on demand when the connection field is null.
 * CloseCurrent shuts the wallet, forces the header back to rollback-journal format and clears
 * Current. CreateDefaultData fills a new wallet with sample folders, cards and encrypted
 * templates.
 */
package uk.co.zenlerix.kps.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.UUID;

import uk.co.zenlerix.kps.App;
import uk.co.zenlerix.kps.folderlist.SafeItem;
import uk.co.zenlerix.kps.helpers.enums.eFieldType;
import uk.co.zenlerix.kps.login.Wallet;
import uk.co.zenlerix.passwordsafe.R;

public class DataHelper {

    /**
     * The shared wallet helper. The constructor sets it for wallet opens and db() sets it when it
     * reopens; only CloseCurrent clears it. A non-wallet open closes it but does not replace it.
     */
    public static DataHelper Current = null;

    /**
     * Passed to both open helpers. WalletOpenHelper.onUpgrade runs the full migration only for
     * files below 21, and a file with a higher stored version reaches onDowngrade.
     */
    private static final int DATABASE_VERSION = 21;

    public final Context context;
    /**
     * Null until getWritableDatabase succeeds in the constructor, and set back to null by Close.
     * db() treats null as the signal to reopen.
     */
    private SQLiteDatabase db = null;
    /**
     * Holds the name as passed, without the wallet extension. Exists, Delete and CloseCurrent add
     * the extension each time they build the path.
     */
    public String DatabaseName = null;

    /**
     * Closes any current helper, then opens the name plus the wallet extension. isWallet picks the
     * helper class and decides whether this instance becomes Current.
     */
    public DataHelper(Context Context, String DatabaseName, Boolean isWallet) {

        this.context = Context;
        this.DatabaseName = DatabaseName;

        // Closing the previous helper first keeps only one wallet connection open. Close swallows
        // its own errors, so a helper whose db is already null does no harm here.
        if (Current != null) {
            Current.Close();
        }

        // Only the parameter gets the extension. The field set above keeps the bare name, and it
        // is this parameter that the open helpers receive.
        DatabaseName = Wallet.getWalletNameWithExtension(DatabaseName);

        // The blank-name test compares the stored field with ".db". In that branch nothing is
        // opened and db stays null.
        if (this.DatabaseName.equals(".db")) {

            Utils.Log("Blank", "Blank database name");

        } else {

            SQLiteOpenHelper o;
            if (!isWallet) {
                o = new OpenHelper(context, DatabaseName);
            } else {
                // Current is set before the open is tried, so a failed wallet open still leaves
                // this helper, with a null db, as Current.
                Current = this;
                o = new WalletOpenHelper(context, DatabaseName);
            }

            try {
                // getWritableDatabase creates the file and runs onCreate or onUpgrade as the
                // stored version requires, so any migration happens inside this call.
                db = o.getWritableDatabase();
            } catch (Exception e) {
                App.Current.Toast("Unable to open database. It may be corrupt. \n\nIf this message continues, you should clear your app data and restore from your latest backup.\n\n" + e.getMessage());
                return;
            }

            // Requests DELETE (rollback) journal mode after each successful open, matching the
            // header bytes CloseCurrent writes. The cursor is closed at once because no row is
            // read.
            Cursor c = db.rawQuery("PRAGMA journal_mode=DELETE;", null);
            if (c != null && !c.isClosed()) {
                c.close();
            }

        }

    }

    /**
     * Rebuilds the wallet helper from the stored wallet name when no open database is reported.
     * The new helper registers itself as Current, so the result needs no variable.
     */
    private void ReOpen() {
        if (!IsAvailable()) {
            new DataHelper(App.Current, PrefsHelper.Current(App.Current).getWalletName(), true);
        }
    }

    /**
     * Opens the named wallet on its own connection, runs SQLite's integrity check and closes both
     * cursor and connection in finally, leaving Current untouched. Opening through
     * WalletOpenHelper creates or upgrades the file if needed. Any exception, including a failed
     * open, gives false.
     */
    public static boolean IsValidWallet(String name) {
        Cursor c = null;SQLiteDatabase db = null;
        try {
            name = Wallet.getWalletNameWithExtension(name);

            SQLiteOpenHelper o = new WalletOpenHelper(App.Current, name);
            db = o.getWritableDatabase();

            c = db.rawQuery("PRAGMA integrity_check;", null);
            // An empty result skips the loop and counts as valid.
            if (c.moveToFirst()) {
                do {
                    String ss = c.getString(0);
                    Log.d("SQL CHECK", ss);
                    // A sound file gives the single row "ok"; any other row reports damage.
                    if (!ss.equals("ok")) {
                        return false;
                    }
                } while (c.moveToNext());
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    /**
     * Calling db() here may itself construct a new helper when the field is null; the check then
     * reads that new helper.
     */
    public static boolean IsAvailable() {
        // The order of the checks matters: a null Current is rejected before db() is called on it.
        return Current != null && Current.db() != null && Current.db().isOpen();
    }

    public SQLiteDatabase db() {
        // A null field starts a fresh wallet helper, which becomes Current, and this call
        // returns that helper's database.
        if (db == null) {
            // The new helper is built from the bare name field, so the constructor adds the
            // extension exactly once. It also closes whatever helper is Current first.
            Current = new DataHelper(App.Current, DatabaseName, true);
            // Returns the new helper's field, which stays null if that open failed, so callers can
            // still receive null.
            return Current.db;
        }
        return db;
    }

    /**
     * Closes the shared wallet and rewrites two header bytes so the file reads as rollback-journal
     * format. Errors are only printed. Current is cleared in finally whether or not the close
     * succeeded.
     */
    public static void CloseCurrent() {
        try {
            // A Current whose db is null throws here; the catch prints the error and finally still
            // clears Current.
            if (Current != null && Current.db.isOpen()) {
                Cursor cu = Current.db.rawQuery("PRAGMA journal_mode=DELETE", null);
                if (cu != null && !cu.isClosed()) {
                    cu.close();
                }
                Current.db.close();

                // Set the file format write/read version bytes of the header to legacy (rollback journal)
                File file = Current.context.getDatabasePath(Wallet.getWalletNameWithExtension(Current.DatabaseName));

                // The raw edit runs only after db.close(), so this connection holds no open handle
                // on the file while the header changes.
                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                try {
                    // In the SQLite header, offset 18 is the write-version byte and 19 the
                    // read-version byte. A value of 1 means legacy rollback journal and 2 means
                    // WAL.
                    raf.seek(18);
                    byte[] buffer = new byte[2];
                    raf.read(buffer);
                    int x = buffer[0];
                    int y = buffer[1];
                    // The bytes are written only when either one differs. For example, 2,2 from a
                    // WAL file become 1,1, while 1,1 leaves the file unmodified. The single |
                    // evaluates both comparisons but gives the same result as ||.
                    if ((x != 1) | (y != 1)) {
                        buffer[0] = 1;
                        buffer[1] = 1;
                        raf.seek(18);
                        raf.write(buffer);
                    }
                } finally {
                    raf.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Current = null;
        }
    }

    /**
     * Every exception is swallowed, including the NullPointerException from a db that is already
     * null, so Close can be called repeatedly. db is set to null only when close() returns.
     */
    public void Close() {
        try {
            db.close();
            db = null;
        } catch (Exception e) {
        }

    }

    /**
     * Uses the field directly rather than db(), so it needs an open connection. SQLite refuses
     * VACUUM inside an open transaction.
     */
    public void CompactDatabase() {
        db.execSQL("VACUUM");
    }

    public Boolean Exists() {
        // Adds the extension as the constructor does, so the file checked is the one opened.
        // Delete does the same.
        File f = context.getDatabasePath(Wallet.getWalletNameWithExtension(DatabaseName));
        return f.exists();
    }

    public Boolean isValid() {
        // Valid when exactly one PS setting exists
        Cursor c = null;
        boolean b = true;
        try {
            // Goes through db(), so a helper with no connection reopens first. Zero or several PS
            // rows give false, and a missing Settings table throws and also gives false.
            c = db().rawQuery("SELECT Value FROM Settings WHERE Name='PS'", null);
            if (c.getCount() != 1) {
                b = false;
            }
        } catch (Exception e) {
            b = false;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return b;
    }

    /**
     * Close runs first, so the file is not removed under this helper's open connection. The result
     * of File.delete is ignored, and Current is left as it was.
     */
    public void Delete() {
        Close();
        context.getDatabasePath(Wallet.getWalletNameWithExtension(DatabaseName)).delete();
    }

    /**
     * Seeds sample data through SafeItem.insertItem, whose returned ID becomes the parent of the
     * next rows. A parent of 0 marks a top-level folder, a folder's ID parents its card, and the
     * card's ID parents its fields. The sixth argument runs 0 for folders, 1 for cards and 2
     * upward for fields, like the Sort values of the template rows. Any exception returns false.
     * No transaction is opened here, so rows already written stay.
     */
    public Boolean CreateDefaultData() {

        // Create some base data
        // so that people can see how to use it.

        Encryption c = Encryption.Current;

        try {
            // Credit cards
            int Folder = SafeItem.insertItem(0, 0, "Credit Cards", eFieldType.FOLDER, "", 0, "");
            int id = SafeItem.insertItem(Folder, 3, "Visa", eFieldType.CARD, "", 1, "My Bank");
            SafeItem.insertItem(id, 0, "Card Number", eFieldType.TEXT, "0000 0000 0000 0000", 2, "");
            // The expiry date is stored as the current time in epoch milliseconds, written as a
            // decimal string.
            SafeItem.insertItem(id, 0, "Expiry Date", eFieldType.MONTH_YEAR, String.valueOf(Calendar.getInstance().getTimeInMillis()), 3, "");
            SafeItem.insertItem(id, 5, "Pin Number", eFieldType.GENERAL_NUMBER, "0000", 4, "");
            SafeItem.insertItem(id, 0, "Report Stolen Card", eFieldType.PHONE_NUMBER, "+44 (161) 123 456", 5, "");
            SafeItem.insertItem(id, 0, "Email Address", eFieldType.EMAIL_ADDRESS, "me@mybank.com", 6, "");
            SafeItem.insertItem(id, 0, "Web Site", eFieldType.WEB_SITE, "www.mybank.com", 7, "");

            id = SafeItem.insertItem(Folder, 2, "MasterCard", eFieldType.CARD, "", 1, "Other Cards");
            SafeItem.insertItem(id, 0, "Card Number", eFieldType.TEXT, "1111 1111 1111 1111", 2, "");
            SafeItem.insertItem(id, 0, "Expiry Date", eFieldType.MONTH_YEAR, String.valueOf(Calendar.getInstance().getTimeInMillis()), 3, "");
            SafeItem.insertItem(id, 5, "Pin Number", eFieldType.GENERAL_NUMBER, "1111", 4, "");
            SafeItem.insertItem(id, 0, "Report Stolen Card", eFieldType.PHONE_NUMBER, "+44 (161) 222 444", 5, "");
            SafeItem.insertItem(id, 0, "Email Address", eFieldType.EMAIL_ADDRESS, "me@myotherbank.com", 6, "");
            SafeItem.insertItem(id, 0, "Web Site", eFieldType.WEB_SITE, "www.myotherbank.com", 7, "");

            // Web sites
            Folder = SafeItem.insertItem(0, 0, "Web Sites", eFieldType.FOLDER, "", 0, "");
            id = SafeItem.insertItem(Folder, 66, "Google", eFieldType.CARD, "", 1, "Other Cards");
            SafeItem.insertItem(id, 0, "Url", eFieldType.WEB_SITE, "www.google.com", 2, "");
            SafeItem.insertItem(id, 0, "Email Address", eFieldType.EMAIL_ADDRESS, "me@gmail.com", 3, "");
            SafeItem.insertItem(id, 5, "Password", eFieldType.TEXT, "MyPassword", 4, "");
            // The alarm value is now plus 5 * 60 * 1000 = 300000 ms, so it falls five minutes
            // after the data is created.
            SafeItem.insertItem(id, 1, "Change Password", eFieldType.ALARM, String.valueOf(Calendar.getInstance().getTimeInMillis() + 5 * 60 * 1000), 5, "");

            // Online banking
            Folder = SafeItem.insertItem(0, 0, "Online Banking", eFieldType.FOLDER, "", 0, "");
            id = SafeItem.insertItem(Folder, 63, "My Bank", eFieldType.CARD, "", 1, "Current Accounts");
            SafeItem.insertItem(id, 0, "Url", eFieldType.WEB_SITE, "www.mybank.com", 2, "");
            SafeItem.insertItem(id, 0, "UserName", eFieldType.TEXT, "My UserName", 3, "");
            SafeItem.insertItem(id, 5, "Password", eFieldType.TEXT, "My Password", 4, "");

            // Template Credit card
            db.execSQL("INSERT INTO Templates (ID,ParentId,ImageId,Name,Type,Value,Sort) values (1,0,3,'" + c.encrypt("Credit Card") + "',100,'',1)");
            // Template rows use fixed IDs 1 to 11. ParentId 0 with Type 100 marks a template
            // header, and each field row points at header 1 or 8. Names pass through
            // Encryption.Current before going into the SQL string; Value stays empty. These rows
            // use the db field, not db(). A wallet that already holds these IDs fails on the
            // primary key, and the method then returns false.
            db.execSQL("INSERT INTO Templates (ID,ParentId,ImageId,Name,Type,Value,Sort) values (2,1,0,'" + c.encrypt("Card Number") + "',1,'',2)");
            db.execSQL("INSERT INTO Templates (ID,ParentId,ImageId,Name,Type,Value,Sort) values (3,1,0,'" + c.encrypt("Expiry Date") + "',4,'',3)");
            db.execSQL("INSERT INTO Templates (ID,ParentId,ImageId,Name,Type,Value,Sort) values (4,1,5,'" + c.encrypt("Pin Number") + "',2,'',4)");
            db.execSQL("INSERT INTO Templates (ID,ParentId,ImageId,Name,Type,Value,Sort) values (5,1,0,'" + c.encrypt("Report Card Stolen") + "',3,'',5)");
            db.execSQL("INSERT INTO Templates (ID,ParentId,ImageId,Name,Type,Value,Sort) values (6,1,0,'" + c.encrypt("Email Address") + "',5,'',6)");
            db.execSQL("INSERT INTO Templates (ID,ParentId,ImageId,Name,Type,Value,Sort) values (7,1,0,'" + c.encrypt("Web Site") + "',6,'',7)");

            // Template WebSite
            db.execSQL("INSERT INTO Templates (ID,ParentId,ImageId,Name,Type,Value,Sort) values (8,0,27,'" + c.encrypt("Web Site") + "',100,'',1)");
            // Rows 9 to 11 attach to header 8 with Sort 2 to 4, after the header's own Sort 1.
            db.execSQL("INSERT INTO Templates (ID,ParentId,ImageId,Name,Type,Value,Sort) values (9,8,0,'" + c.encrypt("Address") + "',6,'',2)");
            db.execSQL("INSERT INTO Templates (ID,ParentId,ImageId,Name,Type,Value,Sort) values (10,8,0,'" + c.encrypt("User Name") + "',1,'',3)");
            db.execSQL("INSERT INTO Templates (ID,ParentId,ImageId,Name,Type,Value,Sort) values (11,8,0,'" + c.encrypt("Password") + "',1,'',4)");
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Opens files other than wallets. onCreate and onUpgrade are empty, so opening through this
     * helper neither builds tables nor migrates them; only the version number is recorded.
     */
    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context, String Databasename) {
            super(context, Databasename, null, DATABASE_VERSION, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase db) {
                    // Supplying a handler replaces Android's default one, which deletes the
                    // corrupt file. Here the file is kept and its path is only reported.
                    App.Current.ShowDatabaseError(db.getPath());
                }
            });

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    /**
     * Opens wallet files. It builds the full schema on first open and migrates files older than
     * DATABASE_VERSION.
     */
    private static class WalletOpenHelper extends SQLiteOpenHelper {

        WalletOpenHelper(Context context, final String DatabaseName) {

            super(context, DatabaseName, null, DATABASE_VERSION, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase dbObj) {
                    // Reports the name given to the helper, extension included, rather than the
                    // full path.
                    App.Current.ShowDatabaseError(DatabaseName);
                }
            });

        }

        /**
         * A new file gets every table in its current shape at once, so none of the upgrade steps
         * run for it.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Create the database tables we need
            db.execSQL("CREATE TABLE IF NOT EXISTS Items (ID INTEGER PRIMARY KEY, ParentID NUMERIC, ImageID NUMERIC, Name TEXT, Type NUMERIC, Value TEXT, Sort NUMERIC, GroupName TEXT NOT NULL Default '', GroupExpanded NUMERIC NOT NULL DEFAULT 1, Uid TEXT NOT Null Default '', Created NUMERIC NOT NULL Default 0, Modified NUMERIC NOT NULL Default 0, Trashed NUMERIC NOT NULL Default 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS Templates (ID INTEGER PRIMARY KEY, ParentID NUMERIC, ImageID NUMERIC, Name TEXT, Type NUMERIC, Value TEXT, Sort NUMERIC, GroupName TEXT NOT NULL Default '', GroupExpanded NUMERIC NOT NULL DEFAULT 1, Uid TEXT NOT Null Default '', Created NUMERIC NOT NULL Default 0, Modified NUMERIC NOT NULL Default 0, Trashed NUMERIC NOT NULL Default 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS CustomIcons (_id INTEGER PRIMARY KEY, Icon TEXT, Uid TEXT NOT Null Default '', Created NUMERIC NOT NULL Default 0, Modified NUMERIC NOT NULL Default 0, Trashed NUMERIC NOT NULL Default 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS Settings (Name TEXT PRIMARY KEY,Value Text)");
            db.execSQL("CREATE TABLE IF NOT EXISTS Alarms (_id INTEGER PRIMARY KEY,AlarmTime TEXT, AlarmMessage TEXT, Uid TEXT NOT Null Default '', Created NUMERIC NOT NULL Default 0, Modified NUMERIC NOT NULL Default 0, Trashed NUMERIC NOT NULL Default 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS Ice (_id INTEGER PRIMARY KEY, Name TEXT NOT NULL, UsrP TEXT NOT NULL, AdP TEXT NOT NULL, Type NUMERIC NOT NULL, Usage TEXT NOT NULL, Uid TEXT NOT Null Default '', Created NUMERIC NOT NULL Default 0, Modified NUMERIC NOT NULL Default 0, Trashed NUMERIC NOT NULL Default 0)");
        }

        /**
         * Runs the migration steps in a fixed order: Items and Templates, then Ice, CustomIcons
         * and Alarms, and last the wallet UID setting. Each table step drops the shared TBLTEMP
         * name before reusing it, so leftovers from an earlier step cannot collide.
         */
        private void UpgradeDatabase(SQLiteDatabase db) {
            // Ensure each row has a unique id. Rows without one get
            // a value assigned and are updated.

            Cursor c = db.rawQuery("PRAGMA journal_mode=DELETE;", null);
            if (c != null && !c.isClosed()) {
                c.close();
            }

            // Remove old icons table
            db.execSQL("DROP TABLE IF EXISTS Icons");

            // Update tables
            UpgradeItemsTable(db, "Items");
            UpgradeItemsTable(db, "Templates");

            UpgradeIceTable(db);
            UpgradeCustomIcons(db);
            UpgradeAlarms(db);

            SetUid(db);
        }

        /**
         * Adds any missing bookkeeping columns, then rebuilds the table so its definition matches
         * onCreate. INSERT ... SELECT * copies by position, so the existing columns must already
         * be in TBLTEMP's order. AddField appends at the end, which is why the four calls follow
         * TBLTEMP's column order.
         */
        private void UpgradeAlarms(SQLiteDatabase db) {
            // Creating the table first lets an older file without Alarms take the same copy path.
            // A table created here already has all its columns, so the AddField calls then add
            // nothing.
            db.execSQL("CREATE TABLE IF NOT EXISTS Alarms (_id INTEGER PRIMARY KEY,AlarmTime TEXT, AlarmMessage TEXT, Uid TEXT NOT Null Default '', Created NUMERIC NOT NULL Default 0, Modified NUMERIC NOT NULL Default 0, Trashed NUMERIC NOT NULL Default 0)");

            // Add new columns
            AddField(db, "Alarms", "Uid", "TEXT NOT NULL DEFAULT ''");
            AddField(db, "Alarms", "Created", "NUMERIC NOT NULL DEFAULT 0");
            AddField(db, "Alarms", "Modified", "NUMERIC NOT NULL DEFAULT 0");
            AddField(db, "Alarms", "Trashed", "NUMERIC NOT NULL DEFAULT 0");

            // Copy to temp table
            db.execSQL("DROP TABLE IF EXISTS TBLTEMP");
            db.execSQL("CREATE TABLE TBLTEMP (_id INTEGER PRIMARY KEY,AlarmTime TEXT, AlarmMessage TEXT, Uid TEXT NOT Null Default '', Created NUMERIC NOT NULL Default 0, Modified NUMERIC NOT NULL Default 0, Trashed NUMERIC NOT NULL Default 0)");
            db.execSQL("INSERT INTO TBLTEMP SELECT * FROM Alarms");

            // Change tables
            db.execSQL("DROP TABLE Alarms");
            // The drop must come first, because the rename fails while a table named Alarms still
            // exists.
            db.execSQL("ALTER TABLE TBLTEMP RENAME TO Alarms");

        }

        /**
         * Same rebuild pattern as UpgradeAlarms, applied to CustomIcons.
         */
        private void UpgradeCustomIcons(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS CustomIcons (_id INTEGER PRIMARY KEY, Icon TEXT, Uid TEXT NOT Null Default '', Created NUMERIC NOT NULL Default 0, Modified NUMERIC NOT NULL Default 0, Trashed NUMERIC NOT NULL Default 0)");

            // Add new columns
            AddField(db, "CustomIcons", "Uid", "TEXT NOT NULL DEFAULT ''");
            AddField(db, "CustomIcons", "Created", "NUMERIC NOT NULL DEFAULT 0");
            AddField(db, "CustomIcons", "Modified", "NUMERIC NOT NULL DEFAULT 0");
            AddField(db, "CustomIcons", "Trashed", "NUMERIC NOT NULL DEFAULT 0");

            // Copy to temp table
            db.execSQL("DROP TABLE IF EXISTS TBLTEMP");

            db.execSQL("CREATE TABLE TBLTEMP (_id INTEGER PRIMARY KEY, Icon TEXT, Uid TEXT NOT Null Default '', Created NUMERIC NOT NULL Default 0, Modified NUMERIC NOT NULL Default 0, Trashed NUMERIC NOT NULL Default 0)");
            db.execSQL("INSERT INTO TBLTEMP SELECT * FROM CustomIcons");

            // Change tables
            db.execSQL("DROP TABLE CustomIcons");
            db.execSQL("ALTER TABLE TBLTEMP RENAME TO CustomIcons");

        }

        private void UpgradeIceTable(SQLiteDatabase db) {
            // SQLite table names ignore case, so ICE here is the same table as Ice in the
            // statements below.
            db.execSQL("CREATE TABLE IF NOT EXISTS ICE (_id INTEGER PRIMARY KEY, Name TEXT NOT NULL, UsrP TEXT NOT NULL, AdP TEXT NOT NULL, Type NUMERIC NOT NULL, Usage TEXT NOT NULL, Uid TEXT NOT Null Default '', Created NUMERIC NOT NULL Default 0, Modified NUMERIC NOT NULL Default 0, Trashed NUMERIC NOT NULL Default 0)");

            // Add new columns
            AddField(db, "Ice", "Uid", "TEXT NOT NULL DEFAULT ''");
            AddField(db, "Ice", "Created", "NUMERIC NOT NULL DEFAULT 0");
            AddField(db, "Ice", "Modified", "NUMERIC NOT NULL DEFAULT 0");
            AddField(db, "Ice", "Trashed", "NUMERIC NOT NULL DEFAULT 0");

            // Copy to temp table
            db.execSQL("DROP TABLE IF EXISTS TBLTEMP");

            db.execSQL("CREATE TABLE TBLTEMP (_id INTEGER PRIMARY KEY, Name TEXT NOT NULL, UsrP TEXT NOT NULL, AdP TEXT NOT NULL, Type NUMERIC NOT NULL, Usage TEXT NOT NULL, Uid TEXT NOT Null Default '', Created NUMERIC NOT NULL Default 0, Modified NUMERIC NOT NULL Default 0, Trashed NUMERIC NOT NULL Default 0)");
            db.execSQL("INSERT INTO TBLTEMP SELECT * FROM Ice");

            // Change tables
            db.execSQL("DROP TABLE Ice");
            db.execSQL("ALTER TABLE TBLTEMP RENAME TO Ice");

        }

        /**
         * Adds missing columns, fills Uid and timestamps for rows that lack them, then rebuilds
         * TableName into the Items layout. It serves both Items and Templates because they share
         * that layout. The copy is positional, so the six AddField calls follow TBLTEMP's trailing
         * columns.
         */
        private void UpgradeItemsTable(SQLiteDatabase db, String TableName) {
            // Add new columns
            AddField(db, TableName, "GroupName", "TEXT NOT NULL DEFAULT ''");
            AddField(db, TableName, "GroupExpanded", "NUMERIC NOT NULL DEFAULT ''");
            AddField(db, TableName, "Uid", "TEXT NOT NULL DEFAULT ''");
            AddField(db, TableName, "Created", "NUMERIC NOT NULL DEFAULT 0");
            AddField(db, TableName, "Modified", "NUMERIC NOT NULL DEFAULT 0");
            AddField(db, TableName, "Trashed", "NUMERIC NOT NULL DEFAULT 0");

            // Set uid and timestamps for each item
            InitialiseV14Data(db, TableName, "ID");

            // Drop temp table
            db.execSQL("DROP TABLE IF EXISTS TBLTEMP");

            // Create temp table
            db.execSQL("CREATE TABLE TBLTEMP (ID INTEGER PRIMARY KEY, ParentID NUMERIC, ImageID NUMERIC, Name TEXT, Type NUMERIC, Value TEXT, Sort NUMERIC, GroupName TEXT NOT NULL Default '', GroupExpanded NUMERIC NOT NULL DEFAULT 1, Uid TEXT NOT Null Default '', Created NUMERIC NOT NULL Default 0, Modified NUMERIC NOT NULL Default 0, Trashed NUMERIC NOT NULL Default 0)");

            // Copy to temp table
            db.execSQL("INSERT INTO TBLTEMP SELECT * FROM " + TableName);

            // Change tables
            db.execSQL("DROP TABLE " + TableName);
            db.execSQL("ALTER TABLE TBLTEMP RENAME TO " + TableName);
        }

        /**
         * Gives each row whose Uid is empty a random UUID, and sets Created and Modified to one
         * shared timestamp taken before the loop. The WHERE clause skips rows that already hold a
         * Uid, so a second run leaves them unchanged. An empty table skips the loop.
         */
        private void InitialiseV14Data(SQLiteDatabase db, String TableName, String ID) {

            Cursor c = db.rawQuery("SELECT " + ID + " FROM " + TableName, null);
            Long Now = Calendar.getInstance().getTimeInMillis();

            if (c.moveToFirst()) {
                do {
                    int ColID = c.getInt(c.getColumnIndex(ID));

                    // A statement is compiled, bound and closed for each row. Its four values are
                    // bound in the order Uid, Created, Modified, row ID.
                    SQLiteStatement ud = db.compileStatement("UPDATE " + TableName + " Set UId=?,Created=?,Modified=? WHERE Uid='' AND " + ID + "=?;");

                    ud.bindString(1, UUID.randomUUID().toString());
                    ud.bindLong(2, Now);
                    ud.bindLong(3, Now);
                    ud.bindLong(4, ColID);
                    ud.execute();
                    ud.close();

                } while (c.moveToNext());
            }

            if (!c.isClosed()) {
                c.close();
            }

        }

        /**
         * Only files below version 21 get the full migration. The Ice create that follows adds
         * nothing once the migration has built Ice. The toast appears on every upgrade call, after
         * the transaction ends.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.beginTransaction();

            if (oldVersion < 21) {
                UpgradeDatabase(db);
            }

            db.execSQL("CREATE TABLE IF NOT EXISTS Ice (_id Integer PRIMARY KEY, Name text NOT NULL, UsrP text NOT NULL, AdP text NOT NULL, Type int NOT NULL, Usage text NOT NULL)");

            // Marking success before endTransaction makes the end commit the changes rather than
            // roll them back.
            db.setTransactionSuccessful();
            db.endTransaction();

            App.Current.Toast(R.string.DatabaseUpgraded);
        }

        /**
         * Adds the wallet's UID setting only when none exists, so repeated upgrades keep the first
         * value. The insert binds its values as parameters.
         */
        private void SetUid(SQLiteDatabase db) {
            Cursor c = db.rawQuery("SELECT Count(*) FROM Settings WHERE Name='UID'", null);
            if (!c.moveToFirst() || c.getInt(0) == 0) {
                db.execSQL("INSERT INTO Settings (Name,Value) values (?,?)", new Object[]{"UID", UUID.randomUUID().toString()});
            }
            if (!c.isClosed()) {
                c.close();
            }
        }

        /**
         * Logs the attempt, then defers to SQLiteOpenHelper's default, which throws
         * SQLiteException, so opening a file written by a newer version fails. onDowngrade exists
         * from API 11, hence the annotation.
         */
        @TargetApi(11)
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Utils.Log("Data Downgrade", String.valueOf(oldVersion) + " to " + String.valueOf(newVersion));
            Log.w("DataHelper", "Downgrade attempt");
            super.onDowngrade(db, oldVersion, newVersion);
        }

        /**
         * Adds ColumnName with FieldDef to TableName only when the table exists and lacks that
         * column; names are compared without regard to case. Returns 1 when a column was added and
         * 0 otherwise, including when the table is missing. The callers shown ignore the result.
         */
        private int AddField(SQLiteDatabase dbs, String TableName, String ColumnName, String FieldDef) {
            // Check if the field exists so we don't try to create it twice
            Boolean fieldFound = false;

            // This first query only confirms that the table exists in sqlite_master before its
            // columns are read.
            Cursor c = dbs.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='" + TableName + "';)", null);
            int FieldAdded = 0;
            if (c.moveToFirst()) {
                do {
                    String f = c.getString(c.getColumnIndex("name"));
                    if (f.equalsIgnoreCase(TableName)) {
                        fieldFound = true;
                    }
                } while (c.moveToNext());
            }
            if (c != null && !c.isClosed()) {
                c.close();
            }

            if (fieldFound) {
                // Table is good. Now check on the field we want.

                fieldFound = false;
                c = dbs.rawQuery("PRAGMA table_info(" + TableName + ");", null);

                if (c.moveToFirst()) {
                    do {
                        String f = c.getString(c.getColumnIndex("name"));
                        if (f.equalsIgnoreCase(ColumnName)) {
                            fieldFound = true;
                        }
                    } while (c.moveToNext());
                }
                if (c != null && !c.isClosed()) {
                    c.close();
                }
                if (!fieldFound) {
                    // ADD COLUMN appends at the end of the table. SQLite accepts an added NOT NULL
                    // column only with a non-null default, which each FieldDef passed by the
                    // callers supplies.
                    dbs.execSQL("ALTER TABLE " + TableName + " ADD COLUMN " + ColumnName + " " + FieldDef);
                    FieldAdded = 1;
                }
            }

            return FieldAdded;
        }

    }

}
