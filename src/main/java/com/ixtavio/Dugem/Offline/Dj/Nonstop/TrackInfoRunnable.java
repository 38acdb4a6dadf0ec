package com.ixtavio.Dugem.Offline.Dj.Nonstop;

final class TrackInfoRunnable implements Runnable {

    final Audio172359 owner;
    final AudioItem item;


    TrackInfoRunnable(final Audio172359 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Here the loader is cleared before the fields are reset, unlike the callback, which
        // clears it after filling them.
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        owner.trackInfoLoader = null;
        owner.trackInfoTitle = item.title;
        // All track fields are blank; only the title and description come from the item.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
