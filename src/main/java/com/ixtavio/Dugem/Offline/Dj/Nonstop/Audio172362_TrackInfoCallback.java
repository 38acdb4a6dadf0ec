/*
 * Turns the result of a tag read into the activity's track info fields and dialog, and clears the
 * activity's pending item and current task.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/**
 * Track info callback for one item; fills the info fields and shows the track info dialog
 * in place of the progress dialog.
 */
final class Audio172362_TrackInfoCallback implements TrackInfoCallback {
    final Audio172362 audio;
    final AudioItem 	   item;

    Audio172362_TrackInfoCallback(Audio172362 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(Audio172362.DIALOG_PROGRESS);
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // info is null when the read failed, as AssetInfoTask returns; the tags then show blank
        // instead of keeping an earlier track's values.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // A tag read gives no Shoutcast text, so it is always blank here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        audio.currentTask = null;
        audio.showDialog(Audio172362.DIALOG_TRACK_INFO);
    }
}
