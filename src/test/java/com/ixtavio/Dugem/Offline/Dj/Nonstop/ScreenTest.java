/*
 * Runs the same user-level checks against each of seven audio screens, each opened the way a user
 * would, from the home list, with the intent that tap records. setUp fakes media for every asset,
 * with a 100-second length and artist and album tags for any file descriptor, and runs async tasks
 * inline, so list loading and track-info lookups finish within host.run(). Tests act through rows,
 * buttons, menus, context-menu groups and dialogs, then read the shared AudioService, the screen's
 * Playlist field found by reflection, stored preferences and toasts; two tests serve stream status
 * from a local HTTP server.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/** The jobs of an audio screen opened from the launcher, run against each screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    private static final String P = "com.ixtavio.Dugem.Offline.Dj.Nonstop.";

    /**
     * The display name is the screen class, so a failure names the screen it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // One line a screen.
        return Arrays.asList(new Object[][] {
            {Audio172353.class},
            {Audio172358.class},
            {Audio172359.class},
            {Audio172360.class},
            {Audio172361.class},
            {Audio172362.class},
            {Audio172363.class},
        });
    }

    private final Class<? extends Activity> screenClass;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private AudioService service;

    public ScreenTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void openFromTheLauncher() {
        // Every source reports 100000 ms, long enough that no track ends by itself during the
        // idling in these tests.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // Every file descriptor, and so every asset, maps to the one data source asset, so the two
        // tags below apply to whatever track is inspected.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tone Album");
        // Runs each AsyncTask's work on the thread that starts it instead of a background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new AppHost();
        service = host.service(AudioService.class);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        int entry = 0;
        // Finds the home row whose SCREENS entry holds this class in its second column; a class
        // that is not listed runs past the array's end.
        while (MainActivity.SCREENS[entry][1] != screenClass) {
            entry++;
        }
        ListView list = (ListView) home.findViewById(R.id.screens);
        list.performItemClick(list.getAdapter().getView(entry, null, list), entry, entry);
        // The tap only records a start request, which must name this class and is then used to
        // build the screen.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        host.run();
    }

    @After
    public void tearDown() {
        // The descriptor transform is static, so it is reset before the next test.
        DataSource.reset();
    }

    private Activity screen() {
        return controller.get();
    }

    private Playlist playlist() throws Exception {
        return (Playlist) playlistField().get(screen());
    }

    /**
     * Takes the first declared field whose type is exactly Playlist; getDeclaredFields skips
     * inherited fields, so a list kept in a superclass ends in the assertion error.
     */
    private Field playlistField() {
        for (Field f : screenClass.getDeclaredFields()) {
            if (f.getType() == Playlist.class) {
                f.setAccessible(true);
                return f;
            }
        }
        throw new AssertionError("no playlist field");
    }

    /** Replaces the screen's list with one item, as its manager would hand it over. */
    private AudioItem useSingleItem(String uri, String type) throws Exception {
        // Keeping the screen's id keeps its asset folder, so a bare name such as tone_1.wav
        // resolves as it does for the screen's own list.
        Playlist single = new Playlist.PlaylistBuilder(playlist().id, "Test")
                .addTracks(new String[] {uri}, new String[] {"Test Track"}, new String[] {"Test text"}, new String[] {type}).build();
        playlistField().set(screen(), single);
        ((PlaylistAdapter) recycler().getAdapter()).setPlaylist(single);
        return single.getItem(0);
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen().findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView recycler = recycler();
        // A recycler binds rows only during layout, so it is measured and laid out at 480 by 1600
        // each time; a position outside that area has no holder, and the lookup then returns null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        screen().findViewById(id).performClick();
        host.run();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Picks the row's context menu item of the given group, as a long press would. */
    private void contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen());
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        // The whole menu is scanned and the last item of the group kept, so a group with several
        // items picks its final one.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("no context menu item of group " + group, chosen);
        screen().onContextItemSelected(chosen);
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen()).clickMenuItem(id);
        host.run();
    }

    private String sharedText() {
        // Each call takes the next recorded start request, so calls consume started intents in
        // order.
        Intent shared = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    private View infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        // Callers read the dialog's text fields from this content view.
        return dialog.findViewById(R.id.scrollview);
    }

    /** Answers the dialog showing with its positive button. */
    private void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.run();
    }

    private String preference(String key) {
        // Mode settings are read from the preferences file named after AudioActivity, whichever
        // screen is under test.
        return host.app.getSharedPreferences(P + "AudioActivity", 0).getString(key, null);
    }

    @Test
    public void playlistShowsAndATapPlaysThatTrack() throws Exception {
        Playlist playlist = playlist();
        assertTrue(playlist.size() > 1);
        assertEquals(playlist.size(), recycler().getAdapter().getItemCount());
        assertEquals(playlist.getItem(1).title, text(row(1), R.id.title));
        // Tapping row 0 and then row 1 checks that a second tap switches tracks: the service must
        // end on index 1 with row 1's title, hold a list with the screen's items, and show row 1's
        // playing indicator.
        row(0).performClick();
        host.run();
        row(1).performClick();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals(playlist.getItem(1).title, service.getNowPlayingText());
        assertTrue(playlist.isSameAs(service.getPlaylist()));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.playing_indicator).getVisibility());
    }

    @Test
    public void aListThatArrivesReorderedKeepsThePlayingTrackCurrent() throws Exception {
        Playlist playlist = playlist();
        int last = playlist.size() - 1;
        row(0).performClick();
        host.run();
        // rows holds the uri, title, description and source name of each position in reverse
        // order: with three items, item 0 goes to index 2, so the playing item must be current at
        // index last after the handover.
        String[][] rows = new String[4][last + 1];
        for (int i = 0; i <= last; i++) {
            AudioItem item = playlist.getItem(last - i);
            rows[0][i] = item.uri;
            rows[1][i] = item.title;
            rows[2][i] = item.description;
            rows[3][i] = item.source.name();
        }
        // The list goes to the screen's manager class through its static setter, then the
        // expansion broadcast is sent by hand with the default category.
        Method handOver = Class.forName(screenClass.getName() + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        handOver.setAccessible(true);
        handOver.invoke(null, new Playlist.PlaylistBuilder(playlist.id, "Test").addTracks(rows[0], rows[1], rows[2], rows[3]).build());
        host.app.sendBroadcast(new Intent(P + screenClass.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.run();
        assertEquals(last, playlist().getCurrentIndex());
    }

    @Test
    public void playPauseNextAndPrevious() {
        row(0).performClick();
        host.run();
        click(R.id.pause);
        assertTrue(service.isPaused());
        View time = screen().findViewById(R.id.time_current);
        // 600 ms of paused time must have toggled the time label, leaving it hidden at that
        // moment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNotEquals("the time label blinks while paused", View.VISIBLE, time.getVisibility());
        // With the screen paused and stopped, the label must stay visible across two 500 ms steps;
        // after resuming, two readings 500 ms apart must differ.
        controller.pause().stop();
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals("no blinking while the screen is away", View.VISIBLE, time.getVisibility());
        }
        controller.start().resume();
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals("blinking again on return", shown, time.getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // While playing, the label stays visible at each of three 300 ms steps.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals("the time label stays while playing", View.VISIBLE, time.getVisibility());
        }
        // next moves from index 0 to 1 and prev back to 0, with playback still running.
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenus() {
        ImageView shuffle = (ImageView) screen().findViewById(R.id.indicator_shuffle);
        // The colour filter before the click is kept to show that turning shuffle on changes the
        // indicator's tint.
        Object offFilter = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(screen().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        assertNotEquals(offFilter, shuffle.getColorFilter());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));

        // Each click's stored mode is removed from the map as its toast is checked, so three
        // clicks must reach three different modes; a repeated mode finds no entry and fails on the
        // null id.
        java.util.Map<String, Integer> toasts = new java.util.HashMap<>();
        toasts.put("OFF", R.string.repeat_is_off);
        toasts.put("ONE_TRACK", R.string.repeating_current_song);
        toasts.put("ALL_TRACKS", R.string.repeating_all_songs);
        ImageView repeat = (ImageView) screen().findViewById(R.id.indicator_repeat);
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            String mode = preference("REPEAT_MODE");
            assertEquals(screen().getString(toasts.remove(mode)), ShadowToast.getTextOfLatestToast());
            // Only ONE_TRACK uses the repeat-one icon; the other two modes share the plain repeat
            // icon.
            assertEquals(mode.equals("ONE_TRACK") ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                    shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        Playlist playlist = playlist();
        row(0).performClick();
        host.run();
        menu(R.id.share);
        // With track 0 playing, the menu's share text is the listening_to string built around its
        // title.
        assertEquals(screen().getString(R.string.listening_to, playlist.getItem(0).title), sharedText());
        AudioItem item = useSingleItem("tone_1.wav", "asset");
        item.artist = "The Artist";
        item.album = "The Album";
        // After context group 4, the next started intent must be a send whose text holds the title
        // and the artist and album joined by a comma.
        contextItem(0, 4);
        String text = sharedText();
        assertTrue(text, text.contains(item.title) && text.contains(item.artist + ", " + item.album));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // The tags come from the metadata set in setUp; an asset must not show the stream status
        // line.
        contextItem(0, 6);
        View info = infoDialog();
        assertEquals("Tone Artist", text(info, R.id.artist_text));
        assertEquals("Tone Album", text(info, R.id.album_text));
        assertNotEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server to build the
        // stream uri.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live/7.html", exchange -> {
            byte[] body = "<html><body>3,1,10,100,2,128,Live Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            useSingleItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "live_stream");
            contextItem(0, 6);
            View info = infoDialog();
            assertTrue(text(info, R.id.title_text).contains("Live Song"));
            String status = text(info, R.id.shoutcast_text);
            assertTrue(status, status.contains(screen().getString(R.string.metadata_status_online))
                    && status.contains(screen().getString(R.string.metadata_current_listeners, 3, 2)));
            // Robolectric prepares a managed dialog only when it creates it: drop the shown one.
            screen().removeDialog(2);
            useSingleItem("tone_1.wav", "asset");
            contextItem(0, 6);
            assertNotEquals("no stale stream text", View.VISIBLE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aStreamWhoseStatusFailsIsNotFetchedAgain() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int[] requests = new int[1];
        // Every request is counted and answered 404 with no body.
        server.createContext("/", exchange -> {
            requests[0]++;
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            useSingleItem("http://127.0.0.1:" + server.getAddress().getPort() + "/down", "live_stream");
            contextItem(0, 6);
            // A failed status lookup leaves the status text empty, and opening the info again must
            // not request it a second time.
            assertEquals("", text(infoDialog(), R.id.shoutcast_text));
            contextItem(0, 6);
            infoDialog();
            assertEquals(1, requests[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoWithNoPendingItemReportsIt() {
        // The dialog is shown before any row has been picked; the screen may answer with the
        // unable-to-get toast or with a message dialog, and the check accepts either.
        screen().showDialog(3);
        host.run();
        if (!screen().getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast())) {
            // Audio172353 answers with a message dialog instead of a toast.
            TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(screen().getString(R.string.unable_to_perform_no_track), message.getText().toString());
        }
    }

    @Test
    public void setsARingtoneThroughThePermissionDialogs() {
        // Mounted storage, a refused write-settings app-op and a storage permission that needs a
        // rationale make the first ringtone request pass through two dialogs: confirming the first
        // opens the write-settings screen, and confirming the second asks for the storage
        // permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE", true);
        contextItem(0, 1);
        confirmDialog();
        Intent settings;
        // getNextStartedActivityForResult returns null once its queue is empty, so a missing
        // settings request ends in a NullPointerException.
        do {
            // The activities started before (this screen itself) come first.
            settings = shadowOf(screen()).getNextStartedActivityForResult().intent;
        } while (!"android.settings.action.MANAGE_WRITE_SETTINGS".equals(settings.getAction()));
        // Write-settings is allowed before the result is delivered, so the screen finds the right
        // granted on return.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen()).receiveResult(settings, Activity.RESULT_OK, null);
        confirmDialog();
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Grant result 0 is PackageManager.PERMISSION_GRANTED, answered with the request code the
        // screen used.
        screen().onRequestPermissionsResult(shadowOf(screen()).getLastRequestedPermission().requestCode,
                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        // The rights are granted now: notification and alarm sounds are set at once.
        contextItem(0, 2);
        contextItem(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void infoDialogSurvivesARotation() {
        contextItem(0, 6);
        infoDialog();
        // recreate destroys and rebuilds the activity; the info dialog must come back with the
        // same tags.
        controller.recreate();
        host.run();
        assertEquals("Tone Artist", text(infoDialog(), R.id.artist_text));
    }

    @Test
    public void infoInProgressSurvivesARotationWhileTheListLoads() {
        // An executor that drops every task keeps the info lookup from completing before the
        // rotation.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextItem(0, 6);
        // The manager's status is stored as LOADING before the rotation, so the info must come
        // through while the list counts as still loading.
        host.app.getSharedPreferences(P + screenClass.getSimpleName() + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        // Inline running is restored so work after the rotation completes.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        // Robolectric restores no managed dialog: create and prepare it again, as a device does.
        screen().showDialog(3);
        host.run();
        assertEquals("Tone Artist", text(infoDialog(), R.id.artist_text));
    }
}
