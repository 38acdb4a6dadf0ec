/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued LOAD,
 * EXPAND or SAVE intent at a time, while CANCEL is caught earlier on the main thread. Every step
 * goes through setStatus, which keeps the status in a field and in SharedPreferences, so the
 * static helpers can report progress to other components through a ContextWrapper. LOAD and EXPAND
 * replace the static currentPlaylist, which EXPAND and SAVE then read, so those two need an
 * earlier LOAD or setCurrentPlaylist. Outcomes are sent as broadcasts in the default category,
 * with filename, status or playlist id extras.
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

public class Audio172359_PlaylistManager extends IntentService
{
    /**
     * SharedPreferences file written by setStatus and read by getStoredStatus; both use the key
     * "STATUS".
     */
    static final String PREFS_FILENAME                  = "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager";

    /**
     * Static, so it outlives each service instance and is visible in the same process through
     * getCurrentPlaylist.
     */
    static private Playlist currentPlaylist             = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read this to flag a
     * store that onHandleIntent is using on the worker thread.
     */
    private volatile Playlist.PlaylistStorage playlistStore           = null;
    private volatile Playlist.PlaylistBuilder playlistBuilder        = null;
    /**
     * Set only by a CANCEL intent; LOAD and EXPAND check it and report CANCELLED_LOADING or
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled                  = false;
    /**
     * Holds the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send it as their STATUS extra.
     */
    private volatile PlaylistStatus status              = PlaylistStatus.UNKNOWN; 

