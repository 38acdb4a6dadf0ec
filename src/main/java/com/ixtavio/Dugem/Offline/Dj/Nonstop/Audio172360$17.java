package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/**
 * Fills the metadata edit fields from looked-up track info, then shows dialog 2 in place of dialog
 * 3.
 */
final class Audio172360$17 implements TrackInfoCallback
{
	final Audio172360 audio;
	final AudioItem item;

	Audio172360$17(Audio172360 audio2, AudioItem i)
	{
		audio = audio2;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		audio.removeDialog(3);
		Audio172360.access$5000(audio);
		audio.editTitle = item.title;
		if (track != null)
		{
			audio.editArtist = track.artist;
			audio.editAlbum = track.album;
			audio.editGenre = track.genre;
		}
		else
		{
			// Without track info, artist, album and genre are cleared so values from an earlier
			// edit do not carry over.
			audio.editArtist = "";
			audio.editAlbum = "";
			audio.editGenre = "";
		}
		audio.editComment = "";
		audio.editLocation = item.location;
		Audio172360.access$4800(audio);
		audio.editingMetaInfo = true;
		Audio172360.access$5200(audio);
		audio.showDialog(2);
	}

}
