/*
 * Holds a screen's tracks with a current position, and builds and persists them. PlaylistBuilder
 * turns parallel resource arrays into AudioItems, reading any .m3u row line by line into further
 * items, and build copies them into a Playlist. PlaylistStorage saves a Playlist with its save
 * time as JSON in a private file; open must succeed before readPlaylist, which rebuilds the
 * playlist through a builder. Both nested classes keep a volatile StoreState so a run on one
 * thread can be cancelled from another, and the static appContext is needed to open .m3u assets.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of a screen, with a current index and the shuffle and repeat modes. Made by
 * {@link PlaylistBuilder}, written to and read from a private file by {@link PlaylistStorage}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Kept from the screens' builders, so that a manager's builder, which has no context, can read
     * a playlist file in the assets.
     */
    private static Context appContext;

    public final String id;
    public final String name;
    /** Asset folder of the tracks: the id, which is a path. */
    public final String folder;
    public String description;
    public String genre;
    public String author;
    public String artwork;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    /**
     * -1 means no current track; otherwise it is a valid index into items.
     */
    private int currentIndex;

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = id;
        this.items = items;
        // An empty list starts with no current track.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** True when a file of the list is a playlist file, which the manager expands. */
    public static boolean isExpandable(Context context, int typesArr, int filesArr) {
        // Decides from the file names alone, true at the first .m3u found.
        for (String file : context.getResources().getStringArray(filesArr)) {
            if (isPlaylistFile(file)) {
                return true;
            }
        }
        return false;
    }

    static boolean isPlaylistFile(String file) {
        // Case-insensitive: "Mix.M3U" matches, "mix.m3u8" does not.
        return file.toLowerCase(Locale.US).endsWith(".m3u");
    }

    /** The same playlist (same id), maybe another copy. */
    public boolean isSameAs(Playlist other) {
        // Compares ids by value; two null ids count as the same playlist.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Needs equal sizes and the same track at every position, so the same tracks in another
        // order do not match.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** -1 clears the current track; other invalid indexes are ignored. */
    public void setCurrentIndex(int index) {
        // With 3 tracks, setCurrentIndex(5) leaves the index as it was, while -1 clears it.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even when no track is selected.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so with duplicate tracks later copies are never found.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match; tracks with a null uri are skipped, and a null argument finds
            // nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. At the end only ALL_TRACKS wraps to the first; otherwise it stays
     * and returns false. ONE_TRACK repeats by replaying, so a manual advance moves on.
     */
    public boolean advance(AdvanceReason reason) {
        // From -1 the next index is 0, so advancing from no selection starts at the first track.
        // With 3 tracks at index 2, OFF or ONE_TRACK returns false and stays at 2, while
        // ALL_TRACKS moves to 0.
        int next = currentIndex + 1;
        if (next >= items.size()) {
            // An empty list never wraps, which keeps index 0 from being set on it.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Moves to the previous track; at the start only ALL_TRACKS wraps to the last. */
    public boolean previous() {
        // From 0 or -1 the index would go negative: ALL_TRACKS wraps to the last, e.g. 2 of 3
        // tracks, and any other mode returns false.
        int prev = currentIndex - 1;
        if (prev < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return false;
            }
            prev = items.size() - 1;
        }
        currentIndex = prev;
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current, moved to the front. */
    public void shuffle() {
        // Taken before the shuffle moves it; with no current track the index stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // remove(Object) drops the first equal element, which is then put back at 0 so the
            // current index stays correct.
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /**
     * Builds a playlist from track rows: one track a row, or the tracks listed in a row's playlist
     * file (an .m3u in the playlist's asset folder, a file or at a URL).
     */
    public static class PlaylistBuilder {
        public String id;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The screen that owns the playlist. */
        public String className;
        public String description;
        public String genre;
        public String author;
        public String artwork;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile so a cancel from another thread stops the row and line loops.
         */
        private volatile PlaylistStorage.StoreState state = PlaylistStorage.StoreState.PENDING;

        public PlaylistBuilder(Context context) {
            this(null, null);
            // The application context outlives any one screen and is what addListed uses for asset
            // lists.
            appContext = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.name = title;
        }

        public PlaylistBuilder fromResources(Context context, int files, int titles, int descs, int types) {
            Resources res = context.getResources();
            // The four arrays are read in parallel by position, so titles, descs and types need at
            // least as many entries as files.
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descs), res.getStringArray(types));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descs, String[] types) {
            // Only a PENDING builder starts; after DONE, FAILED or a cancel the loop never runs,
            // so each builder takes tracks from a single call.
            if (state == PlaylistStorage.StoreState.PENDING) {
                state = PlaylistStorage.StoreState.RUNNING;
            }
            for (int i = 0; i < files.length && state == PlaylistStorage.StoreState.RUNNING; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                // A plain row becomes one track with its own title and description.
                if (!isPlaylistFile(files[i])) {
                    items.add(new AudioItem(files[i], titles[i], descs[i], type));
                    continue;
                }
                try {
                    addListed(files[i], type, descs[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Ends the row loop, and build then returns null, dropping tracks already
                    // added.
                    state = PlaylistStorage.StoreState.FAILED;
                }
            }
            // FAILED and CANCELLED are kept so build and isCancelled can see them.
            if (state == PlaylistStorage.StoreState.RUNNING) {
                state = PlaylistStorage.StoreState.DONE;
            }
            return this;
        }

        private void addListed(String file, AudioItem.TrackType type, String desc) throws IOException {
            InputStream in;
            // Asset lists open under the playlist's folder id, FILE lists from the file system,
            // and any other type as a URL.
            if (type == AudioItem.TrackType.ASSET) {
                if (appContext == null) {
                    // Without a stored context the list counts as missing, which fails the whole
                    // build.
                    throw new FileNotFoundException(file);
                }
                in = appContext.getAssets().open(id != null ? id + "/" + file : file);
            } else if (type == AudioItem.TrackType.FILE) {
                in = new FileInputStream(file);
            } else {
                in = new URL(file).openStream();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                String line;
                // A cancel is seen between lines, leaving the tracks read so far.
                while (state == PlaylistStorage.StoreState.RUNNING && (line = reader.readLine()) != null) {
                    line = line.trim();
                    // "#EXTINF:210,Band - Song" sets the title "Band - Song" for the next entry
                    // only; with no comma the title is null.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Reached only for non-blank lines that do not start with #; blank and
                        // other comment lines are skipped.
                        boolean url = line.contains("://");
                        String uri;
                        // Absolute URLs and absolute paths are used as written.
                        if (url || line.startsWith("/")) {
                            uri = line;
                        } else if (file.contains("://")) {
                            // Entries of a list fetched by URL resolve against that URL, so a bare
                            // name lands in the list's directory.
                            uri = new URL(new URL(file), line).toString();
                        } else {
                            // Relative to the list's own folder.
                            uri = file.substring(0, file.lastIndexOf('/') + 1) + line;
                        }
                        // Without an #EXTINF title the last path segment serves, e.g.
                        // "songs/a.mp3" gives "a.mp3". A URL in an asset list becomes REMOTE_FILE;
                        // every other entry keeps the row's type.
                        items.add(new AudioItem(uri,
                                title != null ? title : line.substring(line.lastIndexOf('/') + 1),
                                desc,
                                url && type == AudioItem.TrackType.ASSET ? AudioItem.TrackType.REMOTE_FILE : type));
                        // Stops one #EXTINF title carrying over to the following entry.
                        title = null;
                    }
                }
            } finally {
                // Closing the reader also closes the stream it wraps.
                reader.close();
            }
        }

        /** The playlist, or null when a playlist file could not be read. */
        public Playlist build() {
            // Only FAILED gives null: a cancelled builder still builds with the tracks read so
            // far, and an unused one builds empty.
            if (state == PlaylistStorage.StoreState.FAILED) {
                return null;
            }
            // A copy, so reordering the playlist leaves the builder's list alone.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.description = description;
            playlist.genre = genre;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            state = PlaylistStorage.StoreState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistStorage.StoreState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistStorage.StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStorage.StoreState.RUNNING;
        }
    }

    /** Writes a playlist and its save time to a private file as JSON, and reads it back. */
    public static class PlaylistStorage {

        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.PENDING;
        /** Save time, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its save time; a missing file throws FileNotFoundException. */
        public void open(Context context, String fileName) throws IOException {
            state = StoreState.RUNNING;
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails to parse and throws like a read error.
                timestamp = json.getLong("timestamp");
                finish(StoreState.DONE);
            } catch (IOException | JSONException e) {
                finish(StoreState.FAILED);
                // Callers see a single exception type: IOExceptions pass as they are and
                // JSONExceptions are wrapped.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The playlist of the file that {@link #open} read. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Needs json from a successful open. Missing optional keys come back null, and
                // since save's put of a null value leaves the key out, null fields survive the
                // round trip.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                builder.description = json.optString("description", null);
                builder.genre = json.optString("genre", null);
                builder.author = json.optString("author", null);
                builder.artwork = json.optString("artwork", null);
                // Both modes are required and must name constants of their enums.
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null),
                            AudioItem.TrackType.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    // Tracks go straight into items, so no playlist-file expansion runs and the
                    // builder stays PENDING, which build accepts.
                    builder.items.add(item);
                }
                playlist = builder.build();
                // A saved index out of range for the tracks read is ignored, keeping 0, or -1 when
                // there are none.
                playlist.setCurrentIndex(json.getInt("currentIndex"));
                return playlist;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = StoreState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // One reading of the clock goes into the file and into timestamp, so both agree.
                long now = System.currentTimeMillis();
                out.put("timestamp", now);
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("description", playlist.description);
                out.put("genre", playlist.genre);
                out.put("author", playlist.author);
                out.put("artwork", playlist.artwork);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("source", item.source.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    os.write(out.toString().getBytes("UTF-8"));
                } finally {
                    os.close();
                }
                // Updated only once the write succeeded.
                timestamp = now;
                finish(StoreState.DONE);
            } catch (IOException | JSONException e) {
                finish(StoreState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** A cancel from the main thread is kept. */
        private void finish(StoreState end) {
            // A cancel made while a save or open ran survives its end.
            if (state != StoreState.CANCELLED) {
                state = end;
            }
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }
    }
}
