package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        // The preference manager is created in super.onCreate, so the screen cannot be built
        // before it.
        if (a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = a_4.a(d_3, a_4.b);
        PreferenceManager preferenceManager = a_4;
        boolean hadPreferenceScreen = false;
        // A new screen replaces the old one, and the old one is detached first.
        if (preferenceScreen != preferenceManager.b) {
            if (preferenceManager.b != null) {
                preferenceManager.b.l();
            }
            preferenceManager.b = preferenceScreen;
            hadPreferenceScreen = true;
        }

        if (hadPreferenceScreen) {
            if (preferenceScreen != null) {
                b = true;
                // The bind message is queued only if none is pending, so the screen is bound once.
                if (c_3 && !e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }

            }
        }

        // get a reference to the playmode ListPreference
        playModePreference =
                (ListPreference) a_4.b.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            // The listener is registered only while visible, so paused fragments get no updates.
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The summary shows the current entry, set on each resume so it reflects changes made away
        // from this screen.
        playModePreference.a(
                (CharSequence) playModePreference.f().toString());

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPrefs != null) {
            sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        // Only list preferences have their summary refreshed to the selected entry.
        if (pref instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) pref;
            pref.a(listPreference.f());
        }
    }
}
