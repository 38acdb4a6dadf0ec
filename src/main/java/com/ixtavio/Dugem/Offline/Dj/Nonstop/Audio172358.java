/*
 * Shows one audio playlist with player controls and coordinates three services: a bound playback
 * service, a playlist manager that loads, expands and saves the list, and a cache service.
 * onCreate asks the manager to load the saved list or builds it from resource arrays; the
 * manager's broadcasts reach PlaylistManagerReceiver, which adopts the list, syncs it with the
 * player and redraws the RecyclerView. onStart binds the player and registers receivers, and
 * onStop undoes both. Shuffle and repeat modes persist in named preferences, and the scroll
 * position and track in the activity's own. A per-row context menu offers track info, sound
 * settings and sharing, and onContextItemSelected also handles playback and cache actions.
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
import android.content.res.AssetManager;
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
 * The activity is its own click listener for the control buttons, its own row-click listener and
 * its own context-menu builder for the PlaylistAdapter, which is why `this` is passed three times
 * when the adapter is created.
 */
public class Audio172358 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //region VARIABLES
    private static final String PLAYER_TYPE_KEY = "com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.PLAYER_TYPE";
    /**
     * Extra key carrying the list position to play; playTrackAt and the Play button put it on the
     * service's play action so the service knows which track to start.
     */
    private static final String TRACK_INDEX_KEY = "com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TRACK_INDEX";

    /**
     * Keys for the Bundle written in onSaveInstanceState and read in onCreate, so the track-info
     * dialog, progress spinner and status text survive a configuration change. PLAYLIST_MODE_KEY
     * and REPEAT_MODE_KEY instead name entries in the PREFS_NAME shared preferences.
     */
    private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String LOADING_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String GET_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";

    // Permission request codes
    private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
    /**
     * Permission request codes are passed to requestPermissions and kept in pendingPermissionCode;
     * onRequestPermissionsResult and requestStoragePermissionFor map each back to a
     * RingtoneManager type, so each code must stay distinct from the others.
     */
    private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_PERMISSION_ALARM_SOUND = 3;

    /**
     * Request code for startActivityForResult to the system write-settings screen;
     * onActivityResult matches it and then continues with the storage-permission step.
     */
    private static final int REQUEST_WRITE_SETTINGS_MODIFY_SYSTEM = 50;

    // Context menu group IDs
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    /**
     * In the row context menu the group ID selects the branch taken in onContextItemSelected,
     * while the item ID carries the list position of the row the menu was opened on.
     */
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AUDIO = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_STREAM_AUDIO = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_REMOVE_DOWNLOAD = 19;

    /**
     * IDs passed to showDialog and removeDialog; onCreateDialog builds the dialog for each and
     * onPrepareDialog fills it every time it is shown. They are a separate namespace from the
     * context-menu group IDs even where values coincide.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    // Preference names
    private static final String PREFS_NAME = "com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioActivity";

    private static boolean sEnabled = true;
    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent
     * screen can be reached for this activity.
     */
    private static AndromoActivity.ParentReachability sParentHelper = new AndromoActivity.ParentReachability();
    //endregion

    //region UTILITY
    private void startPlaylistLoad(long expirationMilliSecs)
    {
        // Asks the playlist manager to load the saved JSON list, passing the maximum age it may
        // have. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // PlaylistManagerReceiver adopts a loaded list and falls through to expandPlaylist when
        // none could be loaded.
        Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.action.LOAD", null, this, Audio172358_PlaylistManager.class);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME", "Audio172358_playlist.json");
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMilliSecs);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Builds a playlist descriptor with the fixed id, the stored shuffle and repeat modes and
        // this class name, then asks the manager to expand the track resource arrays into a full
        // list and save it. The answer is a PLAYLIST_EXPANDED broadcast or an ERROR broadcast with
        // ERROR_EXPANDING status, both of which hide the progress indicator started here.
        Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio172358_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio172358/playlist_645693_568430_172358";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The descriptor travels through the manager's static current playlist rather than the
        // intent, so it has to be set before startService below or the manager would see an older
        // list.
        Audio172358_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio172358_track_files);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio172358_track_titles);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio172358_track_descriptions);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio172358_track_types);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME", "Audio172358_playlist.json");
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    /**
     * Moves the current index of the local list, then starts playback only when the adapter has an
     * item at that position and the service is connected. For example, tapping row 3 while bound
     * hands this playlist to the service, sends the play action with index 3 and refreshes the
     * seek bar; while unbound it binds as well.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is taken from the adapter, not from the playlist field, so nothing is played
        // until refreshPlaylistView has attached an adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // errorCount is reset and auto-play turned off every time a track is chosen here or a
            // playlist is handed to the service. The same pair appears at each hand-off in this
            // class.
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_KEY, index);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar see trackTitleView as null and
            // reload the title from the service's now-playing text for the new track.
            trackTitleView = null;
            // bindRequested is set before bindService so onStart does not bind a second time and
            // onStop knows it must unbind.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Stores the first fully visible row, the playback state name and the current track index in
     * the activity's own preferences; refreshPlaylistView reads listIndex back to restore the
     * scroll. Nothing is saved when the layout manager does not exist yet.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // When no row is fully visible the call returns RecyclerView.NO_POSITION (-1), which
            // is stored as 0 so the restore scrolls to the top instead of an invalid position.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION)
                firstVisibleIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        // Asks the manager to write the current list to the JSON file that startPlaylistLoad reads
        // back. As in expandPlaylist, the list is published through the static setter before the
        // service is started so the manager saves this instance.
        Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.action.SAVE", null, this, Audio172358_PlaylistManager.class);
        intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME", "Audio172358_playlist.json");
        Audio172358_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView()
    {
        // Attaches the adapter on the first call and afterwards only swaps its playlist, restores
        // the saved scroll position, and then consumes a pending resume request.
        if (recyclerView != null)
        {
            // Is the RecyclerView already initialized?
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio172358));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scroll to the last known position (or 0, if none).
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // Start playback at the first track, if a resume is pending.
            if (resumePending && playlist != null && audioService != null)
            {
                // A pending resume plays the first track when the service is stopped, or when it
                // is paused on a different playlist; a service paused on this same list is left
                // alone so the Play button resumes it. resumePending is cleared either way so the
                // start happens at most once.
                boolean attached = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !attached))
                    playTrackAt(0);
                resumePending = false;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local list and the copy the service holds, updates the
     * indicator, persists the mode and shows an optional toast. Shuffling reorders the lists, so
     * switching back to SEQUENTIAL does not restore the earlier order here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Also set the service playlist's shuffle mode.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service copy is shuffled on its own only when there is no local list or
            // hasSameOrder reports that its order differs from the local one just shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        // Store the shuffle mode in the preferences.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the indicator button produces a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The stored preference wins, with SEQUENTIAL as the default when nothing is stored.
     * Enum.valueOf never returns null and throws IllegalArgumentException for a stored string that
     * is not a ShuffleMode name, so the fallback chain below runs only when getSharedPreferences
     * returned null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Unlike the shuffle mode, the repeat mode goes to the service through its own setter rather
     * than to the service playlist, and is also set on the local list before the indicator and
     * preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Store the repeat mode in the preferences.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as getShuffleMode: the stored REPEAT_MODE_KEY value wins with OFF as default,
     * valueOf throws on a name that is not a RepeatMode, and the playlist, service and OFF
     * fallbacks are reached only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * A device counts as a phone unless the telephony manager reports PHONE_TYPE_NONE; when no
     * telephony manager is returned at all the check also answers true.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telService = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telService == null || telService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * progressRunning records a spinner that is still owed: before the options menu exists there
     * is no refresh item to put it on, so the flag is set and onCreateOptionsMenu calls this
     * method again once the item is found, which then shows the spinner and clears the flag.
     */
    private void showProgressIndicator()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressRunning = false;
        }
        else
            progressRunning = true;
    }

    /**
     * Removes the spinner action view and clears any owed spinner, so a menu created later does
     * not show it.
     */
    private void hideProgressIndicator()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        progressRunning = false;
    }

    /**
     * The inactive state (SEQUENTIAL or any other mode) shows the shuffle icon in the dimmed
     * accentColor, while SHUFFLE is marked by tinting it with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in accentColor; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the repeat icon, both in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // Of the two tint calls the later one is the one in effect, so the icon shows
                    // primaryColor.
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Exactly one of Play and Pause is shown when both buttons exist: Pause only while the service
     * is playing and holds this playlist, Play otherwise, including when another playlist is
     * playing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Show Pause only while this playlist is playing.
        boolean currentPlaylist = (playing && isPlayingCurrentPlaylist());

        // Is there a Play Media button?
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            // If this is the currently playing playlist, show the Pause Media button instead.
            if (currentPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Ditto for the Pause Media button.
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (currentPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True whenever the connected service holds a playlist isSameAs this one, whatever its
     * playback state; callers that need actual playback also check isPlaying or the broadcast
     * state.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Checked before each ringtone-type request; a false answer sends the user to the system
     * settings screen through requestWriteSettingsFor before the storage permission is asked for.
     */
    private boolean canWriteSettings()
    {
        // Before API 23 (M) the WRITE_SETTINGS permission comes from the manifest, so no runtime
        // check is made.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * A URI counts as cached only when the cache service is connected, the URI is non-empty and a
     * file exists at the path the cache service maps it to; CacheSyncTask uses this to clear stale
     * saved flags.
     */
    private boolean cachedFileExists(String uri)
    {
        return (cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists());
    }
    //endregion

    //region META DATA
    private void updateSeekBar()
    {
        // Initialize the Seek Bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The seek bar is looked up again on each call because onStop clears the field. It is
        // enabled only while the service holds this playlist; when a track is prepared the maximum
        // is the duration, positions are formatted by TimeFormatter, and an unknown position or
        // duration of -1 shows as 0:00.
        if (seekBar != null)
        {
            // If nothing of this playlist is playing, disable the Seek Bar.
            if (audioService == null || !isPlayingCurrentPlaylist())
                seekBar.setEnabled(false);
            else
            {
                seekBar.setEnabled(true);

                // Is something loaded?
                if (audioService.isPrepared())
                {
                    // If so, show its length in the Seek Bar.
                    seekBar.setMax(audioService.getDuration());

                    // Get the Track Name View, if it's not set yet.
                    if (trackTitleView == null)
                        setTrackTitleText(audioService.getNowPlayingText());

                    // Is there a current position?
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        // Otherwise, reset the Seek Bar to the start.
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1)
                        setTotalTimeText(TimeFormatter.format(pos));
                    else
                        setTotalTimeText("0:00");

                    // seekUpdater reschedules itself once a second while the service keeps
                    // playing, so the bar and time label advance without a broadcast for each
                    // step.
                    if (audioService.isPlaying())
                    {
                        // Keep updating the Seek Bar while playing.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else
                    seekBar.setProgress(0);

                // Let the user move the Seek Bar position.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {}

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // setProgress calls from seekUpdater and the receiver also reach
                                // this listener with fromUser false, so only the user's drags
                                // cause a seek and there is no feedback loop.
                                if (fromUser && audioService != null) {
                                    // When the service is playing another playlist, dragging only
                                    // moves the time label and seeks nothing.
                                    if (isPlayingCurrentPlaylist())
                                        audioService.seekTo(progress);
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }
                );

                // Set the initial state of the Play Media and Pause Media buttons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
     * three are empty, appends the URI when the item shows it, and wraps the result in the
     * listening_to string. For example title "Intro", artist "Band", album "Live" and no year give
     * "Intro (Band, Live)". With no title the URI is used instead, and a null item yields
     * listening_to with an empty text.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                nowPlaying = trackName;
                if (haveArtist || haveAlbum || haveYear)
                {
                    nowPlaying += " (";
                    if (haveArtist)
                    {
                        nowPlaying += artist;
                        if (haveAlbum)
                            nowPlaying += ", " + album;
                        if (haveYear)
                            nowPlaying += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        nowPlaying += album;
                        if (haveYear)
                            nowPlaying += ", " + year;
                    }
                    else if (haveYear)
                        nowPlaying += year;
                    nowPlaying += ")";
                }
                if (item.showsUrl())
                    nowPlaying += " " + item.uri;
            }
            else
            {
                String pathOfFile = item.uri;
                if (pathOfFile != null && pathOfFile.length() > 0)
                    nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Clears the pending fetch at once on the calling thread, then posts the dialog work to the
     * handler, which runs on the thread that created the activity. There the progress dialog is
     * removed, the fields read by onPrepareDialog are filled and the info dialog is shown. Without
     * stream data only the title and description appear, since artist, album and year are always
     * emptied here.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String lineSeparator = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by reference, so a missing result and the
                    // empty marker both take the title-only branch.
                    if (result == null || result == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Append the current song, if available, to the title.
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Show the other Shoutcast metadata.
                        trackInfoShoutcast = ((result.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Define all other dialog fields.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the track info.
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only while that flag is set.
                    showDialog(DIALOG_TRACK_INFO);

                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * The time views are found once and cached; unlike trackTitleView and seekBar they are not
     * cleared in onStop.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }
    //endregion

    //region ACTIVITY
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this playlist, so a second playlist
         * activity does not repaint this screen with another list's state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.STATE");
                    intent.getIntExtra(PLAYER_TYPE_KEY, 0);
                    // valueOf throws if the state extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    // Preparing and Playing mark the track as active, Stopped resets the bar and
                    // time, and Paused starts the blinking time label; each case sets the Play and
                    // Pause buttons to match.
                    switch (state) {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitleText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            // Stop blinking and show the Current Time View.
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // Stop blinking and show the Current Time View.
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On Stopped the title is cleared unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitleText("");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            // Stop blinking and show the Current Time View.
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each row can reflect the new
                    // playback state; recyclerView is assumed to have been set in onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String msg = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track; a non-empty one is blanked while
                    // the service is stopped and the title is not already no_track, matching what
                    // the Stopped case leaves on screen.
                    if (msg == null || msg.length() == 0) {
                        msg = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                    setTrackTitleText(msg);
                }
                else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title text, and a broadcast without a message
                    // leaves the title as it is.
                    String msg = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.ERROR_MESSAGE");
                    if (msg != null)
                        setTrackTitleText(msg);
                }
            }
        }
    }

    // Copy the service's playback state to the new playlist and hand the playlist to the service.
    private void applyServiceState(Playlist newPlaylist)
    {
        // If the service holds some other object that is not isSameAs the new list, the method
        // returns without handing the list over, so a different playlist the service is playing
        // stays untouched. When the service holds the old playlist instance, only the state is
        // copied before the hand-off.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                if (!svcPlaylist.isSameInstance(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist))
                        return;

                    // For example the service index is 3 but item 3 of the reloaded list is
                    // another track: the playing item is then found by identity, or by URI, say at
                    // 5, and the new list's current index becomes 5.
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's own index is kept only while it points the new playlist at the
                    // item the service is playing. Otherwise the index is found again in the new
                    // playlist, first by item and then by URI, and -1 means no match.
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Get the current track's index.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                // If not found, look it up by path.
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is -1 or outside the new list leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Save the playback state.
                newPlaylist.playerState = audioService.getState();
            }

            // errorCount is reset on every hand-off to the service, as in playTrackAt.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded list becomes the activity's
     * playlist, a missing one triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Should the service take over the loaded playlist?
                boolean update = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through the same static holder that
                // expandPlaylist and savePlaylist write to.
                Playlist tempPlaylist = Audio172358_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    // The stored preference modes override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field was just set to the new list, so inside applyServiceState
                    // isSameInstance(playlist) asks whether the service already holds this very
                    // object.
                    applyServiceState(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back here, while an expanded one is saved by the
                    // manager itself because expandPlaylist asks for SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBar();
                    // A list that loads while the service is paused on it starts the blinking time
                    // label, as onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist, since it could not be loaded.
                expandPlaylist();
            } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Should the service take over the expanded playlist?
                boolean update = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio172358_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServiceState(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner started by expandPlaylist is hidden whether or not the manager
                // published a list.
                hideProgressIndicator();
            } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    //endregion

    //region TOP BAR
    private void setTrackTitleText(String text)
    {
        // statusText is stored even when the view is not found, so onSaveInstanceState keeps the
        // title and the receiver's no_track comparisons work.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
    //endregion

    //region GENERAL
    private Toast toast = null;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queuing behind it.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    //endregion

    private View trackInfoView;
    /**
     * Both colors are replaced by applyToolbarTheme in onCreate and again in onToolbarSwatchReady;
     * accentColor tints the indicators in their inactive state.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    private int toolbarColor;

    private Playlist playlist;
    private PlaylistHelper playlistHelper;
    /**
     * Refreshed from the podcast preferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Both are -1 when no sound-setting request is waiting; they carry the request across the
     * settings screen and the permission prompt and are reset when the flow ends.
     */
    private int pendingPermissionCode = -1;
    private int  pendingTrackIndex = -1;

    /**
     * Last text put in the title view; saved across rotation and compared against no_track by the
     * receiver.
     */
    private String statusText;

    private boolean cacheBound;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * bindRequested is true from the bindService call until onStop unbinds, which keeps binds from
     * being doubled.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Set false in onCreate and consumed at most once by refreshPlaylistView or
     * onServiceConnected, which start the first track.
     */
    private boolean resumePending;
    private boolean retainingInstance;
    private int lastRotation = -1;

    private AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is fetched through the binder's service reference, so calls
            // afterwards go straight to the object instead of through intents.
            audioService = (AudioService) ((ServiceBinder)binder).service.get();
            serviceBound = true;

            updateSeekBar();

            // Make the Current Time View blink, if paused.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this list; a service holding an isSameAs list is
                // adopted, so the activity and service share one object and its current index; a
                // service playing a different list is left as it is.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Give the empty service this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service playlist, as it may have changed state.
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    // Update the list adapter.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending resume starts the first track once the service is there, and the flag
                // is cleared so it does not repeat.
                if (resumePending) {
                    playTrackAt(0);
                    resumePending = false;
                }
            }

            // The indicators are refreshed from the stored preferences after the connection, since
            // the service's list may carry other modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindRequested stays true here, so onStop still unbinds the connection.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Each audio activity has its own cache file, so the cache service is switched to this
            // one's data file on every connection.
            cacheService = (AudioCacheService) ((ServiceBinder)binder).service.get();
            cacheBound = true;
            cacheService.switchCache("Audio172358_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The helper is dropped with the cache connection.
            playlistHelper = null;
        }
    };

    /**
     * Feature switches read by the row context menu and its handlers; all start true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Alternates on each blinker tick; which phase comes first depends on its value when blinking
     * starts.
     */
    private boolean blinkVisible = false;
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each tick flips the visibility, so the time label blinks at the Blinker's
                // rate while paused.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Re-posts itself every 1000 ms only while the service is playing, and the chain ends as soon
     * as playback stops or onStop clears seekBar.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Created with the activity, so posted work runs on the thread that created it.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means the app name resource has not been looked up yet.
     */
    int appNameResId = -1;

    /**
     * Reconciles cache entries with the files on disk and with the service's playback state on a
     * background thread, and returns whether anything changed so onPostExecute can redraw the
     * list. The loop stops early once the task is cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() takes the place
                    // of its item and isCurrent is false, so the status-setting step below is
                    // skipped for every row.
                    AudioItem playingItem = (isCurrent ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameTrack(playingItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A saved flag is cleared when caching is off or the cached file
                                // is gone; for example saved true with cacheEnabled false becomes
                                // false.
                                if (cacheItem.saved && !(cacheEnabled && cachedFileExists(uri))) {
                                    cacheService.setSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued entries are queued again, skipping
                                // items that cannot be downloaded and live streams.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                                        cacheService.queueDownload(audioItem.uri, false, false);
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrent || !isPlayingItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is on is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped service leaves its status
                            // as set above.
                            if (isCurrent && isPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the saved flags are reconciled.
                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).saved && !(cacheEnabled && cachedFileExists(uri))) {
                                cacheService.setSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // changed is unboxed from the Boolean built in doInBackground; a cancelled task skips
            // the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask dataTask;

    private boolean playlistExpandable;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept, and null otherwise; the
     * spinner methods test it.
     */
    private MenuItem refreshMenuItem;

    private boolean progressRunning;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets
     * it when the playlist can be expanded.
     */
    private boolean needRefreshAction;

    /**
     * pendingTrackItem is the row whose info is being fetched and pendingTask the running fetch;
     * both are cleared when the info dialog is shown or the fetch is cancelled, and the item is
     * saved across rotation so the fetch restarts.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;

    /**
     * Compared in isNotLastBadUrl and saved in the Bundle; volatile makes a write from another
     * thread visible to the thread that reads it.
     */
    volatile String lastBadUrl;

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and phone service for the ringtone type. The first failure shows a long toast and
     * stops; otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtoneOfType(int index, int ringtoneType)
    {
        // Is external storage mounted?
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist == null)
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        else
        {
            // Is the item available in the playlist?
            AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
            if (item == null)
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                // No ringtones on live streams.
            else if (item.source.isLiveStream())
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                // Phones only!
            else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            else
            {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    /**
     * Gives the localized name used in the toasts; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String name = null;
        switch (type)
        {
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
     * The pending code and index are stored first because the rationale dialog and the permission
     * prompt answer later. With the permission already held, the matching sound type is set at
     * once and the pending values are cleared.
     */
    private void requestStoragePermissionFor(int permissionCode, int index)
    {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = index;

        // Does the app have the WRITE_EXTERNAL_STORAGE permission?
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should Android display a description of why the permission is needed?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the field, so the answer in
                                // onRequestPermissionsResult maps back to the sound type stored
                                // above.
                                ActivityCompat.requestPermissions(Audio172358.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative, other buttons and cancel all drop the pending request.
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
                // No explanation needed.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode);
        }
        else
        {
            switch (permissionCode)
            {
                case REQUEST_WRITE_PERMISSION_RINGTONE:
                    setAsRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND:
                    setAsRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_PERMISSION_ALARM_SOUND:
                    setAsRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system screen for changing system settings for this app package; the answer comes
     * back in onActivityResult, which continues with requestStoragePermissionFor when writing is
     * now allowed.
     */
    private void requestWriteSettingsFor(int permissionCode, int index)
    {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixtavio.Dugem.Offline.Dj.Nonstop"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_MODIFY_SYSTEM);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which value; dismissing
     * without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    private boolean isNotLastBadUrl(String uri)
    {
        // A null URI is never new. Any other URI that differs from lastBadUrl is new, so a URI
        // recorded as bad skips a second fetch.
        return (uri != null && !uri.equals(lastBadUrl));
    }

    /**
     * color -1 means no color was given, so the toolbar theme's color is used when the theme
     * attribute resolves, and otherwise primaryColor keeps its value. The accent is a dimmed form
     * of the primary color from the theme, or equal to it without a theme; controls then take
     * primaryColor and the two indicators accentColor.
     */
    private void applyToolbarTheme(int color)
    {
        // Without a given color, use the toolbar theme's color.
        if (color == -1)
        {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0)
                primaryColor = ThemeUtils.toColor(ThemeUtils.resolveStyle(this, themeRes));
        }
        else
            primaryColor = color;
        accentColor = primaryColor;

        // Derive the accent color from the toolbar theme, if there is one.
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0)
            accentColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveStyle(this, themeRes), primaryColor);

        // Play button
        ImageView iconView = (ImageView)this.findViewById(R.id.play);
        if (iconView != null)
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Pause button
        iconView = (ImageView)this.findViewById(R.id.pause);
        if (iconView != null)
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Track name
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        // Current time
        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        // Previous button
        iconView = (ImageView)this.findViewById(R.id.prev);
        if (iconView != null)
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Next button
        iconView = (ImageView)this.findViewById(R.id.next);
        if (iconView != null)
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Shuffle indicator
        iconView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (iconView != null)
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Repeat indicator
        iconView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (iconView != null)
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Total time
        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Names of the activities treated as parents of this screen, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //region ANDROID LIFECYCLE
    @Override
    public void onCreate(Bundle state)
    {
        // The base class is created first, so the content view exists before the views below are
        // looked up.
        super.onCreate(state);

        setToolbarTitle(R.string.Audio172358_activity_title);

        // The controls are inflated from a stub; with NO_ID the inflated root keeps the id from
        // its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Is there a Play Media button?
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // onClick dispatches on the view id, so each control only needs this listener.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Initialize the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The list items have a fixed size.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager for the RecyclerView.
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because savePlaylistState and refreshPlaylistView
        // read and set the scroll position through it.
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource is read only once and reused by the share fallbacks.
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        // On screen rotation, restore the state.
        boolean restoreGetTrackInfo = false;
        // After rotation the track-info state, title, spinner and refresh flags come back from the
        // Bundle; restoreGetTrackInfo is true when a fetch was pending or the info dialog was
        // showing.
        if (state != null)
        {
            // Restore the state.
            showingTrackInfo = state.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadUrl = state.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = state.getParcelable(GET_TRACK_INFO_KEY);
            restoreGetTrackInfo = (pendingTrackItem != null ? true : showingTrackInfo);
            trackInfoTitle = state.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = state.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = state.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = state.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = state.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = state.getString(STATUS_TEXT_KEY);
            // The restored title is shown before the service reports its own text.
            if (statusText != null)
                setTrackTitleText(statusText);
            progressRunning = state.getBoolean(LOADING_KEY);
            needRefreshAction = state.getBoolean(REFRESH_ACTION_KEY);
            playlistExpandable = state.getBoolean(EXPANDABLE_KEY);
        }

        // No automatic start is pending on creation.
        resumePending = false;

        // Load or expand the playlist, if it's not already loading or expanding.
        if (!Audio172358_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable list is loaded from its saved file, while a fixed list is built right
            // here from the track resource arrays and shown without waiting for a broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio172358_track_types, R.array.Audio172358_track_files);
            if (playlistExpandable)
            {
                // The refresh action is offered only for expandable lists.
                needRefreshAction = true;
                // A maximum age of one day is passed normally. It is 0 when the track info dialog
                // is being restored after rotation.
                startPlaylistLoad((!showingTrackInfo && !restoreGetTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L));
            }
            else
            {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.id = "Audio172358/playlist_645693_568430_172358";
                // A maximum age of 0 is passed above while the info dialog is being restored; a
                // one-day age is passed otherwise.
                Playlist.PlaylistBuilder loaded = expander.fromResources(this, R.array.Audio172358_track_files, R.array.Audio172358_track_titles, R.array.Audio172358_track_descriptions, R.array.Audio172358_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                // The built list gets the same id, expand mode, stored modes and class name that
                // expandPlaylist uses.
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Without saved state, determine whether the playlist is expandable.
            if (state == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio172358_track_types, R.array.Audio172358_track_files);

            // When another load or expansion is already running, no new request is sent; its
            // answer reaches the receivers registered in onStart, and only an expansion shows the
            // spinner.
            if (Audio172358_PlaylistManager.isExpanding(this))
                showProgressIndicator();
        }

        // The volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad banner.
        AdBanner.setup(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation returns one of the Surface.ROTATION_ constants.
        if (display != null)
            lastRotation = display.getRotation();

        // Applies the theme color until onToolbarSwatchReady supplies the app color.
        applyToolbarTheme(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        // The base state is saved first, then this class's keys are added.
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null) {
            // If track info was being fetched, fetch it again after rotation.
            state.putParcelable(GET_TRACK_INFO_KEY, pendingTrackItem);
        }
        state.putString(LAST_BAD_HTML_KEY, lastBadUrl);
        state.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll position is saved only while the dialog is showing; otherwise the key is
        // absent and onCreate reads its default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Save the track info scroll position.
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle); // may be null
        state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum); // may be null
        state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist); // may be null
        state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear); // may be null
        state.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast); // may be null
        state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription); // may be null

        // Does the refresh action need to be restored?
        state.putBoolean(LOADING_KEY, progressRunning);
        // Both the owed spinner and the refresh flag are kept so onCreateOptionsMenu rebuilds the
        // same menu after rotation.
        state.putBoolean(REFRESH_ACTION_KEY, needRefreshAction);
        state.putBoolean(EXPANDABLE_KEY, playlistExpandable);

        // Save the playlist item status text.
        state.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read again on each start so a changed preference takes effect.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds once per start; serviceConnection reports back in onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.audio.action.START", null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_KEY, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // clears it, so every start registers exactly once.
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

        // Listen to playlist manager changes.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172358.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Shows the current position immediately with whatever service reference is held;
        // onServiceConnected repeats this once bound.
        updateSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Scroll position and playback state are stored on every pause so refreshPlaylistView can
        // scroll back.
        super.onPause();
        // Save the list position and playback state.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        // An expandable list is saved unless the manager is already saving or expanding it.
        super.onStop();

        // Save the playlist, if it's expandable.
        if (playlistExpandable && !Audio172358_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Dismiss running asynchronous tasks.
        if (dataTask != null)
        {
            // A running cache sync is cancelled so it does not redraw a stopped screen.
            dataTask.cancel(true);
            dataTask = null;
        }

        // Disconnect from audio service and receivers.
        if (bindRequested) {
            // Unbinds only after a bind was requested, and resets both flags so onStart binds
            // again.
            unbindService(serviceConnection);
            serviceBound = false;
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

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Any spinner is removed and no spinner is owed afterwards.
        hideProgressIndicator();

        // The next connection starts the blinking again if the player is still paused.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy()
    {
        // A running info fetch is cancelled and the service reference dropped when the activity is
        // destroyed.
        super.onDestroy();
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        // Coming back from the stopped state, an expandable list is refreshed according to the
        // manager's status: an EXPANDED list is expanded again and a SAVED list is loaded with a
        // one-day maximum age; other statuses trigger nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdBanner.refresh();

            // Find the state of the playlist.
            PlaylistStatus status = Audio172358_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // If the playlist was expanded, expand it again.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // If the playlist was saved, load it.
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int appColor, int themeColor) {
        // appColor -1 means no app color, and the controls keep their background; themeColor is
        // passed on, where -1 again falls back to the theme.
        if (appColor != -1) {
            toolbarColor = appColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(themeColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared helper with the "material" style name.
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    //endregion

    //region EVENTS
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A prompt to write system settings has returned.
        if (requestCode == REQUEST_WRITE_SETTINGS_MODIFY_SYSTEM)
        {
            // Was the WRITE_SETTINGS permission granted?
            if (canWriteSettings())
            {
                // Has the user made a request that requires this permission?
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermissionFor(pendingPermissionCode, pendingTrackIndex);
            }
            else
            {
                // Writing settings is still not allowed, so the waiting request is dropped.
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class sees every result, including the settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Implement the OnClickListener callback.
    //   Invoked when a View has been clicked.
    @Override
    public void onClick(View v)
    {
        // Play hands this list to the service and starts its current index; the other controls go
        // to the service only when it holds this list, or else just move the local index.
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a list, index 0 is sent.
                    intent.putExtra(TRACK_INDEX_KEY, (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra(PLAYER_TYPE_KEY, 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service holds this list, Previous is sent to the service; otherwise
                // only the local current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same split as Previous: the service advances its own list, otherwise the local
                // list advances with a MANUAL reason and nothing is played.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so a tap switches it to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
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
    }
    //endregion

    //region MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is rebuilt from the resource each time, then the share and refresh items are
        // kept or removed.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share action, or remove it.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // The share item is forced into the toolbar and given its icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only for expandable lists; an owed spinner is shown now that the
        // item is known.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning)
                showProgressIndicator();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the menu to finish building it.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the shuffle mode check mark.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Check marks follow the stored modes each time the menu opens, so changes from the
        // indicator buttons show up there too.
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        // Set the repeat mode check mark.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();
        // Refresh stores the scroll position first, then asks for a new expansion, which shows the
        // spinner.
        if (id == R.id.refresh)
        {
            // Save the list position, then expand the playlist again.
            savePlaylistState();
            expandPlaylist();
            handled = true;
        }
        else if (id == R.id.share)
        {
            // Share what is playing, the current track, or the app itself.
            String message = "";
            // The share text prefers the service's now-playing text, unless that is no_track, plus
            // the URI when the item shows it; without a prepared track it uses the list's current
            // item; with neither it names the app.
            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    message = getString(R.string.listening_to, title);

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showsUrl())
                {
                    if (message.length() > 0)
                        message += " ";
                    message += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
                message = getNowPlayingText(playlist.getCurrentItem());

            if (message.length() == 0)
                message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);

            handled = true;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            // handled stays false for both shuffle items, so super.onOptionsItemSelected also
            // receives them.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off)
        {
            // The repeat items count as handled only when a playlist exists; otherwise they pass
            // to the base class.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (id == R.id.goto_current_track)
        {
            // This item only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    //endregion

    //region LIST ITEM
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0)
            playTrackAt(position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each added item stores the row position as its item ID and the action as its group ID,
        // which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(position))
        {
            // Use the item's title as the menu header, if there is an item.
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The track-info entry is added only when the row has an item.
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtones are only offered on devices with phone service.
            if (ringtoneAllowed && hasPhoneService())
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        // Get the index (stored as the item ID) and parent menu (stored as the group ID).
        int index = item.getItemId();
        // An item ID of -1 cannot be a row position, so such items go to the base class.
        if (index != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem playlistAudioItem = playlist.getItem(index);
                        if (playlistAudioItem != null)
                        {
                            playlistAudioItem.source.isLiveStream();
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // pendingTrackItem to start the fetch.
                            pendingTrackItem = playlistAudioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    if (ringtoneAllowed)
                    {
                        // The write-settings check comes first; the storage permission is asked
                        // for only once settings can be written.
                        if (canWriteSettings())
                            requestStoragePermissionFor(REQUEST_WRITE_PERMISSION_RINGTONE, index);
                        else
                            requestWriteSettingsFor(REQUEST_WRITE_PERMISSION_RINGTONE, index);
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermissionFor(REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND, index);
                        else
                            requestWriteSettingsFor(REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND, index);
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            requestStoragePermissionFor(REQUEST_WRITE_PERMISSION_ALARM_SOUND, index);
                        else
                            requestWriteSettingsFor(REQUEST_WRITE_PERMISSION_ALARM_SOUND, index);
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareAllowed)
                    {
                        Intent intent = null;
                        if (playlist == null)
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        else
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem == null)
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            else
                            {
                                String message = getNowPlayingText(audioItem);
                                // getNowPlayingText wraps its text in listening_to, so the
                                // app-name fallback applies when that result is empty.
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    // With the cache service connected the download is queued directly with
                    // autoplay; otherwise a DOWNLOAD intent with AUTOPLAY true starts the service.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                        {
                            // Is the service available?
                            if (cacheService != null)
                                cacheService.queueDownload(audioItem.uri, false, true);
                            else
                            {
                                Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD_AUDIO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
                        {
                            // Is the service available?
                            if (cacheService != null)
                                cacheService.queueDownload(audioItem.uri, false, false);
                            else
                            {
                                Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_PLAY:
                    playTrackAt(index);
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_STREAM_AUDIO:
                    playTrackAt(index);
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_PAUSE:
                    // Pause and Stop apply only to the row that is the current track of the list
                    // the service holds; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        // For the current track the player seeks to 0 and the cached progress is
                        // reset; for any other row only the cached progress is reset, which needs
                        // the cache service. Rows are redrawn only if something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        else
                            changed = false;

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;

                case CONTEXT_MENU_GROUP_REMOVE_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Use the cache service if available; otherwise send it a request.
                            if (cacheService != null)
                                cacheService.deleteCachedFile(audioItem.uri);
                            else
                            {
                                Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    // Unknown groups return the base class's answer instead of handled.
                    return super.onContextItemSelected(item);
            }
        }
        else
            return super.onContextItemSelected(item);

        return handled;
    }
    //endregion

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The index comes from pendingTrackIndex, stored before the prompt. An empty grantResults
        // array, as when the prompt is cancelled, sets nothing.
        switch (requestCode)
        {
            case REQUEST_WRITE_PERMISSION_RINGTONE:
                // Is the permission granted?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_PERMISSION_NOTIFICATION_SOUND:
                // Is the permission granted?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_PERMISSION_ALARM_SOUND:
                // Is the permission granted?
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every request code, including those passed to the
        // base class.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    //region DIALOG
    String trackInfoTitle;
    /**
     * Values read by onPrepareDialog; filled by showTrackInfo and saved across rotation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;
        // The info dialog view is inflated once and kept in trackInfoView so onPrepareDialog can
        // fill it and onSaveInstanceState can read its scroll position.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_track_info_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear the flag, so a later rotation does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_GET_TRACK_INFO:
                // The progress dialog stays until showTrackInfo removes it, or the user cancels
                // it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog aborts the running fetch and forgets the
                        // item, so no info dialog follows.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog; each section's heading, line and text are shown only when its
        // value is non-empty and hidden otherwise.
        if (id == DIALOG_TRACK_INFO)
        {
            // Display the track info dialog.
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    // Track Info

                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    // The artist view.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    // The artist, album, year, stream and description sections all follow this
                    // same heading, line and text pattern.
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // The album view.
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // The year view.
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // The Shoutcast view.
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // The description view.
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to the remembered position, if available.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The layout needs to finish before the view can be scrolled.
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
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // Starts the fetch for the pending item: live streams fetch stream metadata, assets
            // and other files read track tags through their own tasks, and each running task is
            // kept in pendingTask so it can be cancelled.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null)
            {
                // Is the selected item a live stream?
                if (trackItem.source.isLiveStream())
                {
                    // If so, get its metadata.
                    if (isNotLastBadUrl(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;

                        // Spool off a task to fetch the stream info.
                        MetadataFetchTask task = new MetadataFetchTask(new Audio172358_MetadataCallback(this, trackItem));
                        pendingTask = task;
                        task.execute(trackItem.uri);
                    }
                    else
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                }
                else
                {
                    // Show the metadata from a whole-track file.
                    pendingTrackItem = trackItem;

                    TrackInfoCallback callbacks = new Audio172358_TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callbacks);
                        pendingTask = task;

                        AssetManager assets = getAssets();
                        try
                        {
                            // Load the file using a path relative to the "assets" directory.
                            String pendingTrackUri = trackItem.uri;
                            // The list may still be loading after a restore: its folder is its id.
                            String folder = playlist != null ? playlist.folder : "Audio172358/playlist_645693_568430_172358";
                            if (folder != null && !"".equals(folder))
                                pendingTrackUri = folder + "/" + pendingTrackUri;
                            // openFd throws IOException for a missing asset, or for one stored
                            // compressed.
                            task.execute(assets.openFd(pendingTrackUri));
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the dialog still appears, showing
                            // only the item's title and description.
                            e.printStackTrace();
                            // The pending fetch is cleared before the error runnable is posted.
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio172358_IoErrorRunnable(this, trackItem));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(callbacks);
                        pendingTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // With no pending item, the progress dialog is removed on a later turn of the
                    // message loop, with a failure toast, rather than shown empty.
                    handler.post(new Audio172358_NoTrackRunnable(this));
                }
            }
        }
    }
    //endregion
}
