/*
 * Holds one album as read from the MediaStore: its id, title, artist, art, track count and year,
 * all set once by the constructor, with no setters.
 */
package com.gallatra.musicplayer.model;

/**
 * An album of the MediaStore with its artist and number of songs.
 */
public class Album {
    private long id;
    private String title;
    private String artist;
    private String art;
    /**
     * Number of songs on the album, returned by getNumOfTracks.
     */
    private int numOfTracks;
    private int year;

    public Album(long id, String title, String artist, String art, int numOfTracks, int year) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.art = art;
        this.numOfTracks = numOfTracks;
        this.year = year;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public int getNumOfTracks() {
        return numOfTracks;
    }
}
