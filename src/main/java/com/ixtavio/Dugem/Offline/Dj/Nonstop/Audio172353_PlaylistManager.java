/*
 * Runs playlist work on the IntentService worker thread, where each intent's action picks one job:
 * expanding the current playlist with track data from string-array resources, loading a playlist
 * from a file, or saving the current one to a file. Each step records a PlaylistStatus both in a
 * volatile field and under the "STATUS" key in private SharedPreferences, so other components can
 * poll it through readStatus and the is... helpers without holding the service. Outcomes go out as
 * broadcasts whose action is PKGNAME plus a suffix, with the status name, file name or playlist id
 * as extras. A loaded or expanded playlist replaces the process-wide static currentPlaylist. A
 * CANCEL intent is acted on in onStartCommand on the main thread, so it can flag and stop storage
 * or builder work while the worker thread is still busy with an earlier intent.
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
 * Saves and loads a playlist to/from storage.
 * When expanding a playlist (e.g. loading titles, etc, from resources), can also save the
 * expanded playlist to storage.
 */
public class Audio172353_PlaylistManager extends IntentService {

    public static final String ACTION_CANCEL
            = "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172353.PlaylistManager.action.CANCEL";

    public static final String ACTION_EXPAND
            = "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172353.PlaylistManager.action.EXPAND";

    public static final String ACTION_LOAD
            = "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172353.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE
            = "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172353.PlaylistManager.action.SAVE";

    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_FILENAME
            = "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILES_RES_ID
            = "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID
            = "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS
            = "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.STATUS";

    public static final String EXTRA_TITLES_RES_ID
            = "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String PKGNAME
            = "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172353.PlaylistManager";

    /**
     * Shared by every instance in the process: EXPAND reads it as the source playlist, a
     * successful LOAD or EXPAND replaces it, and SAVE writes whatever it holds at that moment.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing in this class clears it once set.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because onStartCommand and onDestroy call cancel on it from the main thread while
     * the worker thread builds with it.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Replaced with a new instance by each loadPlaylist or savePlaylist call, so a cancel from the
     * main thread reaches the store currently in use.
     */
    private volatile Playlist.PlaylistStorage storage;

