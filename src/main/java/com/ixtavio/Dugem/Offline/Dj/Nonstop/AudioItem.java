package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it is found ({@link #uri} and {@link #source}) and what is
 * known about it.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track lives, named in R.array.*_track_types as "asset", "file", "remote_file" or
     * "live_stream".
     */
    public enum TrackType {
        ASSET, FILE, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType fromName(String name) {
            // Trims and upper-cases with Locale.US, so " live_stream " gives LIVE_STREAM under any
            // default locale. An unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes: uri, title, description, source, then
            // artist, album and year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** Asset path under the playlist's folder, file path or URL. */
    public String uri;
    public TrackType source;

    /**
     * artist, album and year start null and are set separately.
     */
    public AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** An item that matches no row. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; one null does not.
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** A remote track or stream; callers leave out live streams, which cannot be downloaded. */
    public boolean isDownloadable() {
        return source == TrackType.REMOTE_FILE || source == TrackType.LIVE_STREAM;
    }

    /** The share text carries the URI of a remote track. */
    public boolean showsUrl() {
        return isDownloadable();
    }

    public boolean isSameTrack(AudioItem other) {
        // Compares source, uri and title only. Description, artist, album and year are ignored.
        return other != null && source == other.source && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // source must not be null; it is written by name.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}
