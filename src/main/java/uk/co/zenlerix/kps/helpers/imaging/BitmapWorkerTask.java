/*
 * Loads a SafeItem's picture off the UI thread and then either shows it in an ImageView or hides
 * the view and its progress bar. The view and the bar are held through weak references, so a
 * pending load does not keep them alive. Before setting the bitmap, onPostExecute checks that
 * SafeItemLayout.getBitmapWorkerTask returns this very task for the view. If another task is
 * returned, no bitmap is set. AsyncDrawable keeps a weak link back to its task, and that lookup
 * can use it.
 */
package uk.co.zenlerix.kps.helpers.imaging;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

import uk.co.zenlerix.kps.folderlist.SafeItem;
import uk.co.zenlerix.kps.folderlist.SafeItemLayout;

public class BitmapWorkerTask extends AsyncTask<Integer, Integer, Bitmap> {

    public int data = 0;
    private final WeakReference<ImageView> imageViewReference;
    private final WeakReference<ProgressBar> prg;
    private final SafeItem si;

    public BitmapWorkerTask(ImageView imageView, SafeItem si, ProgressBar pg) {
        // The bar becomes visible as soon as the task is constructed, before execute is called.
        pg.setVisibility(View.VISIBLE);
        prg = new WeakReference<ProgressBar>(pg);

        // imageView uses a WeakReference to ensure the ImageView can be garbage collected
        imageViewReference = new WeakReference<>(imageView);
        this.si = si;
    }

    // Load image in background.
    @Override
    protected Bitmap doInBackground(Integer... params) {
        // Records the first execute argument; calling execute with no arguments throws here.
        data = params[0];
        return si.getPicture();
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView iv = imageViewReference.get();
        ProgressBar pg = prg.get();
        // A cancelled task throws away its result and falls into the hide-both branch below.
        if (isCancelled()) {
            bitmap = null;
        }
        if (bitmap == null && prg != null) {
            if (iv != null) {
                iv.setVisibility(View.GONE);
            }
            if (pg != null) {
                pg.setVisibility(View.GONE);
            }
        }
        if (imageViewReference != null && bitmap != null) {
            BitmapWorkerTask bitmapWorkerTask = SafeItemLayout.getBitmapWorkerTask(iv);
            // The bitmap is set only when the view still maps to this task object; a stale task
            // for a reused view leaves both the view and the bar untouched.
            if (this == bitmapWorkerTask && iv != null) {
                iv.setImageBitmap(bitmap);
                if (prg != null && pg != null) {
                    pg.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A drawable that records which task is loading into the view it is set on; the weak reference
     * lets a finished task be collected.
     */
    public static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
}
