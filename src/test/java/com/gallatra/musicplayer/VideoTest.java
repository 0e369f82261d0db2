/*
 * Drives the video side: the Video, Folders and History pages of VideoPagerFragment, the folder
 * screen, the row actions and VideoPlayerActivity with its speed and timer dialogs. setUp writes
 * five small files under external storage, each holding its own relative path as bytes and each a
 * day newer than the one before. It indexes them together with one tone, gives Cat a 65-second
 * length and a resolution, and starts the app on the pager. Most helpers act on screen(), which is
 * the showing dialog's decor view if there is one and the current activity's otherwise, so the
 * same lookups work in dialogs and screens. Besides the texts shown, the tests check preferences,
 * files, VideoDao listings and outgoing intents.
 */
package com.gallatra.musicplayer;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.request.Request;
import com.gallatra.musicplayer.activity.VideoPlayerActivity;
import com.gallatra.musicplayer.fragment.VideoPagerFragment;
import com.gallatra.musicplayer.media.MediaLibrary;
import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.media.VideoDao;
import com.gallatra.musicplayer.model.Video;
import com.gallatra.musicplayer.playback.PlaybackController;
import com.gallatra.musicplayer.service.PlaybackService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import vidon.me.cjovv.R;

import static com.gallatra.musicplayer.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The video side: the three tabs, the folder screen, the video actions and the player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class VideoTest {
    /**
     * The external storage root, under which every test file is written and resolved by path().
     */
    private File ext;
    private SharedPreferences prefs;
    /**
     * The content fragment of the started main activity, whose pages and last-video button the
     * tests read.
     */
    private VideoPagerFragment pager;

    @Before
    public void setUp() throws IOException {
        AppDriver.reset();
        ext = Environment.getExternalStorageDirectory();
        // The day counter runs from 1 to 5 in list order, so Cat is the newest and Clip one the
        // oldest.
        int day = 0;
        for (String name : new String[]{"Movies/Clip one.mp4", "Movies/Trips/Beach.mp4", "Movies2/Dog.mp4",
                "Camera/Bird.mp4", "Camera/Cat.mp4"}) {
            video(name, ++day);
        }
        // One tone gives the music queue a song for the test that pauses music.
        AppDriver.writeTones(new File(ext, "Music"), 2, "Tone");
        AppDriver.index(ext);
        // Cat's length and resolution, as the device's scanner reads them from the file.
        ContentValues values = new ContentValues();
        // 65000 ms is shown as 01:05, while the other videos keep no duration and show 00:00.
        values.put(MediaStore.Video.Media.DURATION, 65000);
        values.put(MediaStore.Video.Media.RESOLUTION, "1280x720");
        // The row is matched by its absolute path, which is the DATA value the indexing wrote.
        app().getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Video.Media.DATA + "=?", new String[]{path("Camera/Cat.mp4")});
        prefs = PreferenceUtils.getPreferences(app());
        pager = (VideoPagerFragment) ((AppCompatActivity) AppDriver.start(null)).getSupportFragmentManager()
                .findFragmentById(R.id.content_layout);
    }

    @Test
    public void videosTabListsSearchesAndReloads() throws IOException {
        // Newest first: Cat, Bird, Dog, Beach, Clip one. Only Cat has a resolution line.
        assertEquals(Arrays.asList("Cat.mp4", "01:05", "1280x720", "Bird.mp4", "00:00", "Dog.mp4", "00:00",
                "Beach.mp4", "00:00", "Clip one.mp4", "00:00"), texts(page(0)));
        // Thumbnails load through Glide, which keeps its Request as the image view's tag.
        assertTrue(row("Cat.mp4").findViewById(R.id.thumbnail).getTag() instanceof Request);
        // Search matches titles whatever the case, so CA finds Cat.mp4 but not Bird.mp4, though
        // both sit in Camera.
        search("CA");
        assertEquals(Arrays.asList("Cat.mp4", "01:05", "1280x720"), texts(page(0)));
        // Day 9 makes Eel newer than all five files from setUp.
        video("Camera/Eel.mp4", 9);
        AppDriver.index(ext);
        // The refresh spinner's animation, whose end starts the reload, runs while drawn, as on a device.
        tapWhileReloading(page(0).findViewById(R.id.rv_videos), "Cat.mp4");
        // The tap opened the row that was shown before the reload, Cat, not the new Eel.
        assertEquals("Cat.mp4", ((TextView) current().findViewById(R.id.text_video_title)).getText().toString());
        back();
        // After coming back, the reload's result is shown, with Eel first as the newest file.
        assertEquals("Eel.mp4", texts(page(0)).get(0));
    }

    @Test
    public void tapPausesMusicAndPlaysVideo() {
        PlaybackState.songs.addAll(MediaLibrary.querySongs(app(), null));
        // The first song is made current and unpaused, so play starts music that the video must
        // pause.
        PlaybackState.currentIndex = 0;
        PlaybackState.isPaused = false;
        PlaybackController.play(app());
        settle();
        assertTrue(PlaybackService.isInitialized && !PlaybackState.isPaused);
        VideoPlayerActivity player = play("Beach.mp4");
        assertTrue(PlaybackState.isPaused);
        // Playing a video stores 0 as pref_playing_type and puts the video's id, followed by a
        // comma, at the head of the video history.
        assertEquals(0, prefs.getInt("pref_playing_type", -1));
        assertEquals(id("Beach.mp4") + ",", prefs.getString("pref_list_history_video", ""));
        assertEquals("Beach.mp4", ((TextView) player.findViewById(R.id.text_video_title)).getText().toString());
        // The VideoView's shadow records the absolute path it was given.
        assertEquals(path("Movies/Trips/Beach.mp4"), shadowOf(videoView()).getVideoPath());
        assertTrue(videoView().isPlaying());
    }

    @Test
    public void foldersTabOpensFolderScreen() throws IOException {
        tab("Folders");
        // Each folder row shows its name, its path and its video count. Trips is listed apart from
        // Movies, and Movies2 apart from Movies.
        assertEquals(Arrays.asList("Camera", path("Camera"), "2", "Movies", path("Movies"), "1", "Trips",
                path("Movies/Trips"), "1", "Movies2", path("Movies2"), "1"), texts(page(1)));
        // A new folder is indexed, so the pull below has something new to load.
        video("Alps/Eel.mp4", 9);
        AppDriver.index(ext);
        tapWhileReloading(page(1).findViewById(R.id.rv_folders), "Camera");
        assertTrue(texts(screen()).containsAll(Arrays.asList("Camera", "Cat.mp4", "Bird.mp4")));
        video("Camera/Fox.mp4", 9);
        AppDriver.index(ext);
        // Inside the folder screen, the same tap during a reload still opens the row that was
        // shown.
        tapWhileReloading(screen().findViewById(R.id.rv_videos), "Cat.mp4");
        assertEquals("Cat.mp4", ((TextView) current().findViewById(R.id.text_video_title)).getText().toString());
        back();
        // A pull-down reloads the folder; its search then finds each video once.
        pull(screen().findViewById(R.id.rv_videos));
        search("bi");
        assertNull(findByText(screen(), "Cat.mp4"));
        // Bird appears once, so reloading the folder did not append a second copy of its rows.
        assertEquals(1, Collections.frequency(texts(screen()), "Bird.mp4"));
        play("Bird.mp4");
        // Bird goes ahead of Cat, which was played earlier in this test.
        assertEquals(id("Bird.mp4") + "," + id("Cat.mp4") + ",", prefs.getString("pref_list_history_video", ""));
    }

    @Test
    public void historyTabListsPlayedVideosNewestFirst() {
        tab("History");
        // An empty history shows only its placeholder text.
        assertEquals(Arrays.asList("No history"), texts(page(2)));
        tab("Video");
        play("Cat.mp4");
        back();
        play("Clip one.mp4");
        back();
        tab("History");
        // Newest first, so the last one played, Clip one, comes before Cat.
        assertEquals(Arrays.asList("Clip one.mp4", "00:00", "Cat.mp4", "01:05", "1280x720"), texts(page(2)));
    }

    @Test
    public void videoActions() {
        action("Cat.mp4", "Details");
        // The message joins title, duration and absolute path with line breaks.
        assertEquals("Title: Cat.mp4\nDuration: 01:05\nPath: " + path("Camera/Cat.mp4"),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().dismiss();
        action("Cat.mp4", "Share");
        // Share wraps its intent in a chooser under EXTRA_INTENT, and the stream it carries is a
        // content URI, not a file path.
        Intent share = lastOtherApp().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", share.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getScheme());
        action("Cat.mp4", "Cut");
        // Cut sends a market URI for an editor package.
        assertEquals("market://details?id=com.editor.mp3.cutter.ringtone.video.maker.trimmer",
                lastOtherApp().getDataString());
        // Playing Cat first stores it as the last video, so the rename below must move
        // last_video_path to the new path.
        play("Cat.mp4");
        back();
        rename("Cat.mp4", "Puma");
        assertTrue(new File(path("Camera/Puma.mp4")).exists());
        assertEquals(path("Camera/Puma.mp4"), prefs.getString("last_video_path", ""));
        action("Bird.mp4", "Delete");
        // Confirming the delete removes the file and drops it from VideoDao, so id() gives -1.
        tap(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(new File(path("Camera/Bird.mp4")).exists());
        assertEquals(-1, id("Bird.mp4"));
        // Turned with the actions shown: the dialog made again has no list to act for, and closes.
        tap(row("Puma.mp4").findViewById(R.id.btn_more));
        // rotate recreates the activity while the actions dialog is open.
        rotate();
        tap(findByText(screen(), "Details"));
        // The tapped action closes the recreated dialog, and no new dialog is left showing.
        assertNull(dialog());
    }

    @Test
    public void playerPlaysWithSpeedAndTimerAndSavesLastVideo() {
        VideoPlayerActivity player = play("Cat.mp4");
        VideoView view = videoView();
        // Stands in for the VideoView's player so the speed the screen sets can be read back.
        SpeedPlayer mp = new SpeedPlayer();
        // The VideoView's player gets prepared (Robolectric's VideoView makes none itself).
        shadowOf(view).getOnPreparedListener().onPrepared(mp);
        tap(player.findViewById(R.id.btn_play_pause));
        assertFalse(view.isPlaying());
        tap(player.findViewById(R.id.btn_play_pause));
        assertTrue(view.isPlaying());
        tap(player.findViewById(R.id.btn_speed));
        tap(dialog().findViewById(R.id.btn_increase_speed));
        // One increase from the default 1.0 gives 1.05, which is applied to the player and stored.
        assertEquals(1.05f, mp.speed, 0.001f);
        assertEquals(1.05f, prefs.getFloat("playback_speed", 0), 0.001f);
        dialog().dismiss();
        tap(player.findViewById(R.id.btn_timer));
        tap(dialog().findViewById(R.id.btn_enable_timer));
        // With the timer enabled, playback is still running after four minutes and has stopped by
        // the fifth.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(view.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(view.isPlaying());
        view.seekTo(42000); // where playback had got to
        back();
        // Leaving the player stores its path, title and position, and flags the last video for
        // replay.
        assertEquals(path("Camera/Cat.mp4"), prefs.getString("last_video_path", null));
        assertEquals("Cat.mp4", prefs.getString("last_video_title", null));
        assertEquals(42000, prefs.getLong("last_video_time", 0));
        assertTrue(prefs.getBoolean("play_last_video", false));
    }

    @Test
    public void playLastVideoReopensAtSavedTime() {
        play("Cat.mp4");
        videoView().seekTo(42000); // where playback had got to
        back();
        // The button shows because play_last_video is set.
        View button = pager.getView().findViewById(R.id.btn_play_last_video);
        assertEquals(View.VISIBLE, button.getVisibility());
        tap(button);
        // Reopening seeks to the stored 42000 ms.
        assertEquals(42000, videoView().getCurrentPosition());
        // With the file deleted, coming back hides the button and clears the flag.
        assertTrue(new File(path("Camera/Cat.mp4")).delete());
        back();
        assertNotEquals(View.VISIBLE, button.getVisibility());
        assertFalse(prefs.getBoolean("play_last_video", true));
    }

    @Test
    public void historyPutsPlayedFirstOnceAndKeepsTwenty() {
        // "1" + cat is a different id that ends with cat's digits, so the history must match whole
        // ids and not text inside them.
        String cat = String.valueOf(id("Cat.mp4"));
        List<String> old = new ArrayList<>(Arrays.asList("1" + cat, cat));
        // Together with the two ids above, the 18 numbers 100 to 117 make a full list of 20.
        for (int i = 100; i < 118; i++) old.add(String.valueOf(i));
        prefs.edit().putString("pref_list_history_video", String.join(",", old) + ",").apply();
        play("Cat.mp4");
        back();
        play("Clip one.mp4");
        List<String> now = Arrays.asList(prefs.getString("pref_list_history_video", "").split(","));
        // Cat moves to the front without a copy. Clip one then goes ahead of it, and 117 falls off
        // the end, leaving 20 entries ending in 116.
        assertEquals(Arrays.asList(String.valueOf(id("Clip one.mp4")), cat, "1" + cat, "100"), now.subList(0, 4));
        assertEquals(20, now.size());
        assertEquals("116", now.get(19));
    }

    @Test
    public void folderScreenKeepsOnlyVideosDirectlyInIt() {
        tab("Folders");
        tap(findByText(page(1), "Movies"));
        // Not Trips/Beach.mp4 (a subfolder's), nor Movies2/Dog.mp4 (a folder whose path begins alike).
        assertEquals(Arrays.asList("Movies", "Clip one.mp4", "00:00"), texts(screen()));
    }

    @Test
    public void renameKeepsFolderAndExtensionAndRefusesEmptyOrTakenNames() throws IOException {
        // The dot in v1.2 is kept as part of the name and .mp4 is added after it, in the same
        // folder.
        rename("Clip one.mp4", "v1.2");
        assertTrue(new File(path("Movies/v1.2.mp4")).exists());
        assertNotNull(findByText(page(0), "v1.2.mp4"));
        // A positive id shows the renamed file was indexed again.
        assertTrue(id("v1.2.mp4") > 0);
        // A name of only blanks counts as empty.
        rename("Cat.mp4", "  ");
        assertEquals("The video name cannot be empty", ShadowToast.getTextOfLatestToast());
        // The dialog stays open after a refused name, so the test closes it.
        dialog().dismiss();
        rename("Cat.mp4", "Bird");
        assertEquals("A file with this name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(path("Camera/Cat.mp4")).exists());
        // The history lists Cat alone; Bird's file, which it does not list, is kept.
        play("Cat.mp4");
        back();
        tab("History");
        rename("Cat.mp4", "Bird");
        // Bird.mp4 still holds its own path as bytes, so it was not overwritten, and Cat.mp4 was
        // not moved.
        assertEquals("Camera/Bird.mp4", new String(Files.readAllBytes(new File(path("Camera/Bird.mp4")).toPath())));
        assertTrue(new File(path("Camera/Cat.mp4")).exists());
    }

    @Test
    public void speedMovesByFiveHundredthsWithinQuarterAndFour() {
        play("Cat.mp4");
        // Steps snap to multiples of 0.05, so 1.32 goes up to 1.35 and down to 1.3. 3.98 goes up
        // to 4.0 and stops there, 0.27 goes down to 0.25 and stops there, and reset gives 1.0 from
        // any value.
        assertEquals("1.05x", speedAfter(1.0f, R.id.btn_increase_speed));
        assertEquals("1.35x", speedAfter(1.32f, R.id.btn_increase_speed));
        assertEquals("1.3x", speedAfter(1.32f, R.id.btn_reduce_speed));
        assertEquals("4.0x", speedAfter(3.98f, R.id.btn_increase_speed));
        assertEquals("4.0x", speedAfter(4.0f, R.id.btn_increase_speed));
        assertEquals("0.25x", speedAfter(0.27f, R.id.btn_reduce_speed));
        assertEquals("0.25x", speedAfter(0.25f, R.id.btn_reduce_speed));
        assertEquals("1.0x", speedAfter(2.5f, R.id.btn_reset));
    }

    @Test
    public void timerShowsMinutesLeftOrFiveOnceEnded() {
        play("Cat.mp4");
        // A 30-minute timer started 12.5 minutes ago has 17.5 minutes left, shown as 18, and its
        // seek bar is locked while it runs.
        assertEquals("Stop after 18 minutes", timerText(30, 12.5));
        assertFalse(dialog().findViewById(R.id.seek_bar_timer).isEnabled());
        // Started 31 minutes ago, the 30-minute timer has ended, so the text falls back to 5 and
        // the seek bar is enabled again.
        assertEquals("Stop after 5 minutes", timerText(30, 31));
        assertTrue(dialog().findViewById(R.id.seek_bar_timer).isEnabled());
    }

    /** A player that keeps the speed it is given (the shadow ignores playback params). */
    private static class SpeedPlayer extends MediaPlayer {
        /**
         * The speed last passed in, read by the speed test.
         */
        float speed;

        @Override
        public void setPlaybackParams(PlaybackParams params) {
            speed = params.getSpeed();
        }
    }

    /**
     * The stored start lies startedAgo minutes back from now, so 12.5 gives 750000 ms earlier. Any
     * open dialog is closed first so the timer button on the player can be tapped.
     */
    private String timerText(int minutes, double startedAgo) {
        if (dialog() != null) dialog().dismiss();
        prefs.edit().putBoolean("pref_enable_video_timer", true).putInt("pref_video_time_countdown", minutes)
                .putLong("pref_video_start_timer", System.currentTimeMillis() - (long) (startedAgo * 60000)).apply();
        tap(current().findViewById(R.id.btn_timer));
        return ((TextView) dialog().findViewById(R.id.text_timer)).getText().toString();
    }

    /**
     * The stored float printed with an x must equal the shown text, so 1.0f appears as 1.0x and
     * 4.0f as 4.0x.
     */
    private String speedAfter(float speed, int button) {
        if (dialog() != null) dialog().dismiss();
        prefs.edit().putFloat("playback_speed", speed).apply();
        tap(current().findViewById(R.id.btn_speed));
        tap(dialog().findViewById(button));
        String shown = ((TextView) dialog().findViewById(R.id.text_speed)).getText().toString();
        assertEquals(shown, prefs.getFloat("playback_speed", 0) + "x");
        return shown;
    }

    /** A tap on a row while a pull's reload runs: its query has run, its result is not shown yet. */
    private static void tapWhileReloading(View list, String title) {
        List<Runnable> loads = new ArrayList<>();
        // Loads started by the pull are collected instead of run. The executor is then set back to
        // AppDriver.COUNTED, and the loads are run by hand, so their results reach the list only
        // at the settle after the tap.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        pull(list);
        ShadowPausedAsyncTask.overrideExecutor(AppDriver.COUNTED);
        for (Runnable load : loads) load.run();
        View row = findByText(list, title);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        settle();
    }

    private void rename(String title, String name) {
        action(title, "Rename");
        // The rename dialog's single text field receives the new name before the positive button
        // is pressed.
        AppDriver.editText(dialog().getWindow().getDecorView()).setText(name);
        tap(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private void action(String title, String action) {
        tap(row(title).findViewById(R.id.btn_more));
        tap(findByText(screen(), action));
    }

    private void tab(String title) {
        // The tab is found inside tab_layout, and a second of frames lets the pager finish its
        // switch.
        tap(findByText(screen().findViewById(R.id.tab_layout), title));
        frames(Duration.ofSeconds(1));
    }

    private VideoPlayerActivity play(String title) {
        // Tapping a title opens the player, returned as the current activity.
        tap(findByText(screen(), title));
        return (VideoPlayerActivity) current();
    }

    private void search(String query) {
        View toolbar = screen().findViewById(R.id.toolbar);
        // The SearchView's button and text field carry appcompat's ids, not the app's.
        tap(toolbar.findViewById(android.support.v7.appcompat.R.id.search_button));
        ((EditText) toolbar.findViewById(android.support.v7.appcompat.R.id.search_src_text)).setText(query);
        settle();
    }

    private void video(String name, int day) throws IOException {
        File file = new File(ext, name);
        file.getParentFile().mkdirs();
        // Each file's content is its relative name, which lets the rename test check that a file
        // was not overwritten.
        Files.write(file.toPath(), name.getBytes());
        // Day n gives a modification time n × 86400000 ms after a fixed base, so a later day means
        // a newer file.
        file.setLastModified(1700000000000L + day * 86400000L);
    }

    /**
     * Returns -1 when VideoDao lists no video with that exact title, as after a delete.
     */
    private long id(String title) {
        for (Video video : VideoDao.getAllVideos(app())) {
            if (video.getTitle().equals(title)) return video.getId();
        }
        return -1;
    }

    private String path(String name) {
        return new File(ext, name).getAbsolutePath();
    }

    /**
     * Tab 0 is Video, 1 is Folders and 2 is History, as the tests use them.
     */
    private View page(int tab) {
        return pager.getPageFragment(tab).getView();
    }

    private static View row(String title) {
        // The row is the title text's grandparent, whose btn_more opens the actions.
        return (View) findByText(screen(), title).getParent().getParent();
    }

    private static VideoView videoView() {
        return current().findViewById(R.id.video_view);
    }

    private static Intent lastOtherApp() {
        return AppDriver.outside.get(AppDriver.outside.size() - 1);
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog still stays the latest one, so it is reported as null to keep the
        // helpers acting on the screen.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static View screen() {
        // While a dialog shows, lookups search it instead of the activity behind it.
        return (dialog() != null ? dialog().getWindow() : current().getWindow()).getDecorView();
    }
}
