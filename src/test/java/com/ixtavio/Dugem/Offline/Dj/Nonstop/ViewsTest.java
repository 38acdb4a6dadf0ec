/*
 * Checks custom views and the Glide setup inside a bare Robolectric activity. Each view is built
 * from an AttributeSet made with Robolectric's builder, and private state is read through the
 * reflective field helper when no getter exists. The nested-scroll test puts a NestedScrollWebView
 * inside a stub parent that records the dy values the child sends, so the split between the view's
 * own scroll and the parent's share can be checked. The Glide test reads the decode format from
 * the singleton Glide builds for the application.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.support.v4.view.NestedScrollingParent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * getDeclaredField searches only the given class, so the class that declares the field must be
     * passed. The value comes back boxed, so comparing it with 750 uses Integer equality.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void tintableImageViewAppliesItsTintAttribute() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColor, "#ff0000").build());
        // "#ff0000" parses to Color.RED, and the assertion relies on the filter comparing equal by
        // colour and mode.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelReadsItsDuration() throws Exception {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.panelDuration, "750").build());
        assertEquals(750, field(panel, SlidingPanel.class, "duration"));
        SlidingPanel plain = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        // Without the attribute the duration falls back to 300.
        assertEquals(300, field(plain, SlidingPanel.class, "duration"));
    }

    @Test
    public void maxTextureSizeLayoutDrawsOnce() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity,
                Robolectric.buildAttributeSet().build());
        assertFalse(layout.willNotDraw());
        layout.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        // Drawing is on at first and off after a single draw call.
        assertTrue(layout.willNotDraw());
    }

    /**
     * Accepts every nested scroll. It adds up pre-scroll dy across all calls but keeps only the
     * values from the latest onNestedScroll.
     */
    static class Parent extends FrameLayout implements NestedScrollingParent {
        int preScrollDy;
        int scrollDyConsumed;
        int scrollDyUnconsumed;

        Parent(Activity a) {
            super(a);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            return true;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            preScrollDy += dy;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            scrollDyConsumed = dyConsumed;
            scrollDyUnconsumed = dyUnconsumed;
        }
    }

    @Test
    public void nestedScrollWebViewOffersVerticalDragToParent() {
        Parent parent = new Parent(activity);
        NestedScrollWebView web = new NestedScrollWebView(activity, Robolectric.buildAttributeSet().build());
        parent.addView(web);
        long t = SystemClock.uptimeMillis();
        // ACTION_DOWN at y 500 should start a nested scroll with the parent.
        web.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 500, 0));
        assertTrue(web.hasNestedScrollingParent());
        web.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 470, 0));
        // The move to 470 gives dy = 500 - 470 = 30, and that whole amount is offered to the
        // parent before the view scrolls.
        assertEquals(30, parent.preScrollDy);
        web.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 470, 0));
        // ACTION_UP ends the nested scroll, detaching the parent.
        assertFalse(web.hasNestedScrollingParent());
        // Scrolled 10 down, a drag of 25 up scrolls the view back by 10; the parent gets the rest.
        web.scrollTo(0, 10);
        web.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_DOWN, 10, 500, 0));
        // Here dy = 500 - 525 = -25, which splits into -10 consumed and -15 unconsumed.
        web.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 10, 525, 0));
        assertEquals(-10, parent.scrollDyConsumed);
        assertEquals(-15, parent.scrollDyUnconsumed);
    }

    @Test
    public void glideFindsItsConfigurationInTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        assertNotNull(glide);
        // PREFER_ARGB_8888 is expected to come from the Glide configuration found in the manifest.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field(glide, Glide.class, "decodeFormat"));
    }
}
