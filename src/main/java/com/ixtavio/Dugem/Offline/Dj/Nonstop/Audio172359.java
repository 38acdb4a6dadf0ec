/*
 * Shows a playlist of audio tracks with playback controls, a seek bar, shuffle and repeat
 * indicators, and per-track actions such as setting a track as a ringtone, notification or alarm
 * sound, sharing it, showing its metadata, and queueing or deleting downloads. The playlist either
 * comes straight from string-array resources or is loaded, expanded and saved by the playlist
 * manager service, whose answers come back as broadcasts to PlaylistManagerReceiver. The activity
 * binds to the playback service in onStart and unbinds in onStop. Commands go to that service as
 * startService intents, and AudioServiceReceiver mirrors its state changes back into the UI. The
 * playlist field, the audioService reference and the repeat and shuffle modes kept in shared
 * preferences are shared by most methods. Those methods first check whether the service holds this
 * playlist (isPlayingThisPlaylist) before driving the service or only moving the local list
 * cursor.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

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
import android.graphics.PorterDuff;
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

import com.ixtavio.Dugem.Offline.Dj.Nonstop.CacheItem.CacheState;
import com.ixtavio.Dugem.Offline.Dj.Nonstop.Playlist.AdvanceReason;
import com.ixtavio.Dugem.Offline.Dj.Nonstop.Playlist.ExpandMode;
import com.ixtavio.Dugem.Offline.Dj.Nonstop.Playlist.RepeatMode;
import com.ixtavio.Dugem.Offline.Dj.Nonstop.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener three times over: button clicks, playlist row clicks and row
 * context menus, which is why refreshPlaylistView passes this three times to the PlaylistAdapter
 * constructor. All state lives in fields of this one class, and the inner receivers and the cache
 * task read and write them directly.
 */
