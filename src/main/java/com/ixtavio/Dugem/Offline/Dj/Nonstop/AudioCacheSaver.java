/*
 * Writes a cache map, given as a Parcelable extra, as UTF-8 JSON to a private file on the
 * service's worker thread and broadcasts whether it worked; AudioCacheLoader reads the file back.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map to the app's private file FILENAME, then broadcasts SAVED or ERROR
 * with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String filename = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILENAME");
    final AudioCacheMap map = intent.getParcelableExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUDIO_CACHE");
    // The result stays ERROR unless the write finishes, so a missing map, an I/O failure or a JSON
    // failure all report ERROR, and the map itself is not broadcast.
    String result = "ERROR";
    if (map != null) {
      try {
        // MODE_PRIVATE replaces any earlier contents of the file rather than appending.
        final OutputStream out = openFileOutput(filename, MODE_PRIVATE);
        try {
          out.write(map.toJson().getBytes("UTF-8"));
        } finally {
          out.close();
        }
        result = "SAVED";
      } catch (IOException e) {
      } catch (JSONException e) {
      }
    }
    final Intent broadcastIntent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCacheSaver.broadcast." + result);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILENAME", filename);
    sendBroadcast(broadcastIntent);
  }
}
