/*
 * A WebView that takes part in nested scrolling as a child: on each move it offers the vertical
 * delta to the scrolling parent before and after the WebView scrolls itself. Every
 * NestedScrollingChild method forwards to one NestedScrollingChildHelper made in the constructor.
 * onTouchEvent works on a copy of each event shifted by nestedOffsetY, the distance the view has
 * moved in the window during the current gesture, so the WebView sees steady coordinates while the
 * parent moves it.
 */
package io.belnetia.common.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

public class NestedWebView extends WebView implements NestedScrollingChild {
    private NestedScrollingChildHelper childHelper;

    private int lastTouchY;

    /**
     * Out-arrays reused for every dispatch; index 1 holds the vertical value.
     */
    private int[] scrollOffset;
    private int[] scrollConsumed;

    private int nestedOffsetY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Shifting a copy leaves the caller's event untouched.
        MotionEvent eventCopy = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(eventCopy);
        if (action == MotionEvent.ACTION_DOWN) {
            // Each gesture starts with no accumulated offset.
            nestedOffsetY = 0;
        }
        int y = (int) eventCopy.getY();
        eventCopy.offsetLocation(0, nestedOffsetY);
        boolean result = false;
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                // Positive when the finger moves up, which scrolls content down.
                int deltaY = lastTouchY - y;
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // What the parent consumed is removed before the WebView gets the rest, and
                    // lastTouchY is corrected by how far the view moved, so that movement is not
                    // counted again in the next delta.
                    deltaY -= scrollConsumed[1];
                    lastTouchY = y - scrollOffset[1];
                    eventCopy.offsetLocation(0, -scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                result = super.onTouchEvent(eventCopy);
                // Leftover delta goes to the parent after the WebView has scrolled; any further
                // view movement is added to the offset and to lastTouchY.
                if (dispatchNestedScroll(0, scrollOffset[1], 0, deltaY, scrollOffset)) {
                    eventCopy.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                    lastTouchY -= scrollOffset[1];
                }
                break;
            }
            case MotionEvent.ACTION_DOWN:
                // Keeps ancestors from intercepting this gesture, so later moves keep reaching
                // this view.
                getParent().requestDisallowInterceptTouchEvent(true);
                result = super.onTouchEvent(eventCopy);
                lastTouchY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                result = super.onTouchEvent(eventCopy);
                // Ends the nested scroll for both a normal lift and a cancelled gesture.
                stopNestedScroll();
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    /**
     * The helper and both arrays must exist before setNestedScrollingEnabled, which forwards to
     * the helper, and before any touch arrives.
     */
    protected NestedWebView(Context context) {
        super(context);
        childHelper = new NestedScrollingChildHelper(this);
        scrollOffset = new int[2];
        scrollConsumed = new int[2];
        setNestedScrollingEnabled(true);
    }
}
