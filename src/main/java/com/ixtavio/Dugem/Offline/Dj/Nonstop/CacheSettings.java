package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/**
 * The cache's fixed settings.
 */
public final class CacheSettings {

  /**
   * Only static members; no instances.
   */
  private CacheSettings() {
  }

  /** New downloads and deletes are allowed, and saved entries are kept while their file exists. */
  public static boolean isCacheEnabled() {
    return true;
  }

  /** Entries left QUEUED are queued again when a screen syncs with the cache. */
  public static boolean isAutoDownloadEnabled() {
    return true;
  }
}
