package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  public interface DeleteCallback {
    void onResult(boolean deleted);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(final DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(final String... paths) {
    // Only the first path is deleted. false when the file is missing or could not be deleted.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(final Boolean deleted) {
    // onPostExecute runs on the main thread, so the callback does too.
    callback.onResult(deleted);
  }
}
