package com.gallatra.musicplayer.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a bitmap as an album's art in the MediaStore: the image goes to a file in the app's files
 * folder, and the album's albumart row is replaced by one pointing at it.
 */
public class AlbumArtSaver {

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /** True when the art was written and its row inserted. */
    public static boolean save(Context context, Bitmap bitmap, long albumId) {
        if (bitmap == null) {
            return false;
        }
        // The old row goes first: a provider may delete the file a removed row names.
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(ALBUM_ART_URI, "album_id=?", new String[]{String.valueOf(albumId)});
        File file = new File(context.getFilesDir(), "albumart_" + albumId + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("album_id", albumId);
        values.put("_data", file.getAbsolutePath());
        return resolver.insert(ALBUM_ART_URI, values) != null;
    }
}
