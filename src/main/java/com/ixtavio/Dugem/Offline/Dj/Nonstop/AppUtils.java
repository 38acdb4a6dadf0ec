package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.content.Context;

/** The app's own name, which the share text falls back on. */
final class AppUtils {
    private AppUtils() {
    }

    /** The string resource of the app's label. */
    static int getAppNameResId(Context context) {
        // labelRes is 0 when the label is a literal string, not a resource.
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
