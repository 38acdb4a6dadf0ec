package com.ixtavio.Dugem.Offline.Dj.Nonstop;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {

    final Audio172359 owner;
    final AudioItem item;


    TrackInfoDownloadListener(final Audio172359 songplayer, final AudioItem item) {
        owner = songplayer;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        owner.handleTrackInfoResult(item, result);
    }

    @Override
    public final void onResponse(final String html, final int status) {
        // Only codes -3 and -1 keep the page text; other codes leave lastTrackInfoHtml as it was.
        switch (status) {
            case -3:
            case -1:
                owner.lastTrackInfoHtml = html; // keep the page text for these result codes
                break;
            default:
                break;
        }
    }
}
