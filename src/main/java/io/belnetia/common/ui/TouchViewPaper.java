/*
 * A ViewPager whose paging can be switched off: while canScroll is false it neither intercepts nor
 * handles touches, so they go to its children or parents.
 */
package io.belnetia.common.ui;

import android.content.Context;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class TouchViewPaper extends ViewPager {
    boolean canScroll = true;

    public TouchViewPaper(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return canScroll && super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScroll && super.onTouchEvent(ev);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }
}
