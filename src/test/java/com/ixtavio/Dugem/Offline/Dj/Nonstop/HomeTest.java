/*
 * Checks that the launcher entry opens the home screen, then checks the preference screen reached
 * from the home toolbar: its title, the play-mode summary, storing a chosen play mode and closing
 * with the up button. start and openPreferences build each activity from the intent the step
 * before recorded, so every test also checks that routing.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final AppHost host = new AppHost();

    private MainActivity start() {
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // Fails early if the package's launcher entry is not MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        host.run();
        return home;
    }

    private PodcastPreferences openPreferences() {
        MainActivity home = start();
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        // The menu action only records a start request; the preference activity is then built by
        // hand from that recorded intent.
        toolbar.getMenu().performIdentifierAction(R.id.preferences, 0);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), next.getComponent().getClassName());
        PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class, next).setup().get();
        host.run();
        return prefs;
    }

    /** The summary row of the play-mode preference: the text below its title. */
    private static TextView summary(Activity prefs) {
        // Walks fixed child positions: the content view's first child, that child's first child as
        // the list, the list's first row and that row's second child; any change to the preference
        // layout shifts these indexes.
        ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) prefs.findViewById(R.id.podcast_pref_content))
                .getChildAt(0)).getChildAt(0);
        return (TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
    }

    @Test
    public void startShowsHomeScreen() {
        MainActivity home = start();
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        assertEquals(home.getString(R.string.app_name), toolbar.getTitle());
        // One home-list row per SCREENS entry.
        assertEquals(MainActivity.SCREENS.length, ((ListView) home.findViewById(R.id.screens)).getCount());
        assertEquals(home.getString(R.string.options_menu_preferences), toolbar.getMenu().findItem(R.id.preferences).getTitle());
    }

    @Test
    public void preferencesShowDefaultPlayMode() {
        PodcastPreferences prefs = openPreferences();
        assertEquals(prefs.getString(R.string.options_menu_preferences), prefs.toolbar.getTitle());
        assertEquals("Stream", summary(prefs).getText().toString());
    }

    @Test
    public void choosingPlayModeStoresIt() {
        PodcastPreferences prefs = openPreferences();
        ((View) summary(prefs).getParent()).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Choice position 1 must store PlayerType.DOWNLOAD and change the summary to Download,
        // where the default read Stream.
        choices.performItemClick(null, 1, 1);
        host.run();
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(prefs));
        assertEquals("Download", summary(prefs).getText().toString());
    }

    @Test
    public void upClosesPreferences() {
        PodcastPreferences prefs = openPreferences();
        shadowOf(prefs).clickMenuItem(android.R.id.home);
        // isFinishing shows the up action ended the activity.
        assertTrue(prefs.isFinishing());
    }
}
