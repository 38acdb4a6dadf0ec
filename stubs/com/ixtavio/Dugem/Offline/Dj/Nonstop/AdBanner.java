package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ad network's banner: it shows no ad; its calls do nothing. */
public final class AdBanner {
    private AdBanner() {
    }

    public static void onActivityStopped(Activity activity) {
    }

    public static void setup(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }

    public static void onInterstitialFinished() {
    }
}
