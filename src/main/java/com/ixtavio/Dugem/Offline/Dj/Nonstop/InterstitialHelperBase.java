/*
 * Base for interstitial ad helpers that runs a caller's pending action at a point chosen by the
 * subclass's getState: before the show, after it, on skip or on dismiss. Each time an interstitial
 * flow ends, it calls AdBanner.onInterstitialFinished. Subclasses supply tryShow and getState, and
 * call skipAd or dismissAd from their ad callbacks. One static broadcast receiver, shared by all
 * instances, listens for playback state changes. While awaitingItem is set, it stores the item
 * sent with a Paused state in pendingItem.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;
    static boolean awaitingItem;
    static AudioItem pendingItem;
    private static AudioServiceReceiver stateReceiver;
    boolean enabled;
    private Runnable pendingAction;
    static boolean active;

    public InterstitialHelperBase() {
        this.enabled = true;
    }

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean tryShow(Activity activity);

    protected abstract boolean isReady();

    protected void onHostAttached(Activity activity) {
    }

    /**
     * The action is stored first so the ad callbacks can run it later. With BEFORE_SHOW it runs
     * before tryShow. If tryShow returns false, or the timing is AFTER_SHOW, it runs right after.
     * runPendingAction clears the field, so the action runs at most once even when more than one
     * branch fires. For ON_SKIP or ON_DISMISS it waits for skipAd or dismissAd.
     */
    public final boolean requestInterstitial(Activity activity, Runnable pendingAction) {
        this.pendingAction = pendingAction;
        if (this.getState() == ActionTiming.BEFORE_SHOW) {
            this.runPendingAction();
            AdBanner.onInterstitialFinished();
        }
        boolean result = this.tryShow(activity);
        if (!result || this.getState() == ActionTiming.AFTER_SHOW) {
            this.runPendingAction();
            AdBanner.onInterstitialFinished();
        }
        return result;
    }

    /**
     * Runs and then clears the stored action, so a second call, or a call with nothing stored,
     * does nothing.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();

    /**
     * Called by subclasses when the ad is skipped. Only ON_SKIP timing runs the action here, but
     * the flow is reported finished whatever the timing.
     */
    protected final void skipAd() {
        if (this.getState() == ActionTiming.ON_SKIP) {
            this.runPendingAction();
        }
        AdBanner.onInterstitialFinished();
    }

    /**
     * Dismissal runs the action for ON_SKIP timing as well as ON_DISMISS, so an ON_SKIP action
     * still runs when the ad closes without a skip callback. If skipAd already ran, the action was
     * cleared and nothing runs twice.
     */
    protected final void dismissAd() {
        if (this.getState() == ActionTiming.ON_DISMISS || this.getState() == ActionTiming.ON_SKIP) {
            this.runPendingAction();
        }
        AdBanner.onInterstitialFinished();
    }

    /**
     * The static field keeps at most one receiver registered; repeat calls are ignored until
     * unregisterStateReceiver clears it.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException if the receiver is not registered with
     * this context. The exception is only logged, and the field is cleared either way, so a later
     * register creates a fresh receiver.
     */
    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.STATE");
                // The STATE extra must hold the exact name of a PlaybackState constant, since
                // valueOf throws for any other string. Only Paused is handled, and only while
                // awaitingItem is set. Clearing the flag means just the first such broadcast is
                // captured.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        if (InterstitialHelperBase.awaitingItem) {
                            InterstitialHelperBase.pendingItem = intent.getParcelableExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.CURRENT_ITEM");
                            InterstitialHelperBase.awaitingItem = false;
                            break;
                        }
                        break;
                }
            }
        }
    }
}
