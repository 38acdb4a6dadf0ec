package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.widget.Toast;

/**
 * Used when track info cannot be fetched: dismisses the fetching dialog and tells the user with
 * a toast.
 */
final class Audio172360_NoTrackRunnable implements Runnable
{
	final Audio172360 audio;
	
	Audio172360_NoTrackRunnable(Audio172360 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio172360.DIALOG_TRACK_INFO_FETCHING);
		// trackInfoItem and trackInfoTask keep their values; only the fetching dialog is removed.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
