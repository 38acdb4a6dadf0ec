/*
 * Runs in the background to load, save and expand one playlist shared across the process, and
 * reports each outcome by broadcast. IntentService queues the start intents and hands them one at
 * a time to onHandleIntent on its worker thread, which calls loadPlaylist and savePlaylist. A
 * cancel intent is acted on at once in onStartCommand, which sets flags that the worker checks.
 * The resulting playlist is kept in a static field. Status changes go both to a volatile field and
 * to private shared preferences, so other components can poll them through getStatus and its
 * helpers. ACTION_SAVE writes whatever playlist is current, so a load or expand must have set one
 * first.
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

public class Audio172363_PlaylistManager extends IntentService {
    /**
     * Actions accepted by this service; LOAD, SAVE and EXPAND are processed in order on the worker
     * thread, while CANCEL is intercepted in onStartCommand.
     */
    public static final String ACTION_LOAD =
            "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
            "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.action.CANCEL";

    /**
     * Intent extra keys, shared by incoming requests and outgoing broadcasts; EXTRA_STATUS carries
     * a PlaylistStatus constant name.
     */
    public static final String EXTRA_FILENAME =
            "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
            "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.STATUS";
    /**
     * Broadcast actions; every broadcast is sent with CATEGORY_DEFAULT, so receivers must register
     * for that category.
     */
    public static final String BCAST_PLAYLIST_LOADED =
            "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED =
            "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_SAVED =
            "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BCAST_PLAYLIST_EXPANDED =
            "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_ERROR =
            "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.broadcast.ERROR";
    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms, which still fits in int arithmetic before
     * widening to long.
     */
    public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000*60*60*24;
    /**
     * Static so the playlist outlives each service instance and can be read by other classes in
     * the same process; it is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    private static final String PLAYLIST_PREFS_ID =
            "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager";
    private static final String PLAYLIST_STATUS_PREF_KEY = "STATUS";

    /**
     * Volatile because the worker thread assigns these objects while onStartCommand and onDestroy
     * read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistStorage playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus; broadcasts read it for EXTRA_STATUS and
     * onDestroy reads it to avoid cancelling a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading and, below, as saving too, because an expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string must be a PlaylistStatus
     * constant name, since valueOf accepts nothing else.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PLAYLIST_PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS_PREF_KEY)) {
            playlistStatus =
                    PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * commit() writes synchronously, so a getStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_PREF_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    public Audio172363_PlaylistManager() {
        super("Audio172363_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set before validation so that pollers see LOADING straight away.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist returns null when the file is stale, missing, failed or
                    // cancelled, and it has already recorded which of these happened in status.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel may have arrived while the file was being read, so the service flag
                    // and both helper objects are checked before reporting any result.
                    if (!cancelled
                            && (playlistStorage == null || !playlistStorage.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist == null) {
                            Intent bcast = new Intent();
                            bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers tell a stale file from a missing or unreadable one by this
                            // status name.
                            bcast.putExtra(EXTRA_STATUS, status.name());
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bcast);
                        } else {
                            if (playlist != null) {
                                Intent bcast = new Intent();
                                bcast.setAction(BCAST_PLAYLIST_LOADED);
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is set before the broadcast, so a receiver
                                // that calls getCurrentPlaylist already gets the new one.
                                setCurrentPlaylist(playlist);
                                bcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(bcast);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the playlist held in the static field; if none has been loaded or expanded
                // yet, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String filename = "";
                String playlistId = "";
                // Expansion builds a new playlist from the current one's metadata plus tracks
                // taken from four string-array resources.
                Playlist orgPlaylist = currentPlaylist;
                if (orgPlaylist != null) {
                    playlistId = orgPlaylist.id;
                    // The caller must pass all four array resource ids; the default of 0 is not a
                    // valid resource id, and getStringArray fails on it.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs both a filename that is not empty and the flag set
                    // to true; savePlaylist still rejects a null filename.
                    boolean save =
                            !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, orgPlaylist.id);
                        return;
                    } else if (orgPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(orgPlaylist.id, orgPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // A local reference is used so the build still works on the same
                                // object even though the volatile field could change.
                                Playlist.PlaylistBuilder expander = playlistExpander;
                                expander.description = orgPlaylist.description;
                                expander.genre = orgPlaylist.genre;
                                expander.author = orgPlaylist.author;
                                expander.artwork = orgPlaylist.artwork;
                                // The new playlist keeps the original id and name, so
                                // EXTRA_PLAYLIST_ID in the broadcast matches the one before
                                // expansion.
                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation wins even when build already returned a playlist, so a
                    // cancelled expansion never replaces the current playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(BCAST_PLAYLIST_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(bcast);
                        }
                        // The expanded broadcast is sent before saving, so receivers can use the
                        // new playlist while it is still being written.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistStorage.StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // After stopSelf, onDestroy cancels any storage or expander that is still pending
                // or running.
                stopSelf();
            }
        }
        // The super call still queues the intent, including CANCEL, which then reaches the empty
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A storage in use while status is SAVING is left running, so destroying the service does
        // not cut off a save in progress.
        if (status != PlaylistStatus.SAVING && playlistStorage != null
                && (playlistStorage.isPending() || playlistStorage.isRunning())) {
            playlistStorage.state = Playlist.PlaylistStorage.StoreState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so a cancel from onStartCommand or onDestroy can reach this storage
        // while open or readPlaylist runs.
        playlistStorage = new Playlist.PlaylistStorage();
        if (playlistStorage != null) {
            try {
                // The time is taken before open, so the time the file takes to open is not counted
                // toward its age.
                long currentTime = System.currentTimeMillis();
                playlistStorage.open(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long age = currentTime - playlistStorage.timestamp;
                    // A non-positive max age disables the staleness check
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStorage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename all skip saving and fall through
        // to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced so the cancel paths reach the storage currently in use.
            playlistStorage = new Playlist.PlaylistStorage(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bcast = new Intent();
                bcast.setAction(BCAST_PLAYLIST_SAVED);
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(bcast);
                // The return skips the error reporting below; only an IOException or invalid
                // arguments reach it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The current status is always included, while filename and playlist id are added only when
     * they are known, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(BCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(bcast);
    }
}
