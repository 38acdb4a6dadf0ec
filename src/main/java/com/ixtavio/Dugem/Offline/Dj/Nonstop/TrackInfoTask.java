package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.os.AsyncTask;

/**
 * A track-info fetch. Results are handed on in onPostExecute, on the main thread, so none
 * follows a cancel(true).
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
