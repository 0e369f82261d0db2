/*
 * Measures the source file in onCreate and closes at once with a toast when AudioCutter reports a
 * negative length or reading fails; otherwise it fills the start, end and name fields. Save reads
 * them back, checks them, cuts into a new file in the source's folder, inserts its row and sets
 * that row's uri as the result, then either finishes or asks about the ringtone. The source file
 * and its measured length, both set in onCreate, are the state that save and addToMediaStore
 * share.
 */
package com.gallatra.ringdroid;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatra.musicplayer.media.MediaLibrary;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.media.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import vidon.me.cjovv.R;

/**
 * The audio editor the song menus open for "cut" (ACTION_EDIT, extras file_name and
 * was_get_content_intent): a start, an end (seconds) and a name; Save writes that part of the WAV
 * or MP3 file beside it through AudioCutter, adds it to the MediaStore and offers to make it the
 * ringtone.
 */
public class RingdroidEditActivity extends AppCompatActivity {
    /**
     * The file named by the file_name extra; the output goes in its parent folder and its
     * MediaStore row supplies artist and album.
     */
    private File file;
    /**
     * Seconds as AudioCutter measured them; save clamps the end to it, and it is not negative once
     * onCreate passes its check.
     */
    private double length;
    private EditText startText;
    private EditText endText;
    private EditText nameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringdroid_edit);
        file = new File(getIntent().getStringExtra("file_name"));
        try {
            length = AudioCutter.duration(file);
        } catch (IOException e) {
            // A read failure is treated like an unsupported file, so the check below closes the
            // screen.
            length = -1;
        }
        if (length < 0) {
            ToastUtils.showToast(this, R.string.ringdroid_msg_cannot_cut, Toast.LENGTH_LONG);
            finish();
            // finish() does not stop this method, so without the return the views would be filled
            // for a file that cannot be cut.
            return;
        }
        ((TextView) findViewById(R.id.text_file_name)).setText(file.getName());
        ((TextView) findViewById(R.id.text_length)).setText(getString(R.string.ringdroid_length, seconds(length)));
        startText = findViewById(R.id.edit_start);
        endText = findViewById(R.id.edit_end);
        nameText = findViewById(R.id.edit_name);
        startText.setText(seconds(0));
        // seconds() writes two decimals, so a 3.456 s file shows 3.46 here.
        endText.setText(seconds(length));
        nameText.setText(getString(R.string.ringdroid_default_name, baseName(file.getName())));
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        double start = parse(startText);
        // An end past the file's length (e.g. the shown length rounded up) means its end.
        double end = Math.min(parse(endText), length);
        String name = nameText.getText().toString().trim();
        // Negated so that a NaN start or end from an unreadable field also fails, since every
        // comparison with NaN is false and Math.min passes a NaN end through.
        if (!(end > start)) {
            ToastUtils.showToast(this, R.string.ringdroid_msg_end_before_start, Toast.LENGTH_SHORT);
            return;
        }
        if (name.isEmpty()) {
            ToastUtils.showToast(this, R.string.ringdroid_msg_name_empty, Toast.LENGTH_SHORT);
            return;
        }
        // The extension keeps its dot: for song.mp3 the base name is song, so this gives .mp3; a
        // name without a dot gives an empty extension.
        String extension = file.getName().substring(baseName(file.getName()).length());
        File out = new File(file.getParentFile(), name + extension);
        if (out.exists()) {
            ToastUtils.showToast(this, R.string.ringdroid_msg_file_exists, Toast.LENGTH_SHORT);
            return;
        }
        Uri uri = null;
        try {
            double seconds = AudioCutter.cut(file, out, start, end);
            // Seconds become whole milliseconds, e.g. 12.3456 s gives 12346.
            uri = addToMediaStore(out, name, Math.round(seconds * 1000), extension);
        } catch (IOException e) {
            // Removes the partly written output of a failed cut, so a later save under the same
            // name is not refused as existing.
            out.delete();
        }
        if (uri == null) {
            ToastUtils.showToast(this, R.string.ringdroid_msg_save_failed, Toast.LENGTH_SHORT);
            return;
        }
        // Set before the branch, so the result holds the new uri however the screen later closes.
        setResult(RESULT_OK, new Intent().setData(uri));
        if (getIntent().getBooleanExtra("was_get_content_intent", false)) {
            // Picked for another app: the new file's uri is the answer.
            finish();
            return;
        }
        offerRingtone(ContentUris.parseId(uri));
    }

    /** A row for the new file, with the artist and album of the file it was cut from. */
    private Uri addToMediaStore(File out, String title, long durationMs, String extension) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, out.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Only a .mp3 extension, in any case, gives audio/mpeg; every other extension is labelled
        // audio/x-wav.
        values.put(MediaStore.MediaColumns.MIME_TYPE, ".mp3".equalsIgnoreCase(extension) ? "audio/mpeg" : "audio/x-wav");
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        // MediaStore dates are in seconds, hence the division of the millisecond clock.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        // Finds the source file's own row by its path; with no row or a null cursor the new row
        // simply has no artist or album.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                values.put(MediaStore.Audio.Media.ARTIST, cursor.getString(0));
                values.put(MediaStore.Audio.Media.ALBUM, cursor.getString(1));
            }
            cursor.close();
        }
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void offerRingtone(final long songId) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.ringdroid_msg_set_ringtone)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PreferenceUtils.setAsRingtone(RingdroidEditActivity.this,
                                MediaLibrary.getSongById(RingdroidEditActivity.this, songId));
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /** The field's seconds, or NaN (refused as a span) when it holds no number. */
    private static double parse(EditText field) {
        try {
            return Double.parseDouble(field.getText().toString().trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static String seconds(double value) {
        // Locale.US keeps a dot as the decimal mark, so parse reads back what this writes whatever
        // the device locale.
        return String.format(Locale.US, "%.2f", value);
    }

    private static String baseName(String name) {
        // The last dot splits the name: a.b.mp3 gives a.b, and a name without a dot is returned
        // whole.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
