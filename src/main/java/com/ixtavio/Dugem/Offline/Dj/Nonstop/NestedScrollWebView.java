/*
 * WebView that acts as a nested scrolling child: each vertical drag is offered to a nested
 * scrolling parent before and after the WebView scrolls itself. The NestedScrollingChild methods
 * all forward to one NestedScrollingChildHelper created in the constructors. onTouchEvent starts a
 * vertical nested scroll on down and splits each move between parent and WebView. It stops the
 * nested scroll on up, cancel or any pointer change, keeping lastTouchY and nestedOffsetY across
 * the events of one gesture.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Reused output arrays for the dispatch calls. In onTouchEvent, scrollOffset is passed as the
     * consumed array and scrollConsumed as the window offset, so each holds the other's kind of
     * data.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Total distance the view has moved in the window during the current gesture. It is added to
     * each incoming event's location so coordinates stay in one frame while the view shifts.
     */
    private int nestedOffsetY;
    private NestedScrollingChildHelper nestedScrollHelper;
    /**
     * Y of the previous touch, corrected for window movement; each move's scroll delta is measured
     * from it.
     */
    private int lastTouchY;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initScrollHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initScrollHelper();
    }

    /**
     * The helper must exist before setNestedScrollingEnabled is called, because that override
     * delegates to it.
     */
    private void initScrollHelper() {
        nestedScrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    // Nested Scroll implements

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        // Each NestedScrollingChild method here simply delegates to the helper, which tracks the
        // parent found by startNestedScroll.
        return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                                        int[] offsetInWindow) {
        return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
                dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollHelper.stopNestedScroll();
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isHandled = false;

        // Unshifted copy of the event. On a move it receives only this move's window offsets and
        // goes to the WebView in place of event.
        MotionEvent eventTemp = MotionEvent.obtain(event);
        int action = MotionEventCompat.getActionMasked(event);

        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0; // Reset offset on every event stream start
        }

        int y = (int) event.getY();
        // The event is shifted by the offset gathered so far only after y was read, so y stays in
        // the view's current local coordinates.
        event.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                // Start a nested scroll along the vertical axis.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                isHandled = super.onTouchEvent(event);
                eventTemp.recycle();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive dy means the finger moved up; for example, lastTouchY 500 and y 480
                // give dy 20.
                int dy = lastTouchY - y;

                // Offer the scroll to the nested scrolling parent before scrolling this view.
                if (dispatchNestedPreScroll(0, dy, scrollOffset, scrollConsumed)) {
                    // Removes what the parent took: dy 20 with the parent consuming 12 leaves 8
                    // for the WebView.
                    dy -= scrollOffset[1];
                    eventTemp.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }

                int oldY = getScrollY();
                // Subtracting the window offset makes the next move's delta relative to where the
                // view now sits.
                lastTouchY = y - scrollConsumed[1];
                // The WebView's own scroll is clamped only at the top. With oldY 5 and dy -20,
                // newScrollY is 0, dyConsumed is -5 and dyUnconsumed is -15, which is then offered
                // to the parent.
                int newScrollY = Math.max(0, oldY + dy);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = dy - dyConsumed;

                // The parent may move the view again while handling the remainder, so the tracked
                // touch and offset are adjusted a second time.
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollConsumed)) {
                    lastTouchY -= scrollConsumed[1];
                    eventTemp.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }

                isHandled = super.onTouchEvent(eventTemp);
                // The copy is recycled in each branch once it is no longer needed.
                eventTemp.recycle();
                break;
            // A second finger going down or up ends the nested scroll, just as lifting or
            // cancelling does.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                isHandled = super.onTouchEvent(event);
                eventTemp.recycle();
                break;
        }

        // Actions not listed in the switch leave isHandled false.
        return isHandled;
    }
}
