package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/**
 * Fills the track-info fields from looked-up track info, then shows the track-info dialog in
 * place of the fetching dialog.
 */
final class Audio172360_TrackInfoCallback implements TrackInfoCallback
{
	final Audio172360 audio;
	final AudioItem item;

	Audio172360_TrackInfoCallback(Audio172360 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		audio.removeDialog(Audio172360.DIALOG_TRACK_INFO_FETCHING);
		audio.trackInfoItem = null;
		// The title is always the item's own, even when tags were read.
		audio.trackInfoTitle = item.title;
		if (track != null)
		{
			audio.trackInfoArtist = track.artist;
			audio.trackInfoAlbum = track.album;
			audio.trackInfoYear = track.year;
		}
		else
		{
			// Without track info, artist, album and year are cleared so values from an earlier
			// edit do not carry over.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Blanked on both paths, so no Shoutcast value from an earlier item is shown.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// Cleared only after every field is set, just before the dialog opens.
		audio.trackInfoTask = null;
		audio.showDialog(Audio172360.DIALOG_TRACK_INFO);
	}

}
