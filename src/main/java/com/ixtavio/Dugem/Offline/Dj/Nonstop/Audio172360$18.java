package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/**
 * Fallback that opens the metadata editor with only the title and location filled in, after
 * closing dialog 3.
 */
final class Audio172360$18 implements Runnable
{
	final Audio172360 audio;
	final AudioItem item;
	
	Audio172360$18(Audio172360 audio2, AudioItem i)
	{
		audio = audio2;
		item = i;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio172360.access$5000(audio);
		Audio172360.access$5200(audio);
		audio.editTitle = item.title;
		audio.editArtist = "";
		audio.editAlbum = "";
		audio.editGenre = "";
		audio.editComment = "";
		audio.editLocation = item.location;
		Audio172360.access$4800(audio);
		audio.editingMetaInfo = true;
		audio.showDialog(2);
	}
}
