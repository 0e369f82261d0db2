/*
 * Checks the song editor two ways: through the app, where AppDriver opens it from the All songs
 * list or by an edit intent, fills its start, end and name fields and saves, and directly, through
 * AudioCutter's static arithmetic for WAV byte spans, MP3 frame headers and ID3v2 tag sizes. setUp
 * writes a tone and a synthetic MP3 into a temporary music folder and indexes them before each
 * test. Expected bytes are rebuilt from the same inputs, so the WAV and MP3 cuts are compared byte
 * for byte.
 */
package com.gallatra.musicplayer;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.gallatra.ringdroid.AudioCutter;
import com.gallatra.ringdroid.RingdroidEditActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import vidon.me.cjovv.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The audio editor: cutting a WAV or MP3 song from the song menu, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioEditorTest {
    /**
     * JUnit gives each test a new folder and deletes it afterwards, so saved cuts never carry over
     * to the next test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set in setUp; the tests read both Tone.wav and Song.mp3 from this folder and find their cuts
     * saved beside them.
     */
    private File album;

    @Before
    public void setUp() throws IOException {
        AppDriver.reset();
        File music = tmp.newFolder("Music");
        // Must run before the MP3 is written: FileOutputStream makes no parent folders, so
        // Artist/Album has to exist already, and the tests expect writeTones to have made it.
        AppDriver.writeTones(music, 2, "Tone"); // 8000 Hz, 16-bit mono: 16000 bytes a second, 2 s
        album = new File(music, "Artist/Album");
        write(new File(album, "Song.mp3"), mp3Frames(40));
        // Indexing comes after both files are written, so the index holds both songs.
        AppDriver.index(music);
    }

    @Test
    public void cutWavSongHoldsTheSpanAndIsListed() throws IOException {
        Activity editor = openEditorFromAllSongs("Tone");
        save(editor, "0.5", "1.25", "Ring");
        byte[] in = Files.readAllBytes(new File(album, "Tone.wav").toPath());
        byte[] out = Files.readAllBytes(new File(album, "Ring.wav").toPath());
        // At 16000 bytes a second, 0.5 s is data byte 8000 and 1.25 s data byte 20000, each
        // shifted by the 44-byte header; the cut's data after its own header must be exactly those
        // bytes.
        assertArrayEquals(Arrays.copyOfRange(in, 44 + 8000, 44 + 20000), Arrays.copyOfRange(out, 44, out.length));
        // The same format under sizes for 0.75 s: 12000 bytes of data.
        assertArrayEquals(withRiffSize(in, 36 + 12000), Arrays.copyOf(out, 40));
        // Offset 40 is the data chunk's size field, read low byte first.
        assertEquals(12000, le32(out, 40));
        // Back from the editor: All songs lists the cut.
        AppDriver.back();
        assertTrue(AppDriver.texts(screen()).contains("Ring"));
    }

    @Test
    public void cutMp3SongKeepsTheWholeFramesOfTheSpanAndIsListed() throws IOException {
        Activity editor = openEditorFromAllSongs("Song");
        // 1152 samples at 44100 Hz: frame i starts at i * 26.12 ms; 0.2 to 0.6 s keeps frames 8 to 22.
        save(editor, "0.2", "0.6", "Ring");
        // 0.2 s / 26.12 ms ≈ 7.66, so frame 8 is the first to start inside the span; frame 22
        // starts at about 0.575 s, inside it, and frame 23 at about 0.601 s, past it.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int i = 8; i <= 22; i++) expected.write(mp3Frame(i));
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(new File(album, "Ring.mp3").toPath()));
        // Leaves the editor through its own back handling; the drawer round trip then reloads the
        // lists before the cut is looked for.
        editor.onBackPressed();
        assertTrue(allSongsAfterReload().contains("Ring"));
    }

    @Test
    public void savedCutIsSetAsRingtone() {
        Activity editor = openEditorFromAllSongs("Tone");
        save(editor, "0", "1", "Ring");
        // Saving opens a dialog; its positive button sets the saved cut as the ringtone.
        AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The editor's result intent carries the cut's content URI; its id, appended to the
        // external audio URI, must equal the string stored as the system ringtone.
        long id = ContentUris.parseId(resultUri(editor));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString(),
                Settings.System.getString(editor.getContentResolver(), Settings.System.RINGTONE));
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editorRefusesABadSpanAnEmptyOrTakenNameAndOtherKindsOfFile() throws IOException {
        Activity editor = AppDriver.launch(editIntent(new File(album, "Tone.wav")));
        // Each refused save only toasts, so the same editor takes the next try: start after end,
        // an all-space name, a zero-length span and a taken name all fail.
        save(editor, "1.5", "1", "Ring");
        assertEquals("The end must come after the start.", ShadowToast.getTextOfLatestToast());
        save(editor, "0", "1", " ");
        assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast());
        save(editor, "1.5", "1.5", "Ring");
        assertEquals("The end must come after the start.", ShadowToast.getTextOfLatestToast());
        save(editor, "0", "1", "Tone");
        assertEquals("A file with this name already exists.", ShadowToast.getTextOfLatestToast());
        // Only Tone.wav and Song.mp3 remain, so no refused save wrote a file; the count is taken
        // before Other.ogg is added.
        assertEquals(Arrays.toString(album.list()), 2, album.list().length);

        File ogg = new File(album, "Other.ogg");
        write(ogg, "OggS not a wav".getBytes("US-ASCII"));
        // A delta of 0 asks for exactly -1, the result for a file that is neither WAV nor MP3.
        assertEquals(-1, AudioCutter.cut(ogg, new File(album, "x.ogg"), 0, 1), 0);
        AppDriver.launch(editIntent(ogg));
        // The editor launched on the OGG file is the last activity; it is already finishing after
        // its toast.
        assertTrue(AppDriver.activities.get(AppDriver.activities.size() - 1).isFinishing());
        assertEquals("This file can't be cut: only WAV and MP3 files can.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wavByteSpanIsWholeFramesWithinTheData() {
        // 44100 Hz stereo 16-bit: 4 bytes a frame, 176400 bytes a second.
        assertArrayEquals(new long[]{17640, 35280}, AudioCutter.wavByteSpan(4, 176400, 1764000, 0.1, 0.2));
        // A start inside a frame begins at the next whole frame; an end past the data stops at it.
        assertArrayEquals(new long[]{4, 1764000}, AudioCutter.wavByteSpan(4, 176400, 1764000, 0.00001, 20));
        // Start 1.5 s is byte 24000; the end, 3 s or byte 48000, is past the 32001-byte data and
        // stops at 32000, the last whole 2-byte frame.
        assertArrayEquals(new long[]{24000, 32000}, AudioCutter.wavByteSpan(2, 16000, 32001, 1.5, 3));
    }

    @Test
    public void mp3FrameLengthsAndDurationsFollowTheHeader() {
        // MPEG-1 layer III, 128 kbit/s, 44100 Hz: 144 * 128000 / 44100 = 417, 418 with padding.
        assertEquals(417, AudioCutter.mp3FrameLength(header(0xFB, 0x90), 0));
        assertEquals(418, AudioCutter.mp3FrameLength(header(0xFB, 0x92), 0));
        // 0xE4 is bitrate index 14 with rate index 01: 144 * 320000 / 48000 = 960.
        assertEquals(960, AudioCutter.mp3FrameLength(header(0xFB, 0xE4), 0)); // 320 kbit/s, 48000 Hz
        assertEquals(1152 / 44100.0, AudioCutter.mp3FrameDuration(header(0xFB, 0x90), 0), 1e-12);
        // MPEG-2 layer III, 64 kbit/s, 22050 Hz: 72 * 64000 / 22050 = 208, 209 with padding.
        assertEquals(208, AudioCutter.mp3FrameLength(header(0xF3, 0x80), 0));
        assertEquals(209, AudioCutter.mp3FrameLength(header(0xF3, 0x82), 0));
        assertEquals(108, AudioCutter.mp3FrameLength(header(0xF3, 0x38), 0)); // 24 kbit/s, 16000 Hz
        assertEquals(576 / 22050.0, AudioCutter.mp3FrameDuration(header(0xF3, 0x80), 0), 1e-12);
        // Not a layer III frame: layer II, a bad bitrate, no sync.
        assertEquals(-1, AudioCutter.mp3FrameLength(header(0xFD, 0x90), 0));
        assertEquals(-1, AudioCutter.mp3FrameLength(header(0xFB, 0xF0), 0));
        assertEquals(-1, AudioCutter.mp3FrameLength(new byte[]{0x49, 0x44, 0x33, 4}, 0));
    }

    @Test
    public void id3v2TagIsSkippedEvenWhenItHoldsAFrameSync() throws IOException {
        // Syncsafe size 0x00 00 02 01 = 257 bytes after the 10-byte header; a footer adds 10.
        byte[] tag = new byte[267];
        // Bytes 3 and 4 give the version, byte 5 the flags and bytes 6 to 9 the size at seven bits
        // a byte: 2 * 128 + 1 = 257.
        System.arraycopy(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 2, 1}, 0, tag, 0, 10);
        assertEquals(267, AudioCutter.id3v2Size(tag));
        // Flag bit 0x10 marks a footer.
        tag[5] = 0x10;
        assertEquals(277, AudioCutter.id3v2Size(tag));
        // A file that starts with a frame has no tag to skip.
        assertEquals(0, AudioCutter.id3v2Size(mp3Frames(1)));
        tag[5] = 0;
        byte[] fake = mp3Frame(0);
        System.arraycopy(fake, 0, tag, 20, 4); // a header in the tag, as a picture may hold
        File in = new File(tmp.getRoot(), "tagged.mp3"), out = new File(tmp.getRoot(), "cut.mp3");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(tag);
        file.write(mp3Frames(5));
        write(in, file.toByteArray());
        // The end, 10 s, lies past the five frames (about 0.13 s), so all are kept; the duration
        // returned is their sum, and the output holds nothing of the tag, not even the fake header
        // at offset 20.
        assertEquals(5 * 1152 / 44100.0, AudioCutter.cut(in, out, 0, 10), 1e-9);
        assertArrayEquals(mp3Frames(5), Files.readAllBytes(out.toPath()));
    }

    /** Start, drawer: Music, All songs, the song's more button, Cut: the editor. */
    private static Activity openEditorFromAllSongs(String title) {
        AppDriver.start(null);
        drawer(R.id.nav_music);
        AppDriver.tap(AppDriver.findByText(screen(), "All songs"));
        View row = AppDriver.findByText(screen(), title);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        AppDriver.tap(row.findViewById(R.id.more_action));
        AppDriver.tap(AppDriver.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cut"));
        Activity editor = AppDriver.current();
        assertTrue(editor instanceof RingdroidEditActivity);
        return editor;
    }

    /** Back on the main screen: drawer: Video, then Music again, which loads the lists anew. */
    private static java.util.List<String> allSongsAfterReload() {
        drawer(R.id.nav_video);
        drawer(R.id.nav_music);
        return AppDriver.texts(screen());
    }

    private static void drawer(int entry) {
        AppDriver.tap(AppDriver.navigationButton(screen()));
        // A second of frames lets the drawer's slide come to rest before the entry is tapped, and
        // again after, so the next screen has settled.
        AppDriver.frames(Duration.ofSeconds(1));
        AppDriver.tap(screen().findViewById(entry));
        AppDriver.frames(Duration.ofSeconds(1));
    }

    private static View screen() {
        // Needs a current activity: when current() is null this throws.
        return AppDriver.current().getWindow().getDecorView();
    }

    private static void save(Activity editor, String start, String end, String name) {
        type(editor, R.id.edit_start, start);
        type(editor, R.id.edit_end, end);
        type(editor, R.id.edit_name, name);
        AppDriver.tap(editor.findViewById(R.id.btn_save));
    }

    private static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        // The field is tapped before its text is set, the order a user would follow.
        AppDriver.tap(field);
        field.setText(text);
    }

    private static Intent editIntent(File file) {
        // The file travels only as a path string in the file_name extra.
        return new Intent(AppDriver.app(), RingdroidEditActivity.class).setAction(Intent.ACTION_EDIT)
                .putExtra("file_name", file.getPath());
    }

    private static android.net.Uri resultUri(Activity editor) {
        return org.robolectric.Shadows.shadowOf(editor).getResultIntent().getData();
    }

    /** A 4-byte MPEG header: sync, then the version/layer byte and the bitrate/rate/padding byte. */
    private static byte[] header(int b1, int b2) {
        // The fourth byte is left 0; frame length and duration depend only on the version, layer,
        // bitrate, rate and padding fields of the first three.
        return new byte[]{(byte) 0xFF, (byte) b1, (byte) b2, 0};
    }

    /** MPEG-1 layer III frames at 128 kbit/s, 44100 Hz, every third one padded. */
    private static byte[] mp3Frames(int count) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) out.write(mp3Frame(i));
        return out.toByteArray();
    }

    private static byte[] mp3Frame(int i) {
        // Every third frame (i % 3 == 2) is padded to 418 bytes and the rest are 417, matching the
        // lengths their headers' padding bit gives.
        byte[] frame = new byte[i % 3 == 2 ? 418 : 417];
        // Filling with i + 1 makes each frame's body differ from its neighbours', so a shifted or
        // dropped frame fails the comparison.
        Arrays.fill(frame, (byte) (i + 1));
        System.arraycopy(header(0xFB, i % 3 == 2 ? 0x92 : 0x90), 0, frame, 0, 4);
        return frame;
    }

    private static byte[] withRiffSize(byte[] in, int size) {
        // The first 40 bytes run from the RIFF header through the format chunk to the data tag;
        // only the RIFF size at bytes 4 to 7 is rewritten, low byte first.
        byte[] header = Arrays.copyOf(in, 40);
        for (int i = 0; i < 4; i++) header[4 + i] = (byte) (size >> (8 * i));
        return header;
    }

    private static int le32(byte[] b, int off) {
        // Masking each byte with 0xFF stops sign extension before the bytes are shifted and
        // joined.
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    private static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Overwrites any file at that path; the parent folder must already exist.
            out.write(data);
        }
    }
}
