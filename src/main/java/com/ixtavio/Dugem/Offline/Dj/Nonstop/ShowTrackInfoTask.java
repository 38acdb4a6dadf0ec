/*
 * Dismisses the activity's getting-track-info dialog and opens its track info dialog for one item.
 * It clears the pending item and task references and resets the scroll position, so the dialog
 * shows only what the item itself carries.
 */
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
	 * Shows the track info dialog with only the item's title and description, clearing the other
	 * fields.
	 */
	@Override
	public final void run() {
    	outer.removeDialog(Audio172361.DIALOG_GETTING_TRACK_INFO);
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
		outer.showDialog(Audio172361.DIALOG_TRACK_INFO);						
	}
}
