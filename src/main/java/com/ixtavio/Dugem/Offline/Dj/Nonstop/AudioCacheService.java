/*
 * Runs an Android service that keeps a map of audio entries keyed by source URI and hands the real
 * work to three worker services: FileDownloader fetches files, AudioCacheSaver writes the map to a
 * named file and AudioCacheLoader reads one back. Requests arrive as onStartCommand actions or as
 * direct calls through the binder. Results come back as broadcasts to three inner receivers
 * registered in onCreate, which update entry states and resend them as AudioCache broadcasts. The
 * file-name fields carry a save-then-load sequence: switchCache saves the loaded file first, and
 * the saver receiver loads the pending file once that save ends.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ixtavio.Dugem.Offline.Dj.Nonstop.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Every PlaylistHelper method delegates to cache and checks it for null, because onDestroy sets
 * cache to null while clients or pending callbacks may still call in.
 */
public class AudioCacheService extends Service implements PlaylistHelper {
  /**
   * Replaced as a whole when a load finishes, so anything attached to the old map, such as its
   * listener, has to be attached again to the new one.
   */
  private PlaylistHelper cache;
  /**
   * Optional in-process observer that gets the same status changes that broadcastStatus sends out.
   */
  private CacheListener listener;

  /**
   * Name of the cache file last loaded, set only by a LOADED reply; empty means switchCache loads
   * directly instead of saving first, and onDestroy saves under this name.
   */
  private String loadedFileName = "";
  /**
   * File to load once the running save replies; cleared when that load starts or when switchCache
   * is asked for the file already loaded.
   */
  private String pendingFile = "";
  /**
   * While it holds a name, saveCache refuses a second save under that same name; the saver
   * receiver clears it on any reply.
   */
  private String savingFileName;
  private boolean saving;
  /**
   * Same guard for loadCache, cleared by the loader receiver on any reply for this name.
   */
  private String loadingFileName;
  private boolean loading;

  private final Handler handler = new Handler();

  /**
   * A non-null receiver field means that receiver is registered; onDestroy unregisters each one
   * and sets it back to null.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;

  //Constructor
  public AudioCacheService() {
    // Creating the map here lets the delegate methods work even before onCreate runs.
    cache = new AudioCacheMap();
  }

  /**
   * Bound clients get a binder holding this service instance, so they can call queueDownload,
   * switchCache and the other methods directly instead of sending intents.
   */
  @Override
  public IBinder onBind(Intent intent) {

    // Return Binder object using ServiceBinder Class
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate() {
    // A map that is missing or is the shared EMPTY instance is replaced, so status changes are
    // never stored in that shared object.
    if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
      cache = new AudioCacheMap();
    }
    // This bridge turns every status change in the map into a STATUS_CHANGE broadcast and a call
    // to the optional listener; the loader receiver attaches the same bridge to each map it loads.
    cache.setListener(new PlaylistHelper.CacheListener() {
      @Override
      public void onStatusChanged(final String file, final CacheState state) {
        broadcastStatus(file, state);
        if (listener != null) {
          listener.onStatusChanged(file, state);
        }
      }
    });

    // Each receiver is created and registered only while its field is null, which pairs with
    // onDestroy unregistering it and clearing the field.
    if (downloaderReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.FileDownloader.broadcast.ERROR");
      // An intent matches a filter only if the filter holds every category the intent carries, so
      // the default category is added here as well as the actions.
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        registerAppReceiver(downloaderReceiver, intentFilter);
      }
    }

