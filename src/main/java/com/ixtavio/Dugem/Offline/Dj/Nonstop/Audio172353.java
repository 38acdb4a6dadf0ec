/*
 * Runs a playlist screen for audio tracks. A RecyclerView lists the tracks, a bound AudioService
 * plays them and an AudioCacheService connection tracks cached files, while the seek bar, time
 * labels, play/pause buttons and shuffle/repeat indicators mirror the player. The list is either
 * built straight from resource arrays or, when expandable, loaded, expanded and saved by the
 * playlist manager service, which answers by broadcast to PlaylistManagerReceiver; each new list
 * reaches the player through syncServicePlaylist so the track being played keeps its place. Player
 * events come back through AudioServiceReceiver and are acted on only while the player holds this
 * screen's playlist. Shuffle and repeat modes live in shared preferences and are read back on each
 * use. The player binding and the three receivers are set up in onStart and released in onStop, so
 * audioService can be null at most call sites.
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

public class Audio172353 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialFlag = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentReachability navigationHelper = new AndromoActivity.ParentReachability();
    /**
     * Background colour for the music controls strip, taken from the toolbar swatch in
     * onToolbarSwatchReady when that colour is not -1.
     */
    private int musicControlsColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and put back in onCreate. The receivers compare it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * first connection, which is why nearly every use is guarded.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart only while null, then unregistered and reset to null in
     * onStop, so each started period has exactly one registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * When null, the cache actions in onContextItemSelected fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService while the screen is
     * started.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives load, expand, save and error broadcasts from the playlist manager while the screen
     * is started.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so it stops walking the playlist once the screen is hidden.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is first created. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved in the bundle and reapplied after
     * layout in onPrepareDialog, and reset to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * The track info fields below hold the text shown in dialog 2. A null or empty value hides
     * that section in onPrepareDialog. They survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means a fetch is in flight; it is saved
     * as "GettingTrackInfo" so a recreated screen knows one was pending.
     */
    AudioItem trackInfoItem;
    /**
     * Background task fetching track info; cancelled when the progress dialog is cancelled or the
     * screen is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose metadata fetch failed with code -1 or -3; isNotLastBadUrl skips fetching it again.
     * It is volatile so a write from the fetch callback is seen by later reads on any thread.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe a list that the playlist manager must load or expand.
     * It decides how onCreate builds the list, whether onStop saves it and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started as soon as both the list and the player are ready, in
     * onServiceConnected or refreshPlaylistView.
     */
    private boolean pendingPlayerSync;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null until onCreateOptionsMenu runs or when the refresh
     * action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when a progress spinner was requested before the menu existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh action; true once the list goes through the
     * playlist manager.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up; it is cleared by OK or cancel so a recreated screen only reopens
     * the dialog if it was still showing.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistHelper cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * App name string resource, looked up once in onCreate; -1 means not looked up yet. Share
     * texts fall back to this name when they would be empty.
     */
    int appNameResId = -1;
    /**
     * Permission request code (1, 2 or 3) and row index kept across the permission dialogs; both
     * are -1 when no request is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; applyToolbarTheme replaces it and inactiveColor. The initial value
     * holds only until then.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean playerConnected = false;
    /**
     * True from a bindService call until onStop unbinds. It stops onStart from binding twice and
     * tells onStop there is a binding to release.
     */
    private boolean bindRequested = false;
    /**
     * Switches for the row context menu entries and the share action; all start true, and each one
     * is checked both when the menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility phase used by the blinker runnable; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run on
     * that thread. Background callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotationValue = -1;

    /**
     * Receives the AudioService binder. On connect it reconciles the screen's list with the
     * player's list before the controls are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder; any other binder makes this cast throw
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            playerConnected = true;
            updateSeekBar();
            // A player left paused resumes the blinking time label that onStop turned off.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the player already holds a non-empty list that matches this one, this screen
                // adopts the player's instance so both share the same index and state. If the
                // player holds a different non-empty list it is left alone. An empty or missing
                // player list is replaced by this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Switching to the player's object keeps the current index and player
                        // state that the player maintains.
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            // The adapter is pointed at the adopted object so rows reflect the
                            // player's current track.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Started here because the player is now connected; the flag is cleared so it only
                // happens once.
                if (pendingPlayerSync)
                {
                    playTrackAt(0);
                    pendingPlayerSync = false;
                }
            }
            // Runs whether or not a playlist exists, so the indicators always show the stored
            // modes after a connection.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps the old reference, so playTrackAt can
            // still see a service object and rebinds because playerConnected is false.
            playerConnected = false;
        }
    };

    /**
     * Receives the AudioCacheService binder and points the service at this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // Each screen keeps its cache state in its own file, named after the screen.
            cacheService.switchCache("Audio172353_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The listener is dropped with the connection, so a reconnect must set it again.
            cacheListener = null;
        }
    };

    // Toggles the current time view while playback is paused.
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            // The time view is looked up lazily by setCurrentTime, so a tick can arrive before it
            // exists.
            if (currentTimeView != null)
            {
                // Alternates VISIBLE and INVISIBLE. INVISIBLE keeps the layout from
                // shifting.
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label once per second while the player is playing. It
     * re-posts itself at the end of each run and stops as soon as the player reports not playing,
     * so no explicit cancel is needed.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // The player reports -1 when it has no position; the label then falls back to
                    // "0:00".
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
                    {
                        // Posting on the seek bar ties the next tick to that view's message queue;
                        // updateSeekBar starts the first tick.
                        seekBar.postDelayed(Audio172353.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" share text for an item. The title comes first, then any of artist,
     * album and year joined by ", " inside parentheses, then the URI when the item allows it. For
     * title "T", artist "A" and album "B" the inner text is "T (A, B)". With no title the URI
     * alone is used, or an empty string. A null item also gives an empty inner text.
     */
    private String describeItem(AudioItem item)
    {
        String text;
        if (item != null)
        {
            text = item.title;
            if (text != null && text.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one detail exists, so a title alone
                // stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String withDetails = text + " (";
                    if (hasArtist)
                    {
                        withDetails = withDetails + artist;
                        if (hasAlbum)
                        {
                            withDetails = withDetails + ", " + album;
                        }
                        if (hasYear)
                        {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        withDetails = withDetails + album;
                        if (hasYear)
                        {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        withDetails = withDetails + year;
                    }
                    text = withDetails + ")";
                }
                if (item.showsUrl())
                {
                    // The title is non-empty on this branch, so a space always separates it from
                    // the URI.
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
            else
            {
                // Without a title no details are shown; the URI stands in for the whole text.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
                else
                {
                    text = "";
                }
            }
        }
        else
        {
            text = "";
        }
        // The inner text is always wrapped by the listening_to format string, even when it is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request code and item so they survive the permission round trip. Codes 1, 2 and 3
     * map to the ringtone types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Both fields go
     * back to -1 once the request is done or refused.
     */
    private void handleSaveRequest(int requestCode, int itemIndex)
    {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Writing a ringtone file needs external storage write access; without it the flow detours
        // through the permission dialogs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when the platform says the user has already
            // refused once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Any answer other than the positive button drops the pending request.
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored code, not the parameter, is passed so
                            // onRequestPermissionsResult can pick the ringtone type from the
                            // result code.
                            ActivityCompat.requestPermissions(Audio172353.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else
            {
                // The request code carries the ringtone type; onRequestPermissionsResult reads it
                // back and uses pendingItemIndex for the row.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission is already granted, so the ringtone is set at once and the pending values
            // are cleared.
            switch (requestCode)
            {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved list file if it is no older than maxAge
     * milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * the receiver expand the list from resources.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172353.PlaylistManager.action.LOAD", null, this, Audio172353_PlaylistManager.class);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME", "Audio172353_playlist.json");
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream from its metadata. Artist, album and year are
     * cleared so those dialog sections hide. The stream block lists status, current and unique
     * listeners, peak, maximum and bitrate, one per line.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // The empty marker is compared by identity, so only the shared empty instance, or null,
        // counts as no metadata.
        if (info != null && info != ShoutcastInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                // The stream's current song goes under the item title after a blank line, using
                // the platform line separator.
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.streamStatus != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the dialog for a live stream once metadata is available. The task and item are cleared
     * first so a save taken now does not record a fetch as pending. The dialog work is posted to
     * the main-thread handler because the callback may come from the fetch task.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) creates a new one and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    // A new dialog always opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Reflects a shuffle mode on the indicator. SHUFFLE only swaps the tint to activeColor and
     * keeps the current drawable; every other mode resets the icon and uses inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the player's list, updates the
     * indicator, stores the mode and optionally shows a toast. Turning shuffle on reshuffles the
     * local list right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The player's list is reshuffled only when its order differs from the local list or
            // there is no local list. When both are the same object, the order already matches and
            // it is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The same preferences file and key are read by getShuffleMode. commit writes
        // synchronously, so the next read sees the new mode.
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Options menu callers pass null, so only the indicator button gives toast feedback.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Reflects a repeat mode on the indicator. ONE_TRACK uses the repeat-one icon; ONE_TRACK and
     * ALL_TRACKS are tinted active, and OFF and unknown modes are tinted inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a repeat mode to the player and to the local list, updates the indicator and stores
     * the mode under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shows a two-button alert. The same click listener serves both buttons, so it has to switch
     * on the button id; the cancel listener covers back and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button only when the player is playing this screen's list; otherwise play is
     * shown. Exactly one of the two buttons is visible once both are found.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // A player busy with another screen's list still leaves play visible here.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reports whether the cache holds a file for the URI, using the path the cache service assigns
     * to it. The result is false when the cache is not bound or the URI is null or empty.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Null counts as bad, so a track without a URI never starts a metadata fetch.
     */
    private boolean isNotLastBadUrl(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Stores the pending request and explains why write-settings access is needed. Accepting opens
     * the system page for this package with request code 50; onActivityResult then continues
     * through handleSaveRequest if access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this package so the settings page opens directly on
                        // its toggle.
                        intent.setData(Uri.parse("package:com.ixtavio.Dugem.Offline.Dj.Nonstop"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded list to the player and keeps the player's current track
     * selected in it. Callers assign the new list to playlist first, so the instance check asks
     * whether the player already holds this very object. If the player holds some unrelated list
     * the method returns and leaves it untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Example: the player is on index 3 playing track X, and expansion inserts a
                    // row before it, so X is now at 4. getItem(3) is not X, so X is looked up and
                    // index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the new list's item at that index is
                    // the track the service actually reports as current. A reordered or expanded
                    // list can move the track, so then it is searched for in the new list.
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                // If the item lookup fails, matching by URI is tried next.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // A track that cannot be found leaves the new list's own index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied so rows and the seek bar show the right status for
                // the new object.
                newPlaylist.playerState = audioService.getState();
            }
            // This also runs when the player had no list yet, giving it the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Shows a short toast, reusing one Toast object. Calling setText then show on a visible toast
     * changes its text instead of stacking another. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the controls from the toolbar colours. A colour of -1 asks for the foreground from the
     * toolbar theme attribute, and activeColor stays unchanged if that attribute is missing.
     * inactiveColor is a dimmed form of activeColor when the theme is available and otherwise
     * equals it. Transport controls and time labels get the active colour; shuffle and repeat
     * start inactive until their update methods re-tint them by mode.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                activeColor = ThemeUtils.toColor(ThemeUtils.resolveStyle(this, themeRes));
            }
        }
        else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveStyle(this, themeRes), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(activeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            // This plain inactive tint is only the starting look; updateShuffleIndicator and
            // updateRepeatIndicator set the mode-dependent tint later.
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
        {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * Validates and then hands the chosen row to SetRingtoneService as a ringtone, notification or
     * alarm sound. The checks run in order: storage mounted, a playlist, a valid row, not a live
     * stream, and a telephony device when the type is a phone ringtone. Each failure shows its own
     * long toast. The outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        // getTypeLabel puts the type's name into the message; only the three
                        // ringtone constants reach it from here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.AUDIO_ITEM", item);
                        // The folder goes along with the item because track URIs are stored
                        // relative to it.
                        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up only once; onStop does not clear it.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects a row and starts playing it. The local index is set even when nothing can be played,
     * so the selection still moves. Playback starts only when the adapter has an item at that
     * index and the service object exists.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // An out-of-range index gives no adapter item, so nothing is sent to the player.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            // The TRACK_INDEX extra picks the row in the list just handed over.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar look it up again and load the new
            // track's title.
            titleView = null;
            if (!playerConnected)
            {
                // After a disconnect the service object remains but the connection is gone, so the
                // play intent doubles as the bind intent.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks the view up lazily; the blinker and progressUpdater check it for null because it may
     * not be found yet.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps the ringtone types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to labels. Any
     * other value throws, so callers must pass only those three.
     */
    private String getTypeLabel(int type)
    {
        String label;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. An empty list
     * carrying this screen's id, stored modes and class name is published as the manager's current
     * playlist first. The result is saved to the list file and announced as PLAYLIST_EXPANDED, or
     * as ERROR with ERROR_EXPANDING. The refresh spinner runs until one of them arrives.
     */
    private void expandPlaylist()
    {
        // The application context keeps the request from depending on this activity.
        Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172353.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio172353_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio172353/playlist_645693_568430_172353";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio172353_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio172353_track_files);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio172353_track_titles);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio172353_track_descriptions);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio172353_track_types);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME", "Audio172353_playlist.json");
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet, the spinner is deferred through progressPending.
        showRefreshProgress();
    }

    /**
     * Shows text in the title slot. The text is recorded in statusText even when the view is
     * missing, so it can be saved and restored.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Attaches or updates the adapter and scrolls to the row index saved by savePlaylistState. The
     * first call creates the adapter with this screen as click and context menu listener; later
     * calls only swap its playlist. A pending start plays the first track when the player is
     * stopped, or when it is paused on another list.
     */
    private void refreshPlaylistView()
    {
        if (playlistView != null)
        {
            if (playlistView.getAdapter() == null)
            {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio172353));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences is private to this activity class, unlike the shared mode
            // preferences.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingPlayerSync && playlist != null && audioService != null)
            {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // The && binds tighter than ||, so this reads as stopped, or paused with a
                // different list.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService)
                {
                    playTrackAt(0);
                }
                pendingPlayerSync = false;
            }
        }
    }

    /**
     * Returns the stored repeat mode. Because getString falls back to the OFF name, the chain
     * below runs only if getSharedPreferences returns null. valueOf throws on a stored name that
     * is not a RepeatMode constant; setRepeatMode stores name(), which round-trips.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the stored shuffle mode, defaulting to SEQUENTIAL. The fallback chain below runs
     * only if getSharedPreferences returns null. Names written by setShuffleMode round-trip
     * through valueOf; any other stored text throws.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the list position, player state and current track in this activity's private
     * preferences. refreshPlaylistView reads "listIndex" back to restore the scroll. Nothing is
     * stored before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, for example during layout, the first row is stored
            // instead of -1.
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before a following
                    // expansion reads them back.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the player is bound and holds a list that matches this screen's list; most
     * player controls and broadcasts are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no separate grant for writing system settings, so access is assumed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone. PHONE_TYPE_NONE marks
        // devices with no telephony, where a ringtone cannot be set.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh action with an indeterminate progress view. If the menu does not exist
     * yet, the request is parked in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * The blinker may stop in its invisible phase, so the label is forced back to visible.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a later menu build does not start a
     * stale spinner.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Syncs the seek bar, time labels, title and play/pause buttons with the player. The seek bar
     * is looked up again on each call because onStop clears it. The bar is enabled only while the
     * player holds this screen's list; otherwise it is disabled and nothing else changes.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // Duration and position come from the same player, so progress and max use the
                    // same unit.
                    seekBar.setMax(audioService.getDuration());
                    // The title is loaded only when the cached view was dropped, after playTrackAt
                    // or onStop, so a broadcast title is not overwritten on every refresh.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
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
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    // This starts the once-per-second loop of progressUpdater.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // Before the player is prepared the bar sits at 0 and the time labels keep
                    // their old text.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. Progress set by code passes fromUser false, so the
                        // update loop does not trigger seeks.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                // A drag always updates the label, but it seeks only while this
                                // screen's list is the one playing.
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // The buttons are refreshed only on the enabled branch, after the player was found
                // to hold this list.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the seek bar and current time back to zero, for example when the player stops.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Publishes the current list to the playlist manager and asks it to write the list file. The
     * PLAYLIST_SAVED answer is received but not acted on.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172353.PlaylistManager.action.SAVE", null, this, Audio172353_PlaylistManager.class);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME", "Audio172353_playlist.json");
        Audio172353_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the pause blink; stopBlinking ends it and restores the label.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Both modes are read from preferences, not from the list, so the indicators show what is
     * stored.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * RecyclerView reports -1 for a row with no position, so negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
        }
    }

    /**
     * Builds a row's context menu. Each entry uses the row position as its item id and the action
     * as its group id, which onContextItemSelected decodes. An invalid position leaves the menu
     * empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The phone ringtone entry is hidden on devices without telephony, matching the check
            // in setRingtone.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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
    protected boolean isParentReachable()
    {
        // Delegates to the static helper shared by all instances.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings page. If access was granted and a
     * request is still pending, the flow continues into handleSaveRequest, which may still ask for
     * storage permission. If access was refused, the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingItemIndex != -1)
                {
                    handleSaveRequest(permissionRequestCode, pendingItemIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons. Play, pause and stop go to the player. Previous and
     * next drive the player only while it plays this list; otherwise they move the local selection
     * without starting playback. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands this screen's list to the player first, so it plays this list even if
                // another list was loaded.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                // Without a local list, track 0 is requested.
                int index = 0;
                if (playlist != null)
                {
                    index = playlist.getCurrentIndex();
                }
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TRACK_INDEX", index);
                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Only the local cursor moves; the list is redrawn so the highlighted row follows.
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL counts as on and is switched to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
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
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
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
    }

    /**
     * Handles a row context menu choice. The item id holds the row position and the group id the
     * action: 1 to 3 set a sound, 4 shares, 6 shows track info, 11 and 12 download with and
     * without autoplay, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 restarts
     * from zero and 19 deletes the cached file. A position of -1 or an unknown group goes to the
     * superclass, and every matched group reports the event as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        boolean handled;
        if (position != -1)
        {
            switch (item.getGroupId())
            {
            case 1:
                // Write-settings access is sorted out first; handleSaveRequest then deals with
                // storage permission and sets the sound.
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleSaveRequest(1, position);
                        break;
                    }
                    // Reached only when write-settings access is missing; the break inside the if
                    // skips it otherwise.
                    requestWriteSettingsPermission(1, position);
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleSaveRequest(2, position);
                        break;
                    }
                    requestWriteSettingsPermission(2, position);
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleSaveRequest(3, position);
                        break;
                    }
                    requestWriteSettingsPermission(3, position);
                }
                break;

            case 4:
                if (shareMenuEnabled)
                {
                    Intent intent;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            String description = describeItem(selectedItem);
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            // If the description is empty, the app name is shared in the
                            // listening_to format instead.
                            intent.putExtra(Intent.EXTRA_TEXT, description.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : description);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        selectedItem.source.isLiveStream();
                        trackInfoItem = selectedItem;
                        // showDialog(3) shows the progress dialog, and onPrepareDialog starts the
                        // fetch for trackInfoItem.
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream())
                    {
                        // With the cache bound the download is queued directly; otherwise an
                        // intent starts AudioCacheService. The third argument and the AUTOPLAY
                        // extra both say whether to play once downloaded: true for group 11 and
                        // false for group 12.
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(selectedItem.uri, false, true);
                            break;
                        }
                        Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(selectedItem.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
                playTrackAt(position);
                break;

            case 15:
                playTrackAt(position);
                break;

            case 16:
                // Pause and stop act only when the chosen row is the current track of the list the
                // player holds; a tap on any other row does nothing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed;
                    // On the playing row the player seeks to 0 and the stored progress is reset.
                    // For other rows only the stored cache progress is reset. Without a bound
                    // cache, a non-playing row changes nothing and is not redrawn.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    else
                    {
                        changed = false;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(selectedItem.uri);
                            break;
                        }
                        Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen. The controls stub is inflated before the buttons are looked up, since
     * they live in its layout. Saved dialog and title state is restored from the bundle. Then the
     * list source is chosen: a busy playlist manager is left to finish and report by broadcast;
     * otherwise an expandable list is loaded through the manager and a plain one is built directly
     * from resources.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio172353_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id of the inflated layout, so lookups by
            // R.id.music_controls still work.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null)
            {
                // If inflating yields no view, the stub is hidden so it takes no space.
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when only the rows change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
        {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        // Becomes true when the saved state had a fetch in flight or the dialog showing; it forces
        // a fresh load below.
        boolean trackInfoPending = false;
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The keys must match those written in onSaveInstanceState.
            lastBadUrl = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                trackInfoPending = true;
            }
            else
            {
                trackInfoPending = showingTrackInfo;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        pendingPlayerSync = false;
        // Loading, expanding or building from resources starts only when the manager is idle;
        // otherwise a second request would overlap the running one.
        if (!Audio172353_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio172353_track_types, R.array.Audio172353_track_files);
            if (playlistExpandable)
            {
                long maxAge;
                if (showingTrackInfo || trackInfoPending)
                {
                    maxAge = 0L;
                }
                else
                {
                    // A saved playlist up to one day old is reused.
                    // Zero forces a fresh load when track info was showing or pending at the last
                    // save.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                // The refresh action is offered because the list comes from the manager and can be
                // expanded again.
                needRefreshAction = true;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio172353/playlist_645693_568430_172353";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio172353_track_files, R.array.Audio172353_track_titles, R.array.Audio172353_track_descriptions, R.array.Audio172353_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                // A plain list is ready at once, so the adapter is attached without waiting for a
                // broadcast.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Without a bundle there are no restored flags, so expandability and the refresh
            // action are worked out here; with a bundle the restored values stand.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio172353_track_types, R.array.Audio172353_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a plain load does not.
            if (Audio172353_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        // With STREAM_MUSIC the volume keys change media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Stored only when the window manager returns a display.
            displayRotationValue = display.getRotation();
        }
        // -1 selects the theme's toolbar colour until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track info alert and 3 is the fetch progress.
     * onPrepareDialog fills or starts them each time they are shown. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_track_info_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    // OK and cancel both clear the flag, so a recreated screen does not reopen a
                    // dismissed dialog.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, forgets the item and removes
                // the dialog so the next request creates a fresh one. If no task is running, the
                // cancel has no further effect.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Builds the options menu. The share action is pinned to the toolbar when enabled and removed
     * otherwise. The refresh action is kept only for manager-driven lists, and a spinner requested
     * earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // progressPending is replayed here because showRefreshProgress could not find the item
        // before this point.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running fetch and drops the player reference so late callbacks find no service.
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
     * Handles the options menu. Share builds its text from the player's now-playing text plus the
     * URL when allowed, or from the current list item when the player is not prepared, and falls
     * back to the app name when empty. Shuffle entries return false and so also reach the
     * superclass. Repeat entries count as handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
        case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a track name.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : shareText);
                startActivity(intent);
                handled = true;
                break;
            }

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        case R.id.refresh:
            // The position is saved before expanding so the rebuilt list can scroll back to it.
            savePlaylistState();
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

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.goto_current_track:
            // This entry always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track info fields, or starts the fetch behind dialog 3. For dialog 3
     * a live stream gets a metadata fetch unless its URL failed before, in which case empty info
     * is shown at once. Other items read their tags with an asset or file task, and the callback
     * shows dialog 2. No item at all gives an error alert.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Each optional section, with its heading and divider, is shown only when its text is
            // non-empty and hidden (GONE) otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A missing title still shows a placeholder, so the title section is always
                    // visible.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored with post so it runs after layout, when the
                        // content height is known; it only happens when the description section is
                        // shown.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Copied into a final local so the callbacks keep the item after the field is cleared.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.source.isLiveStream())
                {
                    if (isNotLastBadUrl(item.uri))
                    {
                        // Set again so a save during the fetch records it as pending.
                        trackInfoItem = item;
                        MetadataFetchTask.Callback metadataListener = new MetadataFetchTask.Callback()
                        {
                            @Override
                            public void onResult(ShoutcastInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only codes -1 and -3 mark the URL as bad, so it is not fetched
                                // again.
                                if (code == -1 || code == -3)
                                {
                                    lastBadUrl = url;
                                }
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;
                    TrackInfoCallback infoListener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // A null result leaves all fields null, so the title below falls back
                            // to the item title and the other sections hide.
                            final String title = info != null ? info.title : null;
                            final String artist = info != null ? info.artist : null;
                            final String album = info != null ? info.album : null;
                            final String year = info != null ? info.year : null;
                            // Cleared right away so a save during the post does not record the
                            // finished fetch as pending.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        // The tag title wins when non-empty; otherwise the list
                                        // title is kept.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            // The list may still be loading after a restore: its folder is its id.
                            String folder = playlist != null ? playlist.folder : "Audio172353/playlist_645693_568430_172353";
                            // Assets sit under the list folder: folder "F" and URI "a.mp3" open
                            // "F/a.mp3". A null or empty folder opens the URI as given.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + uri : uri)});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and an
                            // alert names the track, posted to the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        String message = item.title + " " + getString(R.string.error_could_not_load_media_file);
                                        new android.support.v7.app.AlertDialog.Builder(Audio172353.this).setMessage(message).create().show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Items that are neither live streams nor assets are read from their URI
                        // by the file task.
                        FileInfoTask fileTask = new FileInfoTask(infoListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[] {item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // This is reached when dialog 3 is shown without a stored item; it replaces the
                // progress dialog with an alert.
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        new android.support.v7.app.AlertDialog.Builder(Audio172353.this).setMessage(getString(R.string.unable_to_perform_no_track)).create().show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem checkedShuffleItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null)
                {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                int checkedRepeatId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    checkedRepeatId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    checkedRepeatId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedRepeatId = R.id.repeat_mode_all;
                    break;

                default:
                    checkedRepeatId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem checkedRepeatItem = repeatMenu.findItem(checkedRepeatId);
                if (checkedRepeatItem != null)
                {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the storage permission answer. Codes 1 to 3 come from handleSaveRequest and pick the
     * sound type; the row comes from pendingItemIndex. The pending values are cleared whether
     * permission was granted or refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            // An empty result array, which the platform can give when a request is interrupted,
            // counts as refused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            // Other codes belong to the superclass; the pending values are still reset afterwards.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * When the screen comes back and the list is manager-driven, it reacts to the manager's last
     * recorded status. EXPANDED rebuilds from resources and SAVED reloads the file; other statuses
     * do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdBanner.refresh();
            PlaylistStatus status = Audio172353_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reloads with the same one-day limit as onCreate.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and title state for onCreate. The fetch item is stored only when one is
     * pending, so its absence tells onCreate no fetch was running. The scroll offset is read from
     * the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to the player, registers the three receivers and refreshes the seek bar. Binding uses
     * BIND_AUTO_CREATE, so the service is created if it is not already running. The guards keep a
     * second start from binding or registering twice before onStop releases them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!playerConnected && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.PLAYER_TYPE", 0);
            // The result arrives in playerConnection; until then audioService may still be null.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter serviceFilter = new IntentFilter("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.ERROR");
            // The receivers are filtered on the default category as well as the actions.
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter managerFilter = new IntentFilter("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172353.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172353.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172353.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
        // Runs before the connection completes on a first start, so it may only disable the bar
        // until onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Releases everything onStart set up. A manager-driven list is saved unless the manager is
     * already saving or expanding. The cache task is cancelled, the player is unbound, and the
     * receivers are unregistered. The cached title and seek bar views are dropped so the next
     * start looks them up afresh.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio172353_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds a requested or live connection and resets both flags so onStart binds again.
        if (bindRequested)
        {
            // bindRequested covers both a finished and a still-pending binding, so both are
            // released here.
            unbindService(playerConnection);
            playerConnected = false;
            bindRequested = false;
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
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
        // The next connection starts the blinking again if the player is still paused.
        stopBlinking();
    }

    /**
     * Applies the toolbar swatch colours. A background of -1 leaves the controls strip as it is;
     * the foreground goes to applyToolbarTheme, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            musicControlsColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's list, reapply the
     * stored modes, sync it to the player and redraw. NOT_LOADED triggers an expansion from
     * resources. An ERROR carrying ERROR_EXPANDING stops the spinner; other statuses and SAVED do
     * nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean syncService = true;
            String action = intent.getAction();
            if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172353.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is checked before playlist is replaced, so it compares the player's list
                // with the one shown until now. A player busy with a different list is not handed
                // the new one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager exposes its result through a shared current playlist rather than in
                // the intent.
                Playlist loaded = Audio172353_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    // The loaded file may carry other modes, so the stored preferences are
                    // reapplied.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Saving right after loading writes the reapplied modes back to the list file.
                    savePlaylist();
                    if (syncService)
                    {
                        // syncService stays true only when audioService was non-null above, so
                        // this call has a service.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    // A player left paused on this list resumes the blinking time label.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172353.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio172353_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                hideRefreshProgress();
            }
            else if (!"com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172353.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172353.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws if the manager sends a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to player broadcasts only while the player holds this screen's list; broadcasts for
     * other lists are dropped. State changes update the title, buttons, seek bar and blink, and
     * redraw the rows. Position, now-playing text and error broadcasts update the seek bar or
     * title slot.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.STATE");
                    intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                    case Preparing:
                        // Preparing already shows the pause button and zeroes the time, before
                        // playback begins.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing re-reads duration and position and restarts the once-per-second
                        // updates.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                    }
                    // The rows are redrawn so each one shows the new player state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra moves the bar to 0.
                        int position = intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no_track placeholder. Non-empty text that
                    // arrives after the player stopped is blanked, unless the title already shows
                    // the placeholder.
                    if (nowPlaying != null && nowPlaying.length() != 0)
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                    else
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                }
                else if (!"com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.ERROR".equals(action))
                {
                    // A player error replaces the title with its message when one is given.
                    String errorMessage = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player and the cache settings.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Walks the list on a background thread and brings each item's cache entry in line with
         * the cache settings and the player. It returns true if any entry changed so onPostExecute
         * redraws. The loop checks isCancelled before each item, so onStop's cancel ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            if (playlist != null && cacheService != null)
            {
                // The cache settings are read once, before the walk.
                boolean keepSaved = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    // When the player holds another list, the empty item stands in, so no row is
                    // taken as the playing one.
                    AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameTrack(currentItem);
                            if (cacheService.contains(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // The saved flag is cleared when caching is off or the cached file
                                // is gone from storage.
                                if (cacheItem.saved && !(keepSaved && isCachedFileAvailable(uri)))
                                {
                                    cacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries are queued again with the
                                // cache service; this alone does not count as a change.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLiveStream())
                                    {
                                        cacheService.queueDownload(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isPlayingItem))
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row is marked STREAMING, PLAYING or PAUSED from the
                            // player's live state.
                            if (isCurrent && isPlayingItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the saved flags are checked, since no row can be
                    // playing.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).saved && !(keepSaved && isCachedFileAvailable(uri)))
                            {
                                cacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; it redraws the rows only when the walk changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && playlistView != null)
            {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
