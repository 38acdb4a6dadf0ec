/*
 * Runs a music player screen. It shows a track list in a RecyclerView and binds to AudioService
 * for playback, sending it action intents. AudioCacheService is used directly once a binding has
 * delivered it, and through start intents otherwise. The track list is either built in place from
 * resource arrays or loaded, expanded and saved by Audio172361_PlaylistManager, whose results come
 * back through broadcasts to PlaylistManagerReceiver. Playback state flows the other way, through
 * AudioServiceReceiver broadcasts, a one-second progress poll and a blinking elapsed-time label
 * while paused. Shuffle and repeat modes live in one shared-preferences file that both the menus
 * and the control-bar indicators read and write.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Serves as the view click listener and as the adapter's item-click and context-menu listener, so
 * every control button and list row routes back into this one activity.
 */
public class Audio172361 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Sound-type codes. The values 1 to 3 match the context-menu group ids for the ringtone,
     * notification and alarm rows. They are also passed as the runtime-permission request code, so
     * onRequestPermissionsResult can tell which sound a grant was for.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One day: 3,600,000 ms per hour times 24 gives 86,400,000 ms, well inside the int range. It
     * is the playlist age limit that onCreate and onRestart pass to loadPlaylist.
     */
    private static final int MAX_AGE_MILLISECS = 3600000 * 24;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume a
     * parked sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog. GETTING shows a spinner while metadata is read, then
     * showTrackInfo removes it and opens TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private int toolbarColor;
    private String statusText;
    /**
     * True when the resource arrays describe a list that Audio172361_PlaylistManager must load or
     * expand, rather than one built in place. It gates saving in onStop and reloading in
     * onRestart, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh may start playback from track 0. Both
     * places clear it once they have handled it.
     */
    private boolean pendingRefresh;
    private int displayRotation = -1;
    private static boolean firstLoad = true;
    private boolean retainingInstance;
    /**
     * Holds -1 until onCreate resolves the id through AppUtils. The share text uses it to name the
     * app when there is nothing else to say.
     */
    int appNameResId = -1;
    private Playlist playlist;
    private PlaylistHelper playlistHelper;
    /**
     * Sound type and row waiting on a permission step. -1 in both means nothing is parked, and
     * onActivityResult resumes only when both are set.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Set by audioConnection once bound and cleared in onDestroy. Controls guard on it, either
     * directly or through isPlaylistActive, before sending intents.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled in by cacheConnection. When it is null, the download, delete and rewind-progress
     * actions either fall back to starting AudioCacheService with an intent or do nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
    /**
     * Initial tints, overwritten by applyToolbarTheme during onCreate. The active tint marks
     * controls that are on; the inactive tint marks the shuffle and repeat indicators when off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks. serviceStarting is set whenever a bind is
     * requested and is cleared only in onStop, so it also marks a binding that onStop must undo.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Set only while the refresh action exists in the menu. When it is null, showRefreshProgress
     * parks its request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * honours it. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu. onCreate sets it from the
     * expandable check.
     */
    private boolean needRefreshAction;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink; the blinker runnable flips it on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread. Track-info
     * results use it to get back to the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Track-info dialog state. onSaveInstanceState saves it and onCreate reads it back, so a
     * recreated screen can rebuild the dialog with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched. It is set by the context menu and cleared by
     * showTrackInfo, by cancelling, or by a failed asset open. It is saved so onCreate can tell
     * that a fetch was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the spinner or onDestroy can stop it.
     */
    TrackInfoTask<?, ?> trackInfoTask;
    /**
     * A stream uri whose metadata is not fetched again. A match makes onPrepareDialog go straight
     * to an info dialog with no stream data. It is saved with the instance state.
     */
    volatile String lastBadUrl;

    /**
     * Adopts the service once bound and reconciles the two playlists. If the service list is
     * empty, it receives ours. If the lists are equal, ours is replaced by the service's object so
     * both sides share one list. A different non-empty service list is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // Runs before the reconciliation below, so it reflects the list the service had on
            // connection. If that list is not ours, the seek bar is disabled.
            updatePlayerUi();

            // A paused service blinks its elapsed time.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Empty service list: hand ours over, without autoplay and with a fresh error
                // count.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Adopting the service's instance means index changes made by the service are
                    // read from the same object here and in the adapter.
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                if (pendingRefresh == true)
                {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Indicators are refreshed from the stored preferences, which both the menus and the
            // indicator buttons write.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Selects this screen's cache file right after the binding arrives, before any other method
     * can see a non-null cacheService. On disconnect, playlistHelper is dropped as well.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.switchCache("Audio172361_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playlistHelper = null;
        }
    };

    /**
     * Wires the controls and restores saved state. It then obtains the track list by one of three
     * paths: a manager load for expandable lists, an in-place build from resource arrays
     * otherwise, or waiting when the manager is already busy. Results from the manager arrive
     * through PlaylistManagerReceiver once onStart registers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio172361_activity_title);

        // The player controls are inflated from a stub. setInflatedId(View.NO_ID) keeps the stub's
        // own id, R.id.music_controls, on the inflated layout, which onToolbarSwatchReady looks up
        // later.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Every lookup is null-checked, so a layout that lacks a control still loads. Each button
        // that is found sends its clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks "not resolved yet". The app name id is needed later to name the app in share
        // text.
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        // Becomes true when a track-info fetch was in flight at save time. Together with
        // showingTrackInfo, it makes the playlist load below pass an age limit of 0 instead of one
        // day.
        boolean restoreMetadataTask = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoreMetadataTask = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title text is restored before the service reconnects, so the control bar shows
            // the last text in the meantime.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // When the manager is idle, this screen starts the work itself. When it is loading or
        // expanding, the result will come by broadcast, so only flags are set here.
        if (Audio172361_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio172361_track_types,
                    R.array.Audio172361_track_files);
            if (playlistExpandable == true)
            {
                needRefreshAction = true;
                // Example: a fresh start asks for a saved list up to 86,400,000 ms old. With the
                // info dialog open or being fetched, the limit passed is 0.
                loadPlaylist(showingTrackInfo || restoreMetadataTask ? 0 : MAX_AGE_MILLISECS);
            }
            else
            {
                // A non-expandable list is built synchronously from the four parallel resource
                // arrays. It is tagged with the stored shuffle and repeat modes and this class
                // name, then shown at once.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.id = "Audio172361/playlist_645693_568430_172361";
                Playlist.PlaylistBuilder resourceExpander = expander
                        .fromResources(this, R.array.Audio172361_track_files,
                                R.array.Audio172361_track_titles,
                                R.array.Audio172361_track_descriptions,
                                R.array.Audio172361_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the restored flags are kept. On a fresh start they are computed
            // here, so the refresh action appears for expandable lists.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio172361_track_types,
                        R.array.Audio172361_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner request is parked if the menu does not exist yet; see
            // showRefreshProgress.
            if (Audio172361_PlaylistManager.isExpanding(this) == true)
                showRefreshProgress();
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.setup(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // 0xffffffff is the marker for "no swatch text colour", so the tints come from the theme
        // until onToolbarSwatchReady supplies a colour.
        applyToolbarTheme(0xffffffff);
    }

    /**
     * Writes every key that onCreate reads back. The info dialog's scroll offset is written only
     * while that dialog is showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {

        super.onSaveInstanceState(outState);

        // A fetch item is stored only when present, and onCreate treats its presence as "a fetch
        // was running".
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels an in-flight metadata task, clears the fetch item and drops the service reference.
     * Unbinding itself happens in onStop.
     */
    @Override
    protected void onDestroy()
    {

        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Binds the audio service once, registers three receivers, then refreshes the control bar.
     * onStop undoes each step, so any receiver added here needs a matching unregister there.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags are checked, so a bind already requested by onStart or playTrackAt is not
        // repeated.
        if (serviceBound == false && serviceStarting == false)
        {
            serviceStarting = true;

            Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so each start registers it exactly once.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.STATE_CHANGED");
            filter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // On a first start the service reference is still null here, so this mostly disables the
        // seek bar until audioConnection fires.
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. Then it cancels
     * cache syncing, unbinds, unregisters the receivers and drops cached views so the next start
     * looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable == true && Audio172361_PlaylistManager.isSavingOrExpanding(this) == false)
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceStarting)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing seekBar also ends the progress poll, because progressUpdater reposts itself
        // only while seekBar is set. A null trackTitleView makes updatePlayerUi copy the service's
        // now-playing text again.
        trackTitleView = null;
        seekBar = null;

        // The spinner is dropped here because, once playlistReceiver is unregistered, the
        // broadcast that would hide it can no longer arrive.
        hideRefreshProgress();

        // The next connection starts the blinking again if the player is still paused.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the list scroll position and playback state on every pause.
     */
    @Override
    protected void onPause()
    {

        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {

        super.onResume();
    }

    /**
     * For expandable lists, the manager's status decides the reload. An expanded list is expanded
     * again, and a saved one is reloaded with the one-day age limit. Any other status leaves the
     * current list alone.
     */
    @Override
    protected void onRestart()
    {

        super.onRestart();

        if (playlistExpandable == true)
        {
            AdBanner.refresh();
            PlaylistStatus status = Audio172361_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(MAX_AGE_MILLISECS);
        }
    }

    /**
     * retainingInstance is set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Tailors the inflated menu. Share becomes an always-visible action or is removed. The refresh
     * action is kept only when needRefreshAction is set, and its item is then remembered for the
     * spinner; a spinner requested earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled == true)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction == true)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Replaces the refresh icon with an indeterminate progress view. Before the menu exists there
     * is no item, so the request is parked and onCreateOptionsMenu calls back here. On success the
     * flag is cleared so the request is not applied twice.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Restores the icon if the item exists, and cancels any parked request in either case.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);

        startProgressWhenReady = false;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so changes
     * made from the indicator buttons show up. A repeat mode outside the three known ones checks
     * Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;

        SubMenu shuffleMenu;
        SubMenu repeatMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    menuItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                else
                    menuItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            repeatMenu = menuItem.getSubMenu();
            if (repeatMenu != null)
            {
                int menuItemId = 0;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = repeatMenu.findItem(menuItemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. Unhandled ones go on to the base class; this includes the two
     * shuffle choices, which apply their mode first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        Intent intent;

        boolean handled = false;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The position is saved first because expansion replaces the list, and
            // refreshPlaylistView restores the scroll from that saved index.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat choices apply only when a list is loaded; without one they go to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Prefers the prepared service's now-playing text, ignoring it when it is empty or
            // equals no_track, and appends the item uri when the item shows urls. Example: text X
            // with a url-showing item at uri u gives the listening_to text for X followed by a
            // space and u. Without a prepared service, the local current item is described
            // instead; an empty result names the app.
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.isPrepared())
                {
                    title = audioService.getNowPlayingText();
                    if (title == null || title.length() == 0 || title.equals(getString(R.string.no_track)) == true)
                        title = "";
                    else
                        title = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl())
                    {
                        if (title.length() > 0)
                            title += " ";
                        title += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    title = buildNowPlayingText(playlist.getCurrentItem());

                if (title.length() == 0)
                    title = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(intent);

                handled = true;
                break;
        }

        if (handled == true)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * An opaque white header colour counts as "no swatch colour" and leaves the control bar
     * background as it is. The text colour is always passed on, where white again means "use the
     * theme".
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int textColor)
    {
        if (headerColor != 0xffffffff)
        {
            toolbarColor = headerColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Stores three values in this activity's own preferences: the first fully visible row, and,
     * when a list exists, its player state name and current index. The row falls back to 0 when no
     * row is fully visible, for example with an empty list. refreshPlaylistView reads listIndex
     * back.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            SharedPreferences settings;
            SharedPreferences.Editor editor;

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Dispatches control-bar taps. Play, pause and stop act only when the service is bound. Prev
     * and next drive the service when it is playing this list, and otherwise move only the local
     * cursor. Shuffle toggles, and repeat cycles.
     */
    @Override
    public void onClick(View view)
    {

        Intent intent;

        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play)
        {
            // Play always hands this screen's list to the service first, so pressing play moves
            // the service onto this list. The start index is the local current index, or 0 when
            // there is no list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // The service is asked to skip only when it holds this same list. Otherwise the
            // service is not touched; the local cursor moves and the adapter redraws the list.
            if (isPlaylistActive() == true)
            {
                intent = new Intent(audioService.getPreviousAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive() == true)
            {
                intent = new Intent(audioService.getNextAction(), null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle: a sequential list turns shuffle on, and anything else turns it off, each
            // with its own toast.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycle: OFF goes to ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * True when the service exists and holds a list that isSameAs ours, which need not be the same
     * object. Receivers, skip buttons and the seek bar use it to ignore playback of another list.
     */
    private boolean isPlaylistActive()
    {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            return true;
        else
            return false;
    }

    /**
     * Moves the cursor, then starts the service on that row with autoplay off and a fresh error
     * count. Nothing is sent when the adapter has no item at that row or the service reference is
     * null. If the binding flag is off, the same play intent is used to bind again, and the
     * connection callback refreshes the UI.
     */
    private void playTrackAt(int position)
    {
        Intent intent;

        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TRACK_INDEX", position);
            startService(intent);

            // Makes updatePlayerUi copy the new track's now-playing text into the title.
            trackTitleView = null;

            if (serviceBound == false)
            {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlayerUi();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {

        if (position >= 0)
        {
            playTrackAt(position);
        }
    }

    /**
     * Every entry uses the row position as its item id, so onContextItemSelected can find the
     * track; the group id names the action. The ringtone entry is offered only on devices with a
     * phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {

        AudioItem item;

        if (playlist == null || playlist.isValidIndex(position) == false)
            return;

        item = playlist.getItem(position);

        // Group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
        if (item != null)
        {
            // Track info is offered only for a row that has an item; otherwise the header falls
            // back to a generic title.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneMenuEnabled == true)
        {
            if (hasCellularRadio())
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled == true)
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled == true)
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled == true)
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

        int position = -1;
        Intent intent;
        int group;
        boolean handled = true;

        // The item id is the row position from onCreateItemContextMenu. -1 means the item did not
        // come from that menu.
        position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        // The group id picks the action, using the numbering from onCreateItemContextMenu.
        group = item.getGroupId();
        switch (group)
        {
            // Sound rows need two grants in turn: system write-settings first, then storage inside
            // setSoundWithPermission. Without the first grant, the choice is parked and resumed
            // from onActivityResult.
            case 1: // ringtone
                if (ringtoneMenuEnabled == true)
                {
                    if (canWriteSettings() == true)
                        setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                }
                break;

            case 2: // notification sound
                if (notificationMenuEnabled == true)
                {
                    if (canWriteSettings() == true)
                        setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                position);
                }
                break;

            case 3: // alarm sound
                if (alarmMenuEnabled == true)
                {
                    if (canWriteSettings() == true)
                        setSoundWithPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                }
                break;

            // Shares a description of the chosen row, not of the playing track. Errors are
            // reported by toast, and then no activity is started.
            case 4: // share
                if (shareMenuEnabled == true)
                {
                    intent = null;

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            String title = buildNowPlayingText(selectedItem);
                            if (title.length() == 0)
                                title = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Only records the row and opens the spinner dialog. The fetch itself starts in
            // onPrepareDialog, which runs every time the dialog is shown.
            case 6: // track info
                if (playlist != null)
                {
                    boolean isStream;

                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        isStream = selectedItem.source.isLiveStream();
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Groups 11 to 19 are never added by onCreateItemContextMenu here but are still handled
            // if such items arrive.
            case 14: // go to current track
                playTrackAt(position);
                break;

            case 15: // set as current track
                playTrackAt(position);
                break;

            // Pause and stop act only on the service's current track of this same list; other rows
            // are ignored.
            case 16: // pause track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // stop track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewinding the playing row seeks the service to 0 and also clears its cached progress
            // if the cache service is bound. For any other row, only the cached progress is
            // cleared, which needs the cache service. The list is redrawn after either, so
            // progress marks update.
            case 18: // rewind track
                boolean refresh = false;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        refresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        refresh = true;
                    }

                    if (refresh == true)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 13: // cancel download
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                        cacheService.cancelDownload(selectedItem.uri);
                }
                break;

            // Live streams and non-downloadable items are skipped. With the cache service bound,
            // the download is queued directly; otherwise the cache service is started with the
            // download action, the uri and autoplay set to true.
            case 11: // download and play
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        if (selectedItem.isDownloadable() == true && selectedItem.source.isLiveStream() == false)
                        {
                            if (cacheService != null)
                                cacheService.queueDownload(selectedItem.uri, false, true);
                            else
                            {
                                intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Same as download-and-play, except that the autoplay value is false on both paths.
            case 12: // download only
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        if (selectedItem.isDownloadable() == true && selectedItem.source.isLiveStream() == false)
                        {
                            if (cacheService != null)
                                cacheService.queueDownload(selectedItem.uri, false, false);
                            else
                            {
                                intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly when the cache service is bound and through its
            // delete action otherwise.
            case 19: // remove downloaded file
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(selectedItem.uri);
                        else
                        {
                            intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                handled = false;
                break;
        }

        if (handled == true)
            return true;
        else
            return super.onContextItemSelected(item);
    }

    /**
     * Computes the two control tints and paints every control with them. With white text, the
     * active tint comes from the toolbar theme attribute when one resolves, and otherwise keeps
     * its previous value. The inactive tint is the theme's dimmed form of the active one, or equal
     * to it without a theme. Shuffle and repeat start inactive; their update methods light them
     * when on.
     */
    private void applyToolbarTheme(int textColor)
    {
        int attrId;

        if (textColor == 0xffffffff)
        {
            attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attrId != 0)
                activeColor = ThemeUtils.toColor(ThemeUtils.resolveStyle(this, attrId));
        }
        else
            activeColor = textColor;

        inactiveColor = activeColor;
        attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attrId != 0)
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveStyle(this, attrId), activeColor);

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Attaches an adapter on first use and afterwards only swaps its list. It then scrolls to the
     * row saved by savePlaybackPosition, which defaults to 0.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio172361));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different list. Whenever a list and a service exist, the flag is consumed either
            // way.
            if (pendingRefresh == true && playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isSamePlaylist == false))
                    playTrackAt(0);
                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the stored mode name from the preferences file shared with the repeat mode; SEQUENTIAL
     * is used when nothing is stored. A stored name that matches no constant makes valueOf throw.
     * The fallback chain below runs only if no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences preferences;
        Playlist.ShuffleMode shuffleMode = null;

        preferences = getSharedPreferences("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Only SHUFFLE lights the icon with the active tint, keeping the current drawable. SEQUENTIAL
     * and any other mode reset the plain icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleImage;
        shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both lists, updates the indicator, stores the mode and optionally shows
     * a toast. Turning shuffle on always reshuffles the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
    {
        Playlist servicePlaylist;
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only if its order now differs from ours. When
                // both are the same object, as after audioConnection adopts the service list, it
                // was already shuffled above and is not shuffled twice. With no local list it is
                // always reshuffled.
                if (playlist != null ? servicePlaylist.hasSameOrder(playlist) == false : true)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        preferences = getSharedPreferences("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null)
        {
            editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Mirrors loadShuffleMode for the REPEAT_MODE key, with OFF as the default. A stored name
     * outside the enum makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences preferences;
        Playlist.RepeatMode repeatMode = null;

        preferences = getSharedPreferences("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null)
            repeatMode = Playlist.RepeatMode
                    .valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the active tint. ALL_TRACKS shows the plain icon and
     * ends with the active tint. OFF and any other mode show the plain icon dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatImage;

        repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter and the local list through its field, so both
     * agree before the preference is stored.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
    {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        preferences = getSharedPreferences("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioActivity",
                MODE_PRIVATE);
        if (preferences != null)
        {
            editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Write-settings access is a special grant only from API level M; earlier levels are treated
     * as always allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Parks the sound type and row, then explains the need. OK opens the system write-settings
     * screen for this package with REQUEST_WRITE_SETTINGS. Cancel, back or dismissal clear the
     * parked values, so a later return does nothing.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingPermissionType = type;
        pendingTrackIndex = position;

        showPermissionDialog(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.ixtavio.Dugem.Offline.Dj.Nonstop"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Access is re-checked directly rather than read from resultCode. If granted, the parked
     * choice continues to the storage step; if not, it is dropped. Every request code also reaches
     * the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second permission gate. Without storage access it requests WRITE_EXTERNAL_STORAGE, first
     * explaining why when the system suggests a rationale, and uses the sound type as request
     * code; the answer arrives in onRequestPermissionsResult. With access, it maps the type
     * straight to a RingtoneManager type and clears the parked values.
     */
    private void setSoundWithPermission(int type, int position)
    {
        pendingPermissionType = type;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType holds the same value as type here,
                                        // since it was set at the top of this method.
                                        ActivityCompat.requestPermissions(Audio172361.this,
                                                new String[]
                                                {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            else
                ActivityCompat.requestPermissions(this, new String[]
                        {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                        type);
        }
        else
        {
            // Sound types are RingtoneManager types: ringtone, notification sound, alarm sound
            switch (type)
            {
                case PERMISSION_REQUEST_RINGTONE:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM_SOUND:
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The request code is the sound type from setSoundWithPermission, and the row comes from
     * pendingTrackIndex. An empty or denied result does nothing. The parked values are cleared for
     * every request code afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Final checks before handing off to SetRingtoneService: external storage must be mounted and
     * the row must exist. Live streams are refused, and a ringtone also needs a phone radio. The
     * service receives the item, the list's folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState()))
        {

            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position)
                        : null;
                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {

                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (hasCellularRadio() == false && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing telephony service counts as having a radio, which keeps the ringtone option
     * available. Only PHONE_TYPE_NONE reports no radio.
     */
    private boolean hasCellularRadio()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null)
            return true;

        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        else
            return true;
    }

    /**
     * Names the sound type for error toasts.
     */
    private String getSoundTypeName(int type)
    {
        String typeName;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                // Only the ringtone, notification and alarm types are valid. Any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Tick action for the paused-time blink: it shows or hides the elapsed time according to the
     * current phase, then flips the phase. Every stop call here is followed by forcing the label
     * visible, since the blink may have stopped in its hidden phase.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible ? true : false;
            }
        }

    });

    /**
     * Polls the service once a second while it plays, writing the position to the seek bar and the
     * elapsed label; a position of -1 shows 0:00. It reposts itself only while seekBar is set and
     * the service is playing, so pausing or onStop ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            int position;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Asks the manager to rebuild the list from the resource arrays. The manager first receives a
     * list built with only this screen's id, modes and class name. The intent carries the four
     * array ids, the file name and a request to save afterwards. The spinner started here is
     * hidden by the EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent;

        intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio172361_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio172361/playlist_645693_568430_172361";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio172361_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio172361_track_files);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio172361_track_titles);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio172361_track_descriptions);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio172361_track_types);

        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME", "Audio172361_playlist.json");
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Asks the manager to load the saved json list, passing the age limit. The outcome returns as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent;

        intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.action.LOAD", null,
                this, Audio172361_PlaylistManager.class);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME", "Audio172361_playlist.json");
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The list is published through the manager's static current-playlist slot before the save
     * action starts, since the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.action.SAVE", null,
                this, Audio172361_PlaylistManager.class);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME", "Audio172361_playlist.json");
        Audio172361_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service, but only while it
     * holds this list; otherwise the seek bar is just disabled. With a prepared track, the bar's
     * maximum is the duration, and the progress loop starts if it is playing.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistActive())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // Copied only when the title view is not cached; playTrackAt and onStop
                    // arrange this by clearing the field.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. A user drag seeks the service only while
                // this list is still active, but the elapsed label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistActive() == true)
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause while this list is playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isActive = false;

        if (isPlaying == true && isPlaylistActive() == true)
            isActive = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isActive == true)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isActive == true)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps statusText in step with the label, so the text survives recreation and the stop
     * handling can compare it with no_track.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Reacts to playback broadcasts, but returns at once unless the service is playing this
     * screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();

            if (isPlaylistActive() == false)
                return;

            if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.STATE_CHANGED".equals(action))
            {
                String playStateStr;
                AudioService.PlaybackState playState;

                // The state extra must name a PlaybackState constant, since valueOf throws on
                // anything else.
                playStateStr = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.STATE");
                intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.PLAYER_TYPE", 0);
                playState = AudioService.PlaybackState.valueOf(playStateStr);
                switch (playState)
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    // Stopped resets the progress and stops the blink. It also blanks the title
                    // unless the title already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false)
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                // Every state change redraws the list, so the row marks follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text;

                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped, unless the label already reads no_track, matching the Stopped handling.
                text = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState playState = audioService.getState();
                        if (playState == AudioService.PlaybackState.Stopped &&
                                statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title as it is.
                String error = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * Reconciles cache records with the files and playback in the background. For each track it
     * clears saved flags whose file is gone, requeues queued downloads when auto-download is on,
     * resets stale playing or streaming marks, and marks the service's current track. Without a
     * service, only the saved-file check runs. The result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        Audio172361 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean isSelected;
            boolean autoContinue;
            boolean cacheEnabled;
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                cacheEnabled = CacheSettings.isCacheEnabled();
                autoContinue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // On a different list, AudioItem.empty() is compared with the rows instead of
                    // the service's item.
                    AudioItem currentItem = isSamePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            isSelected = playlistItem.isSameTrack(currentItem);

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved == true)
                                {
                                    // With cacheEnabled off, fileExists stays false, so every
                                    // saved entry is marked unsaved.
                                    boolean fileExists = cacheEnabled;
                                    if (cacheEnabled == true)
                                    {
                                        if (activity.cacheService == null || uri == null || uri.length() == 0 ||
                                                (new File(activity.cacheService.getFilePath(uri)).exists() == false))
                                            fileExists = false;
                                        else
                                            fileExists = true;
                                    }
                                    if (fileExists == false)
                                    {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Auto-continue: a queued download is queued again, except for
                                // live streams and non-downloadable items.
                                if (autoContinue == true && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isDownloadable() == true && playlistItem.source.isLiveStream() == false)
                                        activity.cacheService.queueDownload(playlistItem.uri, false, false);
                                }
                                else
                                {
                                    // A playing or streaming mark is reset to STOPPED unless the
                                    // row is the service's current track on this list.
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                            (isSamePlaylist == false || isSelected == false))
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Then the current row's mark follows the service: STREAMING or
                            // PLAYING while it plays, and PAUSED while it is paused. A stopped
                            // service leaves the mark as it is.
                            if (isSamePlaylist == true)
                            {
                                if (isSelected == true)
                                {
                                    if (activity.audioService.isPlaying() == true)
                                    {
                                        if (activity.audioService.isStreaming() == true)
                                        {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        }
                                        else
                                        {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused() == true)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved == true)
                                {
                                    boolean fileExists = cacheEnabled;
                                    if (cacheEnabled == true)
                                    {
                                        if (activity.cacheService == null || uri == null || uri.length() == 0 ||
                                                (new File(activity.cacheService.getFilePath(uri)).exists() == false))
                                            fileExists = false;
                                        else
                                            fileExists = true;
                                    }
                                    if (fileExists == false)
                                    {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // A cancelled task never redraws, even if it changed cache records.
            if (isCancelled() == false && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results; neither result triggers any
     * action here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.ERROR".equals(action))
            {
            }
        }

    }

    // Hands the newly loaded playlist to the service, keeping the current track position if the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new list, nothing happens. With no service list, the new list is
        // handed over directly, without copying any index or state.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // In both callers, playlist already refers to newPlaylist, so this asks whether
                // the service holds a different object. If it does and the content differs, the
                // method returns before handing anything over, and the service keeps its own list.
                if (servicePlaylist.isSameInstance(playlist) == false)
                {
                    if (servicePlaylist.isSameAs(newPlaylist) == false)
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only if the new list's item
                    // there is the same track the service is playing. Otherwise the playing item
                    // is looked up in the new list, first as an item and then by its uri. -1 means
                    // it was not found.
                    if (index == -1 || AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem()) == false)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // Example: the service is at index 4, but its track moved to row 2 in the new
                    // list. Row 4 no longer matches, indexOf finds 2, and the new list starts at
                    // 2. If neither search finds the track, the index stays -1 and is applied only
                    // if isValidIndex accepts it.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied even when the service already holds this object, so
                // the playerState that savePlaybackPosition writes matches the service.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Takes results from Audio172361_PlaylistManager. A loaded or expanded list is fetched from
     * the manager's static slot, given the stored modes, synced to the service and shown. A failed
     * load falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean serviceUpdate;
                Playlist loadedPlaylist = null;

                // Computed before playlist is replaced, so it compares the service's list with the
                // old local one. The service is updated when it had no list or was holding the
                // list being replaced.
                serviceUpdate = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist) == true);

                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                loadedPlaylist = Audio172361_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // savePlaylist republishes this list in the manager's slot and starts a save
                    // to the json file.
                    savePlaylist();
                    if (serviceUpdate == true)
                    {
                        // Only reached when serviceUpdate is true, which already implies
                        // audioService was non-null when it was computed.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerUi();
                    // Restarts the paused blink for this list, matching what audioConnection does
                    // when it connects.
                    if (audioService != null && isPlaylistActive() == true)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing was loaded, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, except there is no save, since the expand intent
                // already asked for one. The spinner is hidden even if no list came back.
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean serviceUpdate;
                Playlist loadedPlaylist = null;

                serviceUpdate = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist) == true);

                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                loadedPlaylist = Audio172361_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (serviceUpdate == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172361.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr;

                // Only an expansion error has visible state to undo, namely the spinner; other
                // statuses are ignored. A status name outside PlaylistStatus makes valueOf throw.
                statusStr = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reuses one Toast instance, so rapid taps update its text instead of creating a new toast
     * each time.
     */
    private void showToast(String msg)
    {
        Toast toast;

        if (msg != null && msg.length() > 0)
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast = this.toast;
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Describes an item for sharing, always wrapped in the listening_to string. A titled item gets
     * artist, album and year in parentheses, joined by commas and skipping empty ones, plus the
     * uri when the item shows urls. Example: title T, artist A, no album and year Y give "T (A,
     * Y)". An untitled item uses its uri alone, and a null item gives an empty title.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";
        String artist = "";
        String album = "";
        String year = "";
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;

        if (item != null)
        {
            title = item.title;
            if (title == null || title.length() == 0)
            {
                if (item.uri != null && item.uri.length() > 0)
                    title = item.uri;
                else
                    title = "";
            }
            else
            {
                artist = item.artist;
                album = item.album;
                year = item.year;

                hasArtist = false;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                hasAlbum = false;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                hasYear = false;
                if (year != null && year.length() > 0)
                    hasYear = true;

                if (hasArtist == true || hasAlbum == true || hasYear == true)
                {
                    title += " (";
                    if (hasArtist == true)
                    {
                        title += artist;
                        if (hasAlbum == true)
                            title += ", " + album;
                        if (hasYear == true)
                            title += ", " + year;
                    }
                    else if (hasAlbum == true)
                    {
                        title += album;
                        if (hasYear == true)
                            title += ", " + year;
                    }
                    else if (hasYear == true)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.showsUrl())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. Dismissing
     * the dialog any other way goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder;

        dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * Builds the two managed dialogs; onPrepareDialog fills their content each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner aborts the running fetch and removes the dialog, so the
                // next showDialog builds it fresh. With no task running, cancelling just closes
                // it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            // The inflated view is kept in trackInfoView so that onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = dialogBuilder
                        .setTitle(R.string.audio_track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For TRACK_INFO, copies the stored strings into the view and hides the heading, divider and
     * text of any empty section. For GETTING_TRACK_INFO, starts the fetch that fits trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            View view;
            TextView textView;
            TextView descriptionTextView;
            ScrollView scrollView;

            // Fields are filled only while the dialog is meant to show. A missing title shows
            // track_has_no_title.
            if (showingTrackInfo == true && trackInfoView != null)
            {
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                        textView.setText(getString(R.string.track_has_no_title));
                    else
                        textView.setText(trackInfoTitle);
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description is laid out.
                        // trackInfoScrollY is 0 for a new dialog and the saved offset after
                        // recreation.
                        scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Three paths follow: network metadata for streams, an asset task for assets and a
            // file task for everything else. Without an item, a TrackInfoFailedTask is posted
            // instead.
            if (trackInfoItem != null)
            {

                boolean urisAreDifferent;

                final AudioItem itemToRefresh = trackInfoItem;
                boolean isStream = trackInfoItem.source.isLiveStream();
                // A stream's metadata is fetched over the network unless its uri is the last one
                // that failed. Files and assets are read locally.
                if (isStream == true)
                {
                    urisAreDifferent = isNotLastBadUrl(trackInfoItem.uri);
                    if (urisAreDifferent == true)
                    {
                        trackInfoItem = itemToRefresh;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(
                                new AudioDownloadListener(this, itemToRefresh));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]
                                {
                                        itemToRefresh.uri
                                });
                    }
                    else
                        showTrackInfo(itemToRefresh, ShoutcastInfo.empty());
                }
                else
                {
                    trackInfoItem = itemToRefresh;
                    TrackInfoCallback trackInfoCallback = new TrackInfoListener(this, itemToRefresh);

                    // Assets are opened through a file descriptor, relative to the list's folder.
                    // Example: folder F and uri a.mp3 open F/a.mp3, while an empty folder opens
                    // the uri as given.
                    if (itemToRefresh.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                        trackInfoTask = assetTask;

                        try
                        {
                            String path = itemToRefresh.uri;
                            // The list may still be loading after a restore: its folder is its id.
                            String folder = playlist != null ? playlist.folder : "Audio172361/playlist_645693_568430_172361";
                            if (folder != null && "".equals(folder) == false)
                                path = folder + "/" + path;
                            AssetFileDescriptor assetFd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        }
                        catch (IOException e)
                        {
                            // A missing asset still gets a dialog: the fetch state is cleared and
                            // a ShowTrackInfoTask is posted for the same item.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new ShowTrackInfoTask(this, itemToRefresh));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileTask = new FileInfoTask(trackInfoCallback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]
                                {
                                        itemToRefresh.uri
                                });
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new TrackInfoFailedTask(this));
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then, on the handler's thread, swaps the spinner for the
     * info dialog. Without stream info, the title is the item's own; with info, a status block
     * lists online state, listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are always reset to empty, and the scroll offset to 0.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info)
    {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String line = System.getProperty("line.separator");

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Compared by reference with ShoutcastInfo.empty(), as well as checked for
                    // null.
                    if (info == null || info == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Example: item title T and song S give T, two line separators, then S. An
                        // empty song title leaves just T.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + line + line + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A streamStatus of 0 reads as offline; any other value reads as online.
                        trackInfoShoutcast = (info.streamStatus != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                        + line + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                        + line + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                        + line + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                        + line + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio172361.this.showDialog(DIALOG_TRACK_INFO);

                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadUrl. A null uri counts as bad, so it
     * never starts a network fetch.
     */
    private boolean isNotLastBadUrl(String uri)
    {
        if (uri != null && uri.equals(lastBadUrl) == false)
            return true;
        else
            return false;
    }
}
