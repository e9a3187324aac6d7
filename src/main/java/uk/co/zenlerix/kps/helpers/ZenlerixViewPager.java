/*
 * Wraps the support ViewPager with one flag that gates both touch entry points. Swiping can then
 * be turned off and on at run time. Only touch handling is overridden, so pages still change
 * through setCurrentItem while paging is off.
 */
package uk.co.zenlerix.kps.helpers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off, e.g. while a backup is running.
 */
public class ZenlerixViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public ZenlerixViewPager(Context context) {
        super(context);
    }

    public ZenlerixViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here leaves the touch to the child views, so taps inside a page keep
        // working while swiping is blocked.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
