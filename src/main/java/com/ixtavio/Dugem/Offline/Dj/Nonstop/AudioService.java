package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder until the playback service is written: only the state type that Playlist keeps.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
