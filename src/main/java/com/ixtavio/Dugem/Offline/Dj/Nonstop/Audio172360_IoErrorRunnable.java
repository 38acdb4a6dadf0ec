package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/**
 * Fallback that opens the track-info dialog with only the title and description filled in, after
 * closing dialog 3.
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
		audio.removeDialog(3);
		audio.trackInfoItem = null;
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
