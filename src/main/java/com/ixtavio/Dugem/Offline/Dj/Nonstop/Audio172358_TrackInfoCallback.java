package com.ixtavio.Dugem.Offline.Dj.Nonstop;

final class Audio172358_TrackInfoCallback implements TrackInfoCallback {

    final Audio172358 outer;
    final AudioItem item;

    Audio172358_TrackInfoCallback(Audio172358 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Clears the old fields first. Artist, album and year are set to empty strings when no
        // info came back, so stale values from a previous track are never shown.
        outer.removeDialog(Audio172358.DIALOG_GET_TRACK_INFO);
        outer.pendingTrackItem = null;
        // The title always comes from the item, even when tags were read.
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Blanked on both paths, so an earlier Shoutcast value never shows beside file tags.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Reset the scroll offset and set the flag before the finished task is dropped and the
        // track info dialog is shown, so both reflect this track.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTask = null;
        outer.showDialog(Audio172358.DIALOG_TRACK_INFO);
    }
}
