/*
 * Runs one StatefulMediaPlayer for the current playlist: intents from onStartCommand and calls
 * from bound screens pick a track, play records it and broadcasts the change, load sets the data
 * source and prepares it asynchronously, and onPrepared starts playback. Every state change goes
 * through setPlayState and is broadcast by publishState, which also copies the state into the
 * playlist. Completion replays, advances or stops, and load and player errors go to reportError.
 * Subclasses change the action strings and are told of pauses, stops, completions, errors, seeks
 * and resets through the empty protected hooks.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Plays the playlist a screen hands over, answers the play/pause/stop/previous/next intents and
 * broadcasts its state. Subclasses (the soundboard) give their own actions and hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    static final String PACKAGE = "com.ixtavio.Dugem.Offline.Dj.Nonstop";
    private static final String CHANNEL = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Assigned only in setPlayState, so Playing and Paused also reach the player.
     */
    PlaybackState state = PlaybackState.Stopped;
    /**
     * Null until the first load and again after onDestroy; later tracks reuse it through reset.
     */
    StatefulMediaPlayer player;
    SourceMode mode = SourceMode.STREAMING;
    SourceController controller;
    /**
     * Counts each reportError call; nothing here resets it.
     */
    int errorCount;
    private Playlist playlist;
    private boolean autoPlay;
    /**
     * Kept from the last PLAYER_TYPE extra and sent in every state broadcast.
     */
    private int playerType;
    private String nowPlayingText;
    /** The playlist item that the player holds, so that only that one resumes. */
    private AudioItem loadedItem;

    @Override
    public void onCreate() {
        super.onCreate();
        controller = new SourceController(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // The action string is the receiver of equals, so a null intent or action matches none and
        // the service does nothing.
        if (getPlayAction().equals(action)) {
            playFromStart(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            previous();
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PACKAGE + ".audio.action.PLAY";
    }

    public String getPauseAction() {
        return PACKAGE + ".audio.action.PAUSE";
    }

    public String getStopAction() {
        return PACKAGE + ".audio.action.STOP";
    }

    public String getNextAction() {
        return PACKAGE + ".audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PACKAGE + ".audio.action.PREVIOUS";
    }

    public String getSkipAction() {
        return PACKAGE + ".audio.action.SKIP";
    }

    public String getRewindAction() {
        return PACKAGE + ".audio.action.REWIND";
    }

    int getAudioType() {
        return 0;
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        updatePlaybackState();
        // updatePlaybackState runs first so a subclass can pick its mode before autoPlay starts
        // the current track; an invalid current index starts nothing.
        if (autoPlay && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.source.isLiveStream();
    }

    public boolean isPrepared() {
        // The player counts as prepared while its state allows SEEK_TO.
        return player != null && player.isOperationAllowed(MediaPlayerState.Operation.SEEK_TO);
    }

    public int getPosition() {
        // -1 means there is no prepared player.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            onPositionChanged(getTrackTitle(), position);
            broadcast(new Intent(PACKAGE + ".broadcast.POSITION_CHANGED")
                    .putExtra(PACKAGE + ".extra.SEEK_POSITION", position));
        }
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : getNowPlayingText();
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track named by the intent's TRACK_INDEX (default: the current one). The track
     * already loaded resumes where it is; another one is loaded and starts from its beginning.
     */
    void playFromStart(Intent intent) {
        playerType = intent.getIntExtra(PACKAGE + ".extra.PLAYER_TYPE", playerType);
        if (playlist == null) {
            return;
        }
        // A negative TRACK_INDEX, such as -1, becomes 0.
        int index = Math.max(intent.getIntExtra(PACKAGE + ".extra.TRACK_INDEX", playlist.getCurrentIndex()), 0);
        // Resuming needs the very same AudioItem object, still loaded, prepared and not stopped;
        // for example, paused on track 2, TRACK_INDEX 2 resumes at the paused position while 3
        // loads track 3 from its start.
        if (playlist.getItem(index) == loadedItem && loadedItem != null && isPrepared() && !isStopped()) {
            setPlayState(PlaybackState.Playing);
            updateNotification(getTrackTitle());
            publishState();
        } else {
            play(index);
        }
    }

    /** Plays a single sound whose location the intent gives in its URL extra. */
    void playUrl(Intent intent) {
        String url = intent.getStringExtra(PACKAGE + ".extra.URL");
        if (url != null) {
            nowPlayingText = url;
            // Clearing loadedItem keeps a later PLAY intent from resuming this URL as a playlist
            // track; no TRACK_CHANGED is sent for it.
            loadedItem = null;
            load(null, url);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            playFromStart(intent);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    /** Pauses the player; with publish, listeners are told the new state. */
    void pause(boolean publish) {
        // Only Playing pauses; Preparing, Paused and Stopped leave everything as it is.
        if (isPlaying()) {
            setPlayState(PlaybackState.Paused);
            updateNotification(getTrackTitle());
            onPlaybackPaused();
            if (publish) {
                publishState();
            }
        }
    }

    void skip() {
        // play runs only when advance returns true, and the new index is then read back from the
        // playlist.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        }
    }

    void previous() {
        if (playlist != null && playlist.previous()) {
            play(playlist.getCurrentIndex());
        }
    }

    void rewind() {
        seekTo(0);
    }

    void stop() {
        // A player whose state does not allow SEEK_TO is reset instead of stopped.
        if (isPrepared()) {
            player.stop();
        } else if (player != null) {
            player.reset();
        }
        setPlayState(PlaybackState.Stopped);
        // true removes the notification along with the foreground state.
        stopForeground(true);
        onPlaybackStopped();
        publishState();
    }

    /** Sets the state; Playing and Paused are applied to the player too. */
    void setPlayState(PlaybackState newState) {
        state = newState;
        if (player == null) {
            return;
        }
        // start and pause are called only when the player's state allows them; otherwise, and for
        // Preparing and Stopped, only the field changes.
        if (newState == PlaybackState.Playing && player.isOperationAllowed(MediaPlayerState.Operation.START)) {
            player.start();
        } else if (newState == PlaybackState.Paused && player.isOperationAllowed(MediaPlayerState.Operation.PAUSE)) {
            player.pause();
        }
    }

    /** Shows the ongoing notification with the given text, the service kept in the foreground. */
    void updateNotification(String text) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Calling this on every update reuses the channel once it exists.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            // Tapping the notification opens the app's launch activity; without one the
            // notification has no tap action.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        // The same NOTIFICATION_ID each time makes startForeground replace the text rather than
        // add a notification.
        startForeground(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name)).setContentText(text).setOngoing(true).build());
    }

    /** Broadcasts the current state with the player type and the current item. */
    void publishState() {
        if (playlist != null) {
            // The playlist is given the state before the broadcast goes out.
            playlist.playerState = state;
        }
        broadcast(new Intent(PACKAGE + ".broadcast.STATE_CHANGED")
                .putExtra(PACKAGE + ".extra.STATE", state.name())
                .putExtra(PACKAGE + ".extra.PLAYER_TYPE", playerType)
                .putExtra(PACKAGE + ".extra.CURRENT_ITEM", getCurrentItem()));
    }

    /** Lets a subclass switch its source mode; the base service keeps its mode. */
    void updatePlaybackState() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onTrackError(String trackTitle) {
    }

    protected void onPositionChanged(String trackTitle, long position) {
    }

    protected void onPlaybackReset() {
    }

    private void play(int index) {
        // Precondition: playlist is not null, and every caller checks it first; an invalid index
        // is ignored without any broadcast.
        if (!playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // loadedItem is set before loading so playFromStart can later recognise this track and
        // resume it.
        loadedItem = item;
        nowPlayingText = item.title;
        broadcast(new Intent(PACKAGE + ".broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", nowPlayingText));
        // Assets are opened by folder and name, for example folder music and uri a.mp3 give
        // music/a.mp3; other sources pass the uri itself.
        load(item.isAsset() ? playlist.folder + "/" + item.uri : null, item.uri);
    }

    /** Loads an asset (when assetPath is given) or a file or URL, and prepares it to play. */
    private void load(String assetPath, String uri) {
        if (player == null) {
            player = new StatefulMediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // A reused MediaPlayer must be reset to idle before a new data source can be set.
            player.reset();
            onPlaybackReset();
        }
        // The stream type is set before the data source and prepare on every load.
        player.setAudioStreamType(getStreamType());
        try {
            if (assetPath != null) {
                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                try {
                    player.setDataSource(fd);
                } finally {
                    // The descriptor is closed as soon as setDataSource returns, even when it
                    // throws.
                    fd.close();
                }
            } else {
                player.setDataSource(uri);
            }
            // Preparing is published before prepareAsync, and onPrepared later moves the state to
            // Playing.
            setPlayState(PlaybackState.Preparing);
            publishState();
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while setting the source or starting preparation, including a missing
            // asset, ends in reportError.
            reportError(getString(R.string.error_could_not_load_media_file));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlayState(PlaybackState.Playing);
        updateNotification(getTrackTitle());
        publishState();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The hook runs before the next track is chosen; ONE_TRACK replays the same index,
        // otherwise the playlist advances, and when it cannot the service stops.
        onPlaybackCompleted();
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        reportError(getString(R.string.error_could_not_load_media_file));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void reportError(String message) {
        // The subclass hook gets the title before the state changes; the player is not reset here,
        // and the ERROR broadcast follows the Stopped state broadcast.
        errorCount++;
        onTrackError(getTrackTitle());
        setPlayState(PlaybackState.Stopped);
        stopForeground(true);
        publishState();
        broadcast(new Intent(PACKAGE + ".broadcast.ERROR").putExtra(PACKAGE + ".extra.ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulling the field makes a later load create and wire a fresh player.
            player = null;
        }
    }

    private void broadcast(Intent intent) {
        // setPackage limits the broadcast to this app's own receivers.
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }
}
