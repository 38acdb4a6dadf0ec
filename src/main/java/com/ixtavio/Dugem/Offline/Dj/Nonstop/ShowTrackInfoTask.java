package com.ixtavio.Dugem.Offline.Dj.Nonstop;

final class ShowTrackInfoTask
	implements Runnable {
	private final Audio172361 outer;
	
	private final AudioItem item;
	
	ShowTrackInfoTask(Audio172361 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's title and description, clearing the other fields.
	 */
	@Override
	public final void run() {
    	outer.removeDialog(3);
    	outer.trackInfoItem = null;
    	outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);						
	}
}
