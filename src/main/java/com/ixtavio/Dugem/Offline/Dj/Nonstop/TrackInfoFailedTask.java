package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.widget.Toast;

final class TrackInfoFailedTask
	implements Runnable {
	
	private final Audio172361 outer;

	TrackInfoFailedTask(Audio172361 outer) {
		this.outer = outer;
	}

	/**
	 * Clears the getting-track-info dialog and shows a long toast saying track info could not be
	 * fetched.
	 */
	@Override
	public final void run() {
    	outer.removeDialog(Audio172361.DIALOG_GETTING_TRACK_INFO);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
