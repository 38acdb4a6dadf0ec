/*
 * Runs HTTP downloads for a started service, one thread per source URI, and stops the service once
 * none remain. The downloads map, keyed by URI, is the state shared by the main thread and the
 * download threads: onStartCommand either flags an entry as cancelled or adds and starts a new
 * one. Each Download removes itself, broadcasts its outcome, then posts stopIfIdle to the handler
 * so the emptiness check and stopSelf run on the main thread.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, each on its own thread. It broadcasts DOWNLOADING when
 * a download starts, then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI, TO_PATH and
 * AUTOPLAY. The CANCEL action stops the running download of FROM_URI.
 */
public class FileDownloader extends Service {
  /** Running downloads by FROM_URI. */
  private final Map<String, Download> downloads = new ConcurrentHashMap<String, Download>();
  private final Handler handler = new Handler();
  /**
   * stopSelf(int) stops the service only when this matches the latest start id, so a request that
   * arrives after the check keeps the service alive.
   */
  private int lastStartId;

  @Override
  public IBinder onBind(final Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    lastStartId = startId;
    final String fromUri = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI");
    if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      final Download download = (fromUri != null) ? downloads.get(fromUri) : null;
      if (download != null) {
        // The download thread reads this volatile flag between buffers; a cancel for a URI with no
        // running download just falls through to the idle check.
        download.cancelled = true;
      }
      stopIfIdle();
    } else if ((fromUri != null) && !downloads.containsKey(fromUri)) {
      final Download download = new Download(intent);
      downloads.put(fromUri, download);
      new Thread(download).start();
    }
    // If the process dies, the service is not restarted and unfinished downloads are not resumed.
    return START_NOT_STICKY;
  }

  private void stopIfIdle() {
    if (downloads.isEmpty()) {
      stopSelf(lastStartId);
    }
  }

  private final class Download implements Runnable {
    private final Intent request;
    private final String fromUri;
    private final File file;
    volatile boolean cancelled;
    /** The transfer ended because of a cancel. */
    private boolean stopped;

    Download(final Intent request) {
      this.request = request;
      fromUri = request.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI");
      file = new File(request.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TO_PATH"));
    }

    @Override
    public void run() {
      // Sent before the OVERWRITE check, so a kept file still yields DOWNLOADING then DOWNLOADED.
      broadcast("DOWNLOADING", null);
      String error;
      try {
        // Without OVERWRITE a file already at TO_PATH is kept as the download.
        error = (request.getBooleanExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.OVERWRITE", false) || !file.exists())
          ? fetch() : null;
      } catch (IOException e) {
        // Drops a partly written file so a later request without OVERWRITE does not keep it as
        // complete.
        file.delete();
        error = e.toString();
      }
      // Removed before the broadcast, so a receiver that asks for the same URI again starts a new
      // download instead of being ignored.
      downloads.remove(fromUri);
      if (stopped) {
        broadcast("CANCELLED", null);
      } else if (error != null) {
        broadcast("ERROR", error);
      } else {
        broadcast("DOWNLOADED", null);
      }
      handler.post(new Runnable() {
        @Override
        public void run() {
          stopIfIdle();
        }
      });
    }

    /** Returns null once the file is written, or else why it was refused. */
    private String fetch() throws IOException {
      final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
      try {
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", request.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.ACCEPT_HEADER"));
        final int code = connection.getResponseCode();
        // Any non-2xx status, e.g. 404, returns a message such as "HTTP 404 Not Found" before the
        // file is opened, leaving TO_PATH untouched.
        if ((code < 200) || (code >= 300)) {
          return "HTTP " + code + " " + connection.getResponseMessage();
        }
        final String type = connection.getContentType();
        final ArrayList<String> unacceptable =
          request.getStringArrayListExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.UNACCEPTABLE_MIME_TYPES");
        // Only the media type is compared: "audio/mpeg; charset=utf-8" becomes "audio/mpeg", so
        // list entries must be lower case and without parameters to match.
        if ((type != null) && (unacceptable != null)
          && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
          return "Unacceptable content type " + type;
        }
        final InputStream in = connection.getInputStream();
        final OutputStream out = new FileOutputStream(file);
        try {
          final byte[] buffer = new byte[8192];
          // Stops at end of stream or at the first check after a cancel, so at most one more
          // 8192-byte buffer is written once the flag is set.
          for (int n = in.read(buffer); (n != -1) && !cancelled; n = in.read(buffer)) {
            out.write(buffer, 0, n);
          }
        } finally {
          out.close();
          in.close();
        }
        // A cancel that lands after the last read still discards the finished file and reports
        // CANCELLED.
        if (cancelled) {
          stopped = true;
          file.delete();
        }
        // A cancelled fetch returns no error; stopped alone makes run broadcast CANCELLED.
        return null;
      } finally {
        connection.disconnect();
      }
    }

    private void broadcast(final String name, final String error) {
      // The action is this prefix plus the outcome name, e.g. ending in broadcast.ERROR.
      final Intent broadcastIntent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.FileDownloader.broadcast." + name);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", fromUri);
      broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TO_PATH", file.getPath());
      broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY",
        request.getBooleanExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY", false));
      if (error != null) {
        broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.ERROR_MESSAGE", error);
      }
      sendBroadcast(broadcastIntent);
    }
  }
}
