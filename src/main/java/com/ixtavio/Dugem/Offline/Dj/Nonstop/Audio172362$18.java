package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/**
 * Shows the info dialog with only the item's title and description, other fields empty.
 */
final class Audio172362$18 implements Runnable {
    final Audio172362      this$0;
    final AudioItem 	   item;

    Audio172362$18(Audio172362 audio172361, AudioItem audioitem) {
        this.this$0 = audio172361;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.pendingItem = null;
        this$0.currentTask = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
