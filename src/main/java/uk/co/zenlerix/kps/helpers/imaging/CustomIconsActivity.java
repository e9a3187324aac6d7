/*
 * Shows the wallet's custom icons in a grid, adds new ones from an image picker and deletes one
 * after a long press and a confirmation. With the boolean extra "retrieve", a tap returns the
 * icon's id to the caller as "IconID" instead. The icons list is filled by CustomImage.AddImages
 * and passed to IconAdapter; a saved icon's id is appended to it and a deleted one goes through
 * adapter.removeItem, each followed by notifyDataSetChanged. Every use of DataHelper.Current is
 * preceded by openData, since the wallet may have been closed in between. Adding starts in
 * onOptionsItemSelected, which raises App.TimeOut before the picker opens, and ends in
 * onActivityResult, which restores the grace period and saves the bitmap.
 */
package uk.co.zenlerix.kps.helpers.imaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EActivity;

import uk.co.zenlerix.kps.App;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.base.TimeoutActivity;
import uk.co.zenlerix.passwordsafe.R;

@EActivity
public class CustomIconsActivity extends TimeoutActivity {
    private List<Integer> icons;

    IconAdapter adapter;

    int index;

    /**
     * Sent to the picker as outputX and also used by readImage, so an icon the picker crops and
     * one cropped here both end up 64 by 64.
     */
    protected int outputWidth = 64; // output width in pixels

    protected int outputHeight = 64; // output height in pixels

    /**
     * With aspectY, asks the picker for a square (1:1) crop.
     */
    protected int aspectX = 1; // width ratio

    protected int aspectY = 1; // height ratio

    protected boolean returnData = true; // return the cropped bitmap in the result

    protected boolean scale = true; // enables scaling of output

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an open wallet TimeoutActivity has already sent the user back to the login.
        if (Encryption.Current == null)
            return;
        setContentView(R.layout.icongrid);

        // Chooses the mode: with it, a tap picks an icon for the caller; without it, the screen
        // only manages icons.
        boolean retrieve = getIntent().getBooleanExtra("retrieve", false);

        icons = new ArrayList<Integer>();
        // Must run before AddImages, which reads from DataHelper.Current.
        openData();
        CustomImage.AddImages(DataHelper.Current, icons);

        setTitle(R.string.CustomIcons);

        GridView lv = (GridView) findViewById(R.id.iconGrid);
        adapter = new IconAdapter(this, icons);
        lv.setEmptyView(this.findViewById(android.R.id.empty));
        lv.setAdapter(adapter);
        // Long press deletes in both modes; it returns true so that no tap is handled after it.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDelete((Integer) adapter.getItem(position));
                return true;
            }
        });

        if (retrieve) {
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The chosen icon id goes back to the caller.
                    Intent data = new Intent();
                    data.putExtra("IconID", (Integer) adapter.getItem(position));
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            });
            Utils.showToastShort(this, R.string.SelectIconHint);
        } else {
            Utils.showToastShort(this, R.string.CustomIconsHint);
        }
    }

    // TimeoutActivity closes the wallet on pause; a picker result arrives before onResume.
    private void openData() {
        if (!DataHelper.IsAvailable())
            new DataHelper(getApplicationContext(), PrefsHelper.Current(getApplicationContext()).getWalletName(), true);
    }

    private void confirmDelete(final int iconId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.ConfirmDeleteIcon)
                .setCancelable(false);
        // Shows the icon that would be deleted in the dialog, so the user can check it is the
        // right one.
        builder.setIcon(Utils.LoadIcon(this, DataHelper.Current, iconId));
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The dialog can stay open while the activity pauses and the wallet closes, so the
                // wallet is reopened before the delete.
                openData();
                CustomImage.deleteImage(DataHelper.Current, iconId);
                adapter.removeItem(iconId);
                adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        // Item id 2 is the one onOptionsItemSelected handles; SHOW_AS_ACTION_IF_ROOM puts it in
        // the action bar when there is space.
        menu.add(0, 2, 0, R.string.AddIcon).setIcon(android.R.drawable.ic_menu_slideshow)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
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

                    // These crop extras only take effect in pickers that support them; the others
                    // return a plain image URI instead.
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", aspectX);
                    intent.putExtra("aspectY", aspectY);
                    intent.putExtra("outputX", outputWidth);
                    intent.putExtra("outputY", outputHeight);
                    intent.putExtra("scale", scale);
                    intent.putExtra("return-data", returnData);
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

                    // Raised while the picker is in front. onActivityResult sets it back to the
                    // grace period for any result, including a cancel.
                    App.TimeOut = 300000;
                    // Request code 0 is the case onActivityResult handles.
                    startActivityForResult(intent, 0);
                    if (WalletPrefsHelper.Current(getApplicationContext()).getFadeTransition()) {
                        Utils.doTransition(this);
                    }
                } catch (ActivityNotFoundException e) {
                    Utils.showToastLong(this, R.string.NoPicker);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for every result, cancelled or not, so the raised picker timeout never outlasts the
        // picker.
        App.TimeOut = PrefsHelper.Current(getApplicationContext()).getGracePeriod();

        switch (requestCode) {

            case 0:
                // called on return from picker
                if (resultCode == RESULT_OK && data != null) {
                    Bundle extras = data.getExtras();
                    Bitmap photo = null;
                    if (extras != null) {
                        // With return-data set, a cropping picker puts the cropped Bitmap in the
                        // "data" extra.
                        photo = (Bitmap) extras.getParcelable("data");
                    }
                    // A picker that ignores the crop request returns only a URI: the image is
                    // read from it and scaled to the icon size here.
                    if (photo == null && data.getData() != null) {
                        photo = readImage(data.getData());
                    }
                    if (photo == null) {
                        Utils.showToastShort(this, R.string.NoImage);
                        return;
                    }
                    openData();

                    // New ids count downward from -100 (CustomImage.saveImage stores it as PNG).
                    int newId = CustomImage.saveImage(DataHelper.Current, photo);

                    // The new id goes to the end of the list, so the new icon appears last in the
                    // grid.
                    icons.add(newId);
                    adapter.notifyDataSetChanged();
                }

                break;
        }

    }

    /**
     * Gives the picker's URI the same result as a 1:1 crop. For a 640x480 image, side is 480, x
     * starts at (640-480)/2 = 80 and y at 0, and the 480x480 square is then scaled to 64x64. It
     * returns null when the stream cannot be decoded or any step throws, and the caller then shows
     * NoImage.
     */
    private Bitmap readImage(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();
            if (b == null)
                return null;
            // Centre square, as the 1:1 crop would give, scaled to the output size.
            int side = Math.min(b.getWidth(), b.getHeight());
            Bitmap square = Bitmap.createBitmap(b, (b.getWidth() - side) / 2, (b.getHeight() - side) / 2, side, side);
            return Bitmap.createScaledBitmap(square, outputWidth, outputHeight, true);
        } catch (Exception e) {
            return null;
        }
    }

}
