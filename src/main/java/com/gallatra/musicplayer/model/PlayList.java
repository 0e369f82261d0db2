package com.gallatra.musicplayer.model;

/**
 * A playlist of the MediaStore with its number of songs and the time it was added.
 */
public class PlayList {
    private long id;
    private String title;
    private int numOfSong;
    private long dateAdded;

    public PlayList(long id, String title, int numOfSong, long dateAdded) {
        this.id = id;
        this.title = title;
        this.numOfSong = numOfSong;
        this.dateAdded = dateAdded;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getNumOfSong() {
        return numOfSong;
    }
}
