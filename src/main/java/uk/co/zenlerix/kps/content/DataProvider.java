/*
 * Exposes wallet data for reading through a content provider with two URI forms under its
 * authority. The wallets form returns one Wallet column listing the wallet names, and any
 * two-segment path <wallet>/<table> runs a query on that table of that wallet's database. Any
 * other URI throws IllegalArgumentException, and insert, update, delete and getType change
 * nothing, returning null or 0.
 */
package uk.co.zenlerix.kps.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.Nullable;

import uk.co.zenlerix.kps.login.Wallet;

public class DataProvider extends ContentProvider {

    static final String PROVIDER_NAME = "uk.co.zenlerix.lockr.provider";

    static final UriMatcher uriMatcher;

    static final int WALLETS = 0;
    static final int ITEMS = 1;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(PROVIDER_NAME, "wallets", WALLETS);
        uriMatcher.addURI(PROVIDER_NAME, "*/*", ITEMS);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor;

        switch (uriMatcher.match(uri)) {

            case WALLETS:
                MatrixCursor mc = new MatrixCursor(new String[]{"Wallet"});
                CharSequence[] wallets = Wallet.getWalletNames(getContext());
                for (CharSequence wallet : wallets)
                    mc.addRow(new String[]{wallet.toString()});
                cursor = mc;
                break;
            case ITEMS:
                // path is <wallet name>/<table name>
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                String walletname = uri.getPathSegments().get(0);
                String tablename = uri.getPathSegments().get(1);

                // The table name is wrapped in double quotes with any inner quotes doubled, so a"b
                // becomes "a""b" and is read as one identifier.
                qb.setTables("\"" + tablename.replace("\"", "\"\"") + "\"");
                // Strict mode makes the builder check the caller's selection before running it.
                qb.setStrict(true);
                // Each query opens its own read-only handle, which the returned cursor keeps, so
                // the app's open wallet (DataHelper.Current) and earlier cursors stay untouched.
                SQLiteDatabase db = SQLiteDatabase.openDatabase(getContext().getDatabasePath(Wallet.getWalletNameWithExtension(walletname)).getPath(), null, SQLiteDatabase.OPEN_READONLY);

                // No grouping or having clause is applied; the projection, selection and sort
                // order pass straight through from the caller.
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return cursor;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        return 0;

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        return 0;

    }

}
