/*
 * Adapter that shows one square ImageView per icon id in the supplied list. The side length is
 * taken from the intrinsic height of the "image1" icon and is 1.5 times larger when the
 * large-icons preference is on. getView loads each icon through Utils.LoadIcon from
 * DataHelper.Current. If no helper is available, it opens a temporary one for the current wallet
 * and closes it afterwards. Each view's tag holds its icon id.
 */
package uk.co.zenlerix.kps.helpers.imaging;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;

public class IconAdapter extends BaseAdapter {
	private Context c;
	private List<Integer> _Icons;
	private int size = 0;

	public IconAdapter(Context c, List<Integer> Icons) {
		this.c = c;
		_Icons = Icons;

        Drawable icon = Utils.GetIcon(c, "image1");

        int height = icon.getIntrinsicHeight();

        // Worked example: a 48 px icon gives 72 px with large icons on; the cast truncates any
        // fraction.
        double bigSize = height * 1.5;

        int largeSize = (int) bigSize;

        if (WalletPrefsHelper.Current(c).getLargeIcons()) {
            size = largeSize;
        } else {

            size = height;
        }
    }

	public final int getCount() {
		return _Icons.size();
	}

	public final Object getItem(int position) {
		return _Icons.get(position);
	}

	public final long getItemId(int position) {
		// Positions double as item ids.
		return position;
	}

    public void removeItem(int i)
    {
        // Casting to Integer selects List.remove(Object), which removes the first element equal to
        // i, not the element at index i.
        _Icons.remove((Integer)i);
    }

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView i;
		if (convertView == null) {
			i = new ImageView(c);
			i.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The size is applied only to newly created views; recycled views keep whatever size
			// they were given.
			i.setLayoutParams(new AbsListView.LayoutParams(size, size));
		} else {
			i = (ImageView) convertView;
		}

		int Value = _Icons.get(position);

		boolean DataSet = false;
		// CloseCurrent runs only when this call created the helper, so an already open helper is
		// left alone.
		if (!DataHelper.IsAvailable()) {
			new DataHelper(parent.getContext(), PrefsHelper.Current(c).getWalletName(), true);
			DataSet = true;
		}

		i.setImageDrawable(Utils.LoadIcon(c, DataHelper.Current, Value));

		if (DataSet) {
			DataHelper.CloseCurrent();
		}

		// The tag lets callers recover the icon id from the view.
		i.setTag(Value);
		return i;
	}
}
