/*
 * Builds the home list from the SCREENS table: titles are resolved from their string ids in table
 * order, and a tap uses the row position to pick the class to start, so list rows and table
 * entries line up one to one.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen: lists the audio screens and opens the one tapped. */
public class MainActivity extends AndromoActivity {
    /** Each audio screen's title and class, one line a screen: {R.string.X_activity_title, X.class}. */
    static final Object[][] SCREENS = {
        {R.string.Audio172353_activity_title, Audio172353.class},
        {R.string.Audio172358_activity_title, Audio172358.class},
        {R.string.Audio172359_activity_title, Audio172359.class},
        {R.string.Audio172360_activity_title, Audio172360.class},
        {R.string.Audio172361_activity_title, Audio172361.class},
        {R.string.Audio172362_activity_title, Audio172362.class},
        {R.string.Audio172363_activity_title, Audio172363.class},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            // Entries are Object, so the autoboxed string id is cast back to Integer for
            // getString.
            titles[i] = getString((Integer) SCREENS[i][0]);
        }
        ListView list = (ListView) findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes SCREENS directly because the adapter was filled in the same
                // order.
                startActivity(new Intent(MainActivity.this, (Class<?>) SCREENS[position][1]));
            }
        });
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that must hold the ListView with id screens looked up in onCreate.
        setContentView(R.layout.main_activity);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
