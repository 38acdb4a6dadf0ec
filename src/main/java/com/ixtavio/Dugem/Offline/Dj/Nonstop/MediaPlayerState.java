/*
 * Lists MediaPlayer states and answers, through allows, whether seeking, starting or pausing is
 * permitted; IDLE, INITIALIZED, PREPARING, STOPPED and ERROR forbid all three.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/** The states of a MediaPlayer, and the operations each one allows. */
public enum MediaPlayerState {
    IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETED, ERROR;

    public enum Operation {
        SEEK_TO, START, PAUSE
    }

    boolean allows(Operation operation) {
        switch (operation) {
            case START:
                return this == PREPARED || this == PAUSED || this == PLAYBACK_COMPLETED || this == STARTED;
            case PAUSE:
                return this == STARTED || this == PAUSED;
            default:
                return this == PREPARED || this == STARTED || this == PAUSED || this == PLAYBACK_COMPLETED;
        }
    }
}
