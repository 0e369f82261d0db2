package com.gallatra.musicplayer.model;

/**
 * A song of the MediaStore. Lists sort it by the shared static sortBy and sortOrder, which the
 * callers set from the preferences right before each sort; two songs are equal when their ids are.
 */
public class Song implements Comparable<Song> {
    /**
     * 0 sorts by title, 1 by date added.
     */
    public static int sortBy = 0;
    /**
     * 0 ascending, 1 descending.
     */
    public static int sortOrder = 0;

    private long id;
    private String title;
    private String album;
    private String artist;
    private String path;
    private long albumId;
    private long artistId;
    private long duration;
    private long dateAdded;

    public Song(long id, String title, String album, String artist, String path, long albumId,
                long artistId, long duration, long dateAdded) {
        this.id = id;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.path = path;
        this.albumId = albumId;
        this.artistId = artistId;
        this.duration = duration;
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

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Titles compare ignoring case, so "abc" and "ABD" sort as A-Z reads.
     */
    @Override
    public int compareTo(Song other) {
        int result = sortBy == 1 ? Long.compare(dateAdded, other.dateAdded)
                : title.compareToIgnoreCase(other.title);
        return sortOrder == 1 ? -result : result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Song && ((Song) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