public class Audio172359 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Kept alongside the view so the Stopped branch of AudioServiceReceiver can compare the
     * current title with the no-track string, and so onSaveInstanceState can restore the title
     * after recreation even when the view was never found.
     */
    private String statusText;  // text shown in the track title view
    /**
     * The dialog body inflated once by onCreateDialog(2). onPrepareDialog fills it from the
     * trackInfo* fields below, and those fields go into the saved state so the dialog can be
     * rebuilt with the same content after recreation.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is captured from the live scroll view in
     * onSaveInstanceState and applied again in onPrepareDialog. showTrackInfo resets it to 0 for
     * each new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. Set before showDialog(3) and read by onPrepareDialog
     * to start the lookup. showTrackInfo, the progress dialog's cancel listener, an asset open
     * failure and onDestroy all clear it. It is saved as "GettingTrackInfo" so a lookup in
     * progress can be restarted after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The lookup task that is running, if any: a MetadataFetchTask for streams, or an
     * AssetInfoTask or FileInfoTask for files. Cancelling the progress dialog or destroying the
     * activity cancels it with interruption and drops the reference.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * A stream URL equal to this value skips the network lookup in onPrepareDialog and shows empty
     * stream info at once. It is volatile so a write from another thread is seen by the UI thread,
     * and it is carried through saved state.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources need expanding by the playlist manager rather than building in
     * place. It decides whether onCreate loads or builds, whether onStop saves, and whether
     * onRestart reloads.
     */
    private boolean playlistIsExpandable;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;  // whether to start the progress UI when the refresh menu item is ready
    /**
     * Keeps the refresh item in the options menu. Otherwise onCreateOptionsMenu removes the item
     * and refreshMenuItem stays null, so any progress request is only remembered.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK and cancel listeners
     * clear it. onCreate also treats a true value as a reason not to auto-reload the playlist.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistHelper cacheLookup;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resolved lazily in onCreate; -1 means not yet looked up. It feeds AppUtils.getAppName when
     * share text would otherwise be empty.
     */
    int appNameResId = -1;
    /**
     * Together with pendingTrackIndex, this carries a set-as-sound request across the asynchronous
     * steps: the confirm dialog, the write-settings screen (request 50) and the runtime permission
     * callback. -1 in either field means nothing is pending. Every end path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart. The intents built in this class pass a
     * literal 0 as the player type instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyThemeColors during onCreate and again when the toolbar
     * swatch is ready. The indicators use activeColor when a mode is on and inactiveColor when it
     * is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound becomes true only in the connection callback. serviceStartRequested is set just
     * before bindService, so a second onStart before the callback arrives does not bind twice.
     * onStop unbinds whenever a bind was requested, even if the callback never came.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These menu switches gate both building the context menu and acting on the chosen item. With
     * all set to true here, the only extra condition is telephony for the ringtone entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // blinker
    private boolean blinkVisible = false;

    // handlers
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded at creation.
     */
    private int lastRotation = -1;

    private static boolean firstLaunch = true;

    // parent reachability
    private static ParentReachability parentReachability = new ParentReachability();
    /**
     * Applied to the music controls bar when onToolbarSwatchReady reports a background colour
     * other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Set when the framework retains state for a configuration change and cleared again in
     * onPause.
     */
    private boolean configurationRetained;

    /**
     * When true, a later refreshPlaylistView or service connection starts track 0 once and then
     * clears it. onCreate resets it to false each time.
     */
    private boolean pendingPlaybackSync;

    /**
     * Live reference obtained from the binder. It is nulled only in onDestroy, so code between
     * onStop and the next connection may still read the previous reference; most methods
     * null-check it before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Reconciles the local playlist with the service's list when the connection arrives, then
     * refreshes the seek bar, buttons and mode indicators from the service state.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose service reference yields the
            // AudioService; a different binder type would throw ClassCastException here.
            audioService = (AudioService)((ServiceBinder)binder).service.get();
            serviceBound = true;
            // Called before the playlist reconciliation below, so if the lists are only adopted
            // afterwards, the seek bar may stay disabled until the next state broadcast or
            // updatePlaybackUi call.
            updatePlaybackUi();
            // A paused service makes the time label blink at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused &&
                blinkController != null) {
                blinkController.start();  // blink the paused time
            }

            // Three outcomes. If the service has no list or an empty one, it takes ours without
            // autoplay. If it holds an equal list, we adopt its instance so both sides mutate one
            // object. If it holds a different list, nothing is changed and the service keeps
            // playing its own list, which leaves isPlayingThisPlaylist false here.
            if (playlist != null && audioService != null) {
                Playlist playbackList = audioService.getPlaylist();

                if (playbackList == null ||
                    playbackList.size() == 0) {  // playlist is empty

                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(playbackList)) {
                    // same playlist - might be a new instance of the same list
                    playlist = playbackList;  // so not to have 2 instances
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }

                // Runs only after the reconciliation above, so playTrackAt(0) starts track 0 of
                // whichever instance is now shared.
                if (pendingPlaybackSync) {
                    playTrackAt(0);
                    pendingPlaybackSync = false;
                }
            }

            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag changes. audioService still points at the old service object, so
        // isPlayingThisPlaylist and the click handlers can still use it until onDestroy clears it.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;

    /**
     * Connection for the cache service. Once attached, the service is told which cache index file
     * this screen uses. Disconnection drops cacheLookup as well.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
            cacheServiceBound = true;
            // Every cache lookup that follows is made against this per-screen file.
            cacheService.switchCache("Audio172359_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLookup = null;
        }
    };

    // background tasks
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs from
     * the Blinker make the paused time flash. blinkVisible records which state the next run
     * applies. Callers that stop the blinker also force the label visible, so it is never left
     * hidden.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                // With blinkVisible false the label is hidden and the flag flips to true, so the
                // next run shows it again.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);

                else  // blink time off
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;  // toggle blink
            }
        }
    });

    /**
     * Polls the service once per second while it is playing. When isPlaying turns false the
     * runnable does not re-post itself, so polling stops on its own after pause or stop.
     * updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService == null || seekBar == null)
                return;  // not prepared

            // -1 means the service has no usable position yet; the label then reads 0:00.
            int pos = audioService.getPosition();  // current position

            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));

            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            // Posting to the seek bar ties the callback to that view's handler. After onStop nulls
            // seekBar, the null check at the top ends the loop on the next tick.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * Builds the "listening to" share text for one item. Title first, then artist, album and year
     * in parentheses, joined by commas and skipping empty parts; the URI follows when the item
     * asks for it. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)". An item with no title but a URI uses the URI alone. A null item formats the string
     * resource with an empty name.
     */
    private String describeTrack(AudioItem trackItem) {
        // build string
        String trackName = "";

        if (trackItem != null && trackItem.title != null && trackItem.title.length() > 0) {
            trackName = trackItem.title;
            String artist = trackItem.artist;
            String album = trackItem.album;
            String year = trackItem.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            // The parentheses are added only when at least one of the three parts is present, so a
            // bare title such as "Song" gets no empty "()".
            if (haveArtist || haveAlbum || haveYear) {
                trackName += " (";

                if (haveArtist) {
                    trackName += artist;

                    if (haveAlbum)
                        trackName += ", " + album;

                    if (haveYear)
                        trackName += ", " + year;

                } else if (haveAlbum) {
                    trackName += album;

                    if (haveYear)
                        trackName += ", " + year;

                } else if (haveYear) {
                    trackName += year;
                }

                trackName += ")";
            }

            // The URL goes after the title and any bracketed details, separated by one space, for
            // example "Song (A) http-uri".
            if (trackItem.showsUrl()) {
                if (trackName.length() > 0)
                    trackName += " ";

                trackName += trackItem.uri;
            }

        } else if (trackItem != null && trackItem.uri != null && trackItem.uri.length() > 0) {
            trackName = trackItem.uri;
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * requestCode is the menu code 1, 2 or 3, not a RingtoneManager constant. The code
     * doubles as the permission request code, so onRequestPermissionsResult can tell which sound
     * type to set.
     */
    private void requestSetAsSound(int requestCode, int trackIndex) {
        // Stored first because the rationale dialog and the permission callback run later and only
        // have these fields to know which track and sound type were requested.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // check permission
        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // check if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // show an explanation to the user
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        // Both buttons route here. The positive button asks for the permission
                        // using the stored menu code, so onRequestPermissionsResult receives 1, 2
                        // or 3. Any other button abandons the request.
                        @Override public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:  // request permission
                                    ActivityCompat.requestPermissions(Audio172359.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                    break;

                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener() {
                        @Override public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });

            } else {  // no explanation needed, can ask right away

                // The request code is the same menu code, so the answer arrives in
                // onRequestPermissionsResult under case 1, 2 or 3.
                ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
            }

        } else {  // permission already granted

            // Menu codes map to RingtoneManager types: 1 is ringtone, 2 is notification, 3 is
            // alarm. Any other code does nothing, and the pending fields are cleared either way.
            switch (pendingRequestCode) {
                case 1: setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * maxAgeMillisecs tells the playlist manager how old a saved playlist may be and still be
     * used. onCreate passes DateUtils.DAY_IN_MILLIS for an automatic reload, and 0 when track info is
     * being restored.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // ask the playlist manager to load the playlist
        Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.action.LOAD",
            null, this, Audio172359_PlaylistManager.class);

        // Load, save and expand all use this same JSON file name, so they all act on one stored
        // playlist.
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME",
            "Audio172359_playlist.json");

        // max age of the saved playlist
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillisecs);

        // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The second
        // one makes PlaylistManagerReceiver fall back to expandPlaylist, for example when the
        // saved file is older than maxAgeMillisecs.
        startService(intent);
    }

    /**
     * Ends a track-info lookup. It clears the task and pending item at once, then does the UI work
     * on the handler's thread: it removes the progress dialog, fills the trackInfo* fields from
     * the stream info, and shows dialog 2. Passing null or ShoutcastInfo.empty() gives a dialog
     * with just the item's title and description.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo info) {
        // track info task finished
        trackInfoLoader = null;
        pendingTrackItem = null;

        // show track info
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);  // wait (progress dialog)

                    // The empty marker is compared by reference. An info object that merely has no
                    // content still takes this branch, and only its song title length decides the
                    // title layout.
                    if (info != null && info != ShoutcastInfo.empty()) {  // have information
                        String separator = System.getProperty("line.separator");

                        // With song title "Track" and item title "Station", trackInfoTitle becomes
                        // "Station", a blank line, then "Track", using the platform line
                        // separator.
                        if (info.getSongTitle().length() > 0)  // have title
                            trackInfoTitle = trackItem.title + separator + separator + info.getSongTitle();
                        else  // empty title
                            trackInfoTitle = trackItem.title;

                        // A non-zero stream status counts as online. The listener, peak, max and
                        // bitrate lines follow, one per line, each formatted from its string
                        // resource.
                        trackInfoShoutcast = info.streamStatus != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += separator +
                            getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) +
                            separator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            separator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            separator +
                            getString(R.string.metadata_bitrate, info.bitrate);

                    } else {  // no metadata
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream lookups carry no artist, album or year, so those fields are blanked
                    // and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    // show
                    showingTrackInfo = true;
                    // The first showDialog(2) builds the dialog in onCreateDialog. Every show runs
                    // onPrepareDialog, which copies the fields set above into the view, so they
                    // must be assigned before this call.
                    showDialog(2);

                    isNotLastBadUrl(trackItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolours the indicator with the active colour and keeps whatever drawable it
     * has. The other modes reset the shuffle icon and dim it. A missing indicator view is ignored.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list. It then updates the
     * indicator, saves the mode under PLAYLIST_MODE in the shared "AudioActivity" preferences,
     * where getPlaylistMode reads it first, and shows the toast if one is given. A null or empty
     * toast shows nothing.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toast) {
        // update playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // The local list is reordered as soon as shuffle is chosen. Choosing SEQUENTIAL only
            // changes the mode field and does not restore any earlier order here.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // update service
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service list is shuffled again only if its order no longer matches the local
            // list. A null local list counts as not matching, so the service list is shuffled in
            // that case.
            if (shuffleMode == ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }

        // update UI
        updateShuffleIndicator(shuffleMode);

        // save state
        SharedPreferences prefs = getSharedPreferences("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioActivity",
            MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // commit writes synchronously, so a getPlaylistMode call right after this sees the
                // new value.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // notify and finish
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Each repeat mode gets its own icon and tint: OFF uses the plain repeat icon in the inactive
     * colour, ONE_TRACK the repeat-one icon in the active colour, and ALL_TRACKS the plain icon in
     * the active colour.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));

                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local list, updates the indicator, and saves
     * it under REPEAT_MODE, which getRepeatMode reads first. A null or empty toast shows nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toast) {
        // update service
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // update playlist
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // update UI
        updateRepeatIndicator(repeatMode);

        // save state
        SharedPreferences prefs = getSharedPreferences("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioActivity",
            MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        // notify
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Both buttons share yesListener, which tells them apart by the button argument. The cancel
     * listener covers dismissal by back press or an outside touch, so every way out of the dialog
     * reaches one of the two listeners.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener yesListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, yesListener)
            .setNegativeButton(android.R.string.cancel, yesListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The buttons show "playing" only when the service holds this playlist, so a track from
     * another screen never flips this screen's buttons. Exactly one of play or pause is visible
     * whenever both views exist, and they are looked up lazily on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();

        // play button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);

            else  // not playing
                playButton.setVisibility(View.VISIBLE);
        }

        // pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);

            else  // not playing
                pauseButton.setVisibility(View.GONE);
        }
    }

    // whether the cached copy of the given source exists on disk
    private boolean isCachedFileAvailable(String fromUri) {
        // False when the cache service is not attached or the URI is null or empty. Otherwise true
        // only if the path the cache service maps the URI to exists on disk.
        return cacheService != null && fromUri != null && fromUri.length() > 0 &&
            new File(cacheService.getFilePath(fromUri)).exists();
    }

    /**
     * A null URL yields false. Any other URL yields true unless it equals lastBadUrl, including
     * when lastBadUrl is null.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * On Android M and later, changing system sounds needs the write-settings permission, which
     * can only be granted on a system screen. This stores the request, confirms with the user, and
     * opens that screen for this package with request code 50. onActivityResult then continues
     * with requestSetAsSound.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:  // open settings activity
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixtavio.Dugem.Offline.Dj.Nonstop"));
                            startActivityForResult(intent, 50);
                            break;

                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },

            new DialogInterface.OnCancelListener() {
                @Override public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // hands the given playlist to the service, keeping the current track in step
    private void syncWithService(Playlist newPlaylist) {
        // Hands a freshly loaded list to the service. Before that, it moves the list's cursor to
        // the track the service reports as current and copies the player state, so the highlight
        // and the buttons match what is playing. Nothing happens without a bound service or a
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                // When the service already holds the current local instance, its cursor is already
                // right, and only the player state is copied.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // An unrelated list belongs to another screen. Returning here leaves the
                    // service's list and its playback alone.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only if the new list's item there matches
                    // the item the service reports as current. Otherwise the position is looked up
                    // again in the new list, first by item and then by URL. For example, a
                    // reordered list with the current track moved from 2 to 5 resolves to 5.
                    if (index == -1 ||
                        !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);

                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copied even when the cursor was not moved, so savePlaylistState saves the
                // service's state for this list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * A null or empty message is ignored. Otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String toast) {
        if (toast != null && toast.length() > 0) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    /**
     * Sets the active colour from the toolbar theme when color is -1, or from the given swatch
     * colour otherwise. The inactive colour is a dimmed version of it when a toolbar theme
     * resolves, and equal to it when none does. Controls and time labels are then painted with the
     * active colour, and both mode indicators with the inactive colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {  // get from toolbar theme
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            // With no toolbar theme attribute, activeColor keeps its previous value, which on
            // first call is the field's initial value.
            if (toolbarTheme != 0) {
                Context toolbarThemeContext = ThemeUtils.resolveStyle(this, toolbarTheme);
                activeColor = ThemeUtils.toColor(toolbarThemeContext);
            }

        } else {  // use swatch dominant color
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarThemeContext = ThemeUtils.resolveStyle(this, toolbarTheme);
            inactiveColor = ThemeUtils.getDimmedColor(toolbarThemeContext, activeColor);
        }

        // play button
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // pause button
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // track title
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        // current time on seekbar
        TextView timeLabel = (TextView)findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(activeColor);
        }

        // previous button
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // next button
        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle mode
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        // The indicators are reset to the inactive colour here. updateShuffleIndicator and
        // updateRepeatIndicator apply the active colour for an enabled mode when they next run.
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // repeat mode
        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // total track time on seekbar
        timeLabel = (TextView)findViewById(R.id.time_total);
        if (timeLabel != null) {
            timeLabel.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in this order: external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and ringtones need a phone radio. The first failed
     * check shows a long toast and stops. On success the item, the playlist folder and the
     * RingtoneManager type go to SetRingtoneService, whose outcome arrives at SetRingtoneReceiver.
     */
    private void setSoundFromItem(int trackIndex, int ringtoneType) {
        // can we write to external storage
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getRingtoneTypeName throws for any type other than the three RingtoneManager
            // constants, so callers must pass one of those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();

            return;
        }

        // empty playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();

            return;
        }

        // get selected item
        AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

        if (trackItem == null) {  // could not get selected item
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                .show();

            return;
        }

        // cannot set a live stream as ringtone
        if (trackItem.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();

            return;

        } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                .show();

            return;
        }

        // delegate to the ringtone setter service
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.AUDIO_ITEM", trackItem);

        // folder for loading local files
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Moves the cursor to trackIndex and, when the adapter has an item at that index and the
     * service is attached, hands the playlist to the service and sends the play intent with the
     * index. If the service is not bound yet, it binds. Otherwise it refreshes the playback UI at
     * once. An adapter without an item there, or no service, only moves the cursor.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        // The item is read through the adapter rather than the playlist, so a missing adapter
        // means nothing is played even though the cursor has moved.
        AudioItem trackItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());

            intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi call setTrackTitle
            // with the service's now-playing text, since it only does so when titleView is null.
            titleView = null;

            // startService alone does not connect; binding with the same intent delivers the
            // service to playbackConnection, which then updates the UI.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);

            } else {  // service already bound
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Returns the name used in the storage and live-stream error toasts. Types other than the
     * three handled throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. An empty list
     * shell carrying the id, modes and class name is published through the manager's static
     * current playlist first, so the manager can fill it. The manager then saves the result,
     * broadcasts PLAYLIST_EXPANDED, and the refresh progress stays on until that or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio172359_PlaylistManager.class);

        // create playlist
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio172359/playlist_645693_568430_172359";
        playlistBuilder.expandMode = ExpandMode.AUTOMATIC;
        // The modes come from preferences, so an expanded list keeps the user's shuffle and repeat
        // choice.
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Playlist currentPlaylist = playlistBuilder.build();
        Audio172359_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        // ask to expand
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio172359_track_files);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio172359_track_titles);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio172359_track_descriptions);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio172359_track_types);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME",
            "Audio172359_playlist.json");
        // The save happens on the manager's side, which is why the PLAYLIST_EXPANDED branch of
        // PlaylistManagerReceiver does not call savePlaylist itself.
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // indicate that it is working
        showRefreshProgress();
    }

    /**
     * statusText is stored even if the view is not found, so the text survives in saved state and
     * can be compared in the Stopped handling. The view is looked up once and kept until onStop or
     * playTrackAt clears it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Creates the adapter on first use and later only swaps its list, so the RecyclerView keeps
     * its adapter across reloads. It then scrolls to the index saved by savePlaylistState and, if
     * a playback sync is pending, may start track 0.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio172359));

            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // restore the scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(position);
            }

            if (pendingPlaybackSync && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Precedence reads as stopped, or paused on a different list. Example: the service
                // is paused on this same list, so nothing restarts. If it is paused on another
                // screen's list or stopped, track 0 starts here.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);

                pendingPlaybackSync = false;
            }
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int clickedIndex) {
        if (clickedIndex >= 0)
            playTrackAt(clickedIndex);
    }

    /**
     * Each entry's item id carries the row position and its group id carries the action.
     * onContextItemSelected decodes both, so the group numbers here must match the cases there. An
     * invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // get selected item
            AudioItem trackItem = playlist.getItem(position);

            // The info entry is only offered for a real item, and a null item gets the generic
            // menu title instead of its own.
            if (trackItem != null) {  // valid track
                menu.setHeaderTitle(trackItem.title);

                menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);

            } else {  // not a valid track
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // set as ringtone
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)  // set as notification sound
                menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)  // set as alarm sound
                menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);

            // share
            if (shareMenuEnabled)
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The stored preference comes first, defaulting to OFF when no key exists. The playlist's and
     * then the service's mode are only consulted when that yields nothing. RepeatMode.valueOf
     * throws IllegalArgumentException if the stored text is not an exact constant name.
     */
    private RepeatMode getRepeatMode() {
        // check preferences
        RepeatMode savedMode = null;

        SharedPreferences prefs = getSharedPreferences("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioActivity",
            MODE_PRIVATE);

        if (prefs != null)
            savedMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                RepeatMode.OFF.name()));

        if (savedMode == null) {  // no preference - check playlist (permanent)
            if (playlist != null)
                savedMode = playlist.repeatMode;

            else  // still nothing - check service (temporary)
                savedMode = (audioService != null) ? audioService.getRepeatMode() : RepeatMode.OFF;
        }

        return savedMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default. setShuffleMode writes
     * the name read here.
     */
    private ShuffleMode getPlaylistMode() {
        // check preferences
        ShuffleMode savedMode = null;

        SharedPreferences prefs = getSharedPreferences("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioActivity",
            MODE_PRIVATE);

        if (prefs != null)
            savedMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name()));

        if (savedMode == null) {  // no preference - check playlist (permanent)
            if (playlist != null)
                savedMode = playlist.shuffleMode;

            else  // still nothing - check service (temporary)
                savedMode = (audioService != null) ? audioService.getShuffleMode() :
                    ShuffleMode.SEQUENTIAL;
        }

        return savedMode;
    }

    /**
     * Saves the first fully visible row as the scroll position. When no row is fully visible the
     * value is -1, which becomes 0. The player state and cursor are saved too, but only when a
     * playlist exists. The whole save is skipped before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list with the same contents, even if it is paused or stopped.
     * The service does not have to be playing. Most controls use this to choose between driving
     * the service and only editing the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Before Android M there is no separate write-settings grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE, such
     * as on a Wi-Fi-only tablet, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The options menu may not exist yet, for example when expansion starts in onCreate. The
     * request is then remembered, and onCreateOptionsMenu calls this again once it has captured
     * refreshMenuItem.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {  // refresh action is ready
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;

        } else {  // progress will be started when refresh action is ready
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also cancels a start that was deferred but has not happened yet.
     */
    private void hideRefreshProgress() {
        // remove progress indicator from action bar
        if (refreshMenuItem != null) {  // refresh action is ready
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        // to avoid it being started through a status update while it is hidden
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the seek bar and time labels from the service. The bar is enabled only when the
     * service holds this playlist, and the max, position and total time are set only once the
     * player is prepared. A fresh listener is attached each call. The seek bar is looked up again
     * each time because onStop drops the reference.
     */
    private void updatePlaybackUi() {
        // get seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                // listen for seek bar change notifications - for this to work we need a valid audio service
                seekBar.setEnabled(true);

                // Before preparation the duration is unknown, so the bar only resets to 0 and
                // keeps its old max.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text is shown only when no title view is cached, that is after
                    // playTrackAt or onStop cleared it, so a newer status or error text already on
                    // screen is not overwritten.
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    // set current time
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // set total time
                    int duration = audioService.getDuration();
                    // A duration of -1, for example for a live stream, shows 0:00 as the total
                    // time.
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));

                    else
                        setTotalTimeText("0:00");

                    // Starts the one-second progressUpdater loop. That loop stops itself once
                    // playback is no longer running.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    public final void onStopTrackingTouch(SeekBar seekBar) {}

                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                        // Only user drags reach the service. Programmatic setProgress calls from
                        // progressUpdater and from the broadcasts have user set to false, so they
                        // cannot feed back into a seek.
                        if (user && audioService != null) {
                            // Checked again at drag time because the service may have switched to
                            // another list after the listener was attached. The label still
                            // follows the thumb in that case.
                            if (isPlayingThisPlaylist()) { // response from user
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {  // service not bound or playing another playlist
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current list through the manager's static slot before the intent, since the
     * save action reads the list from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.action.SAVE",
            null, this, Audio172359_PlaylistManager.class);

        saveIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME",
            "Audio172359_playlist.json");

        // hand over the current playlist
        Audio172359_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Routes the control buttons. Play, pause and stop go to the service as intents. Previous and
     * next use the service when it holds this playlist, and otherwise just move the local cursor
     * and redraw the rows. The two indicators cycle their modes.
     */
    @Override public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) { // User requested play
                if (audioService != null) {
                    // The list is handed over before the play intent, so the service plays this
                    // screen's list at its current index. A null playlist sends index 0.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                    intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);

                    intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }

            } else if (viewId == R.id.pause) {  // User requested pause
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));

            } else if (viewId == R.id.stop) { // User requested stop
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));

            } else if (viewId == R.id.prev) { // User requested previous
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));

                } else if (playlist != null) {  // not currently playing, we can still edit the playlist
                    // Moving the cursor without playing lets the user choose where playback
                    // starts. notifyDataSetChanged redraws the highlighted row.
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else {  // playlist is not created yet
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }

            } else if (viewId == R.id.next) { // User requested next
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));

                } else if (playlist != null) {  // not currently playing, we can still edit the playlist
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else {  // playlist is not created yet
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }

            } else if (viewId == R.id.indicator_shuffle) {  // user selected shuffle mode
                // Shuffle toggles between the two modes based on the saved preference, not on the
                // service's mode.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                else  // is shuffle... now set to sequential
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            } else if (viewId == R.id.indicator_repeat) {  // user selected repeat mode
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:  // not repeating - now repeat this song
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:  // is repeating single - now repeat all songs
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:  // is repeating all - now not repeating
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action, both as set in
     * onCreateItemContextMenu. Handled groups return true even when their action is switched off
     * or fails a check. Unknown groups, and items with id -1, go to the superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {  // menu on item
            switch (item.getGroupId()) {
                // set as ringtone
                case Menu.FIRST:
                    if (ringtoneMenuEnabled) {
                        // Setting a sound needs two grants in turn: system write-settings first,
                        // through the settings screen if it is missing, then storage permission
                        // inside requestSetAsSound.
                        if (canWriteSettings())
                            requestSetAsSound(1, position);

                        else  // no permission

                            requestWriteSettingsPermission(1, position);
                    }

                    break;

                // set as notification sound
                case Menu.FIRST + 1:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestSetAsSound(2, position);

                        else  // no permission

                            requestWriteSettingsPermission(2, position);
                    }

                    break;

                // set as alarm sound
                case Menu.FIRST + 2:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestSetAsSound(3, position);

                        else  // no permission

                            requestWriteSettingsPermission(3, position);
                    }

                    break;

                // share
                case Menu.FIRST + 3:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        String contents;

                        if (playlist != null) {  // valid track
                            AudioItem trackItem = playlist.getItem(position);

                            // If describeTrack produces an empty string, the text falls back to
                            // "listening to" plus the app name. The result is sent as a plain-text
                            // ACTION_SEND so the user picks the target app.
                            if (trackItem != null) {  // valid track
                                contents = describeTrack(trackItem);

                                if (contents.length() == 0)
                                    contents = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, contents);

                            } else {  // not a valid track item
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)

                                    .show();
                            }

                        } else {  // empty playlist
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                // info
                case Menu.FIRST + 5:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            trackItem.source.isLiveStream();

                            // These both block the UI, so we run them in the background:
                            // (1) Look up shoutcast information if selected item is a stream;
                            // (2) For local files, get metadata by decoding frames
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }

                    break;

                // download and play
                case Menu.FIRST + 10:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        // Live streams and items that are not downloadable are skipped. With the
                        // cache service attached the download is queued directly; otherwise a
                        // DOWNLOAD intent starts the cache service with the same URI and AUTOPLAY
                        // true, matching the true last argument passed to queueDownload.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(trackItem.uri, false, true);

                            } else {  // cache service is not alive - cannot queue but can still download
                                Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY", true);

                                startService(intent);
                            }
                        }
                    }

                    break;

                // download
                case Menu.FIRST + 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        // Same as the previous case, but with autoplay off on both paths.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(trackItem.uri, false, false);

                            } else {  // cache service is not alive - cannot queue but can still download
                                Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }

                    break;

                // cancel download
                case Menu.FIRST + 12:
                    // Needs the attached cache service, because there is no intent fallback for
                    // cancelling.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                            cacheService.cancelDownload(trackItem.uri);
                    }

                    break;

                // play
                case Menu.FIRST + 13:
                    playTrackAt(position);
                    break;

                // play
                case Menu.FIRST + 14:
                    playTrackAt(position);
                    break;

                // pause
                case Menu.FIRST + 15:
                    // Pause and stop act only on the row that is the current track of the list the
                    // service is playing. Other rows are ignored.
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist())) {  // currently playing this playlist

                        if (playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                        }
                    }

                    break;

                // stop
                case Menu.FIRST + 16:
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist())) {  // currently playing this playlist

                        if (playlist.isCurrentIndex(position)) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                        }
                    }

                    break;

                // reset
                case Menu.FIRST + 17:
                    // For the current track of this playlist, the service seeks to 0 and any saved
                    // cache progress is cleared. For any other row only the cache progress is
                    // cleared, which needs the cache service. The rows are redrawn only when
                    // something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {  // currently playing this playlist

                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getItemUri(position), 0);

                            changed = true;

                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;

                // delete file
                case Menu.FIRST + 18:
                    if (playlist != null) {  // valid playlist
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {  // valid track
                            // Deletes through the attached cache service, or sends a DELETE intent
                            // with the URI so the cache service starts and deletes on its own.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);

                            } else {  // cache service is not alive - cannot queue but can still delete
                                Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    // receive notification about audio service status changes
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only interested in receiving this if our service is playing OUR playlist
            if (isPlayingThisPlaylist()) {
                // player state changed
                if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.STATE_CHANGED".equals(action)) {
                    // PlaybackState.valueOf needs the exact name of a state in the STATE extra.
                    AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(
                                intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.STATE"));

                    intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.PLAYER_TYPE", 0);

                    switch (state) {
                        // Playing rebuilds the seek bar (which restarts the progress loop) and
                        // stops any pause blink with the label left visible.
                        case Playing:   // player is playing
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        // Paused makes the current time blink. Stopped, Preparing and Playing each
                        // stop the blink and make the label visible again.
                        case Paused:  // player is paused
                            updatePlayPauseButtons(false);

                            if (blinkController != null)
                                blinkController.start();

                            break;

                        case Stopped:  // playback was stopped
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is cleared when playback stops, unless it already reads
                            // the no-track text, which is left in place.
                            if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))

                                // clear the status text
                                setTrackTitle("");

                            break;

                        // Preparing shows the service's now-playing text and the pause button
                        // ahead of time, and resets the bar to 0:00 until the player is ready.
                        case Preparing:  // player is preparing to play
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            break;
                    }

                    // redraw the listView to show selection
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                // current playback position changed
                } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // get position
                        int seekPosition = intent.getIntExtra(
                            "com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.SEEK_POSITION", 0);

                        // update seek bar
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                // status changed
                } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no-track string. Non-empty text arriving while
                    // stopped becomes "" unless the screen already shows no-track. Example: title
                    // "Song A", service stopped, new text "Song B" gives a blank title; if the
                    // title already reads no-track, "Song B" is shown.
                    if (status == null || status.length() == 0)
                        status = getString(R.string.no_track);

                    else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped)

                        // stopped - clear the status text
                        if (statusText != null && !statusText.equals(
                            getString(R.string.no_track)))

                            status = "";

                    setTrackTitle(status);

                // track changed - nothing to do
                } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.TRACK_CHANGED".equals(action)) {

                // error occurred
                } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.ERROR".equals(action)) {
                    // show error in the status area
                    String message = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.ERROR_MESSAGE");

                    // An error message replaces the track title. A missing message leaves the
                    // title unchanged.
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    // receive notification about cache status changes
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's answers. A load or an expansion installs the returned list
     * with the stored modes and syncs it to the service. A missing saved list starts an expansion.
     * Expansion errors end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // playlist responded
            String action = intent.getAction();

            if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // we need to determine if changes to the playlist will affect
                // the playlist played by the service
                boolean serviceUpdate =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||  // before creation
                     audioService.getPlaylist().isSameAs(playlist));

                // track repeat and shuffle modes
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();

                // get the playlist
                Playlist savedList = Audio172359_PlaylistManager.getCurrentPlaylist();

                if (savedList != null) {  // we have a valid playlist
                    // recreate the playlist and sync with service
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);

                    // update adapter
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // update saved playlist
                    savePlaylist();

                    // update service playlist
                    if (serviceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Re-enables the seek bar now that a list exists, and restarts the pause blink
                    // when the service holds this list while paused.
                    updatePlaybackUi();  // enable buttons
                    // update UI if paused
                    if (audioService != null && isPlayingThisPlaylist()
                     && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();  // blink the paused time
                    }
                }

            } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or too-old saved file falls back to building the list from resources
                // through the manager.
                expandPlaylist();

            } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean serviceUpdate =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||  // before creation
                     audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();

                Playlist savedList = Audio172359_PlaylistManager.getCurrentPlaylist();

                if (savedList != null) {
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Hidden even when the manager returned no list, so the refresh spinner cannot be
                // left running.
                hideRefreshProgress();

            } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do

            } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // PlaylistStatus.valueOf needs an exact constant name. Only ERROR_EXPANDING
                    // has an effect, which is to stop the refresh spinner started by
                    // expandPlaylist.
                    switch (PlaylistStatus.valueOf(status)) {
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

    // updates the cache states of the playlist items
    final class CacheUpdateTask extends AsyncTask {
        Audio172359 activity;

        protected final Object doInBackground(Object[] params) {
            boolean updateView = false;

            // Without a playlist or an attached cache service there is nothing to compare, and the
            // result is false.
            if (activity.playlist == null || activity.cacheService == null) {
                return new Boolean(updateView);
            }

            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownloadQueued =
                CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {  // if service is available
                // are we playing this playlist?
                boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                // get current audio item
                AudioItem trackItem = samePlaylist ?
                    activity.audioService.getCurrentItem() :
                    AudioItem.empty();

                int count = activity.playlist.size();

                for (int i = 0; i < count; i++) {
                    // Cancellation is checked once per item, so cancel(true) in onStop ends the
                    // pass between items rather than mid-update.
                    if (isCancelled())
                        break;  // cancelled

                    // get file (source) name
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String fromUri = item.uri;
                    boolean currentTrack = item.isSameTrack(trackItem);

                    // did we cache the file?
                    if (activity.cacheService.contains(fromUri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                        // A saved flag is cleared unless the cache is enabled and the cached file
                        // still exists on disk. So with the cache disabled, every saved item loses
                        // its flag on each pass, and the view is marked for redraw.
                        if (cacheItem.saved && !(cacheEnabled && activity.isCachedFileAvailable(fromUri))) {
                            activity.cacheService.setSaved(fromUri, false);
                            updateView = true;
                        }

                        CacheState state = cacheItem.state;

                        // A QUEUED item is re-queued while auto-download is on, as long as it is
                        // downloadable and not live. Otherwise, an item still marked PLAYING or
                        // STREAMING that is no longer the current track is set to STOPPED.
                        if (autoDownloadQueued && state == CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.source.isLiveStream())
                                activity.cacheService.queueDownload(item.uri, false, false);

                        } else if ((state == CacheState.PLAYING ||
                            state == CacheState.STREAMING) &&
                            (!samePlaylist || !currentTrack)) {  // was playing but is not the current track

                            activity.cacheService.setStatus(fromUri, CacheState.STOPPED);
                            updateView = true;
                        }
                    }

                    // Runs after the reset above. The current track may briefly be set to STOPPED
                    // there and then gets its real status here: STREAMING or PLAYING while
                    // playing, PAUSED while paused. If the service is neither playing nor paused
                    // the status is not overwritten here.
                    if (samePlaylist && currentTrack) {
                        if (activity.audioService.isPlaying()) {  // if playing this item
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(fromUri,
                                    CacheState.STREAMING);
                                updateView = true;

                            } else {
                                activity.cacheService.setStatus(fromUri,
                                    CacheState.PLAYING);
                                updateView = true;
                            }

                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(fromUri, CacheState.PAUSED);
                            updateView = true;
                        }
                    }
                }

            } else {  // audio service not available
                // Without the playback service, no item can be known to play, so only the stale
                // saved flags are cleared.
                int count = activity.playlist.size();

                for (int i = 0; i < count; i++) {
                    if (isCancelled())
                        break;  // cancelled

                    // get file (source) name
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null)
                        continue;

                    String fromUri = item.uri;

                    if (activity.cacheService.contains(fromUri) &&
                        activity.cacheService.getItem(fromUri).saved &&
                        !(cacheEnabled && activity.isCachedFileAvailable(fromUri))) {

                        activity.cacheService.setSaved(fromUri, false);
                        updateView = true;
                    }
                }
            }

            return new Boolean(updateView);
        }

        @Override protected final void onCancelled() {}

        /**
         * A cancelled task or a pass with no changes leaves the list alone. Otherwise all rows are
         * redrawn from the updated cache states.
         */
        protected final void onPostExecute(Object result) {
            Boolean updateView = (Boolean)result;

            if (!isCancelled() && updateView && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The reachability check object is static, so every instance of this screen shares it.
     */
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present and a request is pending, the
     * flow continues and may still ask for storage permission. If not, the pending request is
     * dropped. The superclass always sees the result too.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestSetAsSound(pendingRequestCode, pendingTrackIndex);

            } else {  // still no permission
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters here. Controls are inflated and wired, the list view is set up, and saved
     * state is restored before the playlist is requested, because the restored flags decide
     * whether a load may use a day-old file. When the manager is idle, the playlist is loaded (if
     * expandable) or built directly from resources. When the manager is busy, its pending answer
     * arrives later through PlaylistManagerReceiver.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize views
        setToolbarTitle(R.string.Audio172359_activity_title);

        // initialize music controls
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout root already has instead of giving it a new
            // one.
            viewStub.setInflatedId(View.NO_ID);

            View inflatedStub = viewStub.inflate();
            if (inflatedStub == null)  // could not inflate the stub - hide it
                viewStub.setVisibility(View.GONE);
        }

        // play button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // previous button
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // next button
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // shuffle mode
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // repeat mode
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // initialize list view
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // The row count may change on reloads, but the RecyclerView itself keeps a fixed size, so
        // changes in its contents do not make it ask for a new layout size.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // initialize the app name resource
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        // restore state

        boolean trackInfoRequested = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Restored under the same key onSaveInstanceState writes.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress or an open info dialog both count as requested, and either one
            // turns off the one-day auto-reload below.
            trackInfoRequested = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaybackSync = false;

        // Skipping new requests while the manager is working avoids starting a second load or
        // expansion when the activity is recreated, for example on rotation.
        if (!Audio172359_PlaylistManager.isLoadingOrExpanding(this)) {  // not working
            playlistIsExpandable = Playlist.isExpandable(this,
                R.array.Audio172359_track_types, R.array.Audio172359_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                boolean autoReload = !showingTrackInfo && !trackInfoRequested;

                // One day; 0 is passed when track info is being restored.
                loadPlaylist(autoReload ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {  // playlist does not have to be expanded
                // build playlist from string array resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio172359/playlist_645693_568430_172359";

                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this,
                    R.array.Audio172359_track_files,
                    R.array.Audio172359_track_titles,
                    R.array.Audio172359_track_descriptions,
                    R.array.Audio172359_track_types);

                tracksBuilder.expandMode = ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = this.getClass().getName();

                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }

        } else {  // it is working
            // After a restore the two flags came from the bundle. On a fresh start they are
            // recomputed from the resources.
            if (savedInstanceState == null)
                needRefreshAction =
                    playlistIsExpandable =
                        Playlist.isExpandable(this,
                        R.array.Audio172359_track_types, R.array.Audio172359_track_files);

            // indicate that it is busy
            if (Audio172359_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // banner ad
        AdBanner.setup(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        // initialize orientation function
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // A null display leaves lastRotation at -1.
        if (display != null)
            lastRotation = display.getRotation();

        // init theme colors
        applyThemeColors(-1);
    }

    /**
     * A background colour of -1 leaves the controls bar as it is. The toolbar colour is passed on
     * as is, so -1 there means using the toolbar theme's colour.
     */
    @Override protected void onToolbarSwatchReady(int backgroundColor, int toolbarColor) {
        // music controls
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls  = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        // init theme colors
        applyThemeColors(toolbarColor);
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the progress shown while info is fetched. As
     * managed dialogs they are created once and refilled in onPrepareDialog on each show.
     */
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:  // track info dialog
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_track_info_title)
                    .setView(trackInfoView)

                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Clearing the flag on OK or cancel stops onSaveInstanceState from
                        // recording the dialog as open, so it is not reopened after recreation.
                        @Override public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })

                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })

                    .create();

            case 3:  // track info task
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling during a lookup cancels the task and removes the dialog, so the next
                // showDialog(3) builds a new one. If no task is stored, the dialog closes but none
                // of this state is cleared.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);

                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, copies the trackInfo* fields into the view while showingTrackInfo is set. Each
     * optional section (artist, album, year, stream, description) is shown with its heading and
     * divider only when its text is non-empty. For dialog 3, starts the lookup for
     * pendingTrackItem. Without a pending item, a failure runnable is posted instead.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // title
                TextView textView = trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or missing title shows the "no title" string instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);

                    else  // no title
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // artist
                View textHeading = trackInfoView.findViewById(R.id.artist_heading);
                View textLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // set
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);

                    if (textLine != null)
                        textLine.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {  // no artist
                    // hide
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);

                    if (textLine != null)
                        textLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // album
                textHeading = trackInfoView.findViewById(R.id.album_heading);
                textLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // set
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);

                    if (textLine != null)
                        textLine.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {  // no album
                    // hide
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);

                    if (textLine != null)
                        textLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // year
                textHeading = trackInfoView.findViewById(R.id.year_heading);
                textLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // set
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);

                    if (textLine != null)
                        textLine.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {  // no year
                    // hide
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);

                    if (textLine != null)
                        textLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // shoutcast
                textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // set
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);

                    if (textLine != null)
                        textLine.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {  // no shoutcast
                    // hide
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);

                    if (textLine != null)
                        textLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // description
                textHeading = trackInfoView.findViewById(R.id.description_heading);
                textLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // set
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);

                    if (textLine != null)
                        textLine.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the description has been laid out.
                        // A scrollTo before layout would have no content to scroll.
                        final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {  // no description
                    // hide
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);

                    if (textLine != null)
                        textLine.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }

        } else if (id == 3 && pendingTrackItem != null) {
            AudioItem trackItem = pendingTrackItem;

            // For live streams the stream server is queried in the background with
            // MetadataFetchTask, unless the URL is the last known bad one. In that case the dialog
            // opens at once with empty stream info.
            if (trackItem.source.isLiveStream()) {  // get information about icecast and shoutcast streams
                // title
                if (isNotLastBadUrl(trackItem.uri)) {
                    pendingTrackItem = trackItem;

                    // background task - avoids waiting for contacting server
                    TrackInfoDownloadListener listener = new TrackInfoDownloadListener(
                        this, trackItem);

                    MetadataFetchTask loader = new MetadataFetchTask(listener);
                    trackInfoLoader = loader;

                    // start
                    loader.execute(trackItem.uri);
                } else {
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                }

            } else {  // file
                // get track information by decoding frames
                pendingTrackItem = trackItem;

                TrackInfoCallbackImpl listener = new TrackInfoCallbackImpl(
                    this, trackItem);

                // Assets are opened as file descriptors from the APK. Other files are handed to
                // FileInfoTask by URI.
                if (trackItem.isAsset()) {
                    AssetInfoTask loader =
                            new AssetInfoTask(listener);
                    trackInfoLoader = loader;

                    try {
                        // path
                        String path = trackItem.uri;

                        // folder
                        // The list may still be loading after a restore: its folder is its id.
                        String folder = playlist != null ? playlist.folder : "Audio172359/playlist_645693_568430_172359";
                        // A non-empty folder is joined with a slash, so folder "music" and URI
                        // "a.mp3" open "music/a.mp3". An empty folder leaves the URI as the asset
                        // path.
                        if (folder != null && !"".equals(folder))
                            path = folder + "/" + path;

                        loader.execute(
                                getAssets().openFd(path));

                    } catch (IOException ex) {
                        ex.printStackTrace();

                        trackInfoLoader = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new TrackInfoRunnable(this, trackItem));
                        }
                    }

                } else {  // not asset
                    FileInfoTask loader = new FileInfoTask(listener);
                    trackInfoLoader = loader;
                    loader.execute(trackItem.uri);
                }
            }

        } else if (id == 3 && handler != null) {
            handler.post(new TrackInfoFailureRunnable(this));
        }
    }

    /**
     * The share item is pinned to the toolbar with its icon when sharing is on and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set. Capturing it here
     * lets a spinner requested earlier (startProgressWhenReady) start now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                showRefreshProgress();

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a lookup still running so it does not report to a destroyed activity. Unbinding
     * already happened in onStop, so only the references are dropped here.
     */
    @Override protected void onDestroy() {
        super.onDestroy();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * handled stays false for the shuffle items, so the superclass also sees them. The repeat
     * items count as handled only when a playlist exists.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // shuffle mode on
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // shuffle mode off
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.refresh:
                // fix saved index because otherwise the playlist will scroll to top
                savePlaylistState();

                expandPlaylist();
                handled = true;
                break;

            // share
            case R.id.share:
                String contents = "";

                // The share text prefers the service's now-playing text, skipping the no-track
                // string and appending the URL when the item asks for it. Otherwise it describes
                // the local current item. Empty text falls back to "listening to" plus the app
                // name.
                if (audioService != null && audioService.isPrepared()) {  // media is prepared
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track)))
                            contents = getString(R.string.listening_to, title);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    if (trackItem != null && trackItem.showsUrl()) {
                        if (contents.length() > 0)
                            contents += " ";

                        contents += trackItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    contents = describeTrack(trackItem);
                }

                if (contents.length() == 0)
                    contents = getString(R.string.listening_to,
                        AppUtils.getAppName(this, appNameResId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, contents);

                startActivity(intent);

                handled = true;
                break;

            // The toast is shown in every case; no scroll to the current track happens here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();

                handled = true;
                break;

            // repeat mode off
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            // repeat mode single
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            // repeat mode all
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll and player state each time the screen leaves the foreground, so
     * refreshPlaylistView can restore it and the saved file reflects it.
     */
    @Override protected void onPause() {
        super.onPause();

        // save state
        savePlaylistState();

        configurationRetained = false;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens, so they stay in step with the indicator taps.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getPlaylistMode();
                int currentItemId = shuffleMode == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = subMenu.findItem(currentItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int currentItemId;
                RepeatMode repeatMode  = getRepeatMode();

                switch (repeatMode) {
                    case OFF: currentItemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: currentItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: currentItemId = R.id.repeat_mode_all; break;
                    default: currentItemId = R.id.repeat_mode_off; break;
                }

                item = subMenu.findItem(currentItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the menu codes 1 to 3 from requestSetAsSound. A denial does nothing
     * but clear the pending request. Other codes go to the superclass, and the pending fields are
     * reset in every case.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. A stored EXPANDED status triggers a new
     * expansion, SAVED reloads the file with a one-day age limit, and any other status does
     * nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdBanner.refresh();

            // check status
            PlaylistStatus status =
                Audio172359_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is going away for a configuration change, before the new instance
     * is created.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        // remember that this instance is being re-created for a configuration change
        configurationRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here match the ones onCreate reads back. The scroll position of the info
     * dialog is taken from the live view only while the dialog is showing; otherwise the last
     * stored value is kept.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // show track info
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        // status
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the playback service (with auto-create) unless a bind is already requested, and
     * registers the three receivers. Each receiver is registered only when its field is null, and
     * onStop unregisters and nulls it, so registrations cannot pile up.
     */
    @Override protected void onStart() {
        super.onStart();

        // restore preferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bind service
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            // The START action is part of the bind intent. The connection callback reconciles the
            // playlists once the service is attached.
            Intent playbackIntent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.audio.action.START", null, this,
                AudioService.class);

            playbackIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.PLAYER_TYPE", 0);
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // register receivers
        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        // register receivers
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172359.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Runs before the bind completes. playbackConnection calls it again once the service is
        // attached.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache task, unbinds the service and unregisters all receivers. Cached views are
     * dropped so they are looked up again on return, the refresh spinner is hidden, and the pause
     * blink stops with the time label left visible.
     */
    @Override protected void onStop() {
        super.onStop();

        // save playlist
        if (playlistIsExpandable &&
            !Audio172359_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }

        // background tasks
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // unbind from the service
        if (serviceStartRequested) {
            // Unbinds whenever a bind was requested, even if the connection never arrived, and
            // resets both flags so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        // unregister receivers
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // unload
        titleView = null;
        seekBar = null;

        hideRefreshProgress();

        // the next connection blinks again if the player is still paused
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Receives both outcomes of SetRingtoneService. Neither one changes anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }
}
