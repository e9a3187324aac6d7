/*
 * Bulb display states, each tied to a drawable that is decoded on first request and cached in the
 * constant, so all bulbs in one state share a Bitmap.
 */
package uk.co.zenlerix.libs.lockscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import uk.co.zenlerix.passwordsafe.R;

public enum eBulbType {
    On(R.drawable.bulbon),
    Off(R.drawable.bulboff),
    Error(R.drawable.bulberror);
    private int CurrentBulb;
    private Bitmap CurrentBitmap;

    eBulbType(int bulbResource) {
        CurrentBulb = bulbResource;
    }

    public Bitmap getBitmap(Context c) {
        if (CurrentBitmap == null) {
            CurrentBitmap = BitmapFactory.decodeResource(c.getResources(), CurrentBulb);
        }
        return CurrentBitmap;
    }
}
