package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/**
 * Callback for a metadata fetch for one item. Results are forwarded to the outer activity.
 */
final class Audio172358$16 implements MetadataFetchTask.Callback {

    final Audio172358 outer;

    final AudioItem item;


    Audio172358$16(
            Audio172358 audio172358, AudioItem audioItem
    ) {
        outer = audio172358;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String exceptionMessage, final int responseCode) {
        // Only codes -1 and -3 keep the address, in lastBadHtml. All other error codes are ignored
        // silently.
        switch (responseCode) {
            case -1:
            case -3:
                outer.lastBadHtml = exceptionMessage;
                break;
            default:
                break;
        }
    }
}
