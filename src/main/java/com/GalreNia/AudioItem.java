/*
 * One playlist track: its URI, title, description and type, with optional album, artist and year.
 * The type and URI decide how the track is played and whether it can be downloaded into the cache.
 * It is Parcelable so it can travel inside intents and bundles.
 */
package com.GalreNia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type comes from the playlist's track types array: a bundled asset,
 * a file at a URI, a live stream, or a podcast feed that the expander turns into file tracks.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, FILE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Unknown or missing type names are read as FILE.
         */
        public static TrackType fromName(String name) {
            for (TrackType type : values()) {
                // Matches case-insensitively, so "podcast" gives PODCAST. A null name never
                // matches and falls through to FILE.
                if (type.name().equalsIgnoreCase(name)) return type;
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String description;
    public String uri;
    public TrackType type;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared "no item" value, compared by identity.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two items are the same track when both exist and have the same URI.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // The identity test comes first, so one object is the same as itself even with a null URI.
        // Two distinct items with null URIs are never the same.
        return (a != null && b != null && (a == b || (a.uri != null && a.uri.equals(b.uri))));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        return (uri != null && (uri.startsWith("http://") || uri.startsWith("https://")));
    }

    /**
     * A remote file can be downloaded into the cache; a live stream cannot.
     */
    public boolean isDownloadable() {
        // Only FILE qualifies, so a remote podcast feed or asset is not downloadable either.
        return isRemote() && type == TrackType.FILE;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The write order uri, title, description, type, album, artist, year must match the reads in
     * CREATOR exactly.
     */
    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type travels by its exact enum name and is read back with valueOf, not the lenient
        // fromName.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads give uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
