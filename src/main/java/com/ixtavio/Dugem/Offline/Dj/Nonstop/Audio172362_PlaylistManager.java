/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. A successful load or expand is kept in a static field
 * that other code reads through getCurrentPlaylist. Each step writes a PlaylistStatus to both the
 * volatile status field and private shared preferences, so the static getStatus and is… helpers
 * can read progress without a service instance. A cancel intent is handled in onStartCommand on
 * the main thread, which flags the storage or builder in use and stops the service. onHandleIntent
 * checks those flags after its work, and expanding needs a playlist already set by a load or by
 * setCurrentPlaylist.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio172362_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and the static accessors. It is set only after a successful load or
	 * expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
	 * whatever storage or builder the worker thread last created.
	 */
	private volatile Playlist.PlaylistStorage store;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once a cancel intent arrives this stays true for the life of the instance, so later load and
	 * expand requests report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last value written by setStatus, which the broadcasts read for
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Intent constants
     */
	private static final String ACTION_LOAD =                        "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =                        "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND =                      "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =                      "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED =          "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =           "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =        "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =      "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR =                    "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.broadcast.ERROR";
	/**
	 * Name of the private preferences file that holds the persisted status under the key STATUS.
	 */
	private static final String PREFERENCES =                        "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager";

    /**
     * Intent extra labels
     */
    private static final String EXTRA_FILENAME =  "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
		                                         "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =    "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
                                                 "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
                                                 "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
		                                         "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
		                                         "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
		                                         "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio172362_PlaylistManager() {
		super("Audio172362_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. Each of
	 * these except cancelled sets its own status; when cancelled, the status set by the caller
	 * stays in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// The storage is assigned to the field before open, so a cancel that arrives meanwhile can
		// reach this object.
		store = new Playlist.PlaylistStorage();
		if (store != null) {
			try {
				long  now,    // time now in ms from the Epoch
				      age;
				now = System.currentTimeMillis();
				store.open(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					age = now - store.timestamp;
 					// A maxAge of zero or less turns the age check off, and a timestamp in the
 					// future counts as stale. For example, with the default 86400000 ms and a file
 					// stamped 90000000 ms ago, age exceeds maxAge, so STALE is set and nothing is
 					// read.
 					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// This is the only branch that can return a non-null playlist.
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the persisted status, so this works from any component whether or not the service is
	 * running, and yields UNKNOWN when nothing is stored. setStatus stores the enum name, which
	 * valueOf maps back to the constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio172362_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves through a new storage object that replaces store, then broadcasts SAVED with the
	 * filename. A null playlist, a null or empty filename, or an IOException from save each end in
	 * ERROR_SAVING and an error broadcast carrying the filename, if there is one.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean done = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			if ((store = new Playlist.PlaylistStorage(playlist)) != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					done = true;
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// done is set only after save returns, so every earlier exit reaches this point.
		if (!done) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this one already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus stat) {
		SharedPreferences.Editor editor;
		SharedPreferences prefs;

		status = stat;
		prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", stat.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * happened. filename and playlistId are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status rather than the status field, so callers outside the
	 * service see the last value written, even after the service stops.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return status == PlaylistStatus.LOADING
    		|| status == PlaylistStatus.EXPANDING;
	}

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return status == PlaylistStatus.SAVING
    		|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {

		// Storage is marked cancelled only when no save is in progress, which leaves a running
		// save unflagged. A pending or running builder is cancelled in every case.
		if (status != PlaylistStatus.SAVING
		 && store != null
		 && (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistStorage.StoreState.CANCELLED;
		}
		
		if (expander != null
		 && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
 				// An absent or empty filename fails at once with ERROR_LOADING, without creating
 				// any storage.
 				if (filename == null || "".equals(filename)) {
 					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
 				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is discarded and currentPlaylist keeps its old value.
					if (cancelled
					 || (store != null && store.isCancelled())
					 || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast is sent, so receivers
							// calling getCurrentPlaylist get the new one.
							Audio172362_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						// This broadcast carries whatever status loadPlaylist left, such as STALE
						// or NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist;
				setStatus(PlaylistStatus.EXPANDING);
				playlist = Audio172362_PlaylistManager.currentPlaylist; // Which is expanding
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each of the four resource extras falls back to 0 when it is absent.
					final int filesResId =
									intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
									intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
									intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
									intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the save flag set,
					// savePlaylist receives null and reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					String[] filenames,
							 titles,
							 descriptions,
							 trackTypes;
					Resources res = null;

					// A cancel seen before building ends the request here, and the error carries
					// the current playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						playlist = null;
						return;
					} else if (playlist != null &&
								(res = getResources()) != null &&
								(expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name)) != null) {
						// The builder keeps the current playlist's id and name and copies its
						// description, genre, author and artwork. Its tracks come from the four
						// string arrays named by the extras.
						filenames = res.getStringArray(filesResId);
						titles =  res.getStringArray(titlesResId);
						descriptions =  res.getStringArray(descriptionsResId);
						trackTypes =  res.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.genre = playlist.genre;
						expander.author = playlist.author;
						expander.artwork = playlist.artwork;

						playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
					}
					else {
						playlist = null;
					}

					// A cancel that lands during building is detected through the builder and
					// takes precedence over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before the broadcast,
							// which carries its id.
							Audio172362_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so SAVED or an error follows
						// it.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist, expansion fails and the error carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

 				setStatus(PlaylistStatus.SAVING);
 				// A null current playlist or filename is rejected inside savePlaylist.
 				savePlaylist(Audio172362_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Cancel is handled here, on the main thread, because onHandleIntent may still be busy
		// with an earlier request. The intent is still passed to super, which queues it for
		// onHandleIntent, where CANCEL does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStorage.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
