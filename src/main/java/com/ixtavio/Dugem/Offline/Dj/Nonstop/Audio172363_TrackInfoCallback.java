/*
 * Fills the activity's track-info fields for one item from a TrackInfo, then swaps dialog 3 for
 * dialog 2. Title and description always come from the item, and the Shoutcast field is emptied
 * and the scroll position reset to 0.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

final class Audio172363_TrackInfoCallback implements TrackInfoCallback {
    final Audio172363 outer; final AudioItem item;

    Audio172363_TrackInfoCallback(Audio172363 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings, so the dialog never
        // receives null for them.
        if(trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // The pending task is cleared after all fields are set.
        this.outer.trackInfoTask = null;
        this.outer.showDialog(2);
    }
}
