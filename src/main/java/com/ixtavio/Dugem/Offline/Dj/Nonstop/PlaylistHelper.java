package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import com.ixtavio.Dugem.Offline.Dj.Nonstop.CacheItem.CacheState;

/**
 * The download cache as seen by its users: one CacheItem per track URI.
 */
public interface PlaylistHelper {

  /**
   * Told of each URI whose cache state changes.
   */
  interface CacheListener {
    void onStatusChanged(String fromUri, CacheState state);
  }

  void setListener(CacheListener listener);

  /** The entry for the URI, or an empty item when there is none. */
  CacheItem getItem(String fromUri);

  /** True when the URI has an entry. */
  boolean contains(String fromUri);

  /** True when the URI's entry is marked as saved in the cache. */
  boolean isCached(String fromUri);

  CacheState getStatus(String fromUri);

  void setProgress(String fromUri, int percent);

  /**
   * Progress and state in one call, for updates where both change together.
   */
  void setStatusAndProgress(String fromUri, int percent, CacheState state);

  void setStatus(String fromUri, CacheState state);

  void setSaved(String fromUri, boolean saved);

  /** The path stored for the URI, or an empty string. */
  String getFilePath(String fromUri);

  String getFileName(String fromUri);

  /** A path in the cache directory for the URI's download. */
  String generatePath(String fromUri);

  String getCachePath();

  void setPath(String fromUri, String path);
}
