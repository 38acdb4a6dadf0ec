package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import java.io.File;
import java.io.IOException;

/** Tells the service whether its playlist's sounds are on the device. */
public class SourceController {
    private final AudioService service;

    SourceController(AudioService service) {
        this.service = service;
    }

    /** True when at least the given number of the playlist's items are local files or assets. */
    boolean filesExist(int count) {
        Playlist playlist = service.getPlaylist();
        int found = 0;
        // A null playlist finds nothing, so only a count of 0 or less returns true.
        for (int i = 0; playlist != null && i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item.isAsset()) {
                try {
                    // Opening and closing at once tests that the asset exists without reading it.
                    service.getAssets().open(playlist.folder + "/" + item.uri).close();
                    found++;
                } catch (IOException e) {
                    // not in the assets
                }
            } else if (new File(item.uri).exists()) {
                found++;
            }
        }
        // Duplicate items are each counted.
        return found >= count;
    }
}
