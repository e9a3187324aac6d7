package uk.co.zenlerix.kps.prefs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import uk.co.zenlerix.passwordsafe.R;

/**
 * Theme thumbnails for the Gallery in ThemeList. The order must match ThemeList.getName:
 * White, Black, Matrix, Tron, Blue, Green, Mint, Sky, Pink.
 */
@SuppressWarnings("deprecation")
public class ThemeImageAdapter extends BaseAdapter {
    private Context mContext;

    private static final int[] mImageIds = {
            R.drawable.theme_white,
            R.drawable.theme_black,
            R.drawable.theme_matrix,
            R.drawable.theme_tron,
            R.drawable.theme_blue,
            R.drawable.theme_green,
            R.drawable.theme_mint,
            R.drawable.theme_sky,
            R.drawable.theme_pink
    };

    public ThemeImageAdapter(Context c) {
        mContext = c;
    }

    public int getCount() {
        return mImageIds.length;
    }

    public Object getItem(int position) {
        return mImageIds[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView i;
        if (convertView instanceof ImageView) {
            i = (ImageView) convertView;
        } else {
            i = new ImageView(mContext);
            // 160dp wide, as tall as the gallery; the thumbnail keeps its aspect ratio.
            int width = (int) (160 * mContext.getResources().getDisplayMetrics().density);
            i.setLayoutParams(new Gallery.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        i.setImageResource(mImageIds[position]);
        return i;
    }
}
