package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.media.MediaMetadataRetriever;

/** The tags of a track; a tag the file lacks is null. */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;

    /**
     * Reads the four tags from a retriever whose data source is already set; a tag the file lacks
     * comes back null.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
