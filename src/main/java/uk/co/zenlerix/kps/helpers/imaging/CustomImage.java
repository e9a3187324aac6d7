/*
 * Saves, fetches, lists and deletes custom icon bitmaps in the CustomIcons table. Each image is
 * stored as PNG bytes, Base64-encoded into the Icon column. Each new row takes an id one below the
 * current minimum, so ids handed out from an empty table run -100, -101, and so on. Saving and
 * deleting flag the wallet data as changed through WalletPrefsHelper. Several queries go through
 * DataHelper.Current rather than the DataHelper passed in, so both must point at an open database.
 */
package uk.co.zenlerix.kps.helpers.imaging;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import uk.co.zenlerix.kps.helpers.Base64;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;

public class CustomImage {

    public static int saveImage(DataHelper data, Bitmap bitmap) {

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100 here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bo);

        // The id lookup and the insert share one transaction on data.db().
        data.db().beginTransaction();

        // Worked example: with ids -100 and -101 present, MIN is -101 and the new id is -102; an
        // empty table gives NULL, which becomes -100.
        Cursor c = DataHelper.Current.db().rawQuery("SELECT IFNULL(MIN(_id)-1,-100) FROM CustomIcons", null);

        int ID = 0;

        if (c.moveToFirst())
            ID = c.getInt(0);

        if (c != null && !c.isClosed())
            c.close();


        final SQLiteStatement insertStmt = data.db()
                .compileStatement("INSERT INTO CustomIcons (_id,Icon,Uid,Created,Modified,Trashed) values (?,?,?,?,?,?);");
        // The computed id is bound explicitly, so the row id is not chosen by SQLite.
        insertStmt.bindLong(1, ID);
        insertStmt.bindString(2, Base64.encode(bo.toByteArray()));
        insertStmt.bindString(3, UUID.randomUUID().toString());
        // Created and Modified each read the clock separately, so they can differ by a
        // millisecond.
        insertStmt.bindLong(4, Calendar.getInstance().getTimeInMillis());
        insertStmt.bindLong(5, Calendar.getInstance().getTimeInMillis());
        // Trashed 0 makes the row show up in AddImages.
        insertStmt.bindLong(6, 0);
        insertStmt.executeInsert();

        data.db().setTransactionSuccessful();
        data.db().endTransaction();
        insertStmt.close();

        // The change flag is set only after the transaction has ended.
        WalletPrefsHelper.Current(data.context).setDataChanged(true);

        return ID;
    }

    public static Boolean deleteImage(DataHelper data, int ImageID) {
        // Removes the row outright whatever its Trashed value; true is returned even when no row
        // matched.
        final SQLiteStatement s = DataHelper.Current.db().compileStatement("DELETE FROM CustomIcons WHERE _id=?");
        s.bindLong(1, ImageID);
        s.execute();
        s.close();

        WalletPrefsHelper.Current(data.context).setDataChanged(true);

        return true;
    }

    public static Bitmap getImage(DataHelper data, int ImageID) {

        Cursor c = data.db().rawQuery("SELECT Icon FROM CustomIcons WHERE _id=?", new String[]{String.valueOf(ImageID)});

        if (c.moveToFirst()) {
            try {
                // If the stored data cannot be decoded, decodeStream returns null and setDensity
                // throws; the catch turns that into a null result.
                byte[] mybyte = Base64.decode(c.getString(c.getColumnIndex("Icon")));

                ByteArrayInputStream imageStream = new ByteArrayInputStream(mybyte);
                Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                // DENSITY_DEFAULT is 160 dpi, so the bitmap is scaled as a medium-density image
                // when drawn.
                bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);

                return bitmap;
            } catch (Exception e) {
                return null;
            } finally {
                // The finally block closes the cursor on both the success path and the error path.
                if (c != null && !c.isClosed())
                    c.close();
            }
        }

        if (c != null && !c.isClosed())
            c.close();
        return null;
    }

    /**
     * Appends the ids of untrashed icons to the caller's list without clearing it first, highest
     * id first. With the negative ids saveImage hands out, the earliest saved icon comes first.
     */
    public static void AddImages(DataHelper data, List<Integer> Icons) {
        Cursor c = DataHelper.Current.db().rawQuery("SELECT _id FROM CustomIcons WHERE Trashed=0 ORDER BY _id DESC", null);

        if (c.moveToFirst()) {
            do {
                Icons.add(c.getInt(0));
            } while (c.moveToNext());
        }

        if (c != null && !c.isClosed())
            c.close();
    }

}
