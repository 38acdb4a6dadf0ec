/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

    final Audio172359 owner;


    TrackInfoFailureRunnable(final Audio172359 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
