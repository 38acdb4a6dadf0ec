/*
 * Passes a fetched ShoutcastInfo, with the item it was asked for, to the activity's showTrackInfo;
 * an error shows nothing and at most records the failing url.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

final class Audio172362_MetadataCallback implements MetadataFetchTask.Callback {
    final Audio172362 audio;
    final AudioItem item;

    Audio172362_MetadataCallback(Audio172362 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // No dialog is closed or shown here for any error code.
        switch (code) {
        // Only error codes -3 and -1 keep the url as lastBadUrl; other codes are ignored.
        case -3: 
        case -1: 
            audio.lastBadUrl = url;
            break;

        default:
            break;
        }
    }
}
