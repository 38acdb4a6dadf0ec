package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Colours and styles read from the theme; -1 (colours) or 0 (resources) where there is none. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the theme holds for attr. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // -1 is also opaque white (0xFFFFFFFF), so a theme's real white looks the same as no
        // colour.
        int color = a.getColor(0, -1);
        // The array is recycled once read and must not be used after this.
        a.recycle();
        return color;
    }

    /** The resource id the theme holds for attr. */
    public static int resolveAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** The context styled with themeRes laid over the context's theme. */
    public static Context resolveStyle(Context context, int themeRes) {
        // A new wrapper each call. Nothing is cached.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The active (foreground) colour of a styled context: its primary text colour. */
    public static int toColor(Context styled) {
        return resolveColor(styled, android.R.attr.textColorPrimary);
    }

    /** The inactive colour: the active one at the styled context's disabled alpha. */
    public static int getDimmedColor(Context styled, int active) {
        TypedArray a = styled.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // 0.5 when the theme has no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha is scaled. For example, alpha 255 at 0.5 gives 127.5, which rounds to 128.
        return Color.argb(Math.round(Color.alpha(active) * alpha), Color.red(active), Color.green(active), Color.blue(active));
    }
}
