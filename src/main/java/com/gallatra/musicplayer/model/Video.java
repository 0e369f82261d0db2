/*
 * Holds one video's id, title, file path, duration and resolution as a plain data object; only the
 * title and path can be changed after construction.
 */
package com.gallatra.musicplayer.model;

/**
 * A video of the MediaStore; the resolution, such as "1280x720", is null when unknown.
 */
public class Video {
    private long id;
    private String title;
    private String path;
    private long duration;
    private String resolution;

    /**
     * Stores each argument as given without checking it, so a null title or path is kept and
     * returned by its getter.
     */
    public Video(long id, String title, String path, long duration, String resolution) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.duration = duration;
        this.resolution = resolution;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public String getResolution() {
        return resolution;
    }
}
