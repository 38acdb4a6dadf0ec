package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/** A live stream server's status line (its 7.html page). */
class ShoutcastInfo {
    /**
     * Empty title and zero counts. The counts are mutable fields, so writing to this shared
     * instance changes every use of empty().
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    /**
     * All counts stay 0 until set by whoever builds the instance.
     */
    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private final String songTitle;

    ShoutcastInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The shared "no data" instance; callers compare with it by identity. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