    if (saverReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        registerAppReceiver(saverReceiver, intentFilter);
        // Save tracking starts out empty, so the first saveCache call is not refused as a
        // duplicate.
        saving = false;
        savingFileName = "";
      }
    }

    if (loaderReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        registerAppReceiver(loaderReceiver, intentFilter);
        loading = false;
        loadingFileName = "";
      }
    }

  }

  private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
    // From API 33 the receivers are registered with RECEIVER_NOT_EXPORTED, so only broadcasts from
    // this app reach them; older releases have no export flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are removed first, so replies from the worker services no longer reach this
    // instance.
    if (downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFileName = "";
    }
    // A final save of the loaded file starts here, before cache is cleared, because saveCache does
    // nothing when cache is null. savingFileName was reset just above, so the duplicate check
    // passes. If nothing was ever loaded the name is empty and no save starts.
    saveCache(loadedFileName);
    if (cache != null) {
      // Detaching the bridge stops the map from calling broadcastStatus on a destroyed service.
      cache.setListener(null);
    }
    cache = null;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind rather than onBind when a client binds
    // again.
    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the action string. START only makes sure the service is running, and SET_ITEM
    // has an empty branch.
    final String action = intent.getAction();
    if (action.equals("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.START")) {
      // do nothing

    } else if (action.equals("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILENAME");
      // A missing or empty FILENAME extra falls back to the default cache file name; the same rule
      // applies to LOAD_CACHE below.
      if ((filename == null) || (filename.length() == 0)) {
        filename = "com.ixtavio.Dugem.Offline.Dj.Nonstop_cache.dat";
      }
      saveCache(filename);

    } else if (action.equals("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILENAME");
      if ((filename == null) || (filename.length() == 0)) {
        filename = "com.ixtavio.Dugem.Offline.Dj.Nonstop_cache.dat";
      }
      loadCache(filename);

    } else if (action.equals("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.SET_ITEM")) {

    } else if (action.equals("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DOWNLOAD")) {
      final String fromUri = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI");
      // OVERWRITE and AUTOPLAY default to false when the extras are absent.
      final boolean overwrite = intent.getBooleanExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.OVERWRITE", false);
      final boolean autoplay = intent.getBooleanExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY", false);
      queueDownload(fromUri, overwrite, autoplay);

    } else if (action.equals("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DELETE")) {
      final String fromUri = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI");
      deleteCachedFile(fromUri);

    }
    // START_NOT_STICKY means the system does not restart the service after killing it.
    return START_NOT_STICKY;
  }


  /**
   * Returns true when the request was handled, either by announcing an existing file or by queuing
   * a download. It returns false when cache is null, the URI is null or empty, or caching is
   * disabled and no cached file was found. When overwrite is true the cache check is skipped. An
   * entry marked cached whose file is missing on disk falls through to a new download.
   */
  public final boolean queueDownload(final String fromUri, final boolean overwrite, final boolean autoplay) {
		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
			if (!overwrite && cache.isCached(fromUri)) {
				final String path = cache.getFilePath(fromUri);
				if (new File(path).exists()) {
				// The entry is marked READY and ALREADY_IN_CACHE carries the path and autoplay
				// flag, so a receiver can play the existing file without a download.
				cache.setStatus(fromUri, CacheState.READY);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TO_PATH", path);
				broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY", autoplay);
				sendBroadcast(broadcastIntent);
				return true;
				}
			}
			// Downloads are queued only while CacheSettings reports caching enabled; otherwise the
			// method falls through to return false.
			if (CacheSettings.isCacheEnabled()) {
				cache.setStatus(fromUri, CacheState.QUEUED);
				
				final File cacheDir = new File(cache.getCachePath());
				// Creates the cache directory before the downloader writes into it; the boolean
				// result is ignored, so a directory that already exists is fine.
				cacheDir.mkdirs();
				final String path = cache.generatePath(fromUri);
				// The generated path is stored before the intent is built, because TO_PATH is read
				// back through getFilePath.
				cache.setPath(fromUri, path);
				final Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TO_PATH", cache.getFilePath(fromUri));
				downloadIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY", autoplay);
				downloadIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.OVERWRITE", false);
				final ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				downloadIntent.putStringArrayListExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(downloadIntent);
				return true;
			}
		}
		return false;
	}


  /**
   * Returns true as soon as the entry qualifies: caching is enabled and the URI is cached. The
   * return comes before the asynchronous delete finishes, and the delete result is reported only
   * through broadcasts. An empty stored path still returns true but does nothing.
   */
  public final boolean deleteCachedFile(final String fromUri) {
    if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)
      && CacheSettings.isCacheEnabled() && cache.isCached(fromUri)) {

      final String path = cache.getFilePath(fromUri);
      if ((path != null) && (path.length() > 0)) {
        if (new File(path).exists()) {
		  
		  // The callback calls the service's own setSaved and setStatus, which check cache for
		  // null, because the service may be destroyed before the delete finishes.
		  final FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
			  @Override
			  public void onResult(boolean deleted) {
				  // On success the entry goes back to unsaved and READY and DELETED is broadcast
				  // with the path; on failure only an ERROR broadcast with a message that names
				  // the path is sent.
				  if (deleted) {
					  setSaved(fromUri, false);
					  setStatus(fromUri, CacheState.READY);
					  broadcastDeleted(fromUri, path);
					  
				  } else {
					  final String errorMsg = getString(R.string.unable_to_delete_file, path);
					  broadcastError(fromUri, errorMsg);
				  }
			  }
		  };
		  new FileDeleteTask(callback).execute(path);
		  
        } else {
          // When the file is already gone, the entry is reset at once and no DELETED broadcast is
          // sent.
          cache.setSaved(fromUri, false);
          cache.setStatus(fromUri, CacheState.READY);
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public final void setListener(final CacheListener listener) {
    this.listener = listener;
  }

  /**
   * The getters return a neutral value when cache is null: an empty CacheItem, false, NONE or an
   * empty string. The setters below do nothing in that case.
   */
  @Override
  public final CacheItem getItem(final String fromUri) {
    return ((cache != null) ? cache.getItem(fromUri) : CacheItem.empty());
  }

  @Override
  public final boolean contains(final String fromUri) {
    return ((cache != null) ? cache.contains(fromUri) : false);
  }

  @Override
  public final boolean isCached(final String fromUri) {
    return ((cache != null) ? cache.isCached(fromUri) : false);
  }

  @Override
  public final CacheState getStatus(final String fromUri) {
    return ((cache != null) ? cache.getStatus(fromUri) : CacheState.NONE);
  }

  @Override
  public final void setProgress(final String fromUri, final int percent) {
    if (cache != null) {
      cache.setProgress(fromUri, percent);
    }
  }

  @Override
  public final void setStatusAndProgress(final String fromUri, final int percent, final CacheState status) {
    if (cache != null) {
      cache.setStatusAndProgress(fromUri, percent, status);
    }
  }

  @Override
  public final void setStatus(final String fromUri, final CacheState status) {
    if (cache != null) {
      cache.setStatus(fromUri, status);
    }
  }

  @Override
  public final void setSaved(final String fromUri, final boolean saved) {
    if (cache != null) {
      cache.setSaved(fromUri, saved);
    }
  }

  @Override
  public final String getFilePath(final String fromUri) {
    return ((cache != null) ? cache.getFilePath(fromUri) : "");
  }

  @Override
  public final String getFileName(final String fromUri) {
    return ((cache != null) ? cache.getFileName(fromUri) : "");
  }

  @Override
  public final String generatePath(final String fromUri) {
    return ((cache != null) ? cache.generatePath(fromUri) : "");
  }

  @Override
  public final String getCachePath() {
    return ((cache != null) ? cache.getCachePath() : "");
  }

  @Override
  public final void setPath(final String fromUri, final String path) {
    if (cache != null) {
      cache.setPath(fromUri, path);
    }
  }

  /**
   * The status is sent as its enum name, for example "DOWNLOADING", so receivers get a plain
   * string rather than the enum.
   */
  final void broadcastStatus(final String fromUri, final CacheState status) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.broadcast.STATUS_CHANGE");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.STATUS", status.name());
    broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILE", fromUri);
    sendBroadcast(broadcastIntent);
  }

  /**
   * Reports a cancelled save or load of the named cache file, not a cancelled download.
   */
  final void broadcastCancelled(final String cacheFile) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.broadcast.CANCELLED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILENAME", cacheFile);
    sendBroadcast(broadcastIntent);
  }

  private void broadcastError(final String file, final String error) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.ERROR_MESSAGE", error);
    broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILE", file);
    sendBroadcast(broadcastIntent);

  }

  /**
   * Generic error with an empty FILE and no message, used for saver and loader errors and for
   * download errors that arrive without text.
   */
  final void broadcastError() {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILE", "");
    sendBroadcast(broadcastIntent);
  }

  private void broadcastDeleted(final String fromUri, final String toPath) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.broadcast.DELETED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", fromUri);
    broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TO_PATH", toPath);
    sendBroadcast(broadcastIntent);
  }

  /**
   * Only QUEUED or DOWNLOADING entries get a CANCEL intent. The entry turns CANCELLED only when
   * the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
   */
  public final void cancelDownload(final String fromUri) {
    if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
      final CacheState status = cache.getStatus(fromUri);
      if ((status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING)) {
        final Intent cancelIntent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.FileDownloader.action.CANCEL", null,
          getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", fromUri);
        startService(cancelIntent);
      }
    }
  }

  /**
   * Nothing starts for an empty name, when cache is null, or when the same file is already
   * loading. loadingFileName is set before the loader starts so its reply can be matched.
   */
  final void loadCache(final String cacheFile) {
    if ((cacheFile != null) && (cacheFile.length() > 0) &&
      (cache != null) && !cacheFile.equals(loadingFileName)) {

      final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
      loadIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILENAME", cacheFile);
      loading = true;
      loadingFileName = cacheFile;
      startService(loadIntent);

      // Clearing the pending name here stops the saver receiver from loading this file a second
      // time when its save reply arrives.
      if (cacheFile.equals(pendingFile)) {
        pendingFile = "";
      }
    }
  }

  /**
   * The whole map goes to AudioCacheSaver as a parcelable extra. The shown code only ever stores
   * AudioCacheMap instances in cache, which the cast requires.
   */
  private void saveCache(final String cacheFile) {
    if ((cacheFile != null) && (cacheFile.length() > 0) &&
      (cache != null) && !cacheFile.equals(savingFileName)) {

      final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
      saveIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUDIO_CACHE", (AudioCacheMap) cache);
      saveIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILENAME", cacheFile);
      saving = true;
      savingFileName = cacheFile;
      startService(saveIntent);
    }
  }

  /**
   * Example: with "a.dat" loaded, switchCache("b.dat") sets pendingFile to "b.dat" and saves
   * "a.dat". The SAVED, CANCELLED or ERROR reply for "a.dat" then calls loadCache("b.dat"), and
   * LOADED makes "b.dat" the loaded file. With nothing loaded it loads at once, and asking for the
   * file already loaded just clears any pending switch.
   */
  public final void switchCache(final String cacheFile) {
    if (cacheFile.length() > 0) {
      if ((loadedFileName == null) || (loadedFileName.length() == 0)) {
        loadCache(cacheFile);
      } else if (!cacheFile.equals(loadedFileName)) {
        pendingFile = cacheFile;
        saveCache(loadedFileName);
      } else {
        pendingFile = "";
      }
    }
  }

  /**
   * Each downloader broadcast is acted on only when its URI is already an entry in the current
   * map; broadcasts for URIs the map does not hold are ignored.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    public FileDownloaderReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // This test is a separate if rather than part of the else-if chain below. Each intent has
      // one action, so at most one branch runs anyway.
      if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
          final String toPath = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TO_PATH");
          cache.setStatus(fromUri, CacheState.DOWNLOADING);
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.broadcast.DOWNLOADING");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", fromUri);
          broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TO_PATH", toPath);
          sendBroadcast(broadcastIntent);
        }
      }
      if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
          final String toPath = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TO_PATH");

          // A finished download marks the entry saved and DOWNLOADED, then relays the path and
          // autoplay flag so a player can start on it.
          cache.setSaved(fromUri, true);
          cache.setStatus(fromUri, CacheState.DOWNLOADED);

          final boolean autoplay = intent.getBooleanExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY", false);
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.broadcast.DOWNLOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", fromUri);
          broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TO_PATH", toPath);
          broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY", autoplay);
          sendBroadcast(broadcastIntent);
        }

      } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
          cache.setStatus(fromUri, CacheState.CANCELLED);
        }

      } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
          cache.setStatus(fromUri, CacheState.ERROR);
          final String errorMessage = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.ERROR_MESSAGE");
          // The downloader's error text is forwarded when present; otherwise only the generic
          // error with an empty FILE goes out.
          if ((errorMessage != null) && (errorMessage.length() > 0)) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.ERROR_MESSAGE", errorMessage);
            broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILE", fromUri);
            sendBroadcast(broadcastIntent);
          } else {
            broadcastError();
          }
        }
      }
    }
  }

  /**
   * Only a reply naming the save in progress is acted on. Every outcome, including cancel and
   * error, clears save tracking and then starts the pending load, so a cache switch goes ahead
   * even when the save failed.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String cacheFile = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILENAME");
        if ((cacheFile != null) && cacheFile.equals(savingFileName)) {
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.broadcast.SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILENAME", cacheFile);
          sendBroadcast(broadcastIntent);

          saving = false;
          savingFileName = "";
          // Load the file that switchCache left waiting once this save has ended.
          if ((pendingFile != null) && (pendingFile.length() > 0)) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }

      } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String cacheFile = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILENAME");
        if ((cacheFile != null) && cacheFile.equals(savingFileName)) {
          broadcastCancelled(cacheFile);

          saving = false;
          savingFileName = "";
          if ((pendingFile != null) && (pendingFile.length() > 0)) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String cacheFile = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILENAME");
        if ((cacheFile != null) && cacheFile.equals(savingFileName)) {
          broadcastError();

          saving = false;
          savingFileName = "";
          if ((pendingFile != null) && (pendingFile.length() > 0)) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      }
    }
  }

  /**
   * Only a reply naming the load in progress is acted on. A cancelled or failed load leaves the
   * current map and loadedFileName as they were.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String cacheFile = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILENAME");
        if ((cacheFile != null) && cacheFile.equals(loadingFileName)) {

          loadedFileName = cacheFile;
          // The loaded map replaces the current one entirely, and entries held only by the old map
          // are dropped.
          cache = (AudioCacheMap) intent.getParcelableExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUDIO_CACHE");
          if (cacheFile.equals(pendingFile)) {
            pendingFile = "";
          }
          // The new map has no bridge yet, so it is attached here; without it, status changes
          // would reach neither the broadcasts nor the listener.
          cache.setListener(new PlaylistHelper.CacheListener() {
            @Override
            public void onStatusChanged(final String fromUri, final CacheState status) {
              broadcastStatus(fromUri, status);
              if (listener != null) {
                listener.onStatusChanged(fromUri, status);
              }
            }
          });
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.broadcast.LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILENAME", cacheFile);
          sendBroadcast(broadcastIntent);

          loading = false;
          loadingFileName = "";
        }

      } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String cacheFile = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILENAME");
        if ((cacheFile != null) && cacheFile.equals(loadingFileName)) {
          broadcastCancelled(cacheFile);

          loading = false;
          loadingFileName = "";
        }
      } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String cacheFile = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FILENAME");
        if ((cacheFile != null) && cacheFile.equals(loadingFileName)) {
          broadcastError();

          loading = false;
          loadingFileName = "";
        }
      }
    }
  }
}
