/*
 * Shows a dialog with a grid of icons: first the custom icons read from the open wallet's
 * CustomIcons table, newest first, then the built-in icon numbers. The constructor fills the
 * shared Icons list, and IconAdapter maps each grid position to the entry at the same index, so
 * list order is display order. Grid() hands the grid to callers, who can read the chosen icon
 * number from each cell's tag.
 */
package uk.co.zenlerix.kps.common;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import uk.co.zenlerix.kps.App;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.passwordsafe.R;

@SuppressWarnings("ResourceType")
public class ZenlerixIconDialog extends Dialog {

    public Integer SelectedImage;
    List<Integer> Icons;
    GridView _Grid;
    Context context;

    public class IconAdapter extends BaseAdapter {
        /**
         * Edge length in pixels, used for both the width and the height of every cell.
         */
        int iconSize = 0;

        public IconAdapter(final int _iconSize) {
            iconSize = _iconSize;
        }

        @Override
        public final int getCount() {
            return Icons.size();
        }

        @Override
        public final Object getItem(final int i) {
            return Icons.get(i);
        }

        @Override
        public final long getItemId(final int i) {
            return i;
        }

        /**
         * Reuses convertView when the grid supplies one, and tags the view with its icon number so
         * a click handler can read it back.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(context);
            } else {
                imageView = (ImageView) convertView;
            }
            final int icon = Icons.get(position);
            imageView.setImageDrawable(Utils.LoadIcon(parent.getContext(), DataHelper.Current, icon));
            imageView.setTag(icon);
            imageView.setLayoutParams(new AbsListView.LayoutParams(iconSize, iconSize));
            return imageView;
        }

    }

    public ZenlerixIconDialog(final Context context) {
        super(context);

        setContentView(R.layout.icongrid);
        this.setTitle(R.string.ChangeIcon);

        this.context = context;

        Icons = new ArrayList<Integer>();
        // Opens the wallet named in preferences when no wallet database is available; the next
        // line relies on that constructor having set DataHelper.Current.
        if (!DataHelper.IsAvailable()) {
            new DataHelper(App.Current, PrefsHelper.Current(App.Current).getWalletName(), true);
        }
        final DataHelper d = DataHelper.Current;
        // custom icons first, newest at the top
        final Cursor c = d.db().rawQuery("SELECT _id FROM CustomIcons ORDER BY _id DESC", null);
        // An empty table skips the loop, leaving only the built-in icons.
        if (c.moveToFirst()) {
            do {
                Icons.add(c.getInt(c.getColumnIndex("_id")));
            } while (c.moveToNext());
        }
        if (c != null && !c.isClosed()) {
            c.close();
        }

        // then the built-in icons
        for (Integer o = 0; o <= 123; o++) {

            // Adds the 124 numbers 0 to 123 inclusive.
            Icons.add(o);

        }

        // Every cell takes the intrinsic height of image1 as its size, so all icons are shown as
        // squares of the same size.
        final Drawable dr = Utils.GetIcon(this.context, "image1");
        final int iconSize = dr.getIntrinsicHeight();

        _Grid = (GridView) findViewById(R.id.iconGrid);
        _Grid.setAdapter(new IconAdapter(iconSize));

    }

    public GridView Grid() {
        return _Grid;
    }
}
