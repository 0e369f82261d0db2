package com.gallatra.musicplayer.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.gallatra.musicplayer.model.Folder;
import com.gallatra.musicplayer.model.Video;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads and changes the MediaStore's videos: all of them, those under a folder, the folders with
 * their counts, the watch history, and a video's rename and delete. A video's title is its file
 * name (DISPLAY_NAME), extension included.
 */
public class VideoDao {

    private static final String[] PROJECTION = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.RESOLUTION
    };

    /** The most videos the history keeps. */
    private static final int HISTORY_SIZE = 20;

    /** Every video, newest first. */
    public static List<Video> getAllVideos(Context context) {
        return query(context, null, null);
    }

    /**
     * The videos whose path starts with the folder, subfolders included; the folder screen keeps
     * the ones directly in it.
     */
    public static List<Video> getVideosInFolder(Context context, String folderPath) {
        return query(context, MediaStore.Video.Media.DATA + " LIKE ?", new String[]{folderPath + "/%"});
    }

    /** The folders that directly hold videos, by path, each with its number of videos. */
    public static List<Folder> getVideoFolders(Context context) {
        Map<String, Integer> counts = new TreeMap<>();
        for (Video video : getAllVideos(context)) {
            String folderPath = video.getPath().substring(0, video.getPath().lastIndexOf("/"));
            Integer count = counts.get(folderPath);
            counts.put(folderPath, count == null ? 1 : count + 1);
        }
        List<Folder> folders = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            String path = entry.getKey();
            Folder folder = new Folder();
            folder.setId(folders.size() + 1);
            folder.setPath(path);
            folder.setName(path.substring(path.lastIndexOf("/") + 1));
            folder.setParentDir(path.substring(0, Math.max(path.lastIndexOf("/"), 0)));
            folder.setNumOfSongs(entry.getValue());
            folders.add(folder);
        }
        return folders;
    }

    /**
     * The videos of pref_list_history_video ("id,id,...," most recent first), in that order, at
     * most 20; ids no longer in the MediaStore are skipped.
     */
    public static List<Video> getHistoryVideos(Context context) {
        List<Video> history = new ArrayList<>();
        String list = PreferenceUtils.getPreferences(context).getString(PrefKeys.LIST_HISTORY_VIDEO_KEY, "");
        List<String> ids = new ArrayList<>();
        for (String id : list.split(",")) {
            if (!id.isEmpty() && ids.size() < HISTORY_SIZE) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            return history;
        }
        String[] marks = new String[ids.size()];
        Arrays.fill(marks, "?");
        Map<Long, Video> byId = new HashMap<>();
        for (Video video : query(context, MediaStore.Video.Media._ID + " IN (" + TextUtils.join(",", marks) + ")",
                ids.toArray(new String[0]))) {
            byId.put(video.getId(), video);
        }
        for (String id : ids) {
            Video video = byId.get(Long.valueOf(id));
            if (video != null) {
                history.add(video);
            }
        }
        return history;
    }

    /** Writes a renamed video's title and path into its row; returns the rows changed. */
    public static int updateVideo(Context context, String title, String path, long id) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Video.Media.TITLE, title.contains(".") ? title.substring(0, title.lastIndexOf(".")) : title);
        values.put(MediaStore.Video.Media.DATA, path);
        return context.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Video.Media._ID + "=?", new String[]{String.valueOf(id)});
    }

    /** Deletes the video's row (the callers delete the file); returns the rows deleted. */
    public static int deleteVideo(Context context, long id) {
        return context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media._ID + "=?", new String[]{String.valueOf(id)});
    }

    private static List<Video> query(Context context, String selection, String[] selectionArgs) {
        List<Video> videos = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, selection, selectionArgs, MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return videos;
        }
        while (cursor.moveToNext()) {
            String path = cursor.getString(2);
            if (TextUtils.isEmpty(path)) {
                continue;
            }
            String title = cursor.getString(1);
            if (TextUtils.isEmpty(title)) {
                title = path.substring(path.lastIndexOf("/") + 1);
            }
            String resolution = cursor.getString(4);
            videos.add(new Video(cursor.getLong(0), title, path, cursor.getLong(3),
                    TextUtils.isEmpty(resolution) ? null : resolution));
        }
        cursor.close();
        return videos;
    }
}
