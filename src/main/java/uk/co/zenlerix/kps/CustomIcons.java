package uk.co.zenlerix.kps;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import uk.co.zenlerix.kps.Helpers.AlarmHelper;
import uk.co.zenlerix.kps.Helpers.AppState;
import uk.co.zenlerix.kps.Helpers.DatabaseHolder;
import uk.co.zenlerix.kps.Helpers.ImageEncoder;
import uk.co.zenlerix.kps.Helpers.TimeoutActivity;
import uk.co.zenlerix.kps.icons.IconAdapter;
import uk.co.zenlerix.kps.icons.IconStore;

/**
 * Grid of user-added icons. When started with the boolean extra "retrieve" set, a tap selects an
 * icon. Otherwise the icons respond only to a long press.
 */
public class CustomIcons extends TimeoutActivity {
    private List icons;

    IconAdapter adapter;

    int index;

    protected int outputWidth = 64; // output width in pixels

    protected int outputHeight = 64; // output height in pixels

    protected int aspectX = 1; // width ratio

    protected int aspectY = 1; // height ratio

    protected boolean returnData = true; // return the cropped bitmap in the result

    protected boolean scale = true; // enables scaling of output

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AlarmHelper.checkAccess(this);
        super.onCreate(savedInstanceState);
        setContentView(Layouts.customIcons);

        boolean retrieve = getIntent().getBooleanExtra("retrieve", false);

        icons = new ArrayList();
        AppState.open(this);
        IconStore.load(icons);

        AlarmHelper.refreshTitle(this);

        GridView lv = (GridView) findViewById(android.R.id.list);
        adapter = new IconAdapter(this, icons);
        lv.setEmptyView(this.findViewById(android.R.id.empty));
        lv.setAdapter(adapter);
        lv.setOnItemLongClickListener(new IconLongClickListener(this));

        // The item click listener is attached only in retrieve mode.
        if (retrieve) {
            lv.setOnItemClickListener(new IconClickListener(this));
            AlarmHelper.showHint(this, Strings.selectIconHint);
        } else {
            AlarmHelper.showHint(this, Strings.customIconsHint);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppState.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppState.open(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared on every prepare so the single "add icon" item (id 2) is not added
        // again each time the menu opens.
        menu.clear();
        menu.add(0, 2, 0, Strings.addIcon).setIcon(android.R.drawable.ic_menu_slideshow);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 2:
                try {
                    // Launch picker to choose an image crop
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
                    intent.setType("image/*");

                    // Asks the picker to crop a 1:1 region, scale it to 64 x 64 and return the
                    // bitmap inline. onActivityResult reads it from the "data" extra.
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", aspectX);
                    intent.putExtra("aspectY", aspectY);
                    intent.putExtra("outputX", outputWidth);
                    intent.putExtra("outputY", outputHeight);
                    intent.putExtra("scale", scale);
                    intent.putExtra("return-data", returnData);
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

                    // Raised while the picker is in front. onActivityResult sets it back from
                    // ImageLoadTask.getTimeout() for any result, including a cancel.
                    AppState.timeout = 300000;
                    startActivityForResult(intent, 0);
                    if (ImageLoadTask.isTrackingEnabled()) {
                        AlarmHelper.recordUsage(this);
                    }
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "Picker not found", Toast.LENGTH_LONG).show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Restored before the result is checked, so a cancelled pick also restores it.
        AppState.timeout = ImageLoadTask.getTimeout();

        switch (requestCode) {

            case 0:
                // called on return from picker
                if (resultCode == RESULT_OK && data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        Bitmap photo = (Bitmap) extras.getParcelable("data");
                        AppState.open(this);

                        List iconList = icons;
                        DatabaseHolder db = AppState.database;

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Compress the image as PNG
                        photo.compress(Bitmap.CompressFormat.PNG, 100, baos);

                        // New ids count downward: one below the smallest existing _id, or -100
                        // when the table is empty. With -100 and -101 present, the next id is
                        // -102.
                        int newId = 0;
                        // The MIN query and the insert share one transaction, so the id that was
                        // read is still free when the row is written.
                        db.database.beginTransaction();
                        Cursor getNewIDCursor = db.database.rawQuery("SELECT IFNULL(MIN(_id)-1,-100) FROM CustomIcons", null);
                        if (getNewIDCursor.moveToFirst()) {
                            newId = getNewIDCursor.getInt(0);
                        }
                        if (getNewIDCursor != null && !getNewIDCursor.isClosed()) {
                            getNewIDCursor.close();
                        }

                        SQLiteStatement cmd = db.database
                                .compileStatement("INSERT INTO CustomIcons (_id,Icon) values (?,?);");
                        cmd.bindLong(1, newId);
                        // encode and store the icon
                        cmd.bindString(2, ImageEncoder.encode(baos.toByteArray()));
                        cmd.executeInsert();
                        db.database.setTransactionSuccessful();
                        db.database.endTransaction();
                        cmd.close();

                        // The list holds icon ids. The new one goes to the end and the grid is
                        // redrawn.
                        iconList.add(newId);
                        adapter.notifyDataSetChanged();
                    }
                }

                break;
        }

    }

}
