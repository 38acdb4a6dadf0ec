package com.ixtavio.Dugem.Offline.Dj.Nonstop;

final class TrackInfoListener
	implements InfoListener {
	private final Audio172361 outer;
	
	private final AudioItem item;
	
	TrackInfoListener(Audio172361 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Clears dialog 3, fills the track info fields and shows dialog 2; a null trackInfo leaves
	 * artist, album and year empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
    	outer.removeDialog(3);
    	outer.hideRefreshProgress();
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
        outer.refreshPlaylistView();
    	outer.showingTrackInfo = true;
    	outer.refreshTrackInfoPanel();
		outer.showDialog(2);
        			
	}
}
