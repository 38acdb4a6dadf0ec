/*
 * Tests SetRingtoneService end to end under Robolectric. Each test starts the service with an
 * asset-backed AudioItem, calls host.run(), and then checks which of the two result broadcasts
 * arrived. The success test follows the default ringtone URI into its media store row. It checks
 * that the file sits in a ringtones folder, matches the asset byte for byte, carries the item's
 * title and is flagged as a ringtone. The failure test checks that no default ringtone was set.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra and broadcast action name the service uses is this prefix plus a suffix, for
     * example P + "ERROR".
     */
    private static final String P = "com.ixtavio.Dugem.Offline.Dj.Nonstop.SetRingtoneService.";
    /**
     * FOLDER is passed as the AUDIO_FOLDER extra and also used to open the asset for comparison,
     * so the test expects the service to read the asset at FOLDER + "/" + the item's file name.
     */
    private static final String FOLDER = "Audio172358/playlist_645693_568430_172358";

    private final AppHost host = new AppHost();

    /** Starts the service for the asset and returns the broadcast actions it sent. */
    private List<String> setAsRingtone(String asset) {
        final List<String> actions = new ArrayList<>();
        // Only the two result actions are recorded, so a test expecting a one-element list also
        // proves that neither action was sent twice.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(asset, "Tone", "", AudioItem.TrackType.ASSET))
                .putExtra(P + "AUDIO_FOLDER", FOLDER)
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        // The receiver is registered before the service starts so that no broadcast is missed, and
        // actions is read only after host.run() returns.
        host.run();
        return actions;
    }

    @Test
    public void copiesTheAssetIntoRingtonesAndMakesItTheDefault() throws Exception {
        assertEquals(List.of(P + "RINGTONE_SET"), setAsRingtone("tone_1.wav"));

        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = host.app.getContentResolver().query(uri, new String[] {
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_RINGTONE},
                null, null, null); InputStream asset = host.app.getAssets().open(FOLDER + "/tone_1.wav")) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            // Only the parent folder's name is checked, so the copy may sit under any root as long
            // as its directory is named DIRECTORY_RINGTONES.
            assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
            assertEquals("Tone", row.getString(1));
            assertEquals(1, row.getInt(2));
        }
    }

    @Test
    public void aMissingAssetIsAnError() {
        assertEquals(List.of(P + "ERROR"), setAsRingtone("missing.wav"));
        // A null default URI shows that the failed copy left the system ringtone setting
        // untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }
}
