/*
 * Opens Audio172353 twice and then refreshes it, recording which playlist-manager broadcasts
 * arrive. The first start must expand the list, a later start must only load it, and the refresh
 * menu item must expand it again; both screens show three rows.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Audio172353's list holds an .m3u file, so it comes through its playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class ExpandablePlaylistTest {
    private static final String BROADCAST = "com.ixtavio.Dugem.Offline.Dj.Nonstop.Audio172353.PlaylistManager.broadcast.";

    @Test
    public void expandedOnFirstStartLoadedAfterAndRefreshedAgain() {
        AppHost host = new AppHost();
        List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_EXPANDED");
        filter.addAction(BROADCAST + "PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part of the action after the shared prefix, such as
                // PLAYLIST_LOADED, so the logs compare as short names.
                events.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);

        ActivityController<Audio172353> first = Robolectric.buildActivity(Audio172353.class).setup();
        host.run();
        // The event log serves as the failure message, showing what did arrive when no expansion
        // broadcast is among it.
        assertTrue(events.toString(), events.contains("PLAYLIST_EXPANDED"));
        assertEquals(3, ((RecyclerView) first.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The first screen is torn down and its pending work run before the second opens, so the
        // second start is judged on its own broadcasts.
        first.pause().stop().destroy();
        host.run();

        // Clearing the log before each phase makes the exact-list assertions cover only that
        // phase.
        events.clear();
        ActivityController<Audio172353> second = Robolectric.buildActivity(Audio172353.class).setup();
        host.run();
        assertEquals("[PLAYLIST_LOADED]", events.toString());
        assertEquals(3, ((RecyclerView) second.get().findViewById(R.id.recycler)).getAdapter().getItemCount());

        events.clear();
        shadowOf(second.get()).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals("[PLAYLIST_EXPANDED]", events.toString());
    }
}