    /**
     * Mirrors the last value persisted by setStatus; broadcastError and the NOT_LOADED broadcast
     * read it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value, not the field, so callers outside the service see the last status
     * even after it is destroyed. A missing key gives UNKNOWN; a stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs
                = ctxWrapper.getSharedPreferences(PKGNAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist currPlaylist) {
        currentPlaylist = currPlaylist;
    }

    public Audio172353_PlaylistManager() {
        super("Audio172353_PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding, because an expand request can end with a
     * save of the new playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus playlistStatus = readStatus(ctxWrapper);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus playlistStatus = readStatus(ctxWrapper);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is running or pending is marked cancelled unless the status is SAVING, so a
        // save under way is not interrupted by destruction; a running or pending builder is always
        // cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistStorage.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcastIntent;
            Resources res;
            final String saveFileName;
            String[] descriptions;
            String[] files;
            Playlist newPlaylist = null;
            Playlist oldPlaylist;
            String[] titles;
            String[] trackTypes;
            if (Audio172353_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // Set before the current playlist is checked, so pollers see EXPANDING even for a
                // request that then fails at once.
                setStatus(PlaylistStatus.EXPANDING);
                oldPlaylist = currentPlaylist;
                boolean saveAfterExpanding = false;
                if (oldPlaylist != null) {
                    // A missing extra gives resource id 0, and getStringArray on an id that does
                    // not exist throws Resources.NotFoundException, which nothing here catches.
                    final int filesResId = intent.getIntExtra(
                            Audio172353_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            Audio172353_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            Audio172353_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            Audio172353_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveFileName =
                            intent.getStringExtra(Audio172353_PlaylistManager.EXTRA_FILENAME);
                    // Saving needs both the extra set to true and a name other than the empty
                    // string. A null name passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    saveAfterExpanding
                            = !"".equals(saveFileName)
                            && intent.getBooleanExtra(
                            Audio172353_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancellation is checked once before building; a cancel arriving during the
                    // build reaches the builder through expander.cancel and is caught by the
                    // isCancelled test after it.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        res = getResources();
                        if (res != null) {
                            // The new builder takes the old playlist's id and name, and the
                            // metadata below is copied over; the tracks come only from the four
                            // resource arrays, which addTracks receives in parallel.
                            expander = new Playlist.PlaylistBuilder(
                                    oldPlaylist.id,
                                    oldPlaylist.name
                            );
                            if (expander != null) {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.genre = oldPlaylist.genre;
                                expander.author = oldPlaylist.author;
                                expander.artwork = oldPlaylist.artwork;
                                newPlaylist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    }
                    // A cancelled builder wins even when build returned a playlist; otherwise a
                    // null playlist means expansion failed.
                    if (expander == null || !expander.isCancelled()) {
                        if (newPlaylist != null) {

                            setStatus(PlaylistStatus.EXPANDED);

                            if (newPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        Audio172353_PlaylistManager.PKGNAME
                                                + ".broadcast.PLAYLIST_EXPANDED"
                                );
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static is replaced before the broadcast goes out, so a
                                // receiver calling getCurrentPlaylist sees the expanded playlist.
                                currentPlaylist = newPlaylist;

                                broadcastIntent.putExtra(
                                        Audio172353_PlaylistManager.EXTRA_PLAYLIST_ID,
                                        newPlaylist.id
                                );
                                sendBroadcast(broadcastIntent);
                            }

                            // The save runs on this worker thread after the EXPANDED broadcast, so
                            // the status moves on from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, saveFileName);
                            }

                        } else {

                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, oldPlaylist.id);
                        }
                    } else {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, oldPlaylist.id);
                    }
                } else {
                    // With no current playlist there is nothing to expand; the error broadcast
                    // carries neither a file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio172353_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(
                        Audio172353_PlaylistManager.EXTRA_FILENAME
                );
                // A value of 0 or below turns off the age check in loadPlaylist, so any stored
                // playlist counts as fresh.
                final long maxAgeMillisecs = intent.getLongExtra(
                        Audio172353_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        86400000L // one day
                );
                // A null or empty name ends in ERROR_LOADING without opening storage.
                if (fileName != null && !"".equals(fileName)) {
                    newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Any of the three cancel sources turns the result into CANCELLED_LOADING,
                    // even when a playlist was read successfully.
                    if (!cancelled
                            && (storage == null || !storage.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        Audio172353_PlaylistManager.PKGNAME
                                                + ".broadcast.PLAYLIST_LOADED"
                                );
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before broadcasting, as in the expand path, so
                                // receivers read the loaded playlist.
                                currentPlaylist = newPlaylist;

                                broadcastIntent.putExtra(
                                        Audio172353_PlaylistManager.EXTRA_FILENAME,
                                        fileName
                                );
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // loadPlaylist returned nothing. The status extra tells receivers why:
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    Audio172353_PlaylistManager.PKGNAME
                                            + ".broadcast.PLAYLIST_NOT_LOADED"
                            );
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    Audio172353_PlaylistManager.EXTRA_STATUS,
                                    status.name()
                            );
                            broadcastIntent.putExtra(
                                    Audio172353_PlaylistManager.EXTRA_FILENAME,
                                    fileName
                            );
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (Audio172353_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist or a missing file name
                // ends in ERROR_SAVING and an ERROR broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(Audio172353_PlaylistManager.EXTRA_FILENAME)
                );
            } else if (Audio172353_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for each intent before super queues it for
        // onHandleIntent, which lets a CANCEL take effect while earlier work is still running. The
        // CANCEL intent is still queued afterwards and does nothing when handled.
        if (intent != null
                && Audio172353_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistStorage.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status extra is the field's value at call time, so each caller sets the error or cancel
     * status first; the file name and id extras are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio172353_PlaylistManager.PKGNAME + ".broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio172353_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(Audio172353_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio172353_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Leaves one of STALE, FRESH, NOT_FOUND or ERROR_LOADING in status and returns a playlist only
     * for FRESH. If the store was cancelled without failing, the status stays LOADING and null is
     * returned, and onHandleIntent's cancel check then decides the outcome.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
        Playlist result = null;
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // The time is taken before opening, so the time spent opening does not count
                // toward the age.
                final long nowMillisecs = System.currentTimeMillis();
                storage.open(this, fileName);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    final long ageMillisecs = nowMillisecs - storage.timestamp;
                    // With the one-day default of 86400000, a timestamp 90000000 ms old gives an
                    // age above the limit and so STALE. A timestamp in the future gives a negative
                    // age, which is also STALE.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Success sets SAVED and sends PLAYLIST_SAVED with the file name. A null playlist, a null or
     * empty name, or an IOException from save leaves saved false, which sets ERROR_SAVING and
     * sends an ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        Audio172353_PlaylistManager.PKGNAME + ".broadcast.PLAYLIST_SAVED"
                );
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        Audio172353_PlaylistManager.EXTRA_FILENAME,
                        fileName
                );
                sendBroadcast(broadcastIntent);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit writes synchronously on this worker thread, so once setStatus returns, readStatus in
     * another component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PKGNAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
}
