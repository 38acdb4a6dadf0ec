/*
 * Fills the track info state of Audio172358 from the AudioItem alone: it closes the progress
 * dialog, clears the pending item and task, keeps only the item's title and description, blanks
 * the other fields, resets the scroll offset and shows the track info dialog.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

final class Audio172358_IoErrorRunnable implements Runnable {

    final Audio172358 outer;
    final AudioItem item;

    Audio172358_IoErrorRunnable(Audio172358 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio172358.DIALOG_GET_TRACK_INFO);
        outer.pendingTrackItem = null;
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio172358.DIALOG_TRACK_INFO);
    }
}
