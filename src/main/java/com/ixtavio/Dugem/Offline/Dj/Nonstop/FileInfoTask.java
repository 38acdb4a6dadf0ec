/*
 * Reads tags from a path or URI on a background thread and hands the TrackInfo, or null, to the
 * callback on the main thread.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a file given by its path or URI. */
class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws on an unreadable or missing source; the callback then gets
            // null.
            return null;
        } finally {
            try {
                // Runs on success and failure alike, so the retriever is freed either way.
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
