/*
 * Shows an item's image full screen. onCreate reads the item id from the "Image" extra.
 * StartImageLoad reads that item's Value from Items, decrypts it with Encryption.Current and wraps
 * it in an img tag as a Base64 PNG data URI. ShowImage then either loads the HTML into a zoomable,
 * transparent WebView or shows an error toast and closes the activity. The error path runs when no
 * row exists, any exception occurs, or the HTML is too short.
 */
package uk.co.zenlerix.kps.helpers.imaging;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.base.TimeoutActivity;
import uk.co.zenlerix.passwordsafe.R;

@EActivity
public class ImageViewerActivity extends TimeoutActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        setContentView(R.layout.viewimage);

        String itemId = getIntent().getStringExtra("Image");

        StartImageLoad(itemId);
    }

    @Background
    void StartImageLoad(String itemId) {

        Cursor cursor = null;

        try {
            cursor = DataHelper.Current.db().rawQuery("SELECT Value FROM Items WHERE ID=?", new String[]{itemId});
            if (cursor.moveToFirst()) {
                // The decrypted Value is placed directly after "base64,", so it must already be
                // Base64 PNG text.
                String html = "<img src=\"data:image/png;base64," + Encryption.Current.decrypt(cursor.getString(0)) + "\" />";
                ShowImage(html);
            } else {
                ShowImage(null);
            }
        } catch (Exception e) {
            ShowImage(null);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
    }

    @UiThread
    void ShowImage(String html) {
        if (html == null) {
            Utils.showToastShort(this, R.string.ImageError);
            finish();
        } else {
            // The tag wrapped around the payload is 36 characters by itself, so under 50 means a
            // payload shorter than 14 characters, which counts as no image.
            if (html.length() < 50) {
                Utils.showToastShort(this, R.string.ImageError);
                finish();
            } else {
                findViewById(R.id.PleaseWait).setVisibility(View.GONE);

                WebView wv = (WebView) findViewById(R.id.img);

                // Colour 0 is fully transparent ARGB.
                wv.setBackgroundColor(0); //transparent webview
                wv.getSettings().setBuiltInZoomControls(true);
                wv.loadData(html, "text/html", "utf-8");
            }
        }
    }

}
