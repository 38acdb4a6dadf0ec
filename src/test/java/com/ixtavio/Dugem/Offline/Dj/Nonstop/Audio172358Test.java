/*
 * Checks that the track info dialog of Audio172358 drops the tags of the previous track when the
 * next asset cannot be read. Every asset opened through a file descriptor maps to one fake data
 * source carrying an artist tag. AsyncTasks run inline, so host.run finishes the tag read before
 * the dialog is checked.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio172358Test {
    @After
    public void tearDown() {
        // Clears the descriptor transform and the fake metadata so they do not reach other tests.
        DataSource.reset();
    }

    private static String text(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field reads as empty, the same as a shown but blank one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsNoStaleTags() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppHost host = new AppHost();
        Audio172358 screen = Robolectric.buildActivity(Audio172358.class).setup().get();
        host.run();
        screen.pendingTrackItem = new AudioItem("tone_1.wav", "Tone", "", AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        host.run();
        assertEquals("Tone Artist", text(R.id.artist_text));
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);

        screen.pendingTrackItem = new AudioItem("missing.wav", "Missing", "Not in the assets", AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        host.run();
        assertEquals("Missing", text(R.id.title_text));
        // missing.wav cannot be opened, so the artist field must not keep "Tone Artist" from the
        // first track.
        assertEquals("", text(R.id.artist_text));
        assertEquals("Not in the assets", text(R.id.description_text));
    }
}
