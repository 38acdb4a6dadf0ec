/*
 * Drives AudioCacheService end to end against a local HTTP server. Requests go in as startService
 * intents, AppHost hands them to the service, and each test waits on the service's CacheState or
 * on the broadcasts it has sent. The server answers four paths: a small audio body, an HTML page
 * with status 200, a 404, and a slow stream used to cancel a running download. The last test
 * checks AudioCacheMap alone through a parcel round trip.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;

import com.ixtavio.Dugem.Offline.Dj.Nonstop.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.ixtavio.Dugem.Offline.Dj.Nonstop.";
    /**
     * The body of the tone file; the stored download is compared with it byte for byte.
     */
    private static final byte[] AUDIO = "ID3 tone".getBytes();

    private HttpServer server;
    private String base;
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> answer(exchange, 200, "audio/mpeg", AUDIO));
        // Status 200 with an HTML content type. The test expects this to end in ERROR like the
        // 404, so the status code alone does not decide success.
        server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/missing.mp3", exchange -> answer(exchange, 404, "text/plain", "no".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            // Sends a chunk every 20 ms until the client goes away.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the server send a chunked body of unknown length. 500 chunks of
            // 1024 bytes, one every 20 ms, last about 10 seconds, which is long enough to cancel
            // mid-download.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the download was stopped
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A new host is made for each test, after the server starts, and ends the previous test's
        // IntentService worker threads.
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void send(String action, String uri) {
        // Robolectric only records the started intent; nothing happens until host.run hands it to
        // the service.
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
    }

    private void download(String uri, CacheState end) {
        send("DOWNLOAD", uri);
        // Fails with an AssertionError when the status has not reached end within about 10
        // seconds.
        host.runUntil(() -> cache.getStatus(uri) == end);
    }

    private boolean broadcast(String action, String uri) {
        // Looks through every broadcast sent during the test, so it checks that one was sent but
        // not in what order.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()) && uri.equals(intent.getStringExtra(P + "extra.FROM_URI"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadStoresTheFileAndMarksItSaved() throws IOException {
        String uri = base + "/tone.mp3";
        download(uri, CacheState.DOWNLOADED);
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.getPath().startsWith(cache.getCachePath()));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(uri).saved);
        assertTrue(broadcast(P + "AudioCache.broadcast.DOWNLOADING", uri));
        assertTrue(broadcast(P + "AudioCache.broadcast.DOWNLOADED", uri));
    }

    @Test
    public void secondDownloadIsAlreadyInCache() {
        String uri = base + "/tone.mp3";
        download(uri, CacheState.DOWNLOADED);
        // A repeat download of a saved URI ends in READY, not DOWNLOADED, and is announced as
        // ALREADY_IN_CACHE.
        download(uri, CacheState.READY);
        assertTrue(broadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE", uri));
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = base + "/tone.mp3";
        download(uri, CacheState.DOWNLOADED);
        File file = new File(cache.getFilePath(uri));
        send("DELETE", uri);
        // Waits on the DELETED broadcast, then checks that the file is gone and the entry is no
        // longer saved but still reports READY.
        host.runUntil(() -> broadcast(P + "AudioCache.broadcast.DELETED", uri));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheState.READY, cache.getStatus(uri));
    }

    @Test
    public void htmlOr404EndsInError() {
        for (String name : new String[] {"/page.mp3", "/missing.mp3"}) {
            String uri = base + name;
            download(uri, CacheState.ERROR);
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
            // The downloader's message goes out with the URI it concerns.
            assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> (P + "AudioCache.broadcast.ERROR").equals(i.getAction())
                    && uri.equals(i.getStringExtra(P + "extra.FILE")) && i.getStringExtra(P + "extra.ERROR_MESSAGE") != null));
        }
        // Exactly one ERROR broadcast per failed URI, two in all, over both turns of the loop;
        // unlike the other broadcasts, these carry the URI in extra.FILE.
        assertEquals(2, shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> (P + "AudioCache.broadcast.ERROR").equals(i.getAction())).count());
    }

    @Test
    public void cancelStopsARunningOrQueuedDownload() {
        String uri = base + "/slow.mp3";
        // Waiting for DOWNLOADING makes the first cancel hit a download already reading the slow
        // stream.
        download(uri, CacheState.DOWNLOADING);
        cache.cancelDownload(uri);
        host.runUntil(() -> cache.getStatus(uri) == CacheState.CANCELLED);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        // The second round cancels the URI while it is only QUEUED; no file may be left in either
        // case.
        assertTrue(cache.queueDownload(uri, false, false));
        assertEquals(CacheState.QUEUED, cache.getStatus(uri));
        cache.cancelDownload(uri);
        host.runUntil(() -> cache.getStatus(uri) == CacheState.CANCELLED);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void switchCacheSavesAndLoads() {
        String uri = base + "/tone.mp3";
        cache.switchCache("a.dat");
        host.run();
        // The entry is set by hand, without a download, so only the map's save and load are
        // tested.
        cache.setSaved(uri, true);
        cache.setStatus(uri, CacheState.DOWNLOADED);
        cache.switchCache("b.dat");
        host.run();
        // Switching away from a.dat writes it to the files directory, and the map loaded for b.dat
        // has no entry for the URI.
        assertTrue(new File(host.app.getFilesDir(), "a.dat").exists());
        assertFalse(cache.contains(uri));
        cache.switchCache("a.dat");
        host.run();
        assertTrue(cache.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
    }

    @Test
    public void mapKeepsItsEntriesThroughAParcel() {
        // Sets path, progress, status and the saved flag, the fields the copy must keep.
        AudioCacheMap map = new AudioCacheMap();
        map.setPath("u", "/x/f.mp3");
        map.setStatusAndProgress("u", 40, CacheState.QUEUED);
        map.setSaved("u", true);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so the copy reads it from the start.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals("/x/f.mp3", copy.getFilePath("u"));
        assertEquals(40, copy.getItem("u").progress);
        assertEquals(CacheState.QUEUED, copy.getStatus("u"));
        assertTrue(copy.isCached("u"));
    }
}
