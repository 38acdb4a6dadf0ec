/*
 * Passes the results of a metadata fetch for one item to Audio172363. A result goes to
 * showTrackInfo together with the item, while errors can only record the failing stream url.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

final class Audio172363_MetadataCallback implements MetadataFetchTask.Callback {
    final Audio172363 outer; final AudioItem item;

    Audio172363_MetadataCallback(Audio172363 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        // The item captured at construction is forwarded, so the activity knows which track the
        // info belongs to.
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -1 and -3 keep the stream url in lastBadUrl; other error codes are ignored.
        switch(errorCode) {
            case -1: 
            case -3: {
                this.outer.lastBadUrl = url;
                break;
            }
        }
    }
}
