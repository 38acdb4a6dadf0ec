/*
 * Settings screen that hosts PodcastPreferencesFragment under a toolbar with an up button. A
 * static method reads the stored default play mode for other callers. Up closes the activity, and
 * onStop reports the stop to AdBanner.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    /**
     * Reads DEFAULT_PLAY_MODE and falls back to STREAM when it is unset. The stored string must be
     * the exact name of a PlayerType constant, since valueOf throws otherwise.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType defaultType = PlayerType.STREAM;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs != null) {
            String defaultTypeName = sharedPrefs.getString("DEFAULT_PLAY_MODE", defaultType.name());
            return PlayerType.valueOf(defaultTypeName);
        }
        return defaultType;
    }

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace swaps out any fragment already in the container, such as one restored after
        // recreation, instead of adding a second.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // The null check covers a layout without a toolbar combined with a theme that has no
        // action bar.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity rather than navigating to a parent screen, and the item is
        // still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdBanner.onActivityStopped(this);
    }
}
