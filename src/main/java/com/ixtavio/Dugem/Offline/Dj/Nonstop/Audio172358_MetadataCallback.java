/*
 * Connects a metadata fetch for one AudioItem to Audio172358. A result is passed with that item to
 * showTrackInfo. An error only records the URL on the same object and neither closes nor opens any
 * dialog, so the progress dialog is left in place.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

final class Audio172358_MetadataCallback implements MetadataFetchTask.Callback {

    final Audio172358 outer;

    final AudioItem item;


    Audio172358_MetadataCallback(
            Audio172358 outer, AudioItem item
    ) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -1 and -3 keep the address, in lastBadUrl. All other error codes are ignored
        // silently.
        switch (code) {
            case -1:
            case -3:
                outer.lastBadUrl = url;
                break;
            default:
                break;
        }
    }
}
