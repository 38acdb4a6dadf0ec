package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/** When an interstitial's pending action runs, relative to the ad. */
public final class ActionTiming {
    /**
     * Plain int codes 0 to 3, package-private; each value must stay distinct.
     */
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_SKIP = 2;
    static final int ON_DISMISS = 3;
}
