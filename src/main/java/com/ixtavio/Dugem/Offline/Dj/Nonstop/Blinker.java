package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    Blinker(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // The loop reschedules itself after each tick, so a tick that throws ends the
                // loop.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts the ticks; a second start while running restarts them rather than doubling them. */
    void start() {
        handler.removeCallbacks(loop);
        // The first tick comes after half a second, not at once.
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
