package com.ixtavio.Dugem.Offline.Dj.Nonstop;

final class TrackInfoDownloadListener implements MetadataFetchTask.Callback {

    final Audio172359 owner;
    final AudioItem item;


    TrackInfoDownloadListener(final Audio172359 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int status) {
        // Only codes -3 and -1 keep the stream url; other codes leave lastBadUrl as it was.
        switch (status) {
            case -3:
            case -1:
                owner.lastBadUrl = url; // keep the url for these result codes
                break;
            default:
                break;
        }
    }
}
