/*
 * Reads audio tracks, albums, artists and playlists from the Android MediaStore, turns the rows
 * into Song, Album, Artist and PlayList objects, and writes playlist changes back through the
 * ContentResolver. Song lists come from several sources: the whole library, an album, an artist, a
 * folder path, a playlist, and the favourite and history id lists kept in preferences. Each source
 * runs a cursor loop that drops rows with no file path and fills in a missing title or artist.
 * restoreLastPlayback picks one of these sources from saved preferences and loads it into the
 * shared static PlaybackState. addToQueue, playNext and the two shuffle methods edit that same
 * queue, its shuffleOrder and currentIndex, then ask MainActivity to refresh. querySongs and
 * searchSongsByPath also load Song.sortBy and Song.sortOrder from preferences just before sorting,
 * so those static fields change as a side effect of each call.
 */
package com.gallatra.musicplayer.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.Playlists;
import android.text.TextUtils;
import android.widget.Toast;

import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.playback.PlaybackController;
import com.gallatra.musicplayer.model.Album;
import com.gallatra.musicplayer.model.Artist;
import com.gallatra.musicplayer.model.PlayList;
import com.gallatra.musicplayer.model.Song;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import vidon.me.cjovv.R;

public class MediaLibrary {

    /**
     * Filled only by getAlbums, keyed by artist name. Albums are read in ascending name order and
     * later puts overwrite earlier ones, so each artist maps to the id of its last album by name.
     * This class never removes entries, so artists whose albums have gone stay in the map.
     */
    public static HashMap<String, Long> artistAlbumIds = new HashMap<>();

