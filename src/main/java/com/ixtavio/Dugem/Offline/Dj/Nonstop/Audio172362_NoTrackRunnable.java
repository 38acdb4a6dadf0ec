package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast that track info could not be fetched.
 */
final class Audio172362_NoTrackRunnable implements Runnable {
    final Audio172362 audio;

    Audio172362_NoTrackRunnable(Audio172362 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
