/*
 * Tests background tasks under Robolectric's paused looper: AsyncTask work runs inline inside
 * execute(), but callbacks are delivered only when the main looper is idled. MetadataFetchTask is
 * pointed at a local HttpServer on a free port, and each test registers the pages it needs by
 * path. Its callback appends either a ShoutcastInfo or a "url code" string to one shared list, so
 * both the content and the order of callbacks are checked. The tag tasks read values registered on
 * the MediaMetadataRetriever shadow, and the Blinker test advances the looper clock to count
 * ticks.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private String streamUrl;
    /**
     * Holds ShoutcastInfo objects and error strings mixed together, in the order the callbacks
     * fired.
     */
    private final List<Object> results = new ArrayList<>();
    private final MetadataFetchTask.Callback callback = new MetadataFetchTask.Callback() {
        @Override
        public void onResult(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String url, int code) {
            // An error is stored as the URL and code joined by a space, so one assertEquals checks
            // both.
            results.add(url + " " + code);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The background part runs at once in execute(); the result waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, and streamUrl is built from the port actually
        // bound. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The JDK server rejects a second context on the same path, so each path can be registered
     * only once per test.
     */
    private void page(String path, int status, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Passing the exact byte count sends a fixed-length body, and any status, not just
            // 200, can be served this way.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /**
     * Runs every task queued on the main looper, which is where the task callbacks wait.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void metadataFetchReadsTheStatusLine() {
        // The task is expected to fetch streamUrl + "7.html". The fields are read in order: 12
        // current, 1 status, 40 peak, 100 max, 9 unique and 128 bitrate. Everything after the
        // sixth comma, commas included, is the song title, and the test expects &amp; to come back
        // as &.
        page("/live/7.html", 200, "<html><head></head><body>12,1,40,100,9,128,Band &amp; Co - Song, Live</body></html>");
        new MetadataFetchTask(callback).execute(streamUrl);
        idle();
        assertEquals(1, results.size());
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band & Co - Song, Live", info.getSongTitle());
    }

    @Test
    public void metadataFetchFailuresReportTheUrlThenEmpty() {
        // No page is registered yet, so the JDK server answers 404, and the test expects an error
        // with code -1 followed by an empty result.
        new MetadataFetchTask(callback).execute(streamUrl);
        idle();
        // A page without the comma-separated line is expected to give code -3 and then the empty
        // result, so each failure yields two callbacks.
        page("/live/7.html", 200, "<html><body>no status here</body></html>");
        new MetadataFetchTask(callback).execute(streamUrl);
        idle();
        assertEquals(streamUrl + " -1", results.get(0));
        // assertSame requires the very same empty instance every time, not just an equal one.
        assertSame(ShoutcastInfo.empty(), results.get(1));
        assertEquals(streamUrl + " -3", results.get(2));
        assertSame(ShoutcastInfo.empty(), results.get(3));
        assertEquals(4, results.size());
    }

    @Test
    public void metadataFetchCancelledGivesNoCallback() {
        page("/live/7.html", 200, "<html><body>1,1,1,1,1,64,Song</body></html>");
        // The background work has already run inline by the time cancel is called, yet cancelling
        // before the looper idles must suppress both callbacks.
        new MetadataFetchTask(callback).execute(streamUrl).cancel(true);
        idle();
        assertEquals(0, results.size());
    }

    @Test
    public void tagTasksReadTagsOrGiveNull() throws Exception {
        final List<TrackInfo> infos = new ArrayList<>();
        TrackInfoCallback tags = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                infos.add(info);
            }
        };
        File file = File.createTempFile("track", ".mp3");
        // Wraps an empty temp file with offset 0 and length 0. The shadow looks up metadata by a
        // data source built from the same descriptor, offset and length, so only a source set
        // exactly this way finds the four values.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // Only the artist is registered for this path, so its title is expected to come back null.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Other");
        // Setting this path as a source throws, and the test expects FileInfoTask to deliver null
        // instead of failing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"),
                new IllegalArgumentException());

        new AssetInfoTask(tags).execute(asset);
        new FileInfoTask(tags).execute("/sdcard/a.mp3");
        new FileInfoTask(tags).execute("/sdcard/bad.mp3");
        // Nothing arrives before the looper idles, and afterwards the callbacks arrive in the same
        // order the tasks were executed.
        assertEquals(0, infos.size());
        idle();

        assertEquals("Tone", infos.get(0).title);
        assertEquals("Artist", infos.get(0).artist);
        assertEquals("Album", infos.get(0).album);
        assertEquals("2001", infos.get(0).year);
        assertEquals("Other", infos.get(1).artist);
        assertNull(infos.get(1).title);
        assertNull(infos.get(2));
    }

    @Test
    public void blinkerTicksUntilStoppedAndRestartsWithoutDoubling() {
        final int[] ticks = {0};
        Blinker blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blinker.start();
        // The second start must not add a second tick chain, because that would push the count
        // past three within 1600 ms.
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, ticks[0]);
        blinker.stop();
        // After stop, a further 2000 ms must add no ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, ticks[0]);
    }
}
