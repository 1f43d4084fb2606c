/*
 * Holds the four tags as final strings; any of them may be null when the file lacks that tag.
 */
package com.GalreNia;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
