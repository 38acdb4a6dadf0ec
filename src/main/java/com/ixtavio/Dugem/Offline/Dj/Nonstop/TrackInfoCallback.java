package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/** Receives the tags read by AssetInfoTask or FileInfoTask; null when they could not be read. */
interface TrackInfoCallback {
    /**
     * Must accept null, which stands for a failed read, not for a track without tags.
     */
    void onTrackInfo(TrackInfo info);
}
