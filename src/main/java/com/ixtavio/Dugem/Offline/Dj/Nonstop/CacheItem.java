package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/**
 * One entry of the download cache.
 */
public class CacheItem {

  public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  /**
   * A new entry is NONE with progress 0, an empty path and saved false.
   */
  public CacheState state = CacheState.NONE;
  /** The file is complete at path. */
  public boolean saved;
  public int progress;
  public String path = "";

  public static CacheItem empty() {
    return new CacheItem();
  }
}
