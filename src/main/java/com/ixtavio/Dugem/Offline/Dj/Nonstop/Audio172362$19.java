package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast that track info could not be fetched.
 */
final class Audio172362$19 implements Runnable {
    final Audio172362      this$0;

    Audio172362$19(Audio172362 audio172361) {
        this.this$0 = audio172361;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
