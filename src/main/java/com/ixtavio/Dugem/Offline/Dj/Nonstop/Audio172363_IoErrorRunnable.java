package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/**
 * Shows track info with only the item's own title and description, without any looked-up data.
 */
final class Audio172363_IoErrorRunnable implements Runnable {
    final Audio172363 outer; final AudioItem item;

    Audio172363_IoErrorRunnable(Audio172363 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // 3 and 2 are the dialog ids the other Audio172363 helpers use too. removeDialog does
        // nothing if dialog 3 was never shown.
        this.outer.removeDialog(3);
        this.outer.trackInfoItem = null;
        // The pending task is cleared before the fields are filled, unlike the listener path,
        // which clears it after them.
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // Shown only after every field holds this item's values.
        this.outer.showDialog(2);
    }
}
