// Stand-in for the device's MediaStore (the "media" content provider), which Robolectric lacks.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The MediaStore's tables on SQLite: audio and video rows (one files table, as the device keeps
 * them), albums and artists derived from the audio rows, playlists and their members (joined
 * with their audio rows), and album art files keyed by album id.
 */
public class MediaStoreProvider extends ContentProvider {

    // URI kinds; a kind's URI with an id appended has the code 2 * kind + 1.
    private static final int AUDIO = 0, VIDEO = 1, MEMBERS = 6, ALBUM_ART = 7;
    private static final String[] PATHS = {"audio/media", "video/media", "file", "audio/albums",
            "audio/artists", "audio/playlists", "audio/playlists/#/members", "audio/albumart",
            "images/thumbnails"};
    private static final String[] READ = {"files", "files", "files", "albums", "artists",
            "playlists", "members", "album_art", "thumbnails"};
    private static final String[] WRITE = {"files", "files", "files", null, null,
            "playlists", "playlist_members", "album_art", null};
    private static final String[] FILTER = {
            MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO,
            MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
            null, null, null, null, "playlist_id=?", null, null};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < PATHS.length; i++) {
            // Any volume name in the first path segment reaches the same tables here, whereas the
            // device's media provider keeps its internal and external volumes in separate
            // databases.
            MATCHER.addURI("media", "*/" + PATHS[i], 2 * i);
            MATCHER.addURI("media", "*/" + PATHS[i] + "/#", 2 * i + 1);
        }
    }

    private static final String[] SCHEMA = {
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " _display_name TEXT, _size INTEGER, mime_type TEXT, media_type INTEGER,"
                    + " title TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
                    + " duration INTEGER, artist TEXT, album TEXT, album_id INTEGER,"
                    + " artist_id INTEGER, track INTEGER, year INTEGER, is_music INTEGER,"
                    + " is_ringtone INTEGER, is_alarm INTEGER, is_notification INTEGER,"
                    + " is_podcast INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                    + " resolution TEXT, width INTEGER, height INTEGER)",
            "CREATE TABLE artist_keys (_id INTEGER PRIMARY KEY, artist TEXT UNIQUE)",
            "CREATE TABLE album_keys (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT,"
                    + " UNIQUE (album, artist))",
            "CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)",
            // Image thumbnails, which Glide asks for before it opens a media URI: none here.
            "CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER, kind INTEGER)",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                    + " date_added INTEGER, date_modified INTEGER)",
            "CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)",
            "CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist, artist_id,"
                    + " count(*) AS numsongs, album_art._data AS album_art"
                    + " FROM files LEFT JOIN album_art USING (album_id)"
                    + " WHERE media_type = 2 GROUP BY album_id",
            "CREATE VIEW artists AS SELECT artist_id AS _id, artist_id, artist,"
                    + " count(DISTINCT album_id) AS number_of_albums, count(*) AS number_of_tracks"
                    + " FROM files WHERE media_type = 2 GROUP BY artist_id",
            // The member's own _id comes first; the audio row's _id (then named "_id:1") is
            // audio_id.
            "CREATE VIEW members AS SELECT m._id AS _id, m.audio_id, m.playlist_id, m.play_order,"
                    + " f.* FROM playlist_members m JOIN files f ON f._id = m.audio_id",
            "CREATE TRIGGER files_cleanup AFTER DELETE ON files BEGIN"
                    + " DELETE FROM playlist_members WHERE audio_id = old._id; END",
            "CREATE TRIGGER playlists_cleanup AFTER DELETE ON playlists BEGIN"
                    + " DELETE FROM playlist_members WHERE playlist_id = old._id; END"
    };

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table, the where clause (the URI's own conditions and the caller's) and its arguments. */
    private static final class Target {
        final String table;
        final String where;
        final String[] args;

        Target(Uri uri, String selection, String[] selectionArgs, boolean write) {
            int code = MATCHER.match(uri);
            table = code < 0 ? null : (write ? WRITE : READ)[code / 2];
            if (table == null) {
                throw new UnsupportedOperationException("Unsupported URI: " + uri);
            }
            String fixed = FILTER[code / 2];
            List<String> fixedArgs = new ArrayList<>();
            if (code / 2 == MEMBERS) {
                fixedArgs.add(uri.getPathSegments().get(3));
            }
            if (code % 2 == 1) {
                fixed = DatabaseUtils.concatenateWhere(fixed, (code / 2 == ALBUM_ART ? "album_id" : "_id") + "=?");
                fixedArgs.add(uri.getLastPathSegment());
            }
            where = DatabaseUtils.concatenateWhere(fixed, selection);
            if (selectionArgs != null) {
                fixedArgs.addAll(Arrays.asList(selectionArgs));
            }
            args = fixedArgs.toArray(new String[0]);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = new Target(uri, selection, selectionArgs, false);
        Cursor cursor = helper.getReadableDatabase().query(t.table, projection, t.where, t.args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = MATCHER.match(uri);
        if (code < 0 || code % 2 == 1 || WRITE[code / 2] == null) {
            throw new UnsupportedOperationException("Unsupported URI for insert: " + uri);
        }
        int kind = code / 2;
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues v = new ContentValues(values);
        if (kind != MEMBERS && kind != ALBUM_ART && !v.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        if (kind == AUDIO || kind == VIDEO) {
            v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, kind == AUDIO
                    ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO : MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        }
        if (kind == AUDIO) {
            // Same artist, same artist id; same album name and artist, same album id.
            String artist = v.getAsString(MediaStore.Audio.Media.ARTIST);
            String album = v.getAsString(MediaStore.Audio.Media.ALBUM);
            artist = artist == null ? MediaStore.UNKNOWN_STRING : artist;
            album = album == null ? MediaStore.UNKNOWN_STRING : album;
            db.execSQL("INSERT OR IGNORE INTO artist_keys (artist) VALUES (?)", new Object[]{artist});
            db.execSQL("INSERT OR IGNORE INTO album_keys (album, artist) VALUES (?, ?)", new Object[]{album, artist});
            v.put(MediaStore.Audio.Media.ARTIST, artist);
            v.put(MediaStore.Audio.Media.ALBUM, album);
            v.put(MediaStore.Audio.Media.ARTIST_ID, DatabaseUtils.longForQuery(db,
                    "SELECT _id FROM artist_keys WHERE artist = ?", new String[]{artist}));
            v.put(MediaStore.Audio.Media.ALBUM_ID, DatabaseUtils.longForQuery(db,
                    "SELECT _id FROM album_keys WHERE album = ? AND artist = ?", new String[]{album, artist}));
        } else if (kind == MEMBERS) {
            v.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, Long.parseLong(uri.getPathSegments().get(3)));
        } else if (kind == ALBUM_ART && !v.containsKey(MediaStore.MediaColumns.DATA)) {
            File file = new File(getContext().getFilesDir(), "albumart_" + v.getAsLong("album_id"));
            v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        long id = db.insertWithOnConflict(WRITE[kind], null, v, SQLiteDatabase.CONFLICT_REPLACE);
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = new Target(uri, selection, selectionArgs, true);
        return changed(uri, helper.getWritableDatabase().update(t.table, values, t.where, t.args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = new Target(uri, selection, selectionArgs, true);
        return changed(uri, helper.getWritableDatabase().delete(t.table, t.where, t.args));
    }

    private int changed(Uri uri, int count) {
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /** Opens the file in the _data column of the URI's row: a song, a video or an album's art. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        try {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
            }
        } finally {
            cursor.close();
        }
        throw new FileNotFoundException("No file for " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, whereas the device's media provider reports a
        // MIME type for the media URIs it serves.
        return null;
    }
}
