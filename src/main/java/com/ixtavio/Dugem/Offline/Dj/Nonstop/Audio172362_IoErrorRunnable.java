/*
 * Replaces the progress dialog with the track info dialog for an item whose tags could not be
 * read, showing only its title and description.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

final class Audio172362_IoErrorRunnable implements Runnable {
    final Audio172362 audio;
    final AudioItem 	   item;

    Audio172362_IoErrorRunnable(Audio172362 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio172362.DIALOG_PROGRESS);
        audio.pendingItem = null;
        audio.currentTask = null;
        audio.trackInfoTitle = item.title;
        // The tag fields are blanked so values from an earlier track are not shown.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio172362.DIALOG_TRACK_INFO);
    }
}