    public Audio172359_PlaylistManager()
    {
        super("Audio172359_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the store opens without cancel or failure and its timestamp is
     * within the age limit; otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING
     * as the status. A maxAge of zero or less turns off the age check. Example: maxAge 86,400,000
     * and a timestamp 90,000,000 ms old gives STALE; a timestamp in the future gives a negative
     * age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
    {
        Playlist playlist = null;

        // Kept in the field, not a local, so a CANCEL or onDestroy can flag this store while open
        // or readPlaylist runs.
        playlistStore = new Playlist.PlaylistStorage();

        if (playlistStore != null)
        {
            try
            {
                // Taken before open, so time spent opening does not count toward the playlist's
                // age.
                long currentTime = System.currentTimeMillis();
                playlistStore.open(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    long ageInMilliseconds = currentTime - playlistStore.timestamp;
                    if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds))
                    {
                        // Stored playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistStore.readPlaylist(this);
                        // Set only after readPlaylist returns; if it throws IOException the catch
                        // sets ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistStore.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                // No stored playlist exists
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component and after the
     * service has stopped; returns UNKNOWN when no status has been stored.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistInfoStore = ctx.getSharedPreferences(Audio172359_PlaylistManager.PREFS_FILENAME, Context.MODE_PRIVATE);
        if (playlistInfoStore != null
                && playlistInfoStore.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(playlistInfoStore.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename, ending in SAVED and a
     * PLAYLIST_SAVED broadcast and returning early. A missing argument or an IOException falls
     * through to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStorage(playlist);
            if (playlistStore == null)
            {
                return;
            }

            try
            {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME",
                                filename);
                sendBroadcast(intent);

                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the status is written before this returns and a following
     * getStoredStatus call sees it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences playlistInfoStore = getSharedPreferences(Audio172359_PlaylistManager.PREFS_FILENAME, Context.MODE_PRIVATE);
        if (playlistInfoStore != null)
        {
            SharedPreferences.Editor editor = playlistInfoStore.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the status first; every shown
     * caller does. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.STATUS",
                        status.name());
        if (filename != null)
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME",
                        filename);
        if (playlistId != null)
        {
            intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.PLAYLIST_ID",
                            playlistId);
        }

        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return (getStoredStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * True only while the latest persisted status is LOADING or EXPANDING; any later setStatus,
     * such as FRESH or EXPANDED, makes it false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStoredStatus(ctx);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * SAVING is written both by the SAVE action and by savePlaylist, and EXPAND can lead into a
     * save, so both statuses are checked.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStoredStatus(ctx);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A store is not flagged cancelled while the status is SAVING, so only a load in progress
        // is flagged here; an active builder is cancelled either way.
        if (status != PlaylistStatus.SAVING
            && playlistStore != null
            && (playlistStore.isPending() || playlistStore.isRunning()))
        {
            playlistStore.state = Playlist.PlaylistStorage.StoreState.CANCELLED;
        }
        if (playlistBuilder != null
            && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
        {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename                 = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME");
                // 3,600,000 times 24 is 86,400,000 ms, one day, which still fits in an int before
                // widening to long.
                final long PLAYLIST_AGED_MILLISECS      = 3600000 * 24; // 3600000 = 1 hour
                long maxAgeInMilliseconds               = intent.getLongExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                                              PLAYLIST_AGED_MILLISECS);

                // A missing or empty filename fails at once; with a null filename the error
                // broadcast carries no FILENAME extra.
                if (playlistFilename == null || "".equals(playlistFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else
                {
                    Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeInMilliseconds);
                    // Checked after loading, so a playlist read just before a CANCEL arrived is
                    // discarded. A builder cancelled by an earlier EXPAND in the same instance
                    // also marks this load cancelled.
                    if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent playlistLoadedIntent = new Intent();

                            if (loadedPlaylist != null)
                            {
                                playlistLoadedIntent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = loadedPlaylist;
                                playlistLoadedIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME",
                                                              playlistFilename);
                                sendBroadcast(playlistLoadedIntent);
                            }
                        }
                        else
                        {
                            Intent playlistLoadAttemptFailedIntent = new Intent();
                            playlistLoadAttemptFailedIntent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistLoadAttemptFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers tell why nothing loaded from this extra, for example
                            // STALE, NOT_FOUND or ERROR_LOADING, or FRESH when readPlaylist
                            // returned null.
                            playlistLoadAttemptFailedIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.STATUS",
                                                                     status.name());
                            playlistLoadAttemptFailedIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME",
                                                                     playlistFilename);

                            sendBroadcast(playlistLoadAttemptFailedIntent);
                        }
                    }
                }
            }
            else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.action.EXPAND".equals(action))
            {
                // Builds a new playlist from four string-array resources named by the extras,
                // keeping the current playlist's id, name, description, genre, author and artwork.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand           = currentPlaylist;
                if (playlistToExpand != null)
                {
                    Playlist expandedPlaylist           = null;
                    String currentPlaylistId            = playlistToExpand.id;
                    int titlesArrayId                   = intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TITLES_RES_ID",
                                                                             0);
                    int filenamesArrayId                = intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILES_RES_ID",
                                                                             0);
                    int descriptionsArrayId             = intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                                             0);
                    int trackTypesArrayId               = intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                                             0);
                    String filename                     = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME");
                    // Saves only when the filename is not empty and SAVE_AFTER_EXPANDING is true.
                    // A null filename still reads the flag, because "".equals(null) is false, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveExpandedPlaylist        = ("".equals(filename)) ?
                                                              false :
                                                              intent.getBooleanExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                                     false);
                    String[] titles;
                    String[] filenames;
                    String[] descriptions;
                    String[] trackTypes;
                    Resources res;

                    // Checked before any resources are read, so a cancel received before this
                    // point returns without building.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null
                             && (res = getResources()) != null)
                    {
                        playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id,
                                                                             playlistToExpand.name);
                        if (playlistBuilder != null)
                        {
                            titles = res.getStringArray(titlesArrayId);
                            filenames = res.getStringArray(filenamesArrayId);
                            descriptions = res.getStringArray(descriptionsArrayId);
                            trackTypes = res.getStringArray(trackTypesArrayId);
                            playlistBuilder.description = playlistToExpand.description;
                            playlistBuilder.genre = playlistToExpand.genre;
                            playlistBuilder.author = playlistToExpand.author;
                            playlistBuilder.artwork = playlistToExpand.artwork;
                            // The arrays are passed as filenames, titles, descriptions,
                            // trackTypes, which is not the order they were read in.
                            expandedPlaylist = playlistBuilder.addTracks(filenames, titles, descriptions,
                                                      trackTypes).build();
                        }
                    }

                    // A cancelled builder wins over any playlist it may have returned.
                    if (playlistBuilder != null
                        && playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent playlistExpandedIntent = new Intent();

                        if (expandedPlaylist != null)
                        {
                            playlistExpandedIntent.setAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // PLAYLIST_EXPANDED goes out before any save, so the status then moves
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.PLAYLIST_ID",
                                                            expandedPlaylist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }

                        if (saveExpandedPlaylist)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.action.SAVE".equals(action))
            {
                // If no playlist is current, savePlaylist replaces this status with ERROR_SAVING
                // and broadcasts the error.
                setStatus(PlaylistStatus.SAVING);
                String filename                     = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.action.CANCEL".equals(action))
            {
                // Nothing to do here - handled in onStartCommand() method
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                // Stop playlist loading or saving
                if (playlistStore != null)
                {
                    playlistStore.state = Playlist.PlaylistStorage.StoreState.CANCELLED;
                }
    
                // Stop playlist expanding
                if (playlistBuilder != null)
                {
                    playlistBuilder.cancel();
                }
    
                // Stop IntentService
                stopSelf();
            }
        }

        // CANCEL is passed on as well, so it is also queued and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
