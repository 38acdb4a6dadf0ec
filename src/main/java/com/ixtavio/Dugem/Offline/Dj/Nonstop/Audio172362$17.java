package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/**
 * Track info callback for one item; fills the info fields and shows dialog 2 in place of dialog 3.
 */
final class Audio172362$17 implements TrackInfoCallback {
    final Audio172362      this$0;
    final AudioItem 	   item;

    Audio172362$17(Audio172362 audio172361, AudioItem audioitem) {
        this.this$0 = audio172361;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;

        this$0.currentTask = null;
        this$0.showDialog(2);
    }
}
