/*
 * An immutable pair of an image id and its bitmap.
 */
package uk.co.zenlerix.kps.helpers.imaging;

import android.graphics.Bitmap;

public class ImageItem {
	private Bitmap _Image;
	private int _ID = 0;

	public ImageItem(int ID, Bitmap b) {
		_ID = ID;
		_Image = b;
	}

	public int getID() {
		return _ID;
	}

	public Bitmap getImage() {
		return _Image;
	}
}
