/*
 * Loads the stored cache map for a file name on the service's worker thread and reports the
 * outcome by broadcast; AudioCacheSaver writes the same JSON text that is read here.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into an AudioCacheMap and broadcasts LOADED with FILENAME
 * and AUDIO_CACHE, or ERROR with FILENAME. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String filename = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILENAME");
    AudioCacheMap map = null;
    try {
      map = AudioCacheMap.fromJson(read(filename));
    } catch (FileNotFoundException e) {
      // FileNotFoundException is caught before IOException, its superclass, so a first run with no
      // file yet gives an empty map rather than ERROR.
      map = new AudioCacheMap();
    } catch (IOException e) {
    } catch (JSONException e) {
    }
    // A read or parse failure leaves map null, which selects ERROR here and puts a null
    // AUDIO_CACHE extra on the broadcast.
    final Intent broadcastIntent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCacheLoader.broadcast."
      + ((map != null) ? "LOADED" : "ERROR"));
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILENAME", filename);
    broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUDIO_CACHE", map);
    sendBroadcast(broadcastIntent);
  }

  private String read(final String filename) throws IOException {
    final InputStream in = openFileInput(filename);
    try {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      final byte[] buffer = new byte[8192];
      for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
        bytes.write(buffer, 0, n);
      }
      // The bytes are decoded only after the whole file is read, so a UTF-8 character split across
      // two 8192-byte reads still decodes whole.
      return bytes.toString("UTF-8");
    } finally {
      in.close();
    }
  }
}
