/*
 * Mirrors the MediaPlayer state machine in playerState. Each overridden call sets the new state
 * only after the platform call returns. The prepared, completion and error callbacks are wrapped
 * so that the state is updated before the caller's listener runs. isOperationAllowed then asks
 * that state whether an operation may be made now.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/** A MediaPlayer that knows its own state, so callers can ask whether an operation is allowed. */
public class StatefulMediaPlayer extends MediaPlayer {
    /**
     * A new MediaPlayer starts idle.
     */
    MediaPlayerState playerState = MediaPlayerState.IDLE;

    public boolean isOperationAllowed(MediaPlayerState.Operation operation) {
        return playerState.allows(operation);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        super.setOnPreparedListener(mp -> {
            playerState = MediaPlayerState.PREPARED;
            listener.onPrepared(mp);
        });
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        super.setOnCompletionListener(mp -> {
            playerState = MediaPlayerState.PLAYBACK_COMPLETED;
            listener.onCompletion(mp);
        });
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        super.setOnErrorListener((mp, what, extra) -> {
            playerState = MediaPlayerState.ERROR;
            return listener.onError(mp, what, extra);
        });
    }

    @Override
    public void setDataSource(String path) throws IOException {
        // If the platform call throws, the state is left as it was.
        super.setDataSource(path);
        playerState = MediaPlayerState.INITIALIZED;
    }

    @Override
    public void setDataSource(AssetFileDescriptor afd) throws IOException {
        super.setDataSource(afd);
        playerState = MediaPlayerState.INITIALIZED;
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        // Set after the call returns; PREPARED follows only through the wrapped prepared listener.
        playerState = MediaPlayerState.PREPARING;
    }

    @Override
    public void start() {
        super.start();
        playerState = MediaPlayerState.STARTED;
    }

    @Override
    public void pause() {
        super.pause();
        playerState = MediaPlayerState.PAUSED;
    }

    @Override
    public void stop() {
        super.stop();
        playerState = MediaPlayerState.STOPPED;
    }

    @Override
    public void reset() {
        super.reset();
        // Back to IDLE, so the player can take a new data source.
        playerState = MediaPlayerState.IDLE;
    }
}
