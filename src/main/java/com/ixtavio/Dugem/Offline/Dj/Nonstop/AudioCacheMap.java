/*
 * Keeps one CacheItem per track URI with its state, progress, saved flag and file path, and
 * derives where a track's file goes on external storage. The setters create an entry on demand
 * while the getters never add one, and only status changes reach the listener. Both the Parcel and
 * the JSON form carry path, progress, state name and saved flag for each URI, but not the
 * listener.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixtavio.Dugem.Offline.Dj.Nonstop.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache: track URI to CacheItem. It travels between AudioCacheService, its saver and
 * its loader as a Parcelable, and is stored as JSON in the app's private cache files.
 */
public class AudioCacheMap implements PlaylistHelper, Parcelable {
  /**
   * A single shared instance, so any setter called on it changes it for every holder.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
  private CacheListener listener;

  public AudioCacheMap() {
  }

  /** The entry for the URI, created when there is none. */
  private CacheItem item(final String fromUri) {
    CacheItem item = items.get(fromUri);
    if (item == null) {
      item = CacheItem.empty();
      items.put(fromUri, item);
    }
    return item;
  }

  @Override
  public void setListener(final CacheListener listener) {
    this.listener = listener;
  }

  @Override
  public CacheItem getItem(final String fromUri) {
    final CacheItem item = items.get(fromUri);
    // An unknown URI gets a fresh empty item that is not stored, so writes to it are lost; use the
    // setters to change an entry.
    return ((item != null) ? item : CacheItem.empty());
  }

  @Override
  public boolean contains(final String fromUri) {
    // True for any URI a setter has touched, even if it was never downloaded or saved.
    return items.containsKey(fromUri);
  }

  @Override
  public boolean isCached(final String fromUri) {
    return getItem(fromUri).saved;
  }

  @Override
  public CacheState getStatus(final String fromUri) {
    return getItem(fromUri).state;
  }

  @Override
  public void setProgress(final String fromUri, final int percent) {
    item(fromUri).progress = percent;
  }

  @Override
  public void setStatusAndProgress(final String fromUri, final int percent, final CacheState state) {
    item(fromUri).progress = percent;
    // Progress is stored before setStatus runs, so a listener reading the item sees the new
    // percent.
    setStatus(fromUri, state);
  }

  @Override
  public void setStatus(final String fromUri, final CacheState state) {
    item(fromUri).state = state;
    // Progress, saved flag and path changes are not reported to the listener.
    if (listener != null) {
      listener.onStatusChanged(fromUri, state);
    }
  }

  @Override
  public void setSaved(final String fromUri, final boolean saved) {
    item(fromUri).saved = saved;
  }

  @Override
  public String getFilePath(final String fromUri) {
    return getItem(fromUri).path;
  }

  /** A name made from the URI's hash, keeping the extension of its last segment. */
  @Override
  public String getFileName(final String fromUri) {
    final String segment = Uri.parse(fromUri).getLastPathSegment();
    final int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
    // For a last segment v1.2.mp3 the dot at index 4 keeps .mp3, and a segment with no dot adds
    // nothing; toHexString prints a negative hash as eight unsigned hex digits, so the name never
    // has a minus sign.
    return Integer.toHexString(fromUri.hashCode()) + ((dot >= 0) ? segment.substring(dot) : "");
  }

  @Override
  public String generatePath(final String fromUri) {
    return new File(getCachePath(), getFileName(fromUri)).getPath();
  }

  /** The app's cache directory on external storage. */
  @Override
  public String getCachePath() {
    return new File(Environment.getExternalStorageDirectory(),
      "Android/data/com.ixtavio.Dugem.Offline.Dj.Nonstop/cache/audio").getPath();
  }

  @Override
  public void setPath(final String fromUri, final String path) {
    item(fromUri).path = path;
  }

  final String toJson() throws JSONException {
    final JSONObject json = new JSONObject();
    for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
      final CacheItem item = entry.getValue();
      // Each URI becomes a key whose object holds path, progress, state name and saved flag;
      // fromJson reads these four names back.
      json.put(entry.getKey(), new JSONObject().put("path", item.path).put("progress", item.progress)
        .put("state", item.state.name()).put("saved", item.saved));
    }
    return json.toString();
  }

  static AudioCacheMap fromJson(final String text) throws JSONException {
    final AudioCacheMap map = new AudioCacheMap();
    final JSONObject json = new JSONObject(text);
    for (final Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      final String fromUri = keys.next();
      final JSONObject entry = json.getJSONObject(fromUri);
      // item() adds the entry to a map that starts empty, and a JSONObject has no duplicate keys,
      // so each URI is filled once.
      final CacheItem item = map.item(fromUri);
      item.path = entry.getString("path");
      item.progress = entry.getInt("progress");
      item.state = CacheState.valueOf(entry.getString("state"));
      item.saved = entry.getBoolean("saved");
    }
    return map;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel out, final int flags) {
    // The count comes first and each entry writes five values; createFromParcel must read them in
    // the same order.
    out.writeInt(items.size());
    for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
      final CacheItem item = entry.getValue();
      out.writeString(entry.getKey());
      out.writeString(item.path);
      out.writeInt(item.progress);
      out.writeString(item.state.name());
      out.writeInt(item.saved ? 1 : 0);
    }
  }

  public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
    @Override
    public AudioCacheMap createFromParcel(final Parcel in) {
      final AudioCacheMap map = new AudioCacheMap();
      // A count of zero or less reads no entries and yields an empty map.
      for (int count = in.readInt(); count > 0; count--) {
        final CacheItem item = map.item(in.readString());
        item.path = in.readString();
        item.progress = in.readInt();
        item.state = CacheState.valueOf(in.readString());
        item.saved = (in.readInt() != 0);
      }
      return map;
    }

    @Override
    public AudioCacheMap[] newArray(final int size) {
      return new AudioCacheMap[size];
    }
  };
}
