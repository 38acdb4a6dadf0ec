package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/**
 * Fallback that opens the track-info dialog with only the title and description filled in, after
 * closing the fetching dialog.
 */
final class Audio172360_IoErrorRunnable implements Runnable
{
	final Audio172360 audio;
	final AudioItem item;
	
	Audio172360_IoErrorRunnable(Audio172360 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// removeDialog does nothing if the fetching dialog was never shown, and drops it so it is
		// rebuilt.
		audio.removeDialog(Audio172360.DIALOG_TRACK_INFO_FETCHING);
		audio.trackInfoItem = null;
		// Unlike the listener path, the task is cleared before the fields are filled.
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio172360.DIALOG_TRACK_INFO);
	}
}
