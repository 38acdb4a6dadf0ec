package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/**
 * Forwards download results to the outer activity together with the item they belong to.
 */
final class Audio172363_MetadataCallback implements MetadataFetchTask.Callback {
    final Audio172363 outer; final AudioItem item;

    Audio172363_MetadataCallback(Audio172363 audio, AudioItem audioItem) {
        super();
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String reason, int errorCode) {
        // Only codes -1 and -3 keep the reason text in lastBadHtml; other error codes are ignored.
        switch(errorCode) {
            case -1: 
            case -3: {
                this.outer.lastBadHtml = reason;
                break;
            }
        }
    }
}
