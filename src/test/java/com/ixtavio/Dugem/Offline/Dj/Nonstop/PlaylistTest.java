/*
 * Unit checks of Playlist and AudioItem: stepping forward and back at the ends of a list under
 * each repeat mode, shuffling that keeps the current item, and an AudioItem's round trip through a
 * Parcel.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds size asset tracks named tone_0.wav upward, reusing each file name as title and
     * description.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "tone_" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("id", "name").addTracks(files, files, files, types).build();
    }

    @Test
    public void advanceAndPreviousWrapAtTheEndsOnlyWhenRepeatingAll() {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist p = playlist(3);
            p.repeatMode = mode;
            // Only ALL_TRACKS wraps: with three items, advance from index 2 returns true and lands
            // on 0, and previous from 0 lands on 2; in the other modes both return false and the
            // index stays. Moves inside the list succeed in every mode.
            boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
            p.setCurrentIndex(2);
            assertEquals(mode.name(), wraps, p.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(mode.name(), wraps ? 0 : 2, p.getCurrentIndex());
            p.setCurrentIndex(0);
            assertEquals(mode.name(), wraps, p.previous());
            assertEquals(mode.name(), wraps ? 2 : 0, p.getCurrentIndex());
            p.setCurrentIndex(0);
            assertTrue(p.advance(Playlist.AdvanceReason.MANUAL) && p.isCurrentIndex(1));
            assertTrue(p.previous() && p.isCurrentIndex(0));
        }
    }

    @Test
    public void shuffleKeepsTheCurrentItem() {
        Playlist p = playlist(20);
        p.setCurrentIndex(7);
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        // The same AudioItem object, not just an equal one, must still be current after the
        // shuffle.
        assertSame(current, p.getCurrentItem());
        assertEquals(20, p.size());
        // A fresh 20-item list is in file order, so this requires the shuffle to have changed the
        // order.
        assertFalse(p.hasSameOrder(playlist(20)));
        // An item that is not in the list gives -1.
        assertEquals(-1, p.indexOf(AudioItem.empty()));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/live", "Live", "A stream", AudioItem.TrackType.LIVE_STREAM);
        item.artist = "Artist";
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before reading.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameTrack(item) && copy.source.isLiveStream() && copy.showsUrl());
        // album was never set, so it must come back null.
        assertEquals(Arrays.asList("Artist", null, "2024", "A stream"),
                Arrays.asList(copy.artist, copy.album, copy.year, copy.description));
    }
}
