/*
 * Runs an audio playlist screen that binds to a playback service and mirrors its state in a seek
 * bar, time labels, play and pause buttons and shuffle and repeat indicators. The playlist is
 * built from resource arrays, or, when those arrays make it expandable, it is loaded or expanded
 * by a playlist manager service whose results come back as broadcasts to PlaylistManagerReceiver
 * and are then attached to the audio service. Playback commands leave as service start intents,
 * and state changes return as broadcasts that AudioServiceReceiver handles only while the service
 * is playing this screen's playlist. Shuffle and repeat modes persist in named shared preferences,
 * while the list scroll row and current index go to the activity's own preferences. Setting a
 * track as ringtone, notification or alarm passes first through the system write-settings screen,
 * then the storage permission, before the ringtone service is started. Binding and receiver
 * registration happen in onStart and are undone in onStop.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity for one playlist screen; it is its own click listener for the player controls and the
 * adapter's row-click and context-menu listener, so every row action, control tap and menu choice
 * ends in methods of this class that share the playlist, the bound services and the cached views
 * below.
 */
public class Audio172363 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Preferences key for the playlist's current index, written by savePlaylistState alongside the
     * player state and the scroll row.
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Bundle key for the item whose info was being fetched, so the fetch can be started again
     * after the activity is recreated.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Bundle key for lastBadUrl, saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    /**
     * Activity-preferences key for the first completely visible row; savePlaylistState writes it
     * and refreshPlaylistView scrolls back to it.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Activity-preferences key for the name of the playlist's player state enum.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    /**
     * Id given to every playlist this screen builds; onPrepareDialog also uses it as the asset
     * folder when no playlist has arrived yet.
     */
    private static final String PLAYLIST_ID = "Audio172363/playlist_645693_568430_172363";
    /**
     * File name the playlist manager is asked to load from and save to.
     */
    private static final String PLAYLIST_NAME = "Audio172363_playlist.json";
    /**
     * Name of the shared preferences that hold the shuffle and repeat choices read by
     * loadShuffleMode and loadRepeatMode.
     */
    private static final String PREFERENCES_NAME = "com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioActivity";
    private static final String PREF_REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Key under which the name of the ShuffleMode enum is stored, despite the key text.
     */
    private static final String PREF_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static boolean isFirstLaunch = true;
    /**
     * Static, so one instance serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    /**
     * Background colour for the music controls, set when the toolbar colour swatch arrives.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle; it is saved across recreation and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Bound playback service; set on connection and cleared in onDestroy, so nearly every method
     * checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null only while registered: onStart registers when null and
     * onStop unregisters and nulls it, which keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean isCacheBound;
    private AudioCacheService mCacheService;
    private SetRingtoneReceiver mRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background task that reconciles cache records with the player; onStop cancels it.
     */
    private Audio172363.CacheStateTask cacheStateTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and applied again
     * after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog shows; showTrackInfo fills them,
     * onPrepareDialog hides each section whose string is null or empty, and all of them survive
     * recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending, which onCreate uses to
     * avoid reloading the playlist and onSaveInstanceState saves.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL for which no metadata fetch is made; volatile so a write from another thread is seen by
     * the main thread. isNotLastBadUrl compares against it.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources make the playlist expandable, so it comes from the playlist
     * manager; this gates loading, saving on stop and the refresh action.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, the first track is started once both the playlist and the service are available;
     * onCreate clears it.
     */
    private boolean pendingPlaylistRefresh;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    /**
     * Layout manager kept so savePlaylistState can read the first fully visible row and
     * refreshPlaylistView can scroll to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item that hosts the progress spinner; null until the options menu is created or
     * when the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was requested before the menu existed, so onCreateOptionsMenu can
     * show it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; its OK and cancel handlers clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist; it can be a different instance from the service's even when isSameAs
     * holds, which is why several methods compare the two before acting.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistHelper pendingTask;
    /**
     * These view fields are looked up lazily and re-found when null; onStop nulls the seek bar and
     * title view so stale views from a finished session are not reused.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null by playTrackAt and onStop so the next updateSeekBar reads the now-playing text
     * from the service again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, -1 until onCreate resolves it; used as the fallback share text.
     */
    int appNameResId = -1;
    /**
     * Pending ringtone request code (1, 2 or 3) and track index, -1 meaning none; they carry the
     * request across the rationale dialog, the system settings screen and the permission result,
     * and are reset once the request ends.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackId = -1;
    /**
     * Default play mode, replaced in onStart by the stored podcast preference.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reused toast, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Tints for the controls: activeColor for buttons, labels and switched-on indicators,
     * inactiveColor for switched-off indicators; applyThemeColors replaces both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * isServiceBound becomes true on connection; isBinding is set when bindService is issued and
     * stays set until onStop unbinds, so it tells onStop whether an unbind is needed.
     */
    private boolean isServiceBound = false;
    private boolean isBinding = false;
    /**
     * Switches for the context-menu and share entries; each is checked both when the menu is built
     * and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink; flipped on every blink tick.
     */
    private boolean blinkOn = false;
    /**
     * Handler created with the activity, so posted work runs on the main thread that constructs
     * it; showTrackInfo and the info fetch errors post through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Connection for the playback service; on connect it stores the service, refreshes the seek
     * bar, restarts the pause blink, reconciles playlists and redraws the shuffle and repeat
     * indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries the service object; it is read and cast here.
            Audio172363.this.audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            Audio172363.this.isServiceBound = true;
            // Runs after audioService is assigned, since updateSeekBar reads the service to enable
            // the bar and draw position and duration.
            Audio172363.this.updateSeekBar();
            if (Audio172363.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio172363.this.blinkRunnable != null) {
                Audio172363.this.blinkRunnable.start();
            }
            // Playlist reconciliation: if the service holds a non-empty list that isSameAs ours,
            // its instance is adopted so the current index and state match what is playing; if it
            // holds none or an empty one, ours is handed over; if it holds a different non-empty
            // list, it is left alone and the controls here stay disabled.
            if (Audio172363.this.playlist != null && Audio172363.this.audioService != null) {
                Playlist currentPlaylist = Audio172363.this.audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (Audio172363.this.playlist.isSameAs(currentPlaylist)) {
                        Audio172363.this.playlist = currentPlaylist;
                        // Each hand-over resets the service's error count and turns auto-play off,
                        // so attaching a list does not by itself start playback.
                        Audio172363.this.audioService.errorCount = 0;
                        Audio172363.this.audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio172363.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    Audio172363.this.audioService.setPlaylist(Audio172363.this.playlist);
                    Audio172363.this.audioService.errorCount = 0;
                    Audio172363.this.audioService.setAutoPlay(false);
                }
                // A refresh requested before the service connected now starts the first track, and
                // the flag is cleared so it happens once.
                if (Audio172363.this.pendingPlaylistRefresh) {
                    Audio172363.this.playTrackAt(0);
                    Audio172363.this.pendingPlaylistRefresh = false;
                }
            }
            // Indicators come from the stored preferences rather than from the service, so they
            // match what the menus show.
            Audio172363.this.updateShuffleIndicator(Audio172363.this.loadShuffleMode());
            Audio172363.this.updateRepeatIndicator(Audio172363.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio172363.this.isServiceBound = false;
        }
    };
    /**
     * Connection for the cache service; on connect it switches the service to this screen's cache
     * file, and on disconnect it drops the pending cache task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio172363.this.mCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            Audio172363.this.isCacheBound = true;
            Audio172363.this.mCacheService.switchCache("Audio172363_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio172363.this.isCacheBound = false;
            Audio172363.this.pendingTask = null;
        }
    };
    // Toggles the current time label on and off while playback is paused
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio172363.this.currentTimeView != null) {
                if (Audio172363.this.blinkOn) {
                    Audio172363.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio172363.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio172363.this.blinkOn = !Audio172363.this.blinkOn;
            }
        }
    });
    /**
     * Progress loop: each run copies the service position to the seek bar and label, then reposts
     * itself one second later while playing; once playback is not playing it stops, and
     * updateSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio172363.this.audioService == null) {
                return;
            }
            if (Audio172363.this.seekBar == null) {
                return;
            }
            int position = Audio172363.this.audioService.getPosition();
            // A position of -1 means the service has none yet, so the label shows "0:00" instead
            // of formatting it.
            if (position != -1) {
                Audio172363.this.seekBar.setProgress(position);
                Audio172363.this.setCurrentTimeText(TimeFormatter.format(position));
            } else {
                Audio172363.this.seekBar.setProgress(position);
                Audio172363.this.setCurrentTimeText("0:00");
            }
            if (Audio172363.this.audioService.isPlaying()) {
                Audio172363.this.seekBar.postDelayed(Audio172363.this.progressRunnable, 1000L);
            }
        }
    };

    /**
     * Background pass that brings each cache record into line with the playlist and player; it
     * returns whether any record changed, and onPostExecute then redraws the list. The activity
     * field must be set before execute, since every step reads it.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
        Audio172363 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // result is false.
            if (this.activity.playlist == null || this.activity.mCacheService == null) {
                changed = false;
            } else {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean shouldResumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service plays a different list, currentItem is only compared inside
                    // conditions that also require isSamePlaylist, so no entry counts as playing.
                    boolean isSamePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every pass, so a cancel from onStop ends the loop
                    // at the next item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameTrack(currentItem);
                            if (this.activity.mCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.mCacheService.getItem(uri);
                                // The saved flag is cleared unless the cache is enabled and the
                                // cached file really exists.
                                if (cacheItem.saved && !(cacheEnabled && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.mCacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, entries still QUEUED are queued again if
                                // downloadable and not live. Otherwise an entry marked PLAYING or
                                // STREAMING that is not the service's current track is reset to
                                // STOPPED; for example, after the service moved from track 2 to
                                // track 5, track 2's stale PLAYING mark is cleared.
                                if (shouldResumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        this.activity.mCacheService.queueDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isPlayingItem)) {
                                    this.activity.mCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets its status from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // change when stopped.
                            if (isSamePlaylist && isPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.mCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.mCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.mCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the saved flags can be checked, since no item can be
                    // playing.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.mCacheService.contains(uri) && this.activity.mCacheService.getItem(uri).saved && !(cacheEnabled && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.mCacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only when the pass finished uncancelled, changed something and
            // the view still exists.
            if (isCancelled() || !changed.booleanValue() || this.activity.recyclerView == null) {
                return;
            }
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets activeColor and inactiveColor and tints the controls with them: buttons, title and time
     * labels take the active colour, shuffle and repeat the inactive one until their update
     * methods run. A color of -1 means take it from the toolbar theme; inactiveColor is a dimmed
     * version from that theme, or equal to activeColor when the theme attribute is absent.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                this.activeColor = ThemeUtils.toColor(ThemeUtils.resolveStyle(this, toolbarThemeRes));
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveStyle(this, toolbarThemeRes), this.activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Hands a playlist to the service while keeping its place. If the service holds the very
     * instance in this.playlist, only the state is copied; if it holds a list that is not
     * isSameAs, the service is left untouched; otherwise the current index is carried over before
     * the list is handed over.
     */
    private void attachPlaylistToService(Playlist playlist) {
        int itemIndex;
        if (this.audioService == null || playlist == null) {
            return;
        }
        Playlist currentPlaylist = this.audioService.getPlaylist();
        if (currentPlaylist != null) {
            if (!currentPlaylist.isSameInstance(this.playlist)) {
                if (!currentPlaylist.isSameAs(playlist)) {
                    return;
                }
                int currentIndex = currentPlaylist.getCurrentIndex();
                // If the service playlist's own index does not point the new playlist at the
                // service's current item, the item is looked up in the new playlist, first as an
                // object, then by URL.
                if (currentIndex == -1 || !AudioItem.areSameTrack(playlist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        itemIndex = playlist.indexOf(currentItem);
                        if (itemIndex == -1) {
                            itemIndex = playlist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        itemIndex = -1;
                    }
                } else {
                    itemIndex = currentIndex;
                }
                // An index of -1 from a failed lookup is rejected by isValidIndex, so the playlist
                // keeps its own index.
                if (playlist.isValidIndex(itemIndex)) {
                    playlist.setCurrentIndex(itemIndex);
                }
            }
            // The service's playback state is copied onto the new list so it reflects whether it
            // is playing or paused.
            playlist.playerState = this.audioService.getState();
        }
        this.audioService.setPlaylist(playlist);
        this.audioService.errorCount = 0;
    }

    /**
     * Builds the share text for a track: title with artist, album and year in brackets, then the
     * URL when the item shows it; a track with no title uses its URL alone.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Example: title "Intro", artist "DJ", album "Live", no year gives "Intro (DJ, Live)"; if
        // showsUrl is true the uri follows after a space. The result is always passed through the
        // listening_to format string.
        String text;
        String artist;
        String album;
        String year;
        String trackText = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text == null || text.length() <= 0) {
                trackText = (audioItem.uri == null || audioItem.uri.length() <= 0) ? "" : audioItem.uri;
            } else {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                trackText = audioItem.showsUrl() ? (text.length() > 0 ? text + " " : text) + audioItem.uri : text;
            }
        }
        return getString(R.string.listening_to, new Object[]{trackText});
    }

    /**
     * Gates the ringtone flow: when this is false, onContextItemSelected sends the user to the
     * write-settings screen before the storage step.
     */
    private boolean canWriteSettings() {
        // Before Android M writing system settings needs no runtime grant.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A template
     * carrying the id, expand mode, stored modes and this class name is placed in the manager's
     * static slot before the start intent goes out; the result returns as PLAYLIST_EXPANDED or an
     * ERROR broadcast, and the spinner shown here is hidden by either.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio172363_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = PLAYLIST_ID;
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.className = getClass().getName();
        // The same static slot is read back by PlaylistManagerReceiver through getCurrentPlaylist,
        // so it must be filled before startService.
        Audio172363_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio172363_track_files);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio172363_track_titles);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio172363_track_descriptions);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio172363_track_types);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Maps a RingtoneManager type (ringtone, notification or alarm) to its display name; any other
     * value throws.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Decides whether the ringtone option is offered and whether setting a ringtone is refused.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE means none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Clears the pending flag as well as the action view, so a menu created later does not bring
     * the spinner back.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * False when the cache service is unbound or the uri is null or empty; otherwise checks that
     * the cache's file path exists on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return this.mCacheService != null && uri != null && uri.length() > 0 && new File(this.mCacheService.getFilePath(uri)).exists();
    }

    /**
     * Returns false for a null URL as well as for lastBadUrl, so neither triggers a metadata
     * fetch.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Gate used throughout the screen: controls, receivers and the seek bar act on the service
     * only while it plays a list that isSameAs this screen's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age in
     * milliseconds; onCreate passes 0 while track info is involved and a day otherwise. The answer
     * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.action.LOAD", null, this, Audio172363_PlaylistManager.class);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF. Because valueOf never returns null,
     * the fallback chain below runs only when getSharedPreferences returns null; an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode = sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString(PREF_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PREF_SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Starts playback of the item at index through a service start intent; if the service is not
     * bound yet it is bound with the same intent so the UI attaches when it connects.
     */
    private void playTrackAt(int index) {
        // The index is set before any check, so even without a service the playlist remembers the
        // chosen row; for example tapping row 4 makes 4 current, and a later play button press
        // starts it.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        // The item comes from the adapter; with no adapter, no item or no connected service, only
        // the index change above happens.
        if (audioItem == null || this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.errorCount = 0;
        this.audioService.setAutoPlay(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TRACK_INDEX", index);
        startService(intent);
        // Nulling the title view makes the next updateSeekBar read the new now-playing text.
        this.titleView = null;
        // If the service is not yet bound, binding with the same intent lets the connection
        // callback sync the UI; otherwise the seek bar is refreshed now.
        if (!this.isServiceBound) {
            this.isBinding = true;
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Creates the list adapter on first use and otherwise swaps the playlist into it, scrolls back
     * to the row saved in onPause, and then serves a pending refresh by starting the first track
     * when the service is stopped or paused on another list.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio172363));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(LIST_INDEX_KEY, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingPlaylistRefresh && this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                // The flag is cleared even when no track was started, so the refresh is tried only
                // once.
                this.pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Stores the request and checks the storage permission. When it is missing, either a rationale
     * dialog or the system prompt follows, and onRequestPermissionsResult finishes the work using
     * the stored track index; when it is already granted, the ringtone is set at once and the
     * pending values are cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackId = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any answer but the positive button forgets the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio172363.this.permissionRequestCode = -1;
                                Audio172363.this.permissionTrackId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is reused as the permission request code
                                // so onRequestPermissionsResult can tell ringtone, notification
                                // and alarm apart.
                                ActivityCompat.requestPermissions(Audio172363.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio172363.this.permissionRequestCode);
                                break;
                            default:
                                Audio172363.this.permissionRequestCode = -1;
                                Audio172363.this.permissionTrackId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio172363.this.permissionRequestCode = -1;
                        Audio172363.this.permissionTrackId = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackId = -1;
    }

    /**
     * Stores the request and asks to open the system write-settings screen; the screen is launched
     * with request code 50 and onActivityResult resumes with the storage step if the grant was
     * given.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackId = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio172363.this.permissionRequestCode = -1;
                        Audio172363.this.permissionTrackId = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.ixtavio.Dugem.Offline.Dj.Nonstop"));
                        Audio172363.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio172363.this.permissionRequestCode = -1;
                        Audio172363.this.permissionTrackId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio172363.this.permissionRequestCode = -1;
                Audio172363.this.permissionTrackId = -1;
            }
        });
    }

    /**
     * Places this.playlist in the manager's static slot and asks it to save to the playlist file;
     * the PLAYLIST_SAVED reply causes no action in the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.action.SAVE", null, this, Audio172363_PlaylistManager.class);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio172363_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible, NO_POSITION) with the
     * playlist's player state and current index; commit writes synchronously before returning.
     */
    private void savePlaylistState() {
        if (this.layoutManager == null) {
            return;
        }
        int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION) {
            firstVisiblePosition = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, firstVisiblePosition);
                if (this.playlist != null) {
                    editor.putString(PLAYER_STATE_KEY, this.playlist.playerState.name());
                    editor.putInt(CURRENT_TRACK_KEY, this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service, the playlist, the indicator and the preferences in that
     * order, so loadRepeatMode returns it from now on; a null or empty message shows no toast,
     * which the options-menu callers use.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks storage, playlist, item, live stream and phone in that order, each failure showing a
     * toast and returning. Only the ringtone type is refused without a phone service; notification
     * and alarm sounds are allowed. On success the ringtone service gets the item, the playlist
     * folder and the type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        AudioItem item;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist.isValidIndex(trackIndex)) {
            item = this.playlist.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Applies the mode to this screen's list and the service's list, redraws the indicator and
     * stores the choice. Switching to SEQUENTIAL only changes the mode field here; it does not
     * reorder either list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist currentPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when there is no screen playlist or hasSameOrder
            // reports a different order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !currentPlaylist.hasSameOrder(this.playlist))) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText before showing it, so the title survives recreation even if
     * the view is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows the spinner now if the refresh item exists; otherwise it records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
        }
    }

    /**
     * Ends an info fetch and shows the result. The pending task and item are cleared at once, and
     * the dialog work is posted to the main-thread handler so callers on other threads can use it;
     * the posted step closes the progress dialog (id 3), fills the info fields and opens the info
     * dialog (id 2).
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio172363.this.removeDialog(3);
                    // With no stream info the dialog shows only the item title and no stream
                    // section; otherwise the song title is appended after a blank line when
                    // present.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        Audio172363.this.trackInfoTitle = audioItem.title;
                        Audio172363.this.trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            Audio172363.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        } else {
                            Audio172363.this.trackInfoTitle = audioItem.title;
                        }
                        // Stream section: online when streamStatus is non-zero, offline otherwise,
                        // then current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, one per line.
                        Audio172363.this.trackInfoShoutcast = (shoutcastInfo.streamStatus != 0 ? Audio172363.this.getString(R.string.metadata_status_online) : Audio172363.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio172363.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)}) + lineSeparator + Audio172363.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcastInfo.peakListeners)}) + lineSeparator + Audio172363.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcastInfo.maxListeners)}) + lineSeparator + Audio172363.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(shoutcastInfo.bitrate)});
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    Audio172363.this.trackInfoArtist = "";
                    Audio172363.this.trackInfoAlbum = "";
                    Audio172363.this.trackInfoYear = "";
                    Audio172363.this.trackInfoDescription = audioItem.description;
                    Audio172363.this.trackInfoScrollY = 0;
                    Audio172363.this.showingTrackInfo = true;
                    Audio172363.this.showDialog(2);
                    Audio172363.this.isNotLastBadUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Within this method the pause button is shown only when the service is playing and on this
     * screen's list; otherwise play is shown, and exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive colour, ONE_TRACK the
     * repeat-one icon in the active colour, and ALL_TRACKS the plain icon in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Rebuilds the seek bar state from the service: enabled only while the service plays this
     * screen's list, with the duration as maximum, the position, both time labels and the progress
     * loop once the player is prepared. The title is loaded only when the title view is null, and
     * the play and pause buttons are updated too.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.titleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                // -1 means no known duration, so "0:00" is shown.
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser separates drags from the programmatic setProgress calls of the
                    // progress loop; the label follows the drag even when the service plays
                    // another list, but seeking happens only on this screen's list.
                    if (fromUser && Audio172363.this.audioService != null) {
                        if (Audio172363.this.isPlayingCurrentPlaylist()) {
                            Audio172363.this.audioService.seekTo(progress);
                        }
                        Audio172363.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        this.seekBar.setEnabled(false);
    }

    /**
     * SHUFFLE keeps whatever icon is set and only tints it active; other modes restore the shuffle
     * icon tinted inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneMenuEnabled && hasPhoneService()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static reachability helper.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50: returning from the system "modify system settings" screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The storage step runs only if both pending values are still set; the dialog's
                // cancel and negative handlers reset them.
                if (this.permissionRequestCode != -1 && this.permissionTrackId != -1) {
                    requestStoragePermission(this.permissionRequestCode, this.permissionTrackId);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // The play button does nothing until the service is connected, since the service
            // supplies the play action and class.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.errorCount = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            }
        }
        if (id != R.id.indicator_repeat) {
            return;
        }
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
        switch (loadRepeatMode()) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // Write-settings permission comes first; only with it granted does the storage
                    // permission step follow.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                        break;
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                        break;
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                        break;
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = buildNowPlayingText(item);
                            // Falls back to the app name when the built text is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.appNameResId)});
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.source.isLiveStream();
                        // Storing the item and showing dialog 3 makes onPrepareDialog start the
                        // fetch for it.
                        this.trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    // Downloads the track with auto-play on: directly through the bound cache
                    // service, or through a start intent when it is not bound. The break leaves
                    // the switch so the intent is not also sent.
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        if (this.mCacheService != null) {
                            this.mCacheService.queueDownload(item.uri, false, true);
                            break;
                        }
                        Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", item.uri);
                        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    // Same as the previous case with auto-play off.
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        if (this.mCacheService != null) {
                            this.mCacheService.queueDownload(item.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", item.uri);
                        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.mCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.mCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
                playTrackAt(itemId);
                break;
            case 15:
                playTrackAt(itemId);
                break;
            case 16:
                // Pause and stop act only when the chosen row is the current item of the list the
                // service is playing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed;
                    // Restart: for the row the service is playing, seeks to 0 and resets the
                    // cached progress; for any other row only the cached progress is reset, and
                    // the list is redrawn when something changed.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.mCacheService != null) {
                            this.mCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.mCacheService != null) {
                        this.mCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.mCacheService != null) {
                            this.mCacheService.deleteCachedFile(item.uri);
                            break;
                        }
                        Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio172363_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the stub's own id off the inflated layout so the layout's ids remain.
            viewStub.setInflatedId(View.NO_ID);
            // A null inflation result hides the stub.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declaring a fixed size lets the list skip relayout when its contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean gettingTrackInfo;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = bundle.getString(LAST_BAD7_HTML_KEY);
            this.trackInfoItem = bundle.getParcelable(GETTING_TRACK_INFO_KEY);
            // An info fetch counts as in progress when a pending item was saved or the dialog was
            // showing.
            gettingTrackInfo = this.trackInfoItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        this.pendingPlaylistRefresh = false;
        // When the manager is not already loading, an expandable list is loaded from the file and
        // a fixed list is built straight from the resources; while a load is running, its
        // broadcast will deliver the playlist, so only the flags are set and any spinner shown.
        if (!Audio172363_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio172363_track_types, R.array.Audio172363_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // A saved playlist older than a day is reloaded, unless track info is being shown
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio172363_track_files, R.array.Audio172363_track_titles, R.array.Audio172363_track_descriptions, R.array.Audio172363_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                // The chained assignment sets needRefreshAction and playlistIsExpandable to the
                // same value.
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio172363_track_types, R.array.Audio172363_track_files);
            }
            if (Audio172363_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys control the music stream, so they set playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the colour from the toolbar theme until the swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_track_info_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio172363.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio172363.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and forgets the pending
                        // item, so showTrackInfo is not reached for it.
                        if (Audio172363.this.trackInfoTask != null) {
                            Audio172363.this.trackInfoTask.cancel(true);
                            Audio172363.this.trackInfoTask = null;
                            Audio172363.this.trackInfoItem = null;
                            Audio172363.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder text is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.appNameResId)});
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The scroll row and state are saved before the list is rebuilt.
                savePlaylistState();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        // Short-circuit: the superclass is asked only when the item was not handled here.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and state each time the screen leaves the foreground.
        savePlaylistState();
        this.retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description has been laid
                            // out and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio172363.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (isNotLastBadUrl(item.uri)) {
                        this.trackInfoItem = item;
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio172363_MetadataCallback(this, item));
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{item.uri});
                    } else {
                        // A live stream whose URL is lastBadUrl skips the fetch and shows only the
                        // item's own info.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    Audio172363_TrackInfoCallback fileInfoCallback = new Audio172363_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetMetadataTask = new AssetInfoTask(fileInfoCallback);
                        this.trackInfoTask = assetMetadataTask;
                        try {
                            String uri = item.uri;
                            // The list may still be loading after a restore: its folder is its id.
                            String folder = this.playlist != null ? this.playlist.folder : PLAYLIST_ID;
                            // Example: folder "songs" and uri "a.mp3" give "songs/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // Opening the asset failed, so the pending fetch state is cleared and
                            // an error message is posted.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio172363_IoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(fileInfoCallback);
                        this.trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Audio172363_NoTrackRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                MenuItem checkedItem = repeatMenu.findItem(repeatMode == Playlist.RepeatMode.OFF ? R.id.repeat_mode_off : repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The grant counts only with a non-empty result whose first entry is
                // PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.permissionTrackId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.permissionTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.permissionTrackId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio172363_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated with retained state, and cleared again in
        // onPause.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO_KEY, this.trackInfoItem);
        }
        bundle.putString(LAST_BAD7_HTML_KEY, this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.isServiceBound && !this.isBinding) {
            this.isBinding = true;
            Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.mRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.mRingtoneReceiver = new SetRingtoneReceiver();
            if (this.mRingtoneReceiver != null) {
                registerReceiver(this.mRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless a save is already running.
        if (this.playlistIsExpandable && !Audio172363_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        // isBinding stays set after connecting, so it marks that bindService was issued and an
        // unbind is owed.
        if (this.isBinding) {
            unbindService(this.audioServiceConnection);
            this.isServiceBound = false;
            this.isBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.mRingtoneReceiver != null) {
            unregisterReceiver(this.mRingtoneReceiver);
            this.mRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Nulled so the next session looks the views up again and reloads the title.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshProgress();
        // The next connection starts the blinking again if the player is still paused.
        if (this.blinkRunnable != null && this.currentTimeView != null) {
            this.blinkRunnable.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the playlist manager's results. Loaded and expanded lists are adopted with the
         * stored modes, attached to the service, shown and reflected in the indicators; a failed
         * load starts an expansion; an expansion error hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attachToService = true;
            String action = intent.getAction();
            if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The check runs before this.playlist is replaced, so it compares the service's
                // list with the previous screen playlist; an unbound service or one playing a
                // different list is not handed the new one.
                if (Audio172363.this.audioService == null || (Audio172363.this.audioService.getPlaylist() != null && !Audio172363.this.audioService.getPlaylist().isSameAs(Audio172363.this.playlist))) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio172363.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio172363.this.loadShuffleMode();
                Playlist currentPlaylist = Audio172363_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio172363.this.playlist = currentPlaylist;
                    Audio172363.this.playlist.repeatMode = repeatMode;
                    Audio172363.this.playlist.shuffleMode = shuffleMode;
                    Audio172363.this.attachPlaylistToService(Audio172363.this.playlist);
                    Audio172363.this.refreshPlaylistView();
                    Audio172363.this.updateShuffleIndicator(Audio172363.this.loadShuffleMode());
                    Audio172363.this.updateRepeatIndicator(Audio172363.this.loadRepeatMode());
                    Audio172363.this.savePlaylist();
                    if (attachToService) {
                        Audio172363.this.audioService.setPlaylist(Audio172363.this.playlist);
                        Audio172363.this.audioService.errorCount = 0;
                    }
                    Audio172363.this.updateSeekBar();
                    if (Audio172363.this.audioService != null && Audio172363.this.isPlayingCurrentPlaylist() && Audio172363.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio172363.this.blinkRunnable != null) {
                        Audio172363.this.blinkRunnable.start();
                    }
                }
            } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resources.
                Audio172363.this.expandPlaylist();
            } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio172363.this.audioService == null || (Audio172363.this.audioService.getPlaylist() != null && !Audio172363.this.audioService.getPlaylist().isSameAs(Audio172363.this.playlist))) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio172363.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio172363.this.loadShuffleMode();
                Playlist currentPlaylist = Audio172363_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio172363.this.playlist = currentPlaylist;
                    Audio172363.this.playlist.repeatMode = repeatMode;
                    Audio172363.this.playlist.shuffleMode = shuffleMode;
                    Audio172363.this.attachPlaylistToService(Audio172363.this.playlist);
                    Audio172363.this.refreshPlaylistView();
                    Audio172363.this.updateShuffleIndicator(Audio172363.this.loadShuffleMode());
                    Audio172363.this.updateRepeatIndicator(Audio172363.this.loadRepeatMode());
                    if (attachToService) {
                        Audio172363.this.audioService.setPlaylist(Audio172363.this.playlist);
                        Audio172363.this.audioService.errorCount = 0;
                    }
                }
                // The spinner is hidden even when the manager provided no playlist.
                Audio172363.this.hideRefreshProgress();
            } else if (!"com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172363.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING hides the spinner; valueOf throws for a status name it
                    // does not know.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio172363.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reflects playback broadcasts in the controls, ignoring every broadcast while the service
         * plays another list. A state change updates the title, buttons, blink and seek bar and
         * redraws the rows; position changes move the bar, text changes set the title, and errors
         * show their message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio172363.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.STATE");
                intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets the bar and label to zero and shows pause while the track
                    // loads.
                    case Preparing:
                        if (Audio172363.this.audioService != null) {
                            Audio172363.this.setTrackTitle(Audio172363.this.audioService.getNowPlayingText());
                        }
                        Audio172363.this.updatePlayPauseButtons(true);
                        if (Audio172363.this.blinkRunnable != null && Audio172363.this.currentTimeView != null) {
                            Audio172363.this.blinkRunnable.stop();
                            Audio172363.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio172363.this.seekBar != null) {
                            Audio172363.this.seekBar.setProgress(0);
                        }
                        Audio172363.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (Audio172363.this.seekBar == null) {
                            Audio172363.this.seekBar = (SeekBar) Audio172363.this.findViewById(R.id.seekbar);
                        }
                        if (Audio172363.this.seekBar != null) {
                            Audio172363.this.seekBar.setProgress(0);
                        }
                        Audio172363.this.setCurrentTimeText("0:00");
                        Audio172363.this.updatePlayPauseButtons(false);
                        if (Audio172363.this.blinkRunnable != null && Audio172363.this.currentTimeView != null) {
                            Audio172363.this.blinkRunnable.stop();
                            Audio172363.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if (Audio172363.this.statusText != null && !Audio172363.this.statusText.equals(Audio172363.this.getString(R.string.no_track))) {
                            Audio172363.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio172363.this.updateSeekBar();
                        Audio172363.this.updatePlayPauseButtons(true);
                        if (Audio172363.this.blinkRunnable != null && Audio172363.this.currentTimeView != null) {
                            Audio172363.this.blinkRunnable.stop();
                            Audio172363.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blink of the current time label; the other states stop it
                    // and leave the label visible.
                    case Paused:
                        Audio172363.this.updatePlayPauseButtons(false);
                        if (Audio172363.this.blinkRunnable != null) {
                            Audio172363.this.blinkRunnable.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio172363.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio172363.this.seekBar != null) {
                    int position = intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.SEEK_POSITION", 0);
                    Audio172363.this.seekBar.setProgress(position);
                    Audio172363.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, a new text is blanked unless the
                // title shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio172363.this.audioService != null && Audio172363.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio172363.this.statusText != null && !Audio172363.this.statusText.equals(Audio172363.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio172363.this.getString(R.string.no_track);
                }
                Audio172363.this.setTrackTitle(nowPlayingText);
            } else if (!"com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.TRACK_CHANGED".equals(action) && "com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio172363.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
