/*
 * Dismisses dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.widget.Toast;

final class Audio172363_NoTrackRunnable implements Runnable {
    final Audio172363 outer;

    Audio172363_NoTrackRunnable(Audio172363 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
