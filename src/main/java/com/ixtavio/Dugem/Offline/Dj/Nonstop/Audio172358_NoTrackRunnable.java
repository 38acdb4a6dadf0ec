package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.widget.Toast;

final class Audio172358_NoTrackRunnable implements Runnable {

    final Audio172358 outer;

    Audio172358_NoTrackRunnable(Audio172358 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dismisses the progress dialog and reports the failure with a long toast instead of
        // showing the track dialog.
        outer.removeDialog(Audio172358.DIALOG_GET_TRACK_INFO);
        // pendingTrackItem and pendingTask keep their values; only the progress dialog goes.
        Toast.makeText(
                outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
