package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a toast that track info could not be fetched.
 */
final class Audio172362_NoTrackRunnable implements Runnable {
    final Audio172362 audio;

    Audio172362_NoTrackRunnable(Audio172362 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio172362.DIALOG_PROGRESS);
        // pendingItem and currentTask keep their values; only the progress dialog is removed.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
