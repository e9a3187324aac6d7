// Stand-in for the wheel widget library's WheelView: a simple working picker. It shows the current item of its
// adapter between the previous and next ones (dimmed); tapping a dimmed item moves to it.
// setCurrentItem keeps the index in range (wrapping when cyclic) and tells the changing listeners of a change.
package kankan.wheel.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private boolean cyclic = false;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

    public WheelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        refresh();
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** The animated flag is not used: the item changes at once. */
    public void setCurrentItem(int index, boolean animated) {
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        if (count == 0) {
            return;
        }
        if (cyclic) {
            index = ((index % count) + count) % count;
        } else {
            index = Math.max(0, Math.min(count - 1, index));
        }
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        refresh();
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, old, currentItem);
        }
    }

    public void setCyclic(boolean isCyclic) {
        cyclic = isCyclic;
        refresh();
    }

    // Rebuilds the three rows: previous, current, next.
    private void refresh() {
        removeAllViews();
        int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
        if (count == 0) {
            return;
        }
        int shown = Math.min(currentItem, count - 1);
        for (int step = -1; step <= 1; step++) {
            int index = shown + step;
            boolean present = index >= 0 && index < count;
            if (!present && cyclic) {
                index = (index + count) % count;
                present = count > 1;
            }
            View row = viewAdapter.getItem(present ? index : shown, null, this);
            if (row == null) {
                continue;
            }
            if (step != 0) {
                row.setAlpha(0.4f);
                if (present) {
                    final int target = index;
                    row.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setCurrentItem(target);
                        }
                    });
                } else {
                    row.setVisibility(INVISIBLE);
                }
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
