// Stand-in for the device's MediaStore: its media scanner, which Robolectric lacks.
package mediastore;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallatra.ringdroid.AudioCutter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Indexes the audio and video files under a folder into the MediaStore, through a
 * ContentResolver, as the system's media scanner would: a song's title is its file name, its album
 * its folder and its artist the folder above; a video's bucket is its folder. Lengths are read
 * from WAV, MP3 and MP4 (M4A, 3GP) files; others have 0.
 */
public final class MediaScanner {

    private MediaScanner() {
    }

    /**
     * Indexes every audio and video file under the folder, subfolders included, in name order,
     * and returns how many it indexed. A file already indexed has its row updated.
     */
    public static int scan(ContentResolver resolver, File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return 0;
        }
        Arrays.sort(files);
        int count = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                count += scan(resolver, file);
                continue;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
            String mime = dot < 0 ? null : mimeType(extension);
            if (mime == null) {
                continue;
            }
            File dir = file.getAbsoluteFile().getParentFile();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, name.substring(0, dot));
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
            Uri uri;
            if (mime.startsWith("audio/")) {
                File above = dir.getParentFile();
                values.put(MediaStore.Audio.Media.ALBUM, dir.getName());
                values.put(MediaStore.Audio.Media.ARTIST, above == null ? MediaStore.UNKNOWN_STRING : above.getName());
                values.put(MediaStore.Audio.Media.DURATION, duration(file, extension));
                values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                values.put(MediaStore.Video.Media.DURATION, duration(file, extension));
                values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, dir.getName());
                values.put(MediaStore.Video.Media.BUCKET_ID, dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }
            String[] path = {file.getAbsolutePath()};
            if (resolver.update(uri, values, MediaStore.MediaColumns.DATA + "=?", path) == 0) {
                resolver.insert(uri, values);
            }
            count++;
        }
        return count;
    }

    /** The MIME type of a media file's extension, or null when it is neither audio nor video. */
    private static String mimeType(String extension) {
        switch (extension) {
            case "wav": return "audio/x-wav";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "m4a": return "audio/mp4";
            case "aac": return "audio/aac";
            case "flac": return "audio/flac";
            case "amr": return "audio/amr";
            case "mp4": return "video/mp4";
            case "mkv": return "video/x-matroska";
            case "3gp": return "video/3gpp";
            case "webm": return "video/webm";
            case "avi": return "video/avi";
            default: return null;
        }
    }

    /** A file's length in milliseconds, for the kinds that the scanner reads; 0 for the others. */
    private static long duration(File file, String extension) {
        switch (extension) {
            case "wav":
                return wavDuration(file);
            case "mp3":
                try {
                    // Its MPEG audio frames' samples over their sample rate.
                    return Math.max(0, Math.round(AudioCutter.duration(file) * 1000));
                } catch (IOException e) {
                    return 0;
                }
            case "mp4": case "m4a": case "3gp":
                return mp4Duration(file);
            default:
                return 0;
        }
    }

    /**
     * An MP4, M4A or 3GP file's length in milliseconds: the duration in its moov box's mvhd box
     * over its timescale; 0 when the file has none.
     */
    static long mp4Duration(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long end = in.length();
            byte[] type = new byte[4];
            while (in.getFilePointer() + 8 <= end) {
                long start = in.getFilePointer();
                long size = in.readInt() & 0xffffffffL;
                in.readFully(type);
                String box = new String(type, StandardCharsets.US_ASCII);
                size = size == 1 ? in.readLong() : size == 0 ? end - start : size;
                if (box.equals("moov")) {
                    // Its boxes follow its header.
                    end = start + size;
                    continue;
                }
                if (box.equals("mvhd")) {
                    // Version, flags, then the creation and modification times (8 bytes each in
                    // version 1, else 4), the timescale and the duration.
                    int version = in.readUnsignedByte();
                    in.skipBytes(version == 1 ? 19 : 11);
                    long timescale = in.readInt() & 0xffffffffL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                    return timescale == 0 ? 0 : duration * 1000 / timescale;
                }
                if (size < 8) {
                    break;
                }
                in.seek(start + size);
            }
        } catch (IOException e) {
            // Not a readable MP4 file.
        }
        return 0;
    }

    /**
     * A WAV file's length in milliseconds: its data chunk's size over the bytes per second of its
     * fmt chunk; 0 when the file is no readable WAV.
     */
    static long wavDuration(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] id = new byte[12];
            in.readFully(id);
            String header = new String(id, StandardCharsets.US_ASCII);
            if (!header.startsWith("RIFF") || !header.startsWith("WAVE", 8)) {
                return 0;
            }
            long byteRate = 0;
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(id, 0, 4);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                long next = in.getFilePointer() + size + (size & 1);
                String chunk = new String(id, 0, 4, StandardCharsets.US_ASCII);
                if (chunk.equals("fmt ")) {
                    in.skipBytes(8);
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                } else if (chunk.equals("data")) {
                    return byteRate == 0 ? 0 : size * 1000 / byteRate;
                }
                in.seek(next);
            }
        } catch (IOException e) {
            // Not a readable WAV file.
        }
        return 0;
    }
}
