/*
 * Drives each screen's playlist manager service with EXPAND, SAVE, LOAD and CANCEL intents and
 * reads the outcome from the last broadcast sent. The manager class is named from a screen number
 * n, and manager reaches its static current-playlist getter and setter by reflection, so a test
 * seeds the list, starts the service, runs host.run() and compares. EXPAND is given the screen's
 * four resource arrays and saves its result under the file name given; save and load round-trip a
 * list through named files, and stale, missing, empty and cancelled cases are covered.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.ixtavio.Dugem.Offline.Dj.Nonstop.";
    /**
     * Prefix of the extra keys the managers read.
     */
    private static final String X = P + "PlaylistManager.extra.";
    private final AppHost host = new AppHost();
    private final Application app = host.app;

    /**
     * Calls the first declared method with that name, always as a static call with a null
     * receiver; setAccessible reaches non-public methods, and overloads are not told apart, so the
     * one chosen depends on getDeclaredMethods order.
     */
    private static Object manager(String n, String method, Object... args) throws Exception {
        for (Method m : Class.forName(P + "Audio1723" + n + "_PlaylistManager").getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private Intent intent(String n, String action) {
        return new Intent(P + "Audio1723" + n + ".PlaylistManager.action." + action)
                .setClassName(app, P + "Audio1723" + n + "_PlaylistManager");
    }

    private int array(String n, String part) {
        // getIdentifier returns 0 when no array by that name exists, so a wrong number passes 0 on
        // rather than failing here.
        return app.getResources().getIdentifier("Audio1723" + n + "_track_" + part, "array", app.getPackageName());
    }

    /** The list a screen hands to its manager, with the screen's id (and so its asset folder). */
    private Playlist screenPlaylist(Context context, String n, boolean withTracks) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio1723" + n + "/playlist_645693_568430_1723" + n;
        // With withTracks false the list has the screen's id but no items, the starting point of
        // the EXPAND tests.
        if (withTracks) {
            builder.fromResources(context, array(n, "files"), array(n, "titles"), array(n, "descriptions"), array(n, "types"));
        }
        return builder.build();
    }

    private Intent expand(String n) {
        return intent(n, "EXPAND").putExtra(X + "FILES_RES_ID", array(n, "files"))
                .putExtra(X + "TITLES_RES_ID", array(n, "titles"))
                .putExtra(X + "DESCRIPTIONS_RES_ID", array(n, "descriptions"))
                .putExtra(X + "TRACK_TYPES_RES_ID", array(n, "types"))
                .putExtra(X + "FILENAME", "list.json").putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** The last broadcast: its action's last part and its status extra. */
    private String last() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent i = sent.get(sent.size() - 1);
        String action = i.getAction();
        // Yields, for example, PLAYLIST_SAVED null: the action after its last dot, then the STATUS
        // extra, printed as null when absent. With no broadcasts at all, get(-1) throws.
        return action.substring(action.lastIndexOf('.') + 1) + " " + i.getStringExtra(X + "STATUS");
    }

    @Test
    public void expandReadsTheListFileSavesAndLoadsBack() throws Exception {
        // The manager starts from the screen's empty list, which EXPAND must replace with three
        // items.
        manager("53", "setCurrentPlaylist", screenPlaylist(app, "53", false));
        app.startService(expand("53"));
        host.run();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> i.getAction().endsWith("PLAYLIST_EXPANDED")));
        // PLAYLIST_EXPANDED must appear somewhere, but the save requested by SAVE_AFTER_EXPANDING
        // must be the last broadcast.
        assertEquals("PLAYLIST_SAVED null", last());
        Playlist expanded = (Playlist) manager("53", "getCurrentPlaylist");
        assertEquals(3, expanded.size());
        assertEquals("Tone 440 Hz", expanded.getItem(1).title);
        for (int i = 0; i < expanded.size(); i++) {
            // Opening each item under the list's folder proves every expanded entry names an
            // existing asset, since open throws otherwise.
            app.getAssets().open(expanded.folder + "/" + expanded.getItemUri(i)).close();
        }

        app.startService(intent("53", "LOAD").putExtra(X + "FILENAME", "list.json"));
        host.run();
        assertEquals("PLAYLIST_LOADED null", last());
        Playlist loaded = (Playlist) manager("53", "getCurrentPlaylist");
        // The loaded list must be a new object, equal to the expanded one in items and in order.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSameAs(expanded) && loaded.hasSameOrder(expanded));
    }

    @Test
    public void eachManagerSavesAndLoadsItsPlaylist() throws Exception {
        for (String n : new String[] {"53", "58", "59", "60", "61", "62", "63"}) {
            Playlist saved = screenPlaylist(app, n, true);
            // Moving to the last index checks that the current index survives the file round trip,
            // not just the default index.
            saved.setCurrentIndex(saved.size() - 1);
            manager(n, "setCurrentPlaylist", saved);
            app.startService(intent(n, "SAVE").putExtra(X + "FILENAME", n + ".json"));
            host.run();
            // Each assertion takes n as its message, so a failure names the screen.
            assertEquals(n, "PLAYLIST_SAVED null", last());
            app.startService(intent(n, "LOAD").putExtra(X + "FILENAME", n + ".json"));
            host.run();
            assertEquals(n, "PLAYLIST_LOADED null", last());
            Playlist loaded = (Playlist) manager(n, "getCurrentPlaylist");
            assertNotSame(n, saved, loaded);
            assertTrue(n, loaded.isSameAs(saved) && loaded.hasSameOrder(saved));
            assertEquals(n, saved.getCurrentIndex(), loaded.getCurrentIndex());
        }
    }

    @Test
    public void loadAnswersStaleAndNotFound() throws Exception {
        manager("58", "setCurrentPlaylist", screenPlaylist(app, "58", true));
        app.startService(intent("58", "SAVE").putExtra(X + "FILENAME", "old.json"));
        host.run();
        // Waiting 10 ms makes the saved file older than the 1 ms MAX_AGE_MILLISECS passed next, so
        // the load must answer STALE.
        Thread.sleep(10);
        app.startService(intent("58", "LOAD").putExtra(X + "FILENAME", "old.json")
                .putExtra(X + "MAX_AGE_MILLISECS", 1L));
        host.run();
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());
        app.startService(intent("58", "LOAD").putExtra(X + "FILENAME", "missing.json"));
        host.run();
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
    }

    @Test
    public void saveWithoutPlaylistFails() throws Exception {
        // The cast keeps null as one argument; an uncast null would be taken as the whole varargs
        // array, and invoke would receive no arguments.
        manager("60", "setCurrentPlaylist", (Playlist) null);
        app.startService(intent("60", "SAVE").putExtra(X + "FILENAME", "none.json"));
        host.run();
        assertEquals("ERROR ERROR_SAVING", last());
    }

    @Test
    public void expandAfterCancelReportsOneCancellation() throws Exception {
        manager("58", "setCurrentPlaylist", screenPlaylist(app, "58", false));
        // CANCEL comes before EXPAND; the single broadcast counted shows the cancel sent nothing
        // of its own and the expansion reported the cancellation once.
        app.startService(intent("58", "CANCEL"));
        app.startService(expand("58"));
        host.run();
        assertEquals("ERROR CANCELLED_EXPANDING", last());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception {
        Audio172353_PlaylistManager manager = host.service(Audio172353_PlaylistManager.class);
        // getApplicationContext returns the wrapper itself, so code that asks for the application
        // context still reaches the getAssets override below.
        Context cancelling = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                // The CANCEL arrives while the expansion opens the list file.
                manager.onStartCommand(intent("53", "CANCEL"), 0, 1);
                return super.getAssets();
            }
        };
        Playlist before = screenPlaylist(cancelling, "53", false);
        Audio172353_PlaylistManager.setCurrentPlaylist(before);
        app.startService(expand("53"));
        host.run();
        assertEquals("ERROR CANCELLED_EXPANDING", last());
        // A cancelled expansion must leave the very same list object in place.
        assertSame(before, Audio172353_PlaylistManager.getCurrentPlaylist());
        // Later expansions read their assets through the application again.
        new Playlist.PlaylistBuilder(app);
    }
}
