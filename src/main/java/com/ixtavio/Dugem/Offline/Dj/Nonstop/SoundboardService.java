/*
 * Specialises AudioService for the soundboard by supplying audio and stream type codes and its own
 * action strings. Start intents are dispatched by action string to the base playback methods, and
 * preparation completing moves the service straight to Playing. The pause, stop, completion,
 * error, position and reset hooks are empty here, so none of those events updates anything in this
 * class. Binding hands out a binder that wraps this service.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	@Override
	final int getAudioType() {
		return 1;
	}

	@Override
	final int getStreamType() {
		return 2;
	}

	@Override
	public final String getPlayAction() {
		return "com.ixtavio.Dugem.Offline.Dj.Nonstop.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.ixtavio.Dugem.Offline.Dj.Nonstop.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.ixtavio.Dugem.Offline.Dj.Nonstop.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.ixtavio.Dugem.Offline.Dj.Nonstop.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.ixtavio.Dugem.Offline.Dj.Nonstop.soundboard.action.REWIND";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// MediaPlayer calls this when preparation finishes; the state is set first so that both
		// the notification and the published state report Playing.
		setPlayState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		publishState();
	}

	@Override
	final void playFromStart(Intent intent) {
		// When a sound is already playing and its player state allows seeking, the position is
		// reset to 0 before the base class handles the intent.
		if (state == PlaybackState.Playing && player != null && player.isOperationAllowed(MediaPlayerState.Operation.SEEK_TO)) {
			player.seekTo(0);
		}
		super.playFromStart(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unmatched action does nothing; START_NOT_STICKY tells the system not
		// to recreate the service after it is killed unless new intents are pending.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.soundboard.action.PLAY".equals(action)) {
				playFromStart(intent);
			} else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.ixtavio.Dugem.Offline.Dj.Nonstop.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	protected final void onPlaybackPaused() {
		// NOOP
	}

	@Override
	protected final void onPlaybackStopped() {
		// NOOP
	}

	@Override
	protected final void onPlaybackCompleted() {
		// NOOP
	}

	@Override
	protected final void onTrackError(String trackTitle) {
		// NOOP
	}

	@Override
	protected final void onPositionChanged(String trackTitle, long position) {
		// NOOP
	}

	@Override
	protected final void onPlaybackReset() {
		// NOOP
	}

	@Override
	final void updatePlaybackState() {
		// The mode switches to LOCAL_FILES once the controller reports files for argument 3, and
		// nothing here switches it back; with no controller, the mode is left as it is.
		if (mode != SourceMode.LOCAL_FILES) {
			if (controller != null) {
				if (controller.filesExist(3)) {
					mode = SourceMode.LOCAL_FILES;
				}
			}
		}
	}
}
