/*
 * Holds one artist's id, name, track count and album count, all fixed by the constructor.
 */
package com.gallatra.musicplayer.model;

/**
 * An artist of the MediaStore with its number of tracks.
 */
public class Artist {
    private long id;
    private String title;
    /**
     * Counts tracks, kept separate from numOfAlbums.
     */
    private int numOfTrack;
    private int numOfAlbums;

    public Artist(long id, String title, int numOfTrack, int numOfAlbums) {
        this.id = id;
        this.title = title;
        this.numOfTrack = numOfTrack;
        this.numOfAlbums = numOfAlbums;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getNumOfTrack() {
        return numOfTrack;
    }
}
