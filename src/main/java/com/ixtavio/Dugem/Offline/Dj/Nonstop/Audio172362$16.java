package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/**
 * Download listener for one AudioItem; passes the result on to the activity.
 */
final class Audio172362$16 implements MetadataFetchTask.Callback {
    final Audio172362    this$0;
    final AudioItem item;

    Audio172362$16(Audio172362 audio172362, AudioItem audioitem) {
        this.this$0 = audio172362;
        this.item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo downloadresult) {
        this$0.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i_0) {
        switch (i_0) {
        // Only message codes -3 and -1 are kept as the last info HTML; other codes are ignored.
        case -3: 
        case -1: 
            this$0.lastInfoHtml = s;
            break;

        default:
            break;
        }
    }
}
