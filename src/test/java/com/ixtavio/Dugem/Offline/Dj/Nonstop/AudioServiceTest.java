/*
 * Drives AudioService and SoundboardService through start intents and checks the state broadcasts
 * they send, their playback flags and how the end of a track follows the repeat mode, plus two
 * checks of InterstitialHelperBase: when its pending action runs, and which paused item its
 * receiver keeps. setUp gives every media source a 1000 ms length, logs each broadcast's state or
 * error text into events in arrival order, and hands the service a two-track list. Each test then
 * sends actions through send, which calls host.run() before the assertions read the result.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by the action, extra and broadcast names built below.
     */
    private static final String P = "com.ixtavio.Dugem.Offline.Dj.Nonstop.";
    private final List<String> events = new ArrayList<>();
    private AppHost host;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source the player opens reports a 1000 ms duration and a zero preparation delay,
        // which is why getDuration is 1000 and why finishTrack idles 1100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        host = new AppHost();
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent matches a filter only if the filter lists each of its categories, so the
        // default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(P + "extra.STATE");
                // A state broadcast is logged by its state text and any other, such as the error
                // broadcast, by its error message, so events reads as one mixed sequence.
                events.add(state != null ? state : intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        service = host.service(AudioService.class);
        playlist = twoTracks();
        service.setPlaylist(playlist);
    }

    /**
     * Two asset tracks titled One and Two with empty descriptions; index 1 is the track whose
     * title getNowPlayingText must return.
     */
    private Playlist twoTracks() {
        return new Playlist.PlaylistBuilder("Audio172358/playlist_645693_568430_172358", "Tones")
                .addTracks(new String[] {"tone_1.wav", "tone_2.wav"}, new String[] {"One", "Two"},
                        new String[] {"", ""}, new String[] {"asset", "asset"}).build();
    }

    private void send(AudioService to, String action, int index) {
        // The component comes from the target's runtime class, so one helper serves both services;
        // every action carries the index extra, and callers pass 0 when no particular track is
        // meant.
        host.app.startService(new Intent(action, null, host.app, to.getClass()).putExtra(P + "extra.TRACK_INDEX", index));
        host.run();
    }

    private void finishTrack() {
        // 1100 ms of main-looper time passes the 1000 ms track length set in setUp, so each call
        // carries the current track past its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsATrackBroadcastingPreparingThenPlaying() {
        send(service, service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), events);
        assertTrue(service.isPlaying() && service.player.isPlaying());
        assertEquals(1000, service.getDuration());
        assertEquals(0, service.getPosition());
        assertEquals("Two", service.getNowPlayingText());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pausesAndResumesTheSameTrack() {
        send(service, service.getPlayAction(), 0);
        send(service, service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        assertFalse(service.player.isPlaying());
        send(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), events);
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        send(service, service.getPlayAction(), 0);
        send(service, service.getNextAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service, service.getPreviousAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());
        send(service, service.getStopAction(), 0);
        assertTrue(service.isStopped());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // Traced from index 0: the end moves to 1; ONE_TRACK replays 1 and keeps playing;
        // ALL_TRACKS wraps from the last index to 0; OFF moves 0 to 1, then stops at the last
        // track with the index left at 1.
        send(service, service.getPlayAction(), 0);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void anUnplayableItemBroadcastsAnError() {
        // The test expects this asset not to open, so the service must report Stopped, then the
        // error text, and count exactly one error.
        service.setPlaylist(new Playlist.PlaylistBuilder("missing", "Missing")
                .addTracks(new String[] {"nothing.wav"}, new String[] {"None"}, new String[] {""},
                        new String[] {"asset"}).build());
        send(service, service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Stopped", host.app.getString(R.string.error_could_not_load_media_file)), events);
        assertEquals(1, service.errorCount);
    }

    @Test
    public void soundboardPlaysAndPauses() {
        SoundboardService soundboard = host.service(SoundboardService.class);
        soundboard.setPlaylist(twoTracks());
        send(soundboard, soundboard.getPlayAction(), 0);
        assertTrue(soundboard.isPlaying() && soundboard.player.isPlaying());
        send(soundboard, soundboard.getPauseAction(), 0);
        assertTrue(soundboard.isPaused());
        assertFalse(soundboard.player.isPlaying());
    }

    /**
     * Subclass whose canShow and isReady always pass; tryShow answers with shows, and getState
     * returns the ActionTiming value given to the constructor.
     */
    static class Interstitial extends InterstitialHelperBase {
        final int timing;
        final boolean shows;

        Interstitial(int timing, boolean shows) {
            this.timing = timing;
            this.shows = shows;
        }

        @Override
        protected boolean canShow(Activity activity) {
            return true;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            return shows;
        }

        @Override
        protected boolean isReady() {
            return true;
        }

        @Override
        protected int getState() {
            return timing;
        }
    }

    @Test
    public void interstitialRunsItsPendingActionOnceAtItsTiming() {
        // A one-element array lets the lambda count runs, since a captured local must be
        // effectively final.
        int[] runs = new int[1];
        Runnable action = () -> runs[0]++;
        // For BEFORE_SHOW and AFTER_SHOW the action must have run exactly once by the time the ad
        // is dismissed; ON_SKIP must hold it until skipAd, and ON_DISMISS must ignore skipAd and
        // run it on dismissAd.
        for (int timing : new int[] {ActionTiming.BEFORE_SHOW, ActionTiming.AFTER_SHOW}) {
            runs[0] = 0;
            Interstitial ad = new Interstitial(timing, true);
            // Passing a null activity works here because the stub's canShow and tryShow never read
            // their argument.
            ad.requestInterstitial(null, action);
            ad.dismissAd();
            assertEquals(1, runs[0]);
        }
        runs[0] = 0;
        Interstitial onSkip = new Interstitial(ActionTiming.ON_SKIP, true);
        onSkip.requestInterstitial(null, action);
        assertEquals(0, runs[0]);
        onSkip.skipAd();
        onSkip.dismissAd();
        assertEquals(1, runs[0]);
        runs[0] = 0;
        Interstitial onDismiss = new Interstitial(ActionTiming.ON_DISMISS, true);
        onDismiss.requestInterstitial(null, action);
        onDismiss.skipAd();
        assertEquals(0, runs[0]);
        onDismiss.dismissAd();
        assertEquals(1, runs[0]);
        runs[0] = 0;
        // When tryShow fails, requestInterstitial must run the action at once, even with
        // ON_DISMISS timing.
        new Interstitial(ActionTiming.ON_DISMISS, false).requestInterstitial(null, action);
        assertEquals(1, runs[0]);
    }

    @Test
    public void interstitialReceiverKeepsTheFirstPausedItem() {
        InterstitialHelperBase.registerStateReceiver(host.app);
        // With awaitingItem set, the receiver stores the next paused item: pausing track 0 and
        // later track 1 must leave One stored and awaitingItem cleared, so the second pause
        // changes nothing.
        InterstitialHelperBase.awaitingItem = true;
        try {
            send(service, service.getPlayAction(), 0);
            send(service, service.getPauseAction(), 0);
            send(service, service.getPlayAction(), 1);
            send(service, service.getPauseAction(), 1);
            assertEquals("One", InterstitialHelperBase.pendingItem.title);
            assertFalse(InterstitialHelperBase.awaitingItem);
        } finally {
            // These fields are static and outlive this test, so they are reset even when an
            // assertion fails.
            InterstitialHelperBase.unregisterStateReceiver(host.app);
            InterstitialHelperBase.awaitingItem = false;
            InterstitialHelperBase.pendingItem = null;
        }
    }
}
