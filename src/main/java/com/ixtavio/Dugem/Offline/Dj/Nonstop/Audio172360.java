/*
 * Runs the audio player screen: a playlist list, music controls, shuffle and repeat toggles, a
 * share action and per-track context menus for track info and for setting a track as ringtone,
 * notification or alarm sound. The activity binds to AudioService in onStart and unbinds in
 * onStop, and registers its broadcast receivers in the same pair of callbacks; most UI changes
 * then follow the state, position, text and error broadcasts the service sends. The playlist comes
 * from Audio172360_PlaylistManager, which is driven by intents for load, expand and save and
 * answers with broadcasts; the loaded Playlist object is then shared with the service and the
 * RecyclerView adapter. Shuffle and repeat modes live in shared preferences and are copied onto
 * whichever playlist is current. Track info is fetched by background tasks started when the
 * fetching dialog is prepared, and their results come back through showTrackInfo on the main
 * handler.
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
import android.widget.AdapterView;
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
 * The activity is its own click listener for the control buttons, its own row click and row
 * context-menu listener for PlaylistAdapter, and the owner of every piece of player state below;
 * the receivers, tasks and connection callbacks all read and write these fields directly.
 */
public class Audio172360 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  // Dialog ids
  static final int DIALOG_TRACK_INFO = 2;
  /**
   * Dialog ids for the managed dialog API: showDialog creates the view once in onCreateDialog and
   * refills it in onPrepareDialog, and preparing the fetching dialog is what starts a track info
   * task.
   */
  static final int DIALOG_TRACK_INFO_FETCHING = 3;

  // Context menu groups
  private static final int MENU_GROUP_RINGTONE = 1;
  /**
   * Context menu group ids select the action in onContextItemSelected, while the menu item id
   * carries the playlist position the menu was opened for.
   */
  private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_DOWNLOAD_AND_AUTOPLAY = 11;
  private static final int MENU_GROUP_DOWNLOAD_SOUND = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_RESUME = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_RESTART = 18;
  private static final int MENU_GROUP_DELETE = 19;

  /**
   * Static, so one reachability helper is shared by every instance of this activity;
   * isParentReachable asks it with the "material" theme name.
   */
  private static AndromoActivity.ParentReachability parentReachability =
    new AndromoActivity.ParentReachability();

  /**
   * Background color from the toolbar swatch, applied to the music controls layout in
   * onToolbarSwatchReady.
   */
  private int toolbarColor;
  /**
   * Last text handed to setTrackTitle, kept even when the title view is missing so it can be saved
   * as "StatusText" and compared with the no_track string by the receivers.
   */
  private String statusText;

  // Service connection
  private AudioService audioService;
  /**
   * Non-null only while registered between onStart and onStop; the null check in onStart keeps a
   * receiver from being registered twice.
   */
  private AudioServiceReceiver audioReceiver;
  /**
   * Set and cleared by cacheConnection; playlistHelper is dropped when the cache service
   * disconnects.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Background cache reconciliation task; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;

  // Track info
  int appNameResId = -1;
  /**
   * Inflated once by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its rows and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track info dialog, saved across configuration changes and restored by a
   * posted scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; a non-null value is saved as "GettingTrackInfo", and
   * onCreate treats its presence as a pending fetch that forces a fresh playlist load.
   */
  AudioItem trackInfoItem;
  /**
   * Running info task, kept so the fetching dialog's cancel listener and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri that isNotLastBadUrl compares against to skip a metadata fetch; volatile makes a write
   * from any thread visible to the main-thread read.
   */
  volatile String lastBadUrl;

  // Retained configuration
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or playlist view update starts track 0 and then clears
   * the flag.
   */
  private boolean pendingRefresh;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
   */
  private boolean retaining;

  // Views
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item whose action view is swapped for a progress spinner; null before the menu
   * exists or when the refresh item was removed.
   */
  private MenuItem refreshItem;

  // State variables
  private boolean refreshing;
  /**
   * Records that a spinner is wanted but refreshItem was not yet available; onCreateOptionsMenu
   * shows it once the item exists, and it is saved as "StartProgressWhenActionReady".
   */
  private boolean needRefreshAction;
  /**
   * Whether the options menu keeps its refresh item; set in onCreate for expandable playlists.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaylistHelper playlistHelper;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Sound request waiting on a permission dialog, permission result or the write-settings screen;
   * type 1, 2 and 3 map to ringtone, notification and alarm in setSoundWithPermission, and -1 in
   * both fields means nothing is pending.
   */
  private int pendingType = -1;
  private int pendingIndex = -1;
  /**
   * Refreshed from PodcastPreferences each time the activity starts.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast instance reused by showToast, so a new message replaces the one already on screen
   * instead of queueing behind it.
   */
  private Toast toast = null;
  /**
   * Initial values are overwritten by applyToolbarTheme, which onCreate calls last; dimColor is
   * derived from accentColor there.
   */
  private int accentColor = -536870913;
  private int dimColor = -536870913;

  /**
   * bindRequested turns true as soon as bindService is called, serviceBound only once the
   * connection callback runs; onStart checks both to avoid a second bind and onStop unbinds
   * whenever a bind was requested.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Phase of the elapsed-time blink; the blinker's runnable flips it on every run.
   */
  private boolean blinkOn = false;

  /**
   * Created while the activity is constructed, so runnables posted to it run on the main thread
   * even when posted from task callbacks.
   */
  private final Handler mainHandler = new Handler();

  /**
   * Display rotation captured in onCreate when a default display is available.
   */
  private int rotation = -1;

  /**
   * This class implements the AudioService connection
   * @see android.content.ServiceConnection
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    // Called when a connection to the Service has been established, with
    // the IBinder of the communication channel to the Service.
    @Override
    public final void onServiceConnected(ComponentName className,
                                         IBinder service) {
      // The binder exposes the service through its service field's get(); the cast assumes the
      // bound service is an AudioService.
      audioService = (AudioService) ((ServiceBinder) service).service.get();
      serviceBound = true;
      // The service reference now exists, so the seek bar can be enabled and sized if this
      // playlist is the one playing.
      updateSeekBar();

      // A paused service shows its elapsed time blinking, the same cue the Paused broadcast sets.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      // Ensure PlaylistAdapter has the same Playlist object as AudioService
      if (playlist != null && audioService != null) {
        // The service's playlist is adopted only when it is non-empty; an empty or missing one is
        // replaced by ours in the else branch.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // For the same playlist, the activity takes the service's instance so adapter, activity
          // and service share one object and its current index; a different non-empty playlist in
          // the service is left alone.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            // Update PlaylistAdapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // The service had no usable playlist, so it receives ours with its error count reset and
          // autoplay turned off.
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setAutoPlay(false);
        }

        // A refresh that finished before the service connected starts playback from track 0 here.
        if (pendingRefresh) {
          playTrack(0);
          pendingRefresh = false;
        }
      }

      // Indicators are drawn from the saved preferences, not from either playlist.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    // Called when a connection to the Service has been lost. This can occur
    // only if there is a crash or kill of the process hosting the Service.
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy nulls it.
      serviceBound = false;
    }
  };

  /**
   * This class implements the AudioCacheService connection
   * @see android.content.ServiceConnection
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className,
                                         IBinder service) {
      // Same binder pattern as the audio connection, cast to AudioCacheService.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
      cacheBound = true;

      // The cache service is pointed at this activity's own cache file as soon as it connects.
      audioCacheService.switchCache("Audio172360_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // The helper is dropped together with the cache service it belongs to.
      playlistHelper = null;
    }
  };

  /**
   * This Blinker changes the visibility of the current track elapsed time
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // Each run toggles the elapsed-time view between visible and invisible; nothing happens
      // until setCurrentTime or a state change has looked the view up.
      if (currentTimeView == null) {
        ;
      } else {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * This Runnable updates the current playback position and periodically
   * responds to changes.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run() {
      // Runs on the seek bar's message queue; it does nothing without a service or a seek bar,
      // which also ends the polling chain.
      if (audioService != null) {

        if (seekBar != null) {

          // A position of -1 is shown as 0:00 in the time label.
          int position = audioService.getPosition();
          if (position != -1) {

            // Update seek bar
            seekBar.setProgress(position);

            // Show current time
            setCurrentTime(TimeFormatter.format(position));
          } else {

            // Update seek bar
            seekBar.setProgress(position);

            // Show current time
            setCurrentTime("0:00");
          }

          // The runnable re-posts itself every 1000 ms only while playing, so pausing or stopping
          // ends the chain until updateSeekBar posts it again.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * This class receives broadcasts from the Service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Ignore messages if we aren't playing the right playlist
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      // Only STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR change the UI;
      // TRACK_CHANGED is received but does nothing.
      if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.STATE_CHANGED".equals(action)) {

        // Update the play and pause buttons
        String stateName = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.STATE");
        intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.PLAYER_TYPE", 0);
        // The state extra must be the exact name of a PlaybackState constant; valueOf throws for a
        // null or unknown name.
        AudioService.PlaybackState state =
          AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // While the next track prepares, the title comes from the service, the pause button
          // shows, blinking stops and the position resets to 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            // onStop clears the seekBar field, so a Stopped broadcast after a restart has to look
            // the view up again.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayButtons(false);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

            // The title is blanked unless it already reads the no_track text, which is left on
            // screen.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:

            // Update seek bar and labels
            updateSeekBar();
            updatePlayButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          // Pausing shows the play button and starts the elapsed-time blink; Preparing, Stopped
          // and Playing all stop it and force the view visible.
          case Paused:
            updatePlayButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          default:
            break;
        }

        // Every state change redraws all rows so the adapter can reflect the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

      else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.POSITION_CHANGED".equals(action)) {

        // Update the seek bar and time
        if (seekBar != null) {
          // The position defaults to 0 when the extra is missing; the seek bar max was set from
          // the duration in updateSeekBar.
          int position = intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.SEEK_POSITION", 0);

          // Update seek bar
          seekBar.setProgress(position);

          // Show current time
          setCurrentTime(TimeFormatter.format(position));
        }
      }

      else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String message = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track string; non-empty text is blanked when the service is
        // stopped and the title does not already read no_track, matching the Stopped branch above.
        if (message == null || message.length() == 0) {
          message = getString(R.string.no_track);
        } else {

          // Check the playback state
          if (audioService != null) {
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                message = "";
              }
            }
          }
        }
        setTrackTitle(message);
      }

      else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.TRACK_CHANGED".equals(action)) {
      }

      else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.ERROR_MESSAGE");
        // A missing error message leaves the title unchanged.
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * This class receives broadcasts from the AudioCacheService.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * This class receives broadcasts from SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.RINGTONE_SET".equals(action)) {
        ;
      } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.ERROR".equals(action)) {
        ;
      }
    }
  }

  /**
   * This class receives broadcasts from the playlist manager
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Loading finished: the manager's current playlist replaces ours, gets the saved modes, is
      // synced to the service, drawn, and written back to the playlist file.
      if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // The playlist was loaded successfully
        boolean wasPlayingPlaylist =
          audioService != null &&
          (audioService.getPlaylist() == null ||
           audioService.getPlaylist().isSameAs(playlist));

        // Get repeat mode and shuffle mode
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Reload the playlist
        Playlist loadedPlaylist = Audio172360_PlaylistManager.getCurrentPlaylist();
        // A null playlist from the manager leaves the current playlist and view untouched.
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Assign the playlist to the service
          syncServicePlaylist(playlist);

          // Update the playlist view
          updatePlaylistView();

          // Update shuffle and repeat indicators
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Save the playlist to a file
          savePlaylistToFile();

          // Computed before the replacement: true when the service had no playlist or held the
          // previous version of ours, so the service is given the new object even when
          // syncServicePlaylist returned early.
          if (wasPlayingPlaylist) {

            // Make sure the AudioService has the new playlist
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }

          updateSeekBar();

          // Restores the paused blink after the seek bar has been refreshed for the new playlist
          // object.
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      }

      else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                 action)) {

        // Playlist does not exist. Need to expand it.
        expandPlaylist();
      }

      else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                 action)) {

        // The playlist manager is done expanding.
        boolean wasPlayingPlaylist =
          audioService != null &&
          (audioService.getPlaylist() == null ||
           audioService.getPlaylist().isSameAs(playlist));

        // Get repeat mode and shuffle mode
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Reload the playlist
        Playlist loadedPlaylist = Audio172360_PlaylistManager.getCurrentPlaylist();
        // Same steps as PLAYLIST_LOADED without the save, because expandPlaylist already asks the
        // manager to save after expanding; the spinner is hidden even when no playlist came back.
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Assign the playlist to the service
          syncServicePlaylist(playlist);

          // Update the playlist view
          updatePlaylistView();

          // Update shuffle and repeat indicators
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (wasPlayingPlaylist) {

            // Make sure the AudioService has the new playlist
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }

        // Hide the refresh progress spinner
        hideRefreshProgress();
      }

      else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        ;
      }

      else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has an
        // effect, hiding the spinner.
        String statusName = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.STATUS");

        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * This class syncs the cache files in the background
   */
  final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

    /**
     * Must be set before execute: doInBackground dereferences it without a null check.
     */
    Audio172360 activity;

    /**
     * Runs off the main thread, reading the activity's playlist and services directly, and reports
     * whether any cache entry changed so onPostExecute knows whether to redraw.
     */
    @Override
    protected final Boolean doInBackground(Object... params) {
      boolean cacheChanged;
      // Without a playlist or a connected cache service there is nothing to reconcile, and the
      // result is false.
      if (activity.playlist != null && activity.audioCacheService != null) {

        // Determine whether saved files are kept in the cache
        boolean keepCachedFiles = CacheSettings.isCacheEnabled();

        // Determine whether we should enqueue downloads
        boolean shouldEnqueueDownloads = CacheSettings.isAutoDownloadEnabled();

        // With a service, the track it is playing is found first; for a different playlist
        // nowPlaying is an empty item, so no track in this list matches it.
        if (activity.audioService != null) {
          boolean playing =
            activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem nowPlaying = playing ?
            activity.audioService.getCurrentItem() : AudioItem.empty();
          int length = activity.playlist.size();
          cacheChanged = false;
          // isCancelled is checked on every iteration, so cancel(true) from onStop ends the walk
          // early.
          for (int i = 0; i < length && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String link = item.uri;
              boolean isPlayingItem = item.isSameTrack(nowPlaying);
              if (activity.audioCacheService.contains(link)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(link);
                // A saved flag survives only when caching is enabled and the file exists; e.g.
                // with caching disabled every saved entry is reset and cacheChanged becomes true.
                if (cacheItem.saved &&
                    !(keepCachedFiles && activity.isCachedFileAvailable(link))) {
                  activity.audioCacheService.setSaved(link, false);
                  cacheChanged = true;
                }
                // QUEUED entries are queued for download when auto-download is on and the item is
                // downloadable and not a live stream; PLAYING or STREAMING entries that are not
                // the service's current track are reset to STOPPED.
                CacheItem.CacheState state = cacheItem.state;
                if (shouldEnqueueDownloads && state == CacheItem.CacheState.QUEUED) {

                  // Enqueue downloads if needed
                  if (item.isDownloadable() && !item.source.isLiveStream()) {
                    activity.audioCacheService.queueDownload(item.uri, false,
                                                      false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING ||
                            state == CacheItem.CacheState.STREAMING) &&
                           (!playing || !isPlayingItem)) {
                  activity.audioCacheService.setStatus(link, CacheItem.CacheState.STOPPED);
                  cacheChanged = true;
                }
              }

              // Update play status for current track
              if (playing && isPlayingItem) {
                // The current track's entry follows the service: STREAMING or PLAYING while
                // playing, PAUSED while paused; each of these writes marks a change even when the
                // state was already the same.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(link, CacheItem.CacheState.STREAMING);
                    cacheChanged = true;
                  } else {
                    activity.audioCacheService.setStatus(link, CacheItem.CacheState.PLAYING);
                    cacheChanged = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(link, CacheItem.CacheState.PAUSED);
                  cacheChanged = true;
                }
              }
            }
          }
        } else {
          // Without a service only the saved flags are reconciled; play states are left as they
          // are.
          int length = activity.playlist.size();
          cacheChanged = false;
          for (int i = 0; i < length && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String link = item.uri;
              if (activity.audioCacheService.contains(link) &&
                  activity.audioCacheService.getItem(link).saved &&
                  !(keepCachedFiles && activity.isCachedFileAvailable(link))) {
                activity.audioCacheService.setSaved(link, false);
                cacheChanged = true;
              }
            }
          }
        }
      } else {
        cacheChanged = false;
      }
      return new Boolean(cacheChanged);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Boolean cacheChanged) {
      // A cancelled task, an unchanged cache or a missing list skips the redraw.
      if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Determines whether the cached file for the given link exists
   */
  private boolean isCachedFileAvailable(String link) {
    // An empty or null link, or no cache service, counts as not available before any file system
    // check.
    return audioCacheService != null && link != null && link.length() > 0 &&
      new File(audioCacheService.getFilePath(link)).exists();
  }

  // Gets the now playing text
  private String getNowPlayingText(final AudioItem item) {
    // The title is used when present, otherwise the uri, otherwise an empty string; the result is
    // always wrapped in the listening_to format.
    String message = "";
    if (item != null) {
      message = item.title;
      if (message == null || message.length() <= 0) {
        message = item.uri;
        if (message == null || message.length() <= 0) {
          message = "";
        } else {
          message = item.uri;
        }
      } else {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Details go in parentheses in artist, album, year order with commas; e.g. title "Song",
        // artist "A", no album, year "1999" gives "Song (A, 1999)", and album alone gives "Song
        // (Album)".
        if (hasAlbum || hasArtist || hasYear) {
          message += " (";
          if (hasArtist) {
            message += artist;
            if (hasAlbum) {
              message += ", " + album;
            }
            if (hasYear) {
              message += ", " + year;
            }
          } else if (hasAlbum) {
            message += album;
            if (hasYear) {
              message += ", " + year;
            }
          } else if (hasYear) {
            message += year;
          }
          message += ")";
        }

        // Append the identifier to the now playing text
        if (item.showsUrl()) {
          if (message.length() > 0) {
            message += " ";
          }
          message += item.uri;
        }
      }
    }

    return getString(R.string.listening_to, message);
  }

  /**
   * Request the WRITE_EXTERNAL_STORAGE permission if necessary before
   * setting the sound.
   */
  private void setSoundWithPermission(int type, int index) {
    // Type and index are stored first so the dialog listeners and onRequestPermissionsResult can
    // finish the request later.
    pendingType = type;
    pendingIndex = index;

    // Make sure we have permission to save a file
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Show an explanation to the user
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener =
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // OK requests the permission with the sound type as request code; Cancel or any
              // other button drops the pending request.
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Audio172360.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingType = -1;
                  pendingIndex = -1;
                  break;
              }
            }
          };
        DialogInterface.OnCancelListener cancelListener =
          new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              pendingType = -1;
              pendingIndex = -1;
            }
          };
        showPermissionDialog(message, listener, cancelListener);

      } else {

        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          type);
      }
    }

    // Permission has already been granted
    else {
      // Permission is already granted, so the sound is set at once and the pending request
      // cleared; an unknown type does nothing.
      switch (type) {
        case 1:
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  /**
   * Event handler for the result of requesting permission
   * @param requestCode The code passed to requestPermissions()
   * @param permissions The permissions for the request
   * @param grantResults The grant result for each permission
   */
  @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults) {
    // The request code is the sound type used when asking; an empty grantResults array, as with an
    // interrupted request, is treated as a denial.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending request is cleared for every code, including codes passed on to the superclass.
    pendingType = -1;
    pendingIndex = -1;
  }

  /**
   * Call this method to start the playlist manager service to load the
   * playlist file
   */
  private void startPlaylistLoad(long maxAgeInMillis) {

    // Start the playlist manager
    Intent intent = new Intent(
          "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.action.LOAD", null, this,
          Audio172360_PlaylistManager.class);
    // The manager reads the playlist from this file unless it is older than maxAgeInMillis; its
    // replies arrive as the PLAYLIST_* broadcasts registered in onStart.
    intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME",
                    "Audio172360_playlist.json");
    intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeInMillis);
    startService(intent);
  }

  /**
   * Fills in the track info fields for the given item
   */
  private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
    // Non-empty Shoutcast info puts the stream's song title under the item title after a blank
    // line, e.g. "Radio\n\nArtist - Song", and builds a status block; otherwise the title is the
    // item title and the Shoutcast text is empty.
    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
      String newline = System.getProperty("line.separator");
      if (shoutcastInfo.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }

      // Create the Shoutcast text
      String status;
      // Any non-zero streamStatus counts as online.
      if (shoutcastInfo.streamStatus != 0) {
        status = getString(R.string.metadata_status_online);
      } else {
        status = getString(R.string.metadata_status_offline);
      }
      String s_status = status + newline;
      String s_listeners =
        getString(R.string.metadata_current_listeners,
                  shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline;
      String s_peak =
        getString(R.string.metadata_peak_listeners,
                  shoutcastInfo.peakListeners) + newline;
      String s_max =
        getString(R.string.metadata_max_listeners,
                  shoutcastInfo.maxListeners) + newline;
      String s_bitrate =
        getString(R.string.metadata_bitrate,
                  shoutcastInfo.bitrate);
      // Five lines: status, current and unique listeners, peak, max, and bitrate last without a
      // trailing separator.
      trackInfoShoutcast = s_status + s_listeners + s_peak + s_max +
        s_bitrate;
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }

    // Initialize the track info text
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    // Artist, album and year are reset to empty above, so onPrepareDialog hides those rows; only
    // title, Shoutcast text and description can show.
    trackInfoDescription = item.description;
  }

  /**
   * This method displays the track info dialog
   */
  void showTrackInfo(final AudioItem item,
                             final ShoutcastInfo shoutcastInfo) {
    // Clearing the task and item first means a configuration change after this point no longer
    // counts as a fetch in progress; the posted runnable runs on the main thread whichever thread
    // calls this.
    trackInfoTask = null;
    trackInfoItem = null;
    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public final void run() {
          // The progress dialog is removed and the fields filled before showDialog, because
          // onPrepareDialog reads them when it shows the info dialog; the scroll position starts
          // at the top.
          removeDialog(DIALOG_TRACK_INFO_FETCHING);

          setTrackInfo(item, shoutcastInfo);
          trackInfoScrollY = 0;

          // Show the track info
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNotLastBadUrl(item.uri);
        }
      });
    }
  }

  /**
   * Updates the shuffle and repeat indicators from the saved modes
   */
  private void updateModeIndicators() {
    // Both indicators are redrawn from the preferences.
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * This method returns the shuffle mode shared preference
   */
  private Playlist.ShuffleMode getShuffleMode() {
    // The preference wins; valueOf never returns null and throws on an unknown stored name, so the
    // playlist, service and SEQUENTIAL fallbacks apply only when getSharedPreferences returns
    // null.
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences sharedPref =
      getSharedPreferences("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioActivity", Context.MODE_PRIVATE);
    if (sharedPref != null) {
      shuffleMode =
        Playlist.ShuffleMode.valueOf(
          sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * This method updates a shuffle mode indicator
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      // SHUFFLE only tints the current drawable with the accent color; SEQUENTIAL and any other
      // mode reset the shuffle icon and tint it with the dim color.
      switch (shuffleMode) {
        case SHUFFLE:
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * This method sets a new shuffle mode
   * @param shuffleMode the new mode
   * @param message The message to show in a toast
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    // Our playlist is reordered first; the service's playlist is shuffled only when its order
    // differs from ours, or when we have no playlist.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // playlist can be null
    Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          if (!audioPlaylist.hasSameOrder(playlist)) {
            audioPlaylist.shuffle();
          }
        } else {
          audioPlaylist.shuffle();
        }
      }
    }

    // Update the button
    updateShuffleIndicator(shuffleMode);

    // Save the shuffle mode
    SharedPreferences sharedPref =
        getSharedPreferences("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioActivity", Context.MODE_PRIVATE);
    // The mode is stored by constant name so getShuffleMode can read it back; commit writes
    // synchronously.
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    // Show a toast notification
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * This method returns the repeat mode shared preference
   */
  private Playlist.RepeatMode getRepeatMode() {
    // Same lookup order as getShuffleMode, with OFF as default and last fallback.
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPref =
      getSharedPreferences("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioActivity", Context.MODE_PRIVATE);
    if (sharedPref != null) {
      repeatMode =
        Playlist.RepeatMode.valueOf(
          sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * This method updates a repeat mode indicator
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null) {
      // ALL_TRACKS and OFF share one icon and differ only in tint; ONE_TRACK uses the repeat-one
      // icon.
      switch (repeatMode) {
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * This method sets a new repeat mode
   * @param repeatMode the new mode
   * @param message The message to show in a toast
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The service gets the mode through its setter, the activity's playlist by direct field
    // assignment; either may be missing.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    // Update the button
    updateRepeatIndicator(repeatMode);

    // Save the repeat mode
    SharedPreferences sharedPref =
        getSharedPreferences("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioActivity", Context.MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    // Show a toast notification
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Show a dialog that describes why a permission is needed
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener that tells them apart by the which argument; dismissing with
    // back or outside touch goes to the cancel listener instead.
    new android.support.v7.app.AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, listener)
    .setNegativeButton(android.R.string.cancel, listener)
    .setOnCancelListener(cancelListener)
    .create()
    .show();
  }

  /**
   * This sets the enabled state of the play and pause buttons.
   */
  private void updatePlayButtons(boolean isPlaying) {

    // Only show the pause button when playing the current playlist
    boolean showPause = isPlaying && isPlayingCurrentPlaylist();

    // Buttons are looked up lazily; play and pause switch between VISIBLE and GONE so exactly one
    // holds the slot, and pause shows only while this activity's playlist is playing.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * This method determines whether the given url differs from the last
   * url whose status page could not be fetched or read.
   */
  private boolean isNotLastBadUrl(String url) {
    // True when the value is non-null and differs from lastBadUrl. A null value always gives
    // false.
    return (url != null && !url.equals(lastBadUrl));
  }

  /**
   * Request the WRITE_SETTINGS permission if necessary
   */
  private void setSoundForWriteSettings(int type, int index) {
    // OK opens the system write-settings screen for this package with request code 50, which
    // onActivityResult checks before retrying through setSoundWithPermission; Cancel or dismissal
    // clears the pending request.
    pendingType = type;
    pendingIndex = index;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener =
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.ixtavio.Dugem.Offline.Dj.Nonstop"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingType = -1;
              pendingIndex = -1;
              break;
          }
        }
      };
    DialogInterface.OnCancelListener cancelListener =
      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          pendingType = -1;
          pendingIndex = -1;
        }
      };
    showPermissionDialog(message, listener, cancelListener);
  }

  /**
   * Hands the given playlist to the AudioService, keeping the current track
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing is done without a service or a new playlist. When the service has a playlist, its
    // state is copied over, and its current index is carried across when it is not the activity's
    // playlist object.
    if (audioService != null && newPlaylist != null) {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        // If the service's playlist is a different object from our playlist field, it is replaced
        // only when it is the same list as newPlaylist; otherwise the method returns and the
        // service keeps its own.
        if (!oldPlaylist.isSameInstance(playlist)) {
          if (!oldPlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // Find the current track in the new playlist
          int index = oldPlaylist.getCurrentIndex();
          // The old index is trusted only if it points the new playlist at the item the service
          // is playing.
          if (index == -1 ||
              !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index that is not valid leaves the new playlist's current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }

      // Update the playlist in AudioService
      audioService.setPlaylist(newPlaylist);
      audioService.errorCount = 0;
    }
  }

  /**
   * Shows a toast with the given text.
   * @param text the text to show
   */
  private void showToast(String text) {
    // Null or empty text shows nothing; otherwise the shared toast's text is replaced and shown
    // again.
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * textColor -1 means no swatch color, so the accent comes from the toolbar theme attribute; any
   * other value becomes the accent. dimColor starts as the accent and is dimmed when a toolbar
   * theme exists. Controls take the accent, shuffle and repeat take the dim color.
   */
  private void applyToolbarTheme(int textColor) {
    if (textColor == -1) {
      int themeResId =
        ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        Context toolbarTheme = ThemeUtils.resolveStyle(this, themeResId);
        accentColor = ThemeUtils.toColor(toolbarTheme);
      }
    } else {
      accentColor = textColor;
    }

    dimColor = accentColor;
    int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      Context toolbarTheme = ThemeUtils.resolveStyle(this, themeResId);
      dimColor = ThemeUtils.getDimmedColor(toolbarTheme, accentColor);
    }

    // Update the play button color
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    // Update the pause button color
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(accentColor);
    }

    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(accentColor);
    }

    ImageView prevImageView = (ImageView) findViewById(R.id.prev);
    if (prevImageView != null) {
      prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextImageView = (ImageView) findViewById(R.id.next);
    if (nextImageView != null) {
      nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    // Update shuffle and repeat indicator colors
    ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleImageView != null) {
      shuffleImageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImageView != null) {
      repeatImageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }

    // Update the total time
    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(accentColor);
    }
  }

  /**
   * Only the three RingtoneManager types used in this activity are accepted; any other value
   * throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    String result = null;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        result = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        result = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        result = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return result;
  }

  /**
   * This method determines if the app's package has been allowed to modify
   * system settings.
   * @return whether the app's package has been allowed to modify settings
   */
  private boolean canWriteSettings() {
    // Before API 23 no runtime grant exists for writing settings, so it counts as allowed.
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Sets the ringtone, notification sound or alarm sound.
   * @param index The track index
   * @param type The type of sound
   */
  private void setRingtone(int index, int type) {
    // Checks run in order: external storage mounted, a playlist, a valid index, a non-live item,
    // and a phone radio, which only TYPE_RINGTONE needs; each failure shows its own long toast,
    // and success hands item, folder and type to SetRingtoneService.
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                           getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
          } else if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
            intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          } else {
            Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi),
                           Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, getString(R.string.error_could_not_get_selected_item),
                         Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, getString(R.string.error_no_playlist),
                       Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                     getRingtoneTypeName(type)),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * This method sets the total time
   */
  private void setTotalTime(String totalTime) {
    // The view is looked up on first use; with no view the text is dropped.
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  /**
   * This method plays a track at the given index
   */
  private void playTrack(int index) {
    // The playlist's current index moves even when nothing can be played; playback needs an
    // adapter item at that index and a service, which then receives the playlist and a play intent
    // carrying the index.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter playlistAdapter =
      (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item =
      playlistAdapter != null ?
      (AudioItem)playlistAdapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TRACK_INDEX", index);
      startService(intent);

      // Cause service connection to update now playing text
      titleView = null;
      // Without a bound service the play intent is reused to bind, and onServiceConnected
      // refreshes the seek bar; otherwise it is refreshed now.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * This method sets the current time
   */
  private void setCurrentTime(String currentTime) {
    // Looked up lazily and kept, which also gives the blinker a view to toggle.
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  /**
   * This method expands the playlist by getting new or modified files
   */
  private void expandPlaylist() {

    // Start the playlist manager
    Intent intent = new Intent(
          "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.action.EXPAND", null,
          getApplicationContext(), Audio172360_PlaylistManager.class);

    // Hand an empty playlist to the playlist manager
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    // The empty playlist has the same id string as the resource-built playlist in onCreate and the
    // saved modes, and is passed to the manager through its static setter before the service
    // starts.
    builder.id = "Audio172360/playlist_645693_568430_172360";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    Audio172360_PlaylistManager.setCurrentPlaylist(builder.build());

    // The manager receives resource ids of the track arrays, not their contents, and is told to
    // save to the playlist file after expanding; it answers with PLAYLIST_EXPANDED or an ERROR
    // status.
    intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio172360_track_files);
    intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio172360_track_titles);
    intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio172360_track_descriptions);
    intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio172360_track_types);
    intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME",
                    "Audio172360_playlist.json");
    intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    showRefreshProgress();
  }

  /**
   * This method updates the track title
   */
  private void setTrackTitle(String trackTitle) {
    // The text is recorded before the view lookup so it is saved and compared even when no title
    // view exists.
    statusText = trackTitle;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(trackTitle);
    }
  }

  /**
   * This method updates the RecyclerView with the current playlist
   */
  private void updatePlaylistView() {
    // The adapter is created once, with this activity as its click and context menu listeners;
    // later calls only swap in the current playlist.
    if (recyclerView != null) {
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter == null) {

        // Use this as a click listener
        recyclerView.setAdapter(
          new PlaylistAdapter(
						this, this, this, playlist,
						R.layout.audio_list_row_audio172360));
      } else {
        adapter = recyclerView.getAdapter();
        if (adapter != null) {
          ((PlaylistAdapter)adapter).setPlaylist(playlist);
        }
      }

      // The list scrolls back to the row index savePosition stored, 0 if none was saved.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // Now that the playlist has been loaded, we can play it
      if (pendingRefresh && playlist != null && audioService != null) {
        // A pending refresh starts track 0 when the service is stopped, or paused on a different
        // playlist; the flag is cleared either way once playlist and service both exist.
        boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        boolean stopped = audioService.isStopped();
        if (stopped ||
            (audioService.isPaused() && !playingSamePlaylist)) {
          playTrack(0);
        }
        pendingRefresh = false;
      }
    }
  }

  /**
   * This method saves the last viewed position
   */
  private void savePosition() {
    // Besides the list row, the playlist's player state name and current index are stored under
    // "playerState" and "currentTrack".
    if (layoutManager != null) {
      int currentPosition =
        layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION means no row is fully visible, so 0 is saved instead.
      if (currentPosition == RecyclerView.NO_POSITION) {
        currentPosition = 0;
      }

      // Save current position
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", currentPosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * This method stores the playlist to a file
   */
  private void savePlaylistToFile() {
    // Start the playlist manager
    Intent intent = new Intent(
          "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.action.SAVE", null, this,
          Audio172360_PlaylistManager.class);
    // The playlist is published through the manager's static setter before the SAVE intent is
    // started, so the save uses this playlist object.
    intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME",
                    "Audio172360_playlist.json");
    Audio172360_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);

  }

  /**
   * This method determines whether the current service playlist is the same
   * as the activity's playlist.
   */
  private boolean isPlayingCurrentPlaylist() {
    // Compared with isSameAs, so a reloaded copy of the same list still counts as the one playing.
    return audioService != null && playlist != null &&
      playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Determines whether device has a phone radio
   * @return true if it does; false otherwise
   */
  private boolean hasPhoneRadio() {
    // A missing TelephonyManager is treated as having a phone radio; otherwise any phone type
    // other than NONE counts.
    boolean result;
    TelephonyManager manager =
      (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    if (manager == null) {
      result = true;
    } else {
      result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return result;
  }

  /**
   * Show Refresh Progress
   */
  private void showRefreshProgress() {
    // With the menu item present the spinner replaces its action view now; without it the
    // refreshing flag asks onCreateOptionsMenu to show it later.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem,
                                                           R.layout.actionbar_indeterminate_progress);
      refreshing = false;
    } else {
      refreshing = true;
    }
  }

  /**
   * Hide Refresh Progress
   */
  private void hideRefreshProgress() {
    // The spinner is removed and the deferred request cancelled together.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    }
    refreshing = false;
  }

  /**
   * This method updates the current playback position and periodically
   * responds to changes.
   */
  private void updateSeekBar() {
    // The seek bar is looked up on every call and enabled only while this playlist is playing; a
    // prepared service sets max, position, title and total time, and a playing one starts the
    // one-second updater.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      boolean enable = audioService != null && isPlayingCurrentPlaylist();
      if (enable) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {

          // Update seek bar
          seekBar.setMax(audioService.getDuration());

          // Update title
          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          // Update current time and seek position
          int position = audioService.getPosition();
          if (position != -1) {

            // Update seek bar
            seekBar.setProgress(position);

            // Show current time
            setCurrentTime(TimeFormatter.format(position));
          } else {

            // Update seek bar
            seekBar.setProgress(0);

            // Show current time
            setCurrentTime("0:00");
          }

          // Update total time
          int duration = audioService.getDuration();
          // A duration of -1 is shown as 0:00.
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }

          // Update the position every second
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {

          // Update seek bar
          seekBar.setProgress(0);
        }

        // Add the seek bar change listener
        seekBar.setOnSeekBarChangeListener(new
        SeekBar.OnSeekBarChangeListener() {

          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
            // Only user drags seek, and only while this playlist plays; otherwise the time label
            // still follows the thumb.
            if (fromUser && audioService != null) {

              // Change media position
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }

              // Show current time
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        // Update the play buttons
        updatePlayButtons(audioService.isPlaying());

      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Requires the content view to exist already, since the stub, buttons and recycler are looked
    // up right after.
    setToolbarTitle(R.string.Audio172360_activity_title);

    // Replace the stub with the music controls
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The stub is swapped for the music controls layout; setInflatedId(NO_ID) leaves the inflated
    // layout with its own id, and the stub is hidden if inflation returns null.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Add listeners for the multimedia controls
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton previousButton =
      (ImageButton)findViewById(R.id.prev);
    if (previousButton != null) {
      previousButton.setOnClickListener(this);
    }
    ImageButton nextButton =
      (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // Get references to the recyclerView
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // The recycler must be in the layout; it is dereferenced without a null check.
    recyclerView.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean trackInfoPending = false;

    // Remember the app name resource id
    if (appNameResId == -1) {
      // Resolved once and kept for the share text fallback.
      appNameResId = AppUtils.getAppNameResId(this);
    }

    // Check the saved instance state
    if (savedInstanceState != null) {

      // Load the saved track info if it is being displayed
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The bundle keys match those written in onSaveInstanceState; a saved item means a track
      // info fetch was interrupted.
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // The saved status is put back on the title right away.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // Initialize instance variables
      refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // A new activity never inherits a pending refresh.
    pendingRefresh = false;
    // When the manager is idle, expandable playlists are loaded through it and the answer arrives
    // by broadcast; other playlists are built from the resource arrays right here.
    if (!Audio172360_PlaylistManager.isLoadingOrExpanding(this)) {

      playlistExpandable =
        Playlist.isExpandable(this, R.array.Audio172360_track_types,
                                       R.array.Audio172360_track_files);

      // Start the playlist manager or get the current playlist
      if (playlistExpandable) {

        // Playlist is loaded when the playlist manager reports that it is ready
        needRefreshAction = true;

        // A saved playlist up to one day old is used.
        long maxAge = DateUtils.DAY_IN_MILLIS;

        // Force a reload while track info is shown or being fetched
        if (showingTrackInfo || trackInfoPending) {
          maxAge = 0;
        }

        // Start the playlist manager
        startPlaylistLoad(maxAge);
      }

      // Build the playlist from the resources
      else {

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio172360/playlist_645693_568430_172360";
        builder = builder.fromResources(this, R.array.Audio172360_track_files,
                            R.array.Audio172360_track_titles,
                            R.array.Audio172360_track_descriptions,
                            R.array.Audio172360_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The resource-built playlist carries the same id string used by expandPlaylist and the
        // saved modes.
        playlist = builder.build();

        // Update the playlist in the RecyclerView
        updatePlaylistView();
      }
    } else {
      // While the manager is busy, a fresh start derives the refresh flags from the resources; a
      // restored one keeps the saved flags, and a running expand shows the spinner.
      if (savedInstanceState == null) {

        // Set the initial value of playlistExpandable
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio172360_track_types,
                                                              R.array.Audio172360_track_files);
        
      }
      if (Audio172360_PlaylistManager.isExpanding(this)) {

        // Show the refresh progress
        showRefreshProgress();
      }
    }

    // Let the volume controls change the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The ad layout must exist in the activity layout; AdBanner sets up the banner inside it.
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBanner.setup(this, adLayout);

    // Remember the rotation
    WindowManager windowManager =
      (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // Apply widget color
    applyToolbarTheme(-1);
  }

  /**
   * Called when the user clicks one of the buttons
   * @param view the corresponding view
   */
  @Override
  public void onClick(View view) {
    // Play, pause and stop are delegated to the service by intent; previous and next go through
    // the service only when it plays this playlist, otherwise they just move the highlighted row.
    if (view != null) {

      // Play button - the system starts the audio or resumes from pause
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands our playlist to the service each time and starts at its current index, or 0
          // with no playlist.
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TRACK_INDEX",
                          playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      }
      //Pause button - the system pauses the service
      else if (id ==  R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      // Stop button - the system stops the service
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      // Prev button
      else if (id == R.id.prev ) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {

          // Select previous track
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, getString(R.string.error_no_playlist),
                           Toast.LENGTH_LONG).show();
          }
        }
      }
      // Next button
      else if (id == R.id.next) {
        
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {

          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, getString(R.string.error_no_playlist),
                           Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the saved mode
        // rather than the playlist's.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
        switch (repeatMode) {
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                          getString(R.string.repeating_all_songs));
            break;
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                          getString(R.string.repeating_current_song));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * This method is called when an item context menu is created.
   * @param menu the context menu that is being built
   * @param position the index of the item that the context was requested for
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // The item id is the row position, which onContextItemSelected uses as the index; an invalid
    // position builds no menu, and the ringtone entry needs a phone radio.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasPhoneRadio()) {
        menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * This method is called when the user selects an item form a context menu
   * @param item the menu item that was selected
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the playlist position; groups handled here return true even when their action
    // could not run, and unknown groups fall through to the superclass.
    boolean result = false;

    int index = item.getItemId();
    if (index != AdapterView.INVALID_POSITION) {
      switch (item.getGroupId()) {
        case MENU_GROUP_RINGTONE:
          if (ringtoneEnabled) {
            // Sound entries first check the write-settings grant, then the storage permission;
            // each path keeps the type and index pending until it can set the sound.
            if (canWriteSettings()) {
              setSoundWithPermission(1, index);
            } else {
              setSoundForWriteSettings(1, index);
            }
          }
          result = true;
          break;
        case MENU_GROUP_NOTIFICATION_SOUND:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(2, index);
            } else {
              setSoundForWriteSettings(2, index);
            }
          }
          result = true;
          break;
        case MENU_GROUP_ALARM_SOUND:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setSoundWithPermission(3, index);
            } else {
              setSoundForWriteSettings(3, index);
            }
          }
          result = true;
          break;
        case MENU_GROUP_SHARE:
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                // The share text uses the same format as the now-playing line; an empty result
                // falls back to the app name.
                String newText = getNowPlayingText(audioItem);

                // If there is no now playing text
                if (newText.length() == 0) {
                  String appName = AppUtils.getAppName(this, appNameResId);
                  newText = getString(R.string.listening_to, appName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, newText);
              } else {
                Toast.makeText(this, getString(R.string.error_could_not_get_selected_item),
                               Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, getString(R.string.error_no_playlist),
                             Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          result = true;
          break;
        case MENU_GROUP_TRACK_INFO:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioItem.source.isLiveStream();
              // The item is stored before showDialog, because preparing the fetching dialog reads
              // trackInfoItem to start the task.
              trackInfoItem = audioItem;
              showDialog(DIALOG_TRACK_INFO_FETCHING);
            }
          }
          result = true;
          break;
        case MENU_GROUP_DOWNLOAD_AND_AUTOPLAY:
          // Download requests go straight to a connected cache service, or else as a DOWNLOAD
          // intent with the uri and autoplay flag, which differs between the two download groups.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.queueDownload(audioItem.uri, false, true);
              } else {
                Intent intent = new Intent(
                  "com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                intent.putExtra(
                  "com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
          result = true;
          break;
        case MENU_GROUP_DOWNLOAD_SOUND:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.queueDownload(audioItem.uri, false, false);
              } else {
                Intent intent = new Intent(
                	"com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DOWNLOAD",
                	null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra(
                  "com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          result = true;
          break;
        case MENU_GROUP_CANCEL_DOWNLOAD:
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          result = true;
          break;
        case MENU_GROUP_PLAY:
          playTrack(index);
          result = true;
          break;
        case MENU_GROUP_RESUME:
          playTrack(index);
          result = true;
          break;
        case MENU_GROUP_PAUSE:
          // Pause and stop act only when the service plays this playlist and the row is its
          // current track.
          if (audioService != null && playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(index)) {
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          result = true;
          break;
        case MENU_GROUP_STOP:
          if (audioService != null && playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(index)) {
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          result = true;
          break;
        case MENU_GROUP_RESTART:
          // Restart seeks to 0 when the row is the track playing; for other rows it only resets
          // the cached progress, and rows are redrawn if either reset happened.
          if (audioService != null && playlist != null) {
            boolean needRefresh;
            if (playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(index)) {
              audioService.errorCount = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getItemUri(index), 0);
              }
              needRefresh = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(index), 0);
              needRefresh = true;
            } else {
              needRefresh = false;
            }
            if (needRefresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          result = true;
          break;
        case MENU_GROUP_DELETE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              // A connected cache service deletes the file directly; otherwise a DELETE intent
              // carries the uri.
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent intent = new Intent(
                  "com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra(
                  "com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          result = true;
          break;
        default:
          return super.onContextItemSelected(item);
      }
    } else {
      result = super.onContextItemSelected(item);
    }

    return result;
  }

  /**
   * This method is called when a playlist item is clicked.
   */
  @Override
  public void onItemClick(int position) {
    // A negative position, as an adapter gives for a row no longer bound, is ignored.
    if (position >= 0) {
      playTrack(position);
    }
  }

  /**
   * This method is called after the activity is destroyed. The Service should
   * still be running, but we shouldn't keep track of the running activity
   * anymore.
   */
  @Override
  protected void onDestroy() {
    // Only activity-owned work is dropped; the service is not stopped here.
    super.onDestroy();

    // Stop the track info task if it is running
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;

    // Make sure that the field points to null
    audioService = null;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * This method is called when the user wants to hide the app.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Call this method whenever this activity may be replaced.
   */
  @Override
  protected void onPause() {
    super.onPause();

    // The list position and player state are saved every time the activity leaves the foreground.
    savePosition();

    retaining = false;

  }

  /**
   * Call this method after this activity stops and then resumed.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists refresh on restart: an EXPANDED status re-runs the expand, SAVED
    // reloads a file up to a day old.
    if (playlistExpandable) {
      AdBanner.refresh();
      PlaylistStatus status = Audio172360_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = DateUtils.DAY_IN_MILLIS;
        startPlaylistLoad(maxAge);
      }
    }
  }

  /**
   * Default action for activity resume.
   */
  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * This method binds the service and registers the receivers
   */
  @Override
  protected void onStart() {
    // Binding and receiver registration are paired with onStop; the START intent binds with
    // BIND_AUTO_CREATE, so the service is created if needed.
    super.onStart();

    // Get the player type
    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // Bind to the audio service if necessary
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.audio.action.START", null, this,
                                 AudioService.class);
      intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Register receiver for audio broadcasts
    if (audioReceiver == null) {
      // All five service actions go to one receiver, which ignores them unless this playlist is
      // playing.
      IntentFilter serviceReceiverFilter =
        new IntentFilter("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.STATE_CHANGED");
      serviceReceiverFilter.addAction(
        "com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.NOW_PLAYING_TEXT_CHANGED");
      serviceReceiverFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.POSITION_CHANGED");
      serviceReceiverFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.TRACK_CHANGED");
      serviceReceiverFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.ERROR");
      serviceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

      // Register the audio state receiver
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, serviceReceiverFilter);
      }
    }

    // Register receiver for SetRingtoneService broadcasts
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneReceiverFilter =
        new IntentFilter("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.RINGTONE_SET");
      ringtoneReceiverFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.ERROR");
      ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

      // Register the ringtone receiver
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, ringtoneReceiverFilter);
      }
    }

    // Register receiver for playlist manager broadcasts
    if (playlistReceiver == null) {
      // Registered here so load, expand, save and error broadcasts that arrive while the activity
      // is started reach PlaylistManagerReceiver.
      IntentFilter playlistReceiverFilter =
        new IntentFilter(
        "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistReceiverFilter.addAction(
        "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistReceiverFilter.addAction(
        "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistReceiverFilter.addAction(
        "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistReceiverFilter.addAction(
        "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172360.PlaylistManager.broadcast.ERROR");
      playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

      // Register the playlist receiver
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, playlistReceiverFilter);
      }
    }

    // Update playlist and seek bar
    updateSeekBar();
  }

  /**
   * This method is called when the activity will be hidden
   */
  @Override
  protected void onStop() {
    // Expandable playlists are saved unless the manager is already saving or expanding; then the
    // sync task is cancelled, the service unbound and the receivers unregistered.
    super.onStop();

    if (playlistExpandable) {
      if (!Audio172360_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylistToFile();
      }
    }

    // Stop the cache sync task
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Stop listening for state and config changes
    if (bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Forget the track title view
    titleView = null;

    // Forget the seek bar
    seekBar = null;

    // Hide the refresh progress
    hideRefreshProgress();

    // The next connection starts the blinking again if the player is still paused.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * This method applies the toolbar swatch to the music controls.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // -1 means no background color; the text color is applied either way, with -1 there meaning a
    // theme color.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(textColor);
  }

  /**
   * This method returns the activity type if analytics are enabled.
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  /**
   * This method returns whether or not the parent is reachable if
   * the currently selected theme uses up navigation.
   */
  @Override
  protected boolean isParentReachable() {
     return parentReachability.isReachable(this, "material");
  }

  /**
   * This method tells whether the activity layout has a scrolling toolbar.
   */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * This method tells whether the activity is a detail activity.
   */
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * This method tells whether the activity handles colors for the custom window.
   */
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * This method returns the set of activities that comprise the parents
   * of this activity.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * This method can be overridden to attach views to the layout.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * This method creates the options menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Share stays as an action when enabled; the refresh item is kept only for expandable
    // playlists, and a spinner requested earlier is shown now that the item exists.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Hide share menu item if necessary
    if (shareMenuEnabled) {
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

    // Remove the refresh action if necessary
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshing) {
        showRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * This method is called to tell a sub-activity that a request has completed.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the write-settings screen; with the grant, the pending sound request goes
    // on to the storage permission step, without it the request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingIndex != -1) {
          setSoundWithPermission(pendingType, pendingIndex);
        }
      } else {
        pendingType = -1;
        pendingIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * This method preserves state across configuration changes.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // An interrupted fetch is saved as its item; the scroll position is read only while the info
    // dialog is showing, and the other fields are saved every time.
    super.onSaveInstanceState(savedInstanceState);

    // If a thread is getting track info
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadUrl);

    // Whether the user is currently viewing track info
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // Get fields from track info view if visible
    if (showingTrackInfo && trackInfoView != null) {

      // Get the scroll position
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    // Save current track info
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    // Save instance fields describing UI elements
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * This method restores state after configuration changes.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * This method marks that the activity is being retained across a
   * configuration change
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * This method checks the current shuffle and repeat modes in the menu
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Set the checked item in the shuffle mode menu
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    // The submenu checks mirror the saved preferences, with any non-SEQUENTIAL shuffle mode shown
    // as on.
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int itemId;
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          itemId = R.id.shuffle_mode_off;
        } else {
          itemId = R.id.shuffle_mode_on;
        }
        MenuItem item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    // Set the checked item in the repeat mode menu
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        int itemId;
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;
          default:
            itemId = R.id.repeat_mode_off;
            break;
        }
        MenuItem item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * This method processes options menu items.
   * @param item the menu item that was selected
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    switch (item.getItemId()) {
      case R.id.share:
        // The share text comes from the prepared service's now-playing text plus a shown url, else
        // from the playlist's current item, else from the app name.
        String nowPlaying = "";
        if (audioService != null && audioService.isPrepared()) {
          String trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0 &&
              !trackName.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, trackName);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.showsUrl()) {
              if (nowPlaying.length() > 0) {
                nowPlaying += " ";
              }
              nowPlaying += currentItem.uri;
            }
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = getNowPlayingText(playlist.getCurrentItem());
        }

        // If there is no now playing text
        if (nowPlaying.length() == 0) {
          String appName = AppUtils.getAppName(this, appNameResId);
          nowPlaying = getString(R.string.listening_to, appName);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);

        result = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        result = true;
        break;
      case R.id.refresh:
        savePosition();
        expandPlaylist();
        result = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        // Shuffle items report false, so the superclass also sees the selection.
        result = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        result = false;
        break;
      case R.id.repeat_mode_off:
        // Repeat items take effect only with a playlist; otherwise they fall through to the
        // superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
        result = true;
        break;
      default:
        break;
    }

    return result || super.onOptionsItemSelected(item);
  }

  /**
   * This method prepares a dialog before it is shown to the user.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
        case DIALOG_TRACK_INFO:

          // Runs only while the info dialog is meant to be showing; each row's heading, divider
          // and text are shown or hidden together, based on whether its field is non-empty.
          if (showingTrackInfo && trackInfoView != null) {

            // Title
            TextView view = trackInfoView.
                  findViewById(R.id.title_text);
            if (view != null) {
              if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                view.setText(trackInfoTitle);
              } else {
                view.setText(getString(R.string.track_has_no_title));
              }
            }

            // Artist
            View artistHeading =
              trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView =
              trackInfoView.findViewById(R.id.artist_text);
            boolean lineVisible =
              trackInfoArtist != null && trackInfoArtist.length() > 0;
            if (lineVisible) {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
              }
              if (artistTextView != null) {
                artistTextView.setText(trackInfoArtist);
                artistTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
              }
              if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
              }
            }

            // Album
            View albumHeading =
              trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView =
              trackInfoView.findViewById(R.id.album_text);
            lineVisible =
              trackInfoAlbum != null && trackInfoAlbum.length() > 0;
            if (lineVisible) {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
              }
              if (albumTextView != null) {
                albumTextView.setText(trackInfoAlbum);
                albumTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.GONE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.GONE);
              }
              if (albumTextView != null) {
                albumTextView.setVisibility(View.GONE);
              }
            }

            // Year
            View yearHeading =
              trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView =
              trackInfoView.findViewById(R.id.year_text);
            lineVisible =
              trackInfoYear != null && trackInfoYear.length() > 0;
            if (lineVisible) {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
              }
              if (yearTextView != null) {
                yearTextView.setText(trackInfoYear);
                yearTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.GONE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.GONE);
              }
              if (yearTextView != null) {
                yearTextView.setVisibility(View.GONE);
              }
            }

            // Shoutcast
            View shoutcastHeading =
              trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView =
              trackInfoView.findViewById(R.id.shoutcast_text);
            lineVisible =
              trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
            if (lineVisible) {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
              }
              if (shoutcastTextView != null) {
                shoutcastTextView.setText(trackInfoShoutcast);
                shoutcastTextView.setVisibility(View.VISIBLE);
              }
            } else {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.GONE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.GONE);
              }
              if (shoutcastTextView != null) {
                shoutcastTextView.setVisibility(View.GONE);
              }
            }

            // Description
            View descriptionHeading =
              trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView =
              trackInfoView.findViewById(R.id.description_text);
            lineVisible = trackInfoDescription != null &&
              trackInfoDescription.length() > 0;
            if (lineVisible) {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
              }
              // The scroll is restored in a posted runnable so it runs after the new description
              // text has been laid out.
              if (descriptionTextView != null) {
                descriptionTextView.setText(trackInfoDescription);
                descriptionTextView.setVisibility(View.VISIBLE);

                // Restore the scroll position
                final ScrollView scrollView =
                  trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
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
              if (descriptionTextView != null) {
                descriptionTextView.setVisibility(View.GONE);
              }
            }
          }
          break;

      case DIALOG_TRACK_INFO_FETCHING:
        // Each task is stored in trackInfoTask so the progress dialog's cancel listener can stop
        // it.
        final AudioItem item = trackInfoItem;
        // Live streams fetch Shoutcast metadata unless the uri matches lastBadUrl. Assets and files
        // read their file info. With no item, a toast says that track info is unavailable.
        if (item != null) {
          if (item.source.isLiveStream()) {
            if (isNotLastBadUrl(item.uri)) {
              trackInfoItem = item;
              MetadataFetchTask task =
                new MetadataFetchTask(new Audio172360_MetadataCallback(this, item));
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          }
          else {
            trackInfoItem = item;

            Audio172360_TrackInfoCallback listener =
              new Audio172360_TrackInfoCallback(this, item);
            if (item.isAsset()) {
              AssetInfoTask task =
                new AssetInfoTask(listener);
              trackInfoTask = task;
              try {
                String uri = item.uri;
                // Asset paths are relative to the playlist folder when one is set.
                // The list may still be loading after a restore: its folder is its id.
                String path = playlist != null ? playlist.folder : "Audio172360/playlist_645693_568430_172360";
                if (path != null && !"".equals(path)) {
                  path += "/" + uri;
                } else {
                  path = uri;
                }
                // openFd throws IOException for a missing asset; the fetch state is then cleared
                // and an error runnable posted.
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch(IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new Audio172360_IoErrorRunnable(this, item));
                }
              }
            } else {
              FileInfoTask task =
                new FileInfoTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else {
          if (mainHandler != null) {
            mainHandler.post(new Audio172360_NoTrackRunnable(this));
          }
        }
        break;
    }
  }

  /**
   * This method creates a modal dialog.  This activity uses dialogs to display
   * information to the user.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    // DIALOG_TRACK_INFO keeps its inflated view in trackInfoView; OK and cancel both mark the info
    // as no longer showing.
    Dialog dialog = null;
    ProgressDialog progressDialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView =
          inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
        .setTitle(R.string.audio_track_info_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        })
        .create();
        break;
      case DIALOG_TRACK_INFO_FETCHING:
        progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels a running task and forgets the item; with no task
        // it does nothing more.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_TRACK_INFO_FETCHING);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }
}
