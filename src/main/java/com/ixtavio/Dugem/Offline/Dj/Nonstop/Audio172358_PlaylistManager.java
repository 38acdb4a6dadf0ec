/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and keeps it
 * only if it is not older than a maximum age, EXPAND builds a new playlist from the current one
 * plus four string array resources and can save it afterwards, and SAVE writes the current
 * playlist to a file. Each outcome is recorded by setStatus, which updates an instance field and a
 * shared preferences entry that the static query methods read, and is announced by a broadcast
 * carrying a filename, playlist id or status name. The playlist itself lives in a static field
 * shared by every instance and client. CANCEL is intercepted in onStartCommand on the calling
 * thread, where it flags the instance, marks the active storage and expander cancelled and stops
 * the service; onDestroy does the same for work still running, except a save.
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
 * An {@link IntentService} subclass for loading, expanding and saving audio playlists.<br>
 * Supported actions (described by {@link Intent#setAction(String)}) are:
 * <ul>
 * <li>{@code action.LOAD}: loads a playlist from internal storage into memory.</li>
 * <li>{@code action.EXPAND}: builds a playlist from the string array resources named in the intent extras.</li>
 * <li>{@code action.SAVE}: saves the current playlist into internal storage.</li>
 * <li>{@code action.CANCEL}: cancels the running storage and expansion tasks.</li>
 * </ul>
 * You can get and set the current playlist either through broadcast {@link Intent}s or via the
 * static methods {@link #getCurrentPlaylist()} and {@link #setCurrentPlaylist}.<br>
 * The current status is stored in shared preferences and can be queried through broadcasts or via the static methods
 * {@link #getStatus(ContextWrapper)}, {@link #isLoadingOrExpanding(ContextWrapper)},
 * {@link #isExpanding(ContextWrapper)} and {@link #isSavingOrExpanding(ContextWrapper)}.
 */
public class Audio172358_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives each service instance; it is replaced after a successful
     * load or expansion, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these while
     * onHandleIntent works on the worker thread; storage is replaced by each load and each save.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by CANCEL; this class never sets it back to false, so later LOAD and EXPAND intents
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; the error and PLAYLIST_NOT_LOADED broadcasts
     * send its name, and onDestroy reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * The name given to IntentService names its worker thread.
     */
    public Audio172358_PlaylistManager() {
        super("Audio172358_PlaylistManager");
    }


    /**
     * Null until a load or expansion succeeds or a client sets one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /*
     * Loads a playlist from internal storage. Returns null if it is missing, stale or could not be read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        storage = new Playlist.PlaylistStorage();

        if (null != storage) {
            try {
                final long now = System.currentTimeMillis();
                storage.open(this, filename);

                if (storage.isCancelled() || storage.hasFailed()) {
                    // nothing to read
                    if (storage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // The timestamp is read from the file by open, so age is the time since the
                    // playlist was stored.
                    final long age = now - storage.timestamp;

                    // A maxAge of zero or less turns the check off; otherwise a timestamp in the
                    // future (negative age) or one older than maxAge is stale. With the default
                    // 86400000 ms, a file stored 90000000 ms ago gives age 90000000 > 86400000, so
                    // STALE is set and null is returned.
                    if ((0 < maxAge) && ((0 > age) || (maxAge < age))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    // Reads the last status stored in shared preferences.
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        // UNKNOWN when no status has ever been committed.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager", Context.MODE_PRIVATE);

        if ((null != prefs) && (prefs.contains("STATUS"))) {
            // valueOf turns the stored enum name back into its constant.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    // Allows clients to conveniently set a playlist.
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * A null or empty filename or a null playlist goes straight to ERROR_SAVING; broadcastError
     * then leaves out the FILENAME extra when the filename is null. On success the status becomes
     * SAVED and PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any storage left from an earlier load, so a later CANCEL acts on this save.
            storage = new Playlist.PlaylistStorage(playlist);

            if (null == storage) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * The field is set first so broadcasts sent next carry the new name; commit writes
     * synchronously, so getStatus called from another component right afterwards sees it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager", Context.MODE_PRIVATE);

        if (null != prefs) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (null != prefsEditor) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }


    /**
     * Sends the current status field as the reason, so callers call setStatus before this; a null
     * filename or id leaves that extra out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.STATUS", status.name());

        if (null != filename) {
            intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }


    /**
     * These queries read shared preferences rather than the field, so any component with a
     * ContextWrapper can use them without a service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (PlaylistStatus.EXPANDING == getStatus(contextWrapper));
    }


    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }


    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // Storage is marked CANCELLED only when the status is not SAVING, so a save in progress
        // keeps running.
        if ((PlaylistStatus.SAVING != status) && (null != storage) && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistStorage.StoreState.CANCELLED;
        }
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, one queued intent at a time; a null intent is ignored.
        if (null != intent) {
            final String action = intent.getAction();

            if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed before the filename is checked, so observers see the
                // request as soon as it is handled.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, i.e. 24 hours.
                final long maxAge = intent.getLongExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((null == filename) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Checked after the load, so a CANCEL that arrived meanwhile wins even if a
                    // playlist was read, and currentPlaylist stays unchanged. An expander
                    // cancelled during an earlier expansion by this instance also makes the load
                    // count as cancelled.
                    if (cancelled || ((null != storage) && storage.isCancelled()) || ((null != expander) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != loadedPlaylist) {
                        // ... and send a broadcast:
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so
                        // receivers calling getCurrentPlaylist see the loaded one.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Builds an expanded playlist from string array resources and broadcasts it,
                // optionally saving it afterwards.

                boolean saveAfter = false;

                // Reading the static field once keeps the source fixed even if a client calls
                // setCurrentPlaylist during the expansion.
                final Playlist sourcePlaylist = currentPlaylist;

                if (null != sourcePlaylist) {
                    final String sourcePlaylistId = sourcePlaylist.id;// may be null!
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME");

                    // A null filename still passes this test, since "".equals(null) is false;
                    // saving is then attempted and savePlaylist reports ERROR_SAVING.
                    if (!("".equals(filename)) && intent.getBooleanExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfter = true;
                    }
                    Playlist expandedPlaylist = null;

                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (null != sourcePlaylist) {
                        final Resources res = getResources();

                        if (null != res) {
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

                            if (null != expander) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descs = res.getStringArray(descsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The new builder keeps the source id and name and copies its
                                // description, genre, author and artwork.
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.description = sourcePlaylist.description;
                                builder.genre = sourcePlaylist.genre;
                                builder.author = sourcePlaylist.author;
                                builder.artwork = sourcePlaylist.artwork;
                                // The four arrays are handed to addTracks together, one entry per
                                // track type, title, description and file.
                                expandedPlaylist = builder.addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING, not ERROR_EXPANDING.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (null == expandedPlaylist) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        // ... and send a broadcast:
                        setStatus(PlaylistStatus.EXPANDED);

                        if (null != expandedPlaylist) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after PLAYLIST_EXPANDED is sent, so status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfter) savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // EXPAND needs a current playlist as its source; without one the error
                    // broadcast has neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
                // missing.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }


    /*
     * Handles CANCEL right away, since onHandleIntent processes queued intents one after another.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as each intent arrives, before it is queued for onHandleIntent.
        if (null != intent) {
            final String action = intent.getAction();

            if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (null != storage) {
                    storage.state = Playlist.PlaylistStorage.StoreState.CANCELLED; // cancel storage!
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for work
                // still running or pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass and later reaches the empty CANCEL
        // branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
