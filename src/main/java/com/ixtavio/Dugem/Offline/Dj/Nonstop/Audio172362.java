/*
 * Shows one screen's playlist of audio tracks and keeps its controls (seek bar, play and pause
 * buttons, title, shuffle and repeat icons) in step with a bound AudioService. The track list is
 * either built at once from four resource arrays or loaded and expanded by
 * Audio172362_PlaylistManager, which answers through broadcasts handled by
 * PlaylistManagerReceiver. The three receivers are registered in onStart and unregistered in
 * onStop, and the service binding follows the same span. Shuffle and repeat choices are stored in
 * shared preferences and pushed into both the activity's playlist and the service's. Per-track
 * context menu actions set system sounds after a two-step permission flow, share text, fetch track
 * info behind a progress dialog, and drive cache downloads.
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
 * The same instance is handed to PlaylistAdapter three times, as its click, item-click and
 * context-menu listener, so row taps and long-presses come back to onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio172362 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// Context menu groups
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * A context menu entry's group id chooses the action in onContextItemSelected, while its item
	 * id carries the track index. So these values only need to differ from each other.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_DOWNLOAD_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD_CACHE = 12;
	private static final int CONTEXT_STOP_DOWNLOAD = 13;
	private static final int CONTEXT_PLAY_AUDIO = 14;
	private static final int CONTEXT_PLAY_LIVESTREAM = 15;
	private static final int CONTEXT_PAUSE_AUDIO = 16;
	private static final int CONTEXT_STOP_AUDIO = 17;
	private static final int CONTEXT_RESTART_FROM_BEGINNING = 18;
	private static final int CONTEXT_DELETE_CACHE = 19;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. They are
	 * separate from the menu group ids, so sharing the value 2 with a menu group has no effect.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;

	private static boolean isFirstLaunch = true;
	/**
	 * Static, so every instance of this screen shares one reachability object; isParentReachable
	 * queries it.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	/**
	 * These codes are used three ways: as pendingPermissionType, as the requestCode for the
	 * storage permission prompt, and as the switch keys that map back to RingtoneManager sound
	 * types in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * A value of -1 means no sound request is waiting. Both fields must survive the trip to the
	 * system write-settings screen and the runtime permission prompt. Every path that ends the
	 * flow, whether granted, denied or cancelled, resets them to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * File used only for the REPEAT_MODE and PLAYLIST_MODE keys. The list scroll position and
	 * player state go to getPreferences, which is the activity's own default file, not this one.
	 */
	private static final String PREFERENCES_NAME = "com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioActivity";

	/**
	 * Milliseconds between the self-rescheduling seekUpdater runs, so the seek bar and current
	 * time advance about once per second.
	 */
	static final int UPDATE_INTERVAL = 1000;

	// Current playlist
	private Playlist playlist;
	private PlaylistHelper cacheObserver;

	// Activity state
	int appNameResId = -1;
	/**
	 * Cancelled and dropped in onStop, so a running sync stops when the screen leaves view.
	 */
	private Audio172362.CacheSyncTask cacheSyncTask;

	/**
	 * Track whose info is being fetched. It is saved as "GettingTrackInfo" so that a recreated
	 * activity shows the progress dialog again and restarts the lookup in onPrepareDialog.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo once a result arrives.
	 */
	TrackInfoTask currentTask;
	/**
	 * Checked by isNotLastBadUrl before a live-stream metadata lookup and kept across recreation
	 * as "LastBad7Html". Being volatile, a write from another thread is seen by the UI thread.
	 */
	volatile String lastBadUrl;
	private boolean playlistExpandable;
	/**
	 * Whenever this is true, the first of service connection or refreshPlaylistView to run starts
	 * track 0 and then clears the flag. onCreate sets it to false.
	 */
	private boolean needsReload;
	private boolean retainingInstance;
	private int rotation = -1;
	private int toolbarColor;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item exists. onCreateOptionsMenu
	 * replays it, and it is saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshing;
	/**
	 * Decides whether the refresh item stays in the options menu. It is true only for playlists
	 * that can be expanded.
	 */
	private boolean needsRefreshAction;

	// Player type to use for audio playback
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Each receiver field is non-null exactly while its receiver is registered. That lets onStart
	 * and onStop pair register and unregister calls without doing either twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * serviceStarted turns true as soon as a bind is requested, while serviceBound turns true only
	 * in the connection callback. onStart checks both so it does not bind again while a bind is
	 * still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private AudioService audioService;

	private boolean cacheServiceBound;
	private AudioCacheService cacheService;

	// Tokens for storing current dialog state
	boolean showingTrackInfo;
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Created with no looper argument, so it uses the thread that builds the activity. Runnables
	 * posted from background callbacks therefore run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The last text given to setTrackTitle. The broadcast handlers compare it with the no_track
	 * string to decide whether to blank the title, and it is saved as "StatusText".
	 */
	private String statusText;

	// Toast messages
	private Toast toast = null;

	/**
	 * These starting colors are replaced in applyToolbarTheme. accentColor marks active controls,
	 * and inactiveColor marks shuffle or repeat when they are off.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * These flags gate the context menu entries in both creation and handling, and
	 * shareActionEnabled decides whether the share action is pinned or removed. All start true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * On connection the activity reconciles playlists. If the service holds an equivalent
	 * playlist, the activity adopts the service's instance. If the service holds none, or an empty
	 * one, it is given the activity's playlist. Either way the error count is reset and auto-play
	 * is switched off. The seek bar, blinking and mode icons are then refreshed from the service's
	 * state.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be a ServiceBinder whose service reference resolves to the
			// AudioService. Any other binder type makes this cast throw ClassCastException.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			setupSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// After this assignment the activity and the service share one Playlist
					// object, so index changes made by the service show up directly in the
					// adapter.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				}
				// A reload requested before the service connected is done here, because
				// playTrackAt needs audioService to start playback.
				if (needsReload) {
					playTrackAt(0);
					needsReload = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is pointed at this screen's own cache index file before it
	 * is used.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheServiceBound = true;
			cacheService.switchCache("Audio172362_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Dropping the observer with the connection keeps it from outliving the service it
			// watched.
			cacheObserver = null;
		}
	};

	// Blinks the current time while playback is paused
	private boolean blinkVisible = false;
	/**
	 * Each Blinker tick flips the current-time label between visible and invisible. stopBlinking
	 * forces it visible again, so playback never resumes with the time hidden.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Moves the seek bar along with playback
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, UPDATE_INTERVAL);
					}
				}
			}
		}
	};

	/**
	 * Builds share text as the title plus a parenthesised list of whichever of artist, album and
	 * year are present, joined by ", ". For example, title "Song", no album, artist "A" and year
	 * "1999" give "Song (A, 1999)". If the item shows its URL, the uri is appended after a space.
	 * With no title the uri alone is used, or "" with neither. The result is always wrapped in the
	 * listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if ((text != null) && (text.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				if (item.showsUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	private void updatePlayPauseVisibility(boolean playing) {
		// Playback counts only when the service is playing this screen's playlist. Another
		// screen's music playing still shows the play button here.
		playing = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The view is looked up once and cached. onStop does not clear this cache, unlike seekBar and
	 * titleView.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * True only when the service is connected, this screen has a playlist, and the two playlists
	 * match under isSameAs. Most broadcast handling and the prev, next and seek paths depend on
	 * this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Restores the first fully visible row saved by savePlaybackState under "listIndex",
	 * defaulting to the top.
	 */
	private void scrollPlaylistIfAvailable() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * The first call creates the adapter with this activity as all three listeners. Later calls
	 * only swap in the current playlist, so the existing adapter and its scroll state are reused.
	 */
	private void refreshPlaylistView() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio172362));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			scrollPlaylistIfAvailable();

			// A pending reload starts track 0 only if the service is stopped, or is paused on a
			// different playlist. It never interrupts playback, or a pause on this same list, and
			// the flag is cleared either way.
			if (needsReload && (playlist != null) && (audioService != null)) {
				boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
					playTrackAt(0);
				}
				needsReload = false;
			}
		}
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid index, not a
	 * live stream, and a phone radio if a ringtone is wanted. Only after all pass are the item,
	 * playlist folder and RingtoneManager type handed to SetRingtoneService. The outcome comes
	 * back as a RINGTONE_SET or ERROR broadcast.
	 */
	private void setSoundFromTrackIfAvailable(int index, int type) {
		String extStorage = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorage)) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.source.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				} else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException. All callers here pass one of those three.
	 */
	private String getSoundTypeName(int type) {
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
	 * Registers a new playlist descriptor, with this screen's id, automatic expand mode, stored
	 * shuffle and repeat modes and class name, as the manager's current playlist before the EXPAND
	 * action starts. The manager then builds tracks from the four resource array ids and saves the
	 * result to the JSON file. The outcome arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio172362_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio172362/playlist_645693_568430_172362";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName();

		Audio172362_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio172362_track_files);
		intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio172362_track_titles);
		intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio172362_track_descriptions);
		intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio172362_track_types);
		intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME", "Audio172362_playlist.json");
		intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// Run indeterminate progress on action item
		showRefreshSpinner();
	}

	/**
	 * Reads the stored name, defaulting to OFF. Enum.valueOf throws IllegalArgumentException if an
	 * unknown name was stored. The playlist, service and OFF fallbacks run only when no
	 * preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			result = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Updates service, playlist, icon and stored preference in that order, so every later
	 * getRepeatMode call reads the new mode. commit writes synchronously on the calling thread.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Store playback mode
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same lookup as getRepeatMode, but under the "PLAYLIST_MODE" key with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		// Get from preferences, if possible
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			result = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Update playlist
		if (playlist != null) {
			// Switching to SEQUENTIAL only changes the mode field here; no reordering is done in
			// this method.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the audio service's playlist as well
		Playlist otherPlaylist = null;
		if (audioService != null) {
			otherPlaylist = audioService.getPlaylist();
		}
		if (otherPlaylist != null) {
			otherPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffle = true;
				if (playlist != null) {
					// The service playlist is shuffled again only when hasSameOrder reports false
					// for the two playlists; with no activity playlist it is always shuffled.
					reshuffle = (!otherPlaylist.hasSameOrder(playlist));
				}
				if (reshuffle) {
					otherPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Store playback mode
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * Empty or null messages are ignored, so callers can pass null to change a mode without any
	 * toast.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Returns false when the cache service is not connected or the uri is null or empty. Otherwise
	 * it checks that a file exists at the path the cache service maps the uri to.
	 */
	private boolean cachedFileExists(String uri) {
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
	}

	private void stopBlinking() {
		// Nothing happens until the time view has been looked up. Otherwise the time label is
		// forced visible so a stop never leaves it hidden mid-blink.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Both icons are driven by the stored preferences, not by the service, so they match what the
	 * menus and toggles will read.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	// Keeps the current track when the audio service switches to the given playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds an unrelated playlist, the method returns and leaves the service
		// untouched. If it holds this screen's current instance, index matching is skipped. For
		// example, if the service is playing a track stored at index 3 and the reloaded list puts
		// that track at 5, index 3 fails areSameTrack, indexOf finds 5, and that becomes the new
		// current index. The service's playback state is copied over before the swap. If the
		// service has no playlist, the new one is handed over without state.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				if (!currentPlaylist.isSameInstance(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					// The stored current index is trusted only if it points the new playlist at the
					// track the service is playing; otherwise the track is looked up in the new
					// playlist, first as an item and then by its uri.
					if ((currentIndex == -1) || !AudioItem.areSameTrack(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's playlist, so another
	 * screen's playback never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.STATE");
					intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws NullPointerException if the STATE extra is missing, and
					// IllegalArgumentException if it holds an unknown name.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseVisibility(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseVisibility(false);
							stopBlinking();
							// On stop the title is blanked unless it already shows the no_track
							// text, so that message stays visible.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							setupSeekBar();
							updatePlayPauseVisibility(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseVisibility(false);
							startBlinking();
							break;
						default:
							break;
					}

					// The adapter is redrawn after every state change so row indicators follow the
					// player.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track message. While the player is stopped, a
					// non-empty text is replaced by blank unless the title currently reads
					// no_track.
					if ((text == null) || (text.length() == 0)) {
						text = getString(R.string.no_track);
					} else {
						if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
				} else if (!"com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.TRACK_CHANGED".equals(action)
						&& "com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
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

	/**
	 * LOADED and EXPANDED both decide autoPlay against the old playlist before replacing it, then
	 * take the manager's current playlist, apply the stored modes, sync the service and redraw.
	 * LOADED also saves the list and restores the seek bar and blinking; EXPANDED hides the
	 * spinner. NOT_LOADED falls back to expansion. An ERROR with ERROR_EXPANDING status hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist.RepeatMode repeatMode = null;
			Playlist.ShuffleMode shuffleMode = null;

			if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean autoPlay = true;

				// See whether current service playlist matches
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					autoPlay = false;
				}

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist freshPlaylist = Audio172362_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIcons();
					savePlaylist();

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					setupSeekBar();

					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Without a loaded playlist, the tracks are expanded again from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoPlay = true;

				// See whether current service playlist matches
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					autoPlay = false;
				}

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist freshPlaylist = Audio172362_PlaylistManager.getCurrentPlaylist();
				if (freshPlaylist != null) {
					playlist = freshPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateModeIcons();

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				hideRefreshSpinner();
			} else if (!"com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum.valueOf throws IllegalArgumentException for a status name this build
					// does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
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

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because doInBackground and onPostExecute dereference it
		 * with no null check.
		 */
		Audio172362 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsReload;

			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueIfInterrupted = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays a different list, an empty item stands in, so no
					// track here counts as current.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					needsReload = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A saved entry is unmarked unless the cache is enabled
								// and the file still exists.
								if (cacheItem.saved && !(cacheEnabled && activity.cachedFileExists(uri))) {
									activity.cacheService.setSaved(uri, false);
									needsReload = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED entries are re-queued when auto-download is on, but only
								// for downloadable non-live items. A PLAYING or STREAMING entry
								// that is no longer the service's current track is set to STOPPED.
								// For example, a track left marked PLAYING after the player moved
								// to the next one becomes STOPPED.
								if (queueIfInterrupted && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri, false, false);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									needsReload = true;
								}
							}
							// The current track's entry is overwritten from the live player:
							// STREAMING or PLAYING while playing, PAUSED while paused. A stopped
							// current track keeps whatever state it had.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										needsReload = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										needsReload = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needsReload = true;
								}
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					needsReload = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).saved
									&& !(cacheEnabled && activity.cachedFileExists(uri))) {
								activity.cacheService.setSaved(uri, false);
								needsReload = true;
							}
						}
					}
				}
			} else {
				needsReload = false;
			}

			return new Boolean(needsReload);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean needsReload = (Boolean) result;
			if (!isCancelled() && needsReload && (activity.playlistView != null)) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				contextMenu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone, so only a device that reports
	 * PHONE_TYPE_NONE loses the ringtone option.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * OFF and unknown modes show the plain repeat drawable in inactiveColor. ONE_TRACK swaps to
	 * the repeat-one drawable, and ALL_TRACKS keeps the plain drawable, both in accentColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE only recolors the button and keeps whatever drawable it already shows. The other
	 * modes reset to the shuffle drawable in inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// After the system write-settings screen returns, the permission is re-queried instead of
		// trusting resultCode. If it was granted and a request is waiting, the flow continues to
		// the storage permission step; otherwise the pending request is dropped.
		if (requestCode == RequestCode.WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
					setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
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
		// The "material" key selects which reachability check the shared object runs.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int bodyTextColor) {
		// Set play controls based on toolbar color
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(bodyTextColor);
	}

	/**
	 * A null uri counts as bad, so no lookup starts for an item without a uri.
	 */
	private boolean isNotLastBadUrl(final String url) {
		return (url != null) && !url.equals(lastBadUrl);
	}

	void showTrackInfo(AudioItem item, ShoutcastInfo info) {
		// Clearing the task references at once lets a new lookup start. The dialog work itself is
		// posted to the UI thread, because this may be called from a background callback.
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					// ShoutcastInfo.empty() is compared by reference, so only that shared empty
					// value or null skips the stream details. For example, a title "Radio" with
					// song title "Live Set" becomes "Radio", a blank line, then "Live Set". Status
					// reads online for any non-zero streamStatus.
					if ((info != null) && (info != ShoutcastInfo.empty())) {
						String lineBreak = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String status = null;
						if (info.streamStatus != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast = status + lineBreak
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked on every fetch, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The result of this check is not used, so lastBadUrl is left as it was.
					isNotLastBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * The manager answers with a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist() {
		// Make sure that the service knows what to save
		Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.action.SAVE", null, this,
				Audio172362_PlaylistManager.class);
		intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME", "Audio172362_playlist.json");
		Audio172362_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
	 */
	private void loadPlaylist(long allowedCachedPlaylistAgeInMilliseconds) {
		Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.action.LOAD", null, this,
				Audio172362_PlaylistManager.class);
		intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.FILENAME", "Audio172362_playlist.json");
		intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedCachedPlaylistAgeInMilliseconds);
		startService(intent);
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
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio172362_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of View.NO_ID keeps the ids from the music_controls layout on the
			// inflated view.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				// Skip because we could not find music controls
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			// Chained assignment: the restored flag sets both fields, and a saved pending item
			// below can also set trackInfoPending.
			trackInfoPending = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		needsReload = false;
		// While the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist. Expandability is computed only on a fresh start, since a
		// restore already brought it back, and the spinner is shown only for an expansion.
		if (Audio172362_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needsRefreshAction = Playlist.isExpandable(this, R.array.Audio172362_track_types, R.array.Audio172362_track_files);
				playlistExpandable = needsRefreshAction;
			}
			if (Audio172362_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio172362_track_types, R.array.Audio172362_track_files);
			if (playlistExpandable) {
				needsRefreshAction = true;
				// A saved playlist older than one day is not reused and the playlist is expanded
				// again.
				long allowedCachedPlaylistAgeInMilliseconds = DateUtils.DAY_IN_MILLIS;
				// A track info dialog being restored asks for a maximum age of zero instead of one
				// day.
				if (showingTrackInfo || trackInfoPending) {
					allowedCachedPlaylistAgeInMilliseconds = 0;
				}
				loadPlaylist(allowedCachedPlaylistAgeInMilliseconds);
			} else {
				// A list that cannot be expanded is built at once from the four resource arrays,
				// so no manager broadcast follows and the view is filled here.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio172362/playlist_645693_568430_172362";
				Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Audio172362_track_files,
						R.array.Audio172362_track_titles, R.array.Audio172362_track_descriptions, R.array.Audio172362_track_types);
				loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedBuilder.shuffleMode = getShuffleMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.className = this.getClass().getName();
				playlist = loadedBuilder.build();
				refreshPlaylistView();
			}
		}

		// Hardware volume keys on this screen adjust the music stream even when nothing is
		// playing.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adsLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBanner.setup(this, adsLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_track_info_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case DIALOG_PROGRESS: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting the scroll waits until the restored text has been laid out;
							// an immediate scrollTo could run before the view has any height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					// For a live stream a lookup starts only when the uri differs from
					// lastBadUrl; otherwise empty info is shown at once.
					if (isNotLastBadUrl(item.uri)) {
						pendingItem = item;
						MetadataFetchTask.Callback callback = new Audio172362_MetadataCallback(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						currentTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback callback = new Audio172362_TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						currentTask = task;
						try {
							String uri = item.uri;
							// The list may still be loading after a restore: its folder is its id.
							String assetFolder = playlist != null ? playlist.folder : "Audio172362/playlist_645693_568430_172362";
							// A non-empty folder is prefixed with a slash, so folder "Music" and
							// uri "a.mp3" open "Music/a.mp3". An empty or null folder opens the
							// uri as is.
							String path = ((assetFolder != null) && !"".equals(assetFolder)) ? assetFolder + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							// A missing or unreadable asset clears the lookup state and posts an
							// error runnable to the UI thread instead of leaving the task running.
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio172362_IoErrorRunnable(this, item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						currentTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// With no pending item, for example after a restore without one, a no-track
				// runnable is posted instead of a lookup.
				handler.post(new Audio172362_NoTrackRunnable(this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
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

		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String nowPlayingText = "";
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.showsUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);
				processed = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				processed = true;
				break;

			case R.id.refresh:
				// The scroll position and player state are saved before expanding, so the replaced
				// list can be scrolled back to the same row.
				savePlaybackState();
				expandPlaylist();
				processed = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;

			default:
				break;
		}

		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed;
		int index = item.getItemId();
		if (index != -1) {
			AudioItem selectedItem = null;
			switch (item.getGroupId()) {
				case CONTEXT_MENU_RINGTONE:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
						}
					}
					break;

				case CONTEXT_MENU_NOTIFICATION_SOUND:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
						}
					}
					break;

				case CONTEXT_MENU_ALARM_SOUND:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(PERMISSION_REQUEST_ALARM, index);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
						}
					}
					break;

				case CONTEXT_MENU_SHARE:
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String nowPlayingText = buildNowPlayingText(selectedItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

				case CONTEXT_MENU_TRACK_INFO:
					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							selectedItem.source.isLiveStream();
							pendingItem = selectedItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;

				case CONTEXT_DOWNLOAD_CACHE_AND_PLAY: // Fall through
				case CONTEXT_DOWNLOAD_CACHE:
					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
							// Both download entries share this path; only CACHE_AND_PLAY asks for
							// auto-play. Without a connected cache service, the request goes to
							// AudioCacheService as a DOWNLOAD intent instead.
							boolean autoplay = item.getGroupId() == CONTEXT_DOWNLOAD_CACHE_AND_PLAY;
							if (cacheService != null) {
								cacheService.queueDownload(selectedItem.uri, false, autoplay);
							} else {
								Intent cacheIntent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", selectedItem.uri);
								cacheIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.AUTOPLAY", autoplay);
								startService(cacheIntent);
							}
						}
					}
					break;

				case CONTEXT_STOP_DOWNLOAD:
					if ((playlist != null) && (cacheService != null)) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;

				case CONTEXT_PLAY_AUDIO: // Fall through
				case CONTEXT_PLAY_LIVESTREAM:
					playTrackAt(index);
					break;

				case CONTEXT_PAUSE_AUDIO:
					if ((audioService != null) && (playlist != null)) {
						// Pause and stop act only when the chosen row is the service's current
						// track in this same playlist; any other row is ignored.
						boolean match = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (match) {
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case CONTEXT_STOP_AUDIO:
					if ((audioService != null) && (playlist != null)) {
						boolean match = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (match) {
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case CONTEXT_RESTART_FROM_BEGINNING:
					if ((audioService != null) && (playlist != null)) {
						boolean reset;
						// For the current track, the player seeks to 0 and the stored progress is
						// reset. For any other track, only the stored progress is reset, which
						// needs a connected cache service. The list is redrawn only if something
						// was reset.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(index), 0);
							}
							reset = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(index), 0);
							reset = true;
						} else {
							reset = false;
						}
						if (reset) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case CONTEXT_DELETE_CACHE:
					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(selectedItem.uri);
							} else {
								Intent deleteCacheIntent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteCacheIntent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.FROM_URI", selectedItem.uri);
								startService(deleteCacheIntent);
							}
						}
					}
					break;

				default:
					// Unhandled groups return the base result at once and skip marking the item
					// processed.
					return super.onContextItemSelected(item);
			}
			processed = true;
		} else {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here, and not only in onStop, means the scroll position and track are stored
		// whenever the screen loses focus.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Stores the first completely visible row, using 0 when no row is fully visible and the call
	 * returns NO_POSITION. It also stores the playlist's player state and current index, in the
	 * activity's default preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdBanner.refresh();
			PlaylistStatus status = Audio172362_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// The same one-day limit as in onCreate.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Get default playback mode
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to AudioService so that we can use it to play audio files
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent intent = new Intent("com.ixtavio.Dugem.Offline.Dj.Nonstop.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running, and the binding keeps it
			// alive until unbindService in onStop.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistServiceFilter = new IntentFilter("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistServiceFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistServiceFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistServiceFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistServiceFilter.addAction("com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172362.PlaylistManager.broadcast.ERROR");
			playlistServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistServiceFilter);
			}
		}

		// Make sure UI matches state when not bound to service
		setupSeekBar();
	}

	/**
	 * The bar is enabled only while the service plays this playlist. Its max is the track duration
	 * and its progress the live position. The title is set only when titleView is not cached,
	 * which happens after onStop or playTrackAt cleared it. User drags seek the player only for
	 * this playlist, but always update the time label.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, UPDATE_INTERVAL);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected void onStop() {
		// Unless the manager is already saving or expanding, an expandable list is saved before
		// the screen goes away. Clearing the seekBar and titleView caches makes the next start
		// look them up again and rewrite the title.
		super.onStop();
		if (playlistExpandable && !Audio172362_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceStarted) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
		// The next connection starts the blinking again if the player is still paused.
		stopBlinking();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// onPause sets this back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}

		state.putString("LastBad7Html", lastBadUrl);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshing);
		state.putBoolean("NeedRefreshAction", needsRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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

	@Override
	public void onItemClick(int index) {
		if (index >= 0) {
			playTrackAt(index);
		}
	}

	private static final class RequestCode {
		private RequestCode() {}

		/**
		 * Request code for the write-settings screen, matched in onActivityResult.
		 */
		static final int WRITE_SETTINGS = 50;
	}

	/**
	 * Below API 23 there is no separate write-settings grant, so the check always passes there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * The track and sound type are stored first, because the answer arrives later through
	 * onActivityResult. OK opens the system screen for this package; any other button, or
	 * cancelling, drops the request.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.ixtavio.Dugem.Offline.Dj.Nonstop");
						intent.setData(uri);
						startActivityForResult(intent, RequestCode.WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: // Fall through
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		String title = getString(R.string.write_settings_permission_request);
		showChoiceDialog(title, listener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundFromTrackIfAvailable(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_REQUEST_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundFromTrackIfAvailable(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_REQUEST_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundFromTrackIfAvailable(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The request is recorded first, because the permission answer comes back asynchronously. If
	 * an explanation is due, a choice dialog asks before prompting, and the stored type becomes
	 * the prompt's request code. If access is already granted, the sound is set now and the
	 * pending pair is cleared.
	 */
	private void setSoundWithPermission(int requestCode, int index) {
		pendingPermissionType = requestCode;
		pendingTrackIndex = index;
		final String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
				String title = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio172362.this, new String[] { permissionName }, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE: // Fall through
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				showChoiceDialog(title, listener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { permissionName }, requestCode);
			}
		} else {
			switch (requestCode) {
				case PERMISSION_REQUEST_RINGTONE:
					setSoundFromTrackIfAvailable(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_REQUEST_NOTIFICATION:
					setSoundFromTrackIfAvailable(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_REQUEST_ALARM:
					setSoundFromTrackIfAvailable(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same listener serves both buttons, and the button id passed to it tells OK from Cancel.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * A color of -1 resolves the accent from the toolbar theme; any other value is used directly.
	 * inactiveColor becomes a dimmed form of the accent when the theme resolves, and equals the
	 * accent otherwise. Shuffle and repeat start in inactiveColor here, and updateModeIcons later
	 * colors whichever mode is on.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int resourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resourceId != 0) {
				accentColor = ThemeUtils.toColor(ThemeUtils.resolveStyle(this, resourceId));
			}
		} else {
			accentColor = color;
		}
		inactiveColor = accentColor;
		int resourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resourceId != 0) {
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveStyle(this, resourceId), accentColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	private void setTrackTitle(String title) {
		// The text is recorded even when the view is absent, so onSaveInstanceState keeps it.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The activity's current index moves even without a service, but playback starts only when the
	 * adapter yields an item and the service is connected. Clearing titleView makes setupSeekBar
	 * write the new title. If not bound yet, the play intent is also used to bind, so the
	 * connection callback sets up the seek bar instead.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixtavio.Dugem.Offline.Dj.Nonstop.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				setupSeekBar();
			}
		}
	}

	/**
	 * Before the menu is built there is no item to spin, so the request is recorded in refreshing
	 * and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshing = false;
		} else {
			refreshing = true;
		}
	}

	/**
	 * refreshing is cleared even without a menu item, so a stale request is not replayed later.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshing = false;
	}
}