    /**
     * Returns null when context is null, id is 0, no row matches, or the matching row has an empty
     * file path. Otherwise it returns one Song, with the same "Song Unknown" and "Unknown"
     * defaults that querySongs applies.
     */
    public static Song getSongById(Context context, long id) {
        Song s = null;
        if (context != null && id != 0) {
            String[] projections = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ARTIST_ID,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATE_ADDED
            };
            // The id is a long, so appending it builds a plain numeric comparison such as "_id=42"
            // and no selection arguments are needed.
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projections,
                    MediaStore.Audio.Media._ID + "=" + id, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                long songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                long artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
                if (!TextUtils.isEmpty(path)) {
                    if (TextUtils.isEmpty(title)) {
                        title = "Song Unknown";
                    }
                    if (TextUtils.isEmpty(artist)) {
                        artist = "Unknown";
                    }
                    s = new Song(songId, title, album, artist, path, albumId, artistId, duration, dateAdded);
                }
            }
            // The cursor is closed whether or not a row was read, including when moveToFirst finds
            // nothing.
            if (cursor != null) {
                cursor.close();
            }
        }
        return s;
    }

    /**
     * Returns true only when a saved source exists and yields at least one song. In that case the
     * songs are appended to PlaybackState.songs, playback is marked stopped, and currentIndex and
     * currentSongId are set so that they name the same song.
     */
    public static boolean restoreLastPlayback(Context context) {
        boolean needUpdate = false;
        if (context != null) {
            SharedPreferences preferences = PreferenceUtils.getPreferences(context);
            long lastSongListId = preferences.getLong("song_list_id", 0);
            int lastPlayback = preferences.getInt("song_type", 0);
            AppLogger.logDebug(lastSongListId + " - " + lastPlayback);
            // A stored list id or type of 0, which is also the default, is treated as nothing
            // saved, and PlaybackState is left untouched.
            if (lastSongListId != 0 && lastPlayback != 0) {
                // These two fields are set before the list is loaded, so they change even when the
                // source later turns out to be empty and the method returns false.
                PlaybackState.currentListId = lastSongListId;
                PlaybackState.sourceType = lastPlayback;
                long lastSongId = preferences.getLong("song_id", 0);
                int lastIndexPlay = preferences.getInt("song_pos", -1);
                List<Song> listSongRestore;
                // Type 3 loads a playlist by id, 1 favourites, 2 history, 5 an album id, 4 an
                // artist id and 8 the folder saved under "path_folder". Any other non-zero type
                // reloads the whole library.
                switch (lastPlayback) {
                    case 3:
                        listSongRestore = getPlaylistSongs(context, lastSongListId);
                        break;
                    case 1:
                        listSongRestore = getFavoriteSongs(context);
                        break;
                    case 2:
                        listSongRestore = getHistorySongs(context);
                        break;
                    case 5:
                        listSongRestore = querySongs(context, android.provider.MediaStore.Audio.Media.ALBUM_ID + " = " + lastSongListId);
                        break;
                    case 4:
                        listSongRestore = querySongs(context, android.provider.MediaStore.Audio.Media.ARTIST_ID + " = " + lastSongListId);
                        break;
                    case 8:
                        // With no stored folder path, searchSongsByPath returns an empty list, so
                        // nothing is restored.
                        listSongRestore = searchSongsByPath(context,preferences.getString("path_folder",null));
                        break;
                    default:
                        listSongRestore = querySongs(context, null);
                        break;
                }
                // The null check is needed because getHistorySongs and getFavoriteSongs return
                // null when their preference string is empty.
                if (listSongRestore != null && !listSongRestore.isEmpty()) {
                    needUpdate = true;
                    PlaybackState.isStopped = true;
                    PlaybackState.songs.addAll(listSongRestore);
                    int songIndex = -1;
                    // The saved song is found by id rather than trusted by index, because the
                    // reloaded list can differ from the one saved if the library changed in
                    // between.
                    for (int i = 0; i < listSongRestore.size(); i++) {
                        if (lastSongId == listSongRestore.get(i).getId()) {
                            songIndex = i;
                            break;
                        }
                    }
                    if (songIndex != -1) {
                        PlaybackState.currentSongId = lastSongId;
                        // Example: the saved id is found at position 4. A saved index of 4
                        // restores position 4, but a saved index of 3 or -1 falls through to the
                        // restart branch.
                        if (lastIndexPlay >= 0 && lastIndexPlay < listSongRestore.size() && lastIndexPlay == songIndex) {
                            PlaybackState.currentIndex = lastIndexPlay;
                        } else {
                            // Any mismatch restarts at the first song, and currentSongId must
                            // then point at that song so that index and id agree.
                            PlaybackState.currentIndex = 0;
                            PlaybackState.currentSongId = listSongRestore.get(0).getId();
                        }
                    } else {
                        // The saved song is no longer in the list, so playback points at the first
                        // song instead.
                        PlaybackState.currentIndex = 0;
                        PlaybackState.currentSongId = listSongRestore.get(0).getId();
                    }
                }
            }
        }
        return needUpdate;
    }

    /**
     * History is stored as a comma-terminated id string such as "12,7,30,". The method returns
     * null when that string is empty. Otherwise it returns the songs in stored order, skipping ids
     * that no longer match a track, and trims the stored string to the configured maximum (default
     * 50).
     */
    public static List<Song> getHistorySongs(Context context) {
        List<Song> listSong = new ArrayList<>();
        if (context != null) {
            SharedPreferences preferences = PreferenceUtils.getPreferences(context);
            String listIdSongs = preferences.getString("pref_list_history", "");
            if ("".equals(listIdSongs)) {
                listSong = null;
            } else {
                int maxSongHistory = preferences.getInt("pref_num_of_song_history", 50);
                // Drops the trailing comma, so "12,7,30," becomes "12,7,30" for the SQL IN list.
                // This relies on every non-empty stored string ending with a comma.
                listIdSongs = listIdSongs.substring(0, listIdSongs.length() - 1);
                String querySelection = android.provider.MediaStore.Audio.Media._ID + " IN (" + listIdSongs + ")";
                // querySongs returns songs in the user's sort order, not history order, which is
                // why the loop below re-orders them by the ids.
                List<Song> songs = querySongs(context, querySelection);
                String[] ids = listIdSongs.split(",");
                // Example: with a maximum of 2 and ids "12,7,30", the stored string becomes
                // "12,7," and only 12 and 7 are returned. The query above has already run with all
                // three ids; the extra match is simply not used.
                if (ids.length > maxSongHistory) {
                    listIdSongs = "";
                    for (int i = 0; i < maxSongHistory; i++) {
                        listIdSongs += ids[i] + ",";
                    }
                    ids = listIdSongs.split(",");
                    preferences.edit().putString("pref_list_history", listIdSongs).apply();
                }
                // Each match is removed from songs so it cannot be matched twice. Long.parseLong
                // throws on any entry that is not a number.
                for (String id : ids) {
                    for (int i = 0; i < songs.size(); i++) {
                        if (songs.get(i).getId() == Long.parseLong(id)) {
                            listSong.add(songs.get(i));
                            songs.remove(i);
                            break;
                        }
                    }
                }
            }
        }
        return listSong;
    }

    /**
     * Returns an empty list for a null context and null when no favourites are stored. Otherwise
     * it returns the matching songs in querySongs' sort order, not in stored order.
     */
    public static List<Song> getFavoriteSongs(Context context) {
        List<Song> listSong = null;
        if (context == null) {
            listSong = new ArrayList<>();
        } else {
            SharedPreferences preferences = PreferenceUtils.getPreferences(context);
            String listIdSongs = preferences.getString("pref_list_favorites", "");
            if (!"".equals(listIdSongs)) {
                // Strips the trailing comma from the stored "id,id," string so it forms a valid IN
                // list.
                listIdSongs = listIdSongs.substring(0, listIdSongs.length() - 1);
                String querySelection = android.provider.MediaStore.Audio.Media._ID + " IN (" + listIdSongs + ")";
                listSong = querySongs(context, querySelection);
            }
        }
        return listSong;
    }


    /**
     * querySelection is a raw SQL where clause handed to MediaStore, and null selects all audio.
     * Rows with an empty path are dropped and missing titles and artists get defaults. Only when
     * the selection is null are the per-folder song counts in the folder preferences recomputed.
     * The result is sorted by Song's own ordering using the sortBy and sortOrder values read from
     * preferences.
     */
    public static List<Song> querySongs(Context context, String querySelection) {
        String[] projections = {
                android.provider.MediaStore.Audio.Media._ID,
                android.provider.MediaStore.Audio.Media.TITLE,
                android.provider.MediaStore.Audio.Media.ALBUM,
                android.provider.MediaStore.Audio.Media.ARTIST,
                android.provider.MediaStore.Audio.Media.DATA,
                android.provider.MediaStore.Audio.Media.ALBUM_ID,
                android.provider.MediaStore.Audio.Media.ARTIST_ID,
                android.provider.MediaStore.Audio.Media.DURATION,
                android.provider.MediaStore.Audio.Media.DATE_ADDED
        };
        List<Song> listSongs = new ArrayList<>();
        if (context != null) {
            // Rows arrive newest first. Collections.sort is stable, so songs that compare equal
            // under the user's sort keep this newest-first order.
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projections, querySelection, null,
                    android.provider.MediaStore.Audio.Media.DATE_ADDED + " DESC");
            // Song count per folder, rebuilt only when the whole library is loaded
            HashMap<String, Integer> map = new HashMap<>();
            SharedPreferences preferences = PreferenceUtils.getFolderPreferences(context);
            // Every folder already in the folder preferences is put in the map at 0, so its old
            // stored count is never carried over into the new totals.
            if (querySelection == null) {
                Map<String, ?> prefsMap = preferences.getAll();
                for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                    map.put(entry.getKey(), 0);
                }
            }
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID));
                    String title = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
                    String album = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM));
                    String artist = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));
                    String path = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));
                    long albumId = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM_ID));
                    long artistId = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST_ID));
                    long duration = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION));
                    long dateAdded = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATE_ADDED));
                    if (!TextUtils.isEmpty(path)) {
                        if (TextUtils.isEmpty(title)) {
                            title = "Song Unknown";
                        }
                        if (TextUtils.isEmpty(artist)) {
                            artist = "Unknown";
                        }
                        listSongs.add(new Song(id, title, album, artist, path, albumId, artistId, duration, dateAdded));
                        if (querySelection == null) {
                            // The folder is the path up to its last slash, for example
                            // "/sdcard/Music/a.mp3" counts toward "/sdcard/Music".
                            String folder = path.substring(0, path.lastIndexOf("/"));
                            if (map.containsKey(folder)) {
                                map.put(folder, map.get(folder) + 1);
                            } else {
                                map.put(folder, 1);
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            if (querySelection == null) {
                SharedPreferences.Editor editor = preferences.edit();
                // The folder preferences are cleared and rewritten in full, by one apply after the
                // loop. Only folders with a count above zero are stored, so the seeded zero entries
                // vanish.
                editor.clear();
                Iterator<Map.Entry<String, Integer>> it = map.entrySet().iterator();
                Map.Entry<String, Integer> entry;
                while (it.hasNext()) {
                    entry = it.next();
                    int value = entry.getValue();
                    if (value > 0) {
                        editor.putInt(entry.getKey(), value);
                    }
                }
                editor.apply();
            }
            // The variable is reused to switch from the folder preferences to the main
            // preferences, where the sort settings live.
            preferences = PreferenceUtils.getPreferences(context);
            Song.sortBy = preferences.getInt("pref_sort_by", 0);
            Song.sortOrder = preferences.getInt("pref_sort_order", 0);
            Collections.sort(listSongs);
        }
        return listSongs;
    }

    /**
     * Returns songs whose file path contains the given text anywhere, because the LIKE pattern has
     * % on both sides. So "/Music" also matches "/Music2/x.mp3" and every subfolder, and a % or _
     * inside the path acts as a wildcard. A null context or an empty path gives an empty list. The
     * result is sorted like querySongs, but folder counts are not touched.
     */
    public static List<Song> searchSongsByPath(Context context, String path) {
        String[] projections = {
                android.provider.MediaStore.Audio.Media._ID,
                android.provider.MediaStore.Audio.Media.TITLE,
                android.provider.MediaStore.Audio.Media.ALBUM,
                android.provider.MediaStore.Audio.Media.ARTIST,
                android.provider.MediaStore.Audio.Media.DATA,
                android.provider.MediaStore.Audio.Media.ALBUM_ID,
                android.provider.MediaStore.Audio.Media.ARTIST_ID,
                android.provider.MediaStore.Audio.Media.DURATION,
                android.provider.MediaStore.Audio.Media.DATE_ADDED
        };
        List<Song> listSongs = new ArrayList<>();
        if (context != null && !TextUtils.isEmpty(path)) {
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projections, android.provider.MediaStore.Audio.Media.DATA + " LIKE ?",
                    new String[] { "%" + path + "%" },
                    android.provider.MediaStore.Audio.Media.DATE_ADDED);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID));
                    String title = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.TITLE));
                    String album = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM));
                    String artist = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST));
                    String songPath = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA));
                    long albumId = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ALBUM_ID));
                    long artistId = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.ARTIST_ID));
                    long duration = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DURATION));
                    long dateAdded = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATE_ADDED));
                    if (!TextUtils.isEmpty(songPath)) {
                        if (TextUtils.isEmpty(title)) {
                            title = "Song Unknown";
                        }
                        if (TextUtils.isEmpty(artist)) {
                            artist = "Unknown";
                        }
                        listSongs.add(new Song(id, title, album, artist, songPath, albumId, artistId, duration, dateAdded));
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            SharedPreferences preferences = PreferenceUtils.getPreferences(context);
            Song.sortBy = preferences.getInt("pref_sort_by", 0);
            Song.sortOrder = preferences.getInt("pref_sort_order", 0);
            Collections.sort(listSongs);
        }
        return listSongs;
    }

    /**
     * Returns the number of playlist rows deleted, or 0 when context is null. The id goes in as a
     * selection argument.
     */
    public static int deletePlaylist(Context context, long id) {
        int count = 0;
        if (context != null) {
            String where = android.provider.MediaStore.Audio.Playlists._ID + "=?";
            String[] whereVal = {String.valueOf(id)};
            count = context.getContentResolver().delete(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, where, whereVal);
        }
        return count;
    }

    /**
     * Returns the number of playlist rows updated, or 0 when context is null. The new name is not
     * checked against existing names, so two playlists can end up sharing a name, which matters
     * for the name lookups in addSongToPlaylist.
     */
    public static int renamePlaylist(Context context, long id, String newName) {
        int count = 0;
        if (context != null) {
            String where = android.provider.MediaStore.Audio.Playlists._ID + "=?";
            String[] whereVal = {String.valueOf(id)};
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(android.provider.MediaStore.Audio.Playlists.NAME, newName);
            count = contentResolver.update(android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, contentValues, where, whereVal);
        }
        return count;
    }

    /**
     * Builds one PlayList per playlist row, newest first. Each playlist's song count comes from a
     * separate count query on its members URI.
     */
    public static List<PlayList> getPlaylists(Context context) {
        List<PlayList> listPlayList = new ArrayList<>();
        if (context != null) {
            String[] projections = {
                    android.provider.MediaStore.Audio.Playlists._ID,
                    android.provider.MediaStore.Audio.Playlists.NAME,
                    android.provider.MediaStore.Audio.Playlists.DATE_ADDED
            };
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(
                    android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projections,
                    null, null, android.provider.MediaStore.Audio.Playlists.DATE_ADDED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                int columnIdId = cursor.getColumnIndex(android.provider.MediaStore.Audio.Playlists._ID),
                        columnIdName = cursor.getColumnIndex(android.provider.MediaStore.Audio.Playlists.NAME),
                        columnIdDateAdded = cursor.getColumnIndex(android.provider.MediaStore.Audio.Playlists.DATE_ADDED);
                do {
                    long id = cursor.getLong(columnIdId);
                    String name = cursor.getString(columnIdName);
                    if (TextUtils.isEmpty(name)) {
                        name = "Unknown";
                    }
                    long timeCreate = cursor.getLong(columnIdDateAdded);
                    // Get numofsongs
                    String[] NUMOFSONGS_PROJ = {"count(*)"};
                    // A count(*) projection returns one row holding the member total. If that
                    // query yields no row, the count stays 0.
                    Cursor numofsongsCursor = contentResolver.query(Playlists.Members.getContentUri("external", id), NUMOFSONGS_PROJ, null, null, null);
                    int numOfSongs = 0;
                    if (numofsongsCursor != null && numofsongsCursor.moveToFirst()) {
                        numOfSongs = numofsongsCursor.getInt(0);
                        numofsongsCursor.close();
                    }
                    PlayList pl = new PlayList(id, name, numOfSongs, timeCreate);
                    listPlayList.add(pl);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return listPlayList;
    }

    /**
     * Returns a playlist's members, most recently added first, with no further sort. A null
     * context or an id of 0 or less gives an empty list. AUDIO_ID is read as the song id, so these
     * ids match the Media._ID values used by the other queries and by the queue.
     */
    public static List<Song> getPlaylistSongs(Context context, long id) {
        List<Song> listSongs;
        if (context != null && id > 0) {
            listSongs = new ArrayList<>();
            String[] projections = {
                    Playlists.Members.AUDIO_ID,
                    Playlists.Members.TITLE,
                    Playlists.Members.ALBUM,
                    Playlists.Members.ARTIST,
                    Playlists.Members.DATA,
                    Playlists.Members.ALBUM_ID,
                    Playlists.Members.ARTIST_ID,
                    Playlists.Members.DURATION,
                    Playlists.Members.DATE_ADDED
            };
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(
                    Playlists.Members.getContentUri("external", id), projections, null, null,
                    Playlists.Members.DATE_ADDED + " DESC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long songId = cursor.getLong(cursor.getColumnIndex(Playlists.Members.AUDIO_ID));
                    String title = cursor.getString(cursor.getColumnIndex(Playlists.Members.TITLE));
                    String album = cursor.getString(cursor.getColumnIndex(Playlists.Members.ALBUM));
                    String artist = cursor.getString(cursor.getColumnIndex(Playlists.Members.ARTIST));
                    String path = cursor.getString(cursor.getColumnIndex(Playlists.Members.DATA));
                    long albumId = cursor.getLong(cursor.getColumnIndex(Playlists.Members.ALBUM_ID));
                    long artistId = cursor.getLong(cursor.getColumnIndex(Playlists.Members.ARTIST_ID));
                    long duration = cursor.getLong(cursor.getColumnIndex(Playlists.Members.DURATION));
                    long dateAdded = cursor.getLong(cursor.getColumnIndex(Playlists.Members.DATE_ADDED));
                    if (!TextUtils.isEmpty(path)) {
                        if (TextUtils.isEmpty(title)) {
                            title = "Song Unknown";
                        }
                        if (TextUtils.isEmpty(artist)) {
                            artist = "Unknown";
                        }
                        listSongs.add(new Song(songId, title, album, artist, path, albumId, artistId, duration, dateAdded));
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } else {
            listSongs = new ArrayList<>();
        }
        return listSongs;
    }

    /**
     * Lists albums in ascending name order, with "Unknown" for a missing name or artist. The art
     * path may be null. As a side effect it fills artistAlbumIds.
     */
    public static List<Album> getAlbums(Context context) {
        List<Album> listAlbums = new ArrayList<>();
        if (context != null) {
            String[] projections = {
                    android.provider.MediaStore.Audio.Albums._ID,
                    android.provider.MediaStore.Audio.Albums.ALBUM,
                    android.provider.MediaStore.Audio.Albums.ARTIST,
                    android.provider.MediaStore.Audio.Albums.ALBUM_ART,
                    android.provider.MediaStore.Audio.Albums.NUMBER_OF_SONGS
            };
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(Albums.EXTERNAL_CONTENT_URI, projections,
                    null, null, android.provider.MediaStore.Audio.Albums.ALBUM + " ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(Albums._ID));
                    String name = cursor.getString(cursor.getColumnIndex(Albums.ALBUM));
                    if (TextUtils.isEmpty(name)) {
                        name = "Unknown";
                    }
                    String artist = cursor.getString(cursor.getColumnIndex(Albums.ARTIST));
                    if (TextUtils.isEmpty(artist)) {
                        artist = "Unknown";
                    }
                    String art = cursor.getString(cursor.getColumnIndex(Albums.ALBUM_ART));
                    int numOfSong = cursor.getInt(cursor.getColumnIndex(Albums.NUMBER_OF_SONGS));
                    Album album = new Album(id, name, artist, art, numOfSong, 0);
                    listAlbums.add(album);
                    // The key is the artist name after the "Unknown" substitution, so every album
                    // without an artist shares one entry.
                    artistAlbumIds.put(artist, id);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return listAlbums;
    }

    /**
     * Lists artists in ascending name order, using MediaStore's track count as the count and
     * "Unknown" for an empty name.
     */
    public static List<Artist> getArtists(Context context) {
        List<Artist> listArtists = new ArrayList<>();
        if (context != null) {
            String[] projections = {
                    Artists._ID,
                    Artists.ARTIST,
                    Artists.NUMBER_OF_TRACKS
            };
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(Artists.EXTERNAL_CONTENT_URI, projections,
                    null, null, android.provider.MediaStore.Audio.Artists.ARTIST + " ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(Artists._ID));
                    String name = cursor.getString(cursor.getColumnIndex(Artists.ARTIST));
                    if (TextUtils.isEmpty(name)) {
                        name = "Unknown";
                    }
                    int resultCount = cursor.getInt(cursor.getColumnIndex(Artists.NUMBER_OF_TRACKS));
                    Artist artist = new Artist(id, name, resultCount, 0);
                    listArtists.add(artist);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return listArtists;
    }

    /**
     * Opens the album-art content URI for the album and decodes it at full size, since the options
     * are left at their defaults. It returns null for a null context, when no descriptor is
     * returned, or when opening or decoding throws any Exception or Error, such as
     * OutOfMemoryError on a large image.
     */
    public static Bitmap getAlbumArt(Context context, long albumId) {
        Bitmap bitmap = null;
        if (context != null) {
            Options bitmapOptions = new Options();
            try {
                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
                ParcelFileDescriptor pfd = null;
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null) {
                    FileDescriptor fd = pfd.getFileDescriptor();
                    bitmap = BitmapFactory.decodeFileDescriptor(fd, null, bitmapOptions);
                    pfd.close();
                }
            } catch (Error ee) {

            } catch (Exception e) {

            }
        }
        return bitmap;
    }

    /**
     * Builds the same album-art URI that getAlbumArt opens, without any I/O, so it says nothing
     * about whether art exists for that album.
     */
    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    /**
     * Finds a playlist by case-insensitive name, creating it if it is absent, then adds the song
     * unless it is already a member. Each outcome shows a toast. A songId of 0 only shows the
     * "song not exist" toast. The context is used directly here, so it must not be null.
     */
    public static void addSongToPlaylist(Context context, String namePlaylist, long songId) {
        if (songId == 0) {
            ToastUtils.showToast(context, R.string.song_not_exist, Toast.LENGTH_LONG);
        } else {
            String[] projections = {
                    android.provider.MediaStore.Audio.Playlists._ID,
                    android.provider.MediaStore.Audio.Playlists.NAME
            };
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(
                    android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projections,
                    null, null, null);
            long playlistId = 0;
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Playlists.NAME));
                    // The comparison ignores case, so "Rock" and "rock" name the same playlist,
                    // and the first matching row wins.
                    if (name.equalsIgnoreCase(namePlaylist)) {
                        playlistId = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Playlists._ID));
                        break;
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            if (playlistId == 0) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Playlists.NAME, namePlaylist);
                // DATE_MODIFIED is written in seconds since the epoch, the unit MediaStore uses
                // for its timestamps.
                values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
                contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
                // The URI returned by insert is not used. The new playlist's id is found again by
                // name, which returns 0 if no row matches.
                playlistId = getPlaylistIdByName(context, namePlaylist);
            }
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            if (uri != null) {
                // Membership is checked by AUDIO_ID, so the same song is never added twice to one
                // playlist.
                Cursor memberCursor = contentResolver.query(uri, null,
                        MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{String.valueOf(songId)}, null);
                if (memberCursor != null && memberCursor.getCount() > 0) {
                    memberCursor.moveToFirst();
                    ToastUtils.showToast(context, R.string.song_available_in_playlist, Toast.LENGTH_SHORT);
                } else {
                    String[] PLAYLISTCOUNT_PROJ = {"count(*)"};
                    int numOfSongs = 0;
                    Cursor playlistCount = contentResolver.query(uri, PLAYLISTCOUNT_PROJ, null, null, null);
                    if (playlistCount != null && playlistCount.moveToFirst()) {
                        numOfSongs = playlistCount.getInt(0);
                        playlistCount.close();
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, numOfSongs + songId);
                        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
                        contentResolver.insert(uri, values);
                        ToastUtils.showToast(context, context.getString(R.string.add_to_playlist_success) + " " + namePlaylist + " " +
                                context.getString(R.string.success), Toast.LENGTH_SHORT);
                    } else {
                        // When the count query yields no row, nothing is inserted and only the
                        // failure toast is shown.
                        ToastUtils.showToast(context, R.string.add_to_playlist_failed, Toast.LENGTH_SHORT);
                    }
                }
                if (memberCursor != null) {
                    memberCursor.close();
                }
            }
        }
    }

    /**
     * Returns the id of the first playlist whose name matches, ignoring case, or 0 when none
     * matches or context is null.
     */
    private static long getPlaylistIdByName(Context context, String namePlaylist) {
        long playlistId = 0;
        if (context != null) {
            String[] projections = {
                    android.provider.MediaStore.Audio.Playlists._ID,
                    android.provider.MediaStore.Audio.Playlists.NAME
            };
            Cursor cursor = context.getContentResolver().query(
                    android.provider.MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projections,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex(android.provider.MediaStore.Audio.Playlists.NAME));
                    if (name.equalsIgnoreCase(namePlaylist)) {
                        playlistId = cursor.getLong(cursor.getColumnIndex(android.provider.MediaStore.Audio.Playlists._ID));
                        break;
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return playlistId;
    }

    /**
     * Deletes every member row of the playlist but keeps the playlist itself. Does nothing when
     * context is null or the id is 0.
     */
    public static void clearPlaylist(Context context, long idPlaylist) {
        if (context != null && idPlaylist != 0) {
            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", idPlaylist);
            contentResolver.delete(uri, null, null);
        }
    }

    /**
     * Appends each song whose id is not already queued, and appends its new position to
     * shuffleOrder so shuffle reaches it after the existing entries. A duplicate within listSongs
     * is skipped too, because its first copy is already in the queue by the time the second is
     * checked. The Activity must be a MainActivity, since it is cast for the refresh.
     */
    public static void addToQueue(Activity context, List<Song> listSongs) {
        boolean isAdded = false;
        for (Song song : listSongs) {
            boolean isAddToList = true;
            for (Song s : PlaybackState.songs) {
                if (s.getId() == song.getId()) {
                    isAddToList = false;
                    break;
                }
            }
            if (!isAddToList) {
                continue;
            }
            isAdded = true;
            PlaybackState.songs.add(song);
            PlaybackState.shuffleOrder.add(PlaybackState.songs.size() - 1);
        }
        // One toast sums up the call: the "added" toast if at least one song was new, otherwise
        // the "already in queue" toast.
        if (isAdded) {
            ((MainActivity) context).refreshPanel();
            ToastUtils.showToast(context, R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToast(context, R.string.msg_songs_in_queue, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Moves each given song to just after the current one, except the song whose id equals
     * currentSongId. Each song is placed at currentIndex + 1, so when several songs are given,
     * the last one processed ends up first after the current song.
     */
    public static void playNext(Activity context, List<Song> listSongs) {
        for (Song song : listSongs) {
            // The song that is playing now is never moved.
            if (song.getId() == PlaybackState.currentSongId) {
                continue;
            }
            for (int i = 0; i < PlaybackState.songs.size(); i++) {
                if (PlaybackState.songs.get(i).getId() == song.getId()) {
                    // Removing an entry before the current song shifts that song down by one, so
                    // the index follows it. Example: with currentIndex 5 and the song found at 2,
                    // the entry is removed and currentIndex becomes 4.
                    if (i < PlaybackState.currentIndex) {
                        --PlaybackState.currentIndex;
                    }
                    PlaybackState.shuffleOrder.remove(Integer.valueOf(PlaybackState.songs.size() - 1));
                    PlaybackState.songs.remove(i);
                }
            }
            // The song goes straight after the current one, whether or not it was in the queue
            // before.
            PlaybackState.songs.add(PlaybackState.currentIndex + 1, song);
            // shuffleOrder holds positions into songs, so every position after the insertion point
            // moves up by one. The new slot is then put at the front of the shuffle order.
            // Example: with currentIndex 3, entries 4 and 7 become 5 and 8, and 4 is added at the
            // front.
            for (int i = 0; i < PlaybackState.shuffleOrder.size(); i++) {
                Integer value = PlaybackState.shuffleOrder.get(i);
                if (value > PlaybackState.currentIndex) {
                    PlaybackState.shuffleOrder.set(i, value + 1);
                }
            }
            PlaybackState.shuffleOrder.add(0, PlaybackState.currentIndex + 1);
        }
        ((MainActivity) context).refreshPanel();
        // The toast and refresh above run even when every given song was skipped as the current
        // song.
        ToastUtils.showToast(context, R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    /**
     * Replaces the queue with the given songs and turns shuffle on, both in memory and in
     * preferences. The old shuffle order is kept only when playlistId equals currentListId.
     */
    public static void shuffleAndPlay(Activity context, List<Song> listSongs, long playlistId, int typePlayback) {
        // The source type is recorded before playback starts, so PlaybackController sees the new
        // source.
        PlaybackState.sourceType = typePlayback;
        PlaybackState.shuffleEnabled = true;
        // The shuffle flag is saved as well as set in memory, so the setting persists.
        PreferenceUtils.getPreferences(context).edit().putBoolean("pref_shuffle", true).apply();
        PlaybackState.songs.clear();
        PlaybackState.songs.addAll(listSongs);
        // currentListId is compared before startPlayback is called with the new id, so this
        // compares the previous list with the new one.
        if (PlaybackState.currentListId != playlistId) {
            PlaybackState.shuffleOrder.clear();
        }
        PlaybackController.startPlayback(context, playlistId);
        // The queue page lists PlaybackState.songs itself: it must hear of the new queue.
        ((MainActivity) context).refreshPanel();
        ((MainActivity) context).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Works like shuffleAndPlay, but also stores the folder path in PlaybackState.currentPath and
     * starts playback through startFolderPlayback with that path. The old shuffle order is kept
     * only when playlistId equals currentListId, and the panel is then refreshed and expanded.
     */
    public static void shuffleAndPlayWithSource(Activity context, List<Song> listSongs, long playlistId, int typePlayback, String source) {
        PlaybackState.currentPath = source;
        PlaybackState.sourceType = typePlayback;
        PlaybackState.shuffleEnabled = true;
        PreferenceUtils.getPreferences(context).edit().putBoolean("pref_shuffle", true).apply();
        PlaybackState.songs.clear();
        PlaybackState.songs.addAll(listSongs);
        if (PlaybackState.currentListId != playlistId) {
            PlaybackState.shuffleOrder.clear();
        }
        // currentPath, sourceType and the queue are all set before this call, so folder playback
        // starts from the new queue.
        PlaybackController.startFolderPlayback(context, playlistId, source);
        ((MainActivity) context).refreshPanel();
        ((MainActivity) context).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }
}
