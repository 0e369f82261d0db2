/*
 * A mutable folder record filled through its setters. VideoDao numbers folders from 1 in sorted
 * path order and sets the name to the last path segment.
 */
package com.gallatra.musicplayer.model;

/**
 * A folder that holds songs or videos, with the number it holds; filled through its setters.
 */
public class Folder {
    private long id;
    private String name;
    private String path;
    /**
     * The path up to its last slash, which is empty for a path with no slash.
     */
    private String parentDir;
    /**
     * Holds the video count too when VideoDao builds the folder.
     */
    private int numOfSongs;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setParentDir(String parentDir) {
        this.parentDir = parentDir;
    }

    public int getNumOfSongs() {
        return numOfSongs;
    }

    public void setNumOfSongs(int numOfSongs) {
        this.numOfSongs = numOfSongs;
    }
}
