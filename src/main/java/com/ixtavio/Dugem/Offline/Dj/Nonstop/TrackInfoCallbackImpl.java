/*
 * Fills the owner's track info fields from an audio item and optional parsed track info, then
 * closes dialog 3 and shows dialog 2 with these values.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

final class TrackInfoCallbackImpl implements TrackInfoCallback {

    final Audio172359 owner;
    final AudioItem item;


    TrackInfoCallbackImpl(final Audio172359 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        // Clears the pending item and, further down, the loader, so no request is left outstanding
        // once the result is shown.
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;

        if (null != info) {// parsed track info
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {// no track info available
            // Empty strings replace the values of any earlier track when nothing could be parsed.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = ""; // regardless, assign shoutcast field ...
        owner.trackInfoDescription = item.description;

        // Scroll position is reset so the new info starts at its top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoLoader = null;
        owner.showDialog(2);
    }
}
