/*
 * Runs on the IntentService worker thread, one intent at a time. It opens the source stream,
 * inserts a media store row describing the sound, copies the bytes into the public folder, then
 * makes the new content URI the default for the requested type. Any IOException or
 * RuntimeException on the way, including a missing AUDIO_ITEM extra, leaves the result as ERROR,
 * and a broadcast is sent either way once the work ends.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies AUDIO_ITEM (an asset under AUDIO_FOLDER, or a file) into the public Ringtones,
 * Notifications or Alarms folder, registers it with the media store, makes it the default sound of
 * RINGTONE_TYPE (a RingtoneManager type) and broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

  /**
   * Prefix of the extra names and of the two broadcast actions, P + "RINGTONE_SET" and P +
   * "ERROR".
   */
  private static final String P = "com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
    final int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    String result = "ERROR";
    try {
      final InputStream in = item.isAsset()
          ? getAssets().open(intent.getStringExtra(P + "AUDIO_FOLDER") + "/" + item.uri)
          : new FileInputStream(item.uri);
      try {
        // Any type other than notification or alarm, such as RingtoneManager.TYPE_ALL, goes to the
        // Ringtones folder.
        final String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final String name = new File(item.uri).getName();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // From Android 10 the media store makes the file in the public folder; before, the app does.
        final File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
          values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        } else {
          file.getParentFile().mkdirs();
          values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null URI from insert skips the copy and the default-sound change, so ERROR is
        // broadcast.
        if (uri != null) {
          final OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
              ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file);
          try {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
              out.write(buffer, 0, n);
            }
          } finally {
            out.close();
          }
          // Runs only after the copy has finished and the output is closed, so the default points
          // at a complete file.
          RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
          result = "RINGTONE_SET";
        }
      } finally {
        in.close();
      }
    } catch (IOException | RuntimeException e) {
    }
    final Intent broadcastIntent = new Intent(P + result);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    sendBroadcast(broadcastIntent);
  }
}
