package com.ixtavio.Dugem.Offline.Dj.Nonstop;

final class TrackInfoListener
	implements TrackInfoCallback {
	private final Audio172361 outer;
	
	private final AudioItem item;
	
	TrackInfoListener(Audio172361 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Clears the getting-track-info dialog, fills the track info fields and shows the track info
	 * dialog; a null trackInfo leaves artist, album and year empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
    	outer.removeDialog(Audio172361.DIALOG_GETTING_TRACK_INFO);
    	outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here, whatever trackInfo holds.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
    	outer.showingTrackInfo = true;
    	outer.trackInfoTask = null;
		outer.showDialog(Audio172361.DIALOG_TRACK_INFO);
        			
	}
}
