/*
 * Tests playback by indexing three one-minute tones, playing them through taps on the player
 * panel, the notification, the home screen widget and a restart, and then checking
 * PlaybackService's index rules and PreferenceUtils' number formatting directly. Player lookups
 * stay inside the sliding panel, dialogs are read separately, and idle moves the main looper's
 * clock so song ends and the sleep timer fire without real waiting. PlaybackState holds static
 * queue state shared by the app, the service and the tests; the service-level tests fill it
 * themselves through queue and then start the service with playAt. setUp calls AppDriver.reset and
 * indexes before each test.
 */
package com.gallatra.musicplayer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.fragment.MainFragment;
import com.gallatra.musicplayer.media.MediaLibrary;
import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.receiver.MusicWidgetProvider;
import com.gallatra.musicplayer.service.PlaybackService;
import com.gallatra.musicplayer.visualizer.VisualizerManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import vidon.me.cjovv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback, driven by taps, then its rules. The media and service classes are instrumented
 * so that the sleep timer's System.currentTimeMillis follows the time the tests let pass.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        instrumentedPackages = {"com.gallatra.musicplayer.media", "com.gallatra.musicplayer.service"})
public class PlaybackTest {
    // A new Music folder per test keeps files from earlier tests out of the index.
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    // The activity from the last play call; tests compare against it and cast it to MainActivity.
    private Activity main;

    @Before
    public void setUp() throws IOException {
        AppDriver.reset();
        // One-minute songs, so that a test can play one to its end.
        AppDriver.songMillis = 60000;
        // Three tones titled Alpha, Bravo and Charlie in one folder, indexed before each test.
        AppDriver.index(AppDriver.writeTones(folder.newFolder("Music"), 2, "Alpha", "Bravo", "Charlie"));
    }

    /** Starts the app, opens the music tabs from the drawer and taps the song (null: none). */
    private void play(String title) {
        main = AppDriver.start(null);
        AppDriver.tap(AppDriver.navigationButton(screen()));
        tapText("Music");
        if (title != null) tapText(title);
    }

    /** As play, then the mini player's tap expands the player. */
    private void expand(String title) {
        play(title);
        tap(R.id.ll_playback_control);
    }

    private static View screen() {
        // The activity's window only; dialogs are read through dialog().
        return AppDriver.current().getWindow().getDecorView();
    }

    private static View panel(int id) {
        // Every player view lives under dragView, so these lookups stay inside the sliding panel.
        return screen().findViewById(R.id.dragView).findViewById(id);
    }

    private static void tap(int id) {
        AppDriver.tap(panel(id));
    }

    private static void tapText(String text) {
        AppDriver.tap(AppDriver.findByText(screen(), text));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String title() {
        return text(screen(), R.id.playback_song_title);
    }

    /** For each song art background under the view (a queue row's is no art), whether it turns. */
    private static List<Boolean> spinning(View view, List<Boolean> found) {
        // Stops at queue rows, so their background is not counted as art.
        if (view.getId() == R.id.item_song) return found;
        // An attached animation is taken to mean the art is turning.
        if (view.getId() == R.id.song_background) found.add(view.getAnimation() != null);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            spinning(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static void idle(int seconds) {
        // Moves the main looper's clock forward and runs every task that falls due, such as a
        // song's end or a timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static View dialog() {
        // The latest dialog, whether or not it still shows.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static SharedPreferences prefs() {
        return PreferenceUtils.getPreferences(AppDriver.app());
    }

    private static SlidingUpPanelLayout.PanelState panelState() {
        return ((SlidingUpPanelLayout) screen().findViewById(R.id.sliding_layout)).getPanelState();
    }

    @Test
    public void tapOnSongPlaysIt() {
        play("Bravo");
        idle(3);
        assertEquals("Bravo", title());
        assertEquals("Artist", text(screen(), R.id.playback_song_artist));
        assertEquals("Bravo", text(panel(R.id.play_song_layout), R.id.song_title));
        assertEquals(View.VISIBLE, panel(R.id.ic_music).getVisibility());
        // Three seconds of a 60000 ms song is 5 percent, the least the progress bar may show.
        assertTrue(((ProgressBar) panel(R.id.song_progress_normal)).getProgress() >= 5);
        // Two parents up from the title text is the list row that holds the selected mark.
        View row = (View) AppDriver.findByText(screen().findViewById(R.id.content_layout), "Bravo").getParent().getParent();
        assertEquals(View.VISIBLE, row.findViewById(R.id.ic_selected).getVisibility());
    }

    @Test
    public void playerControls() {
        expand("Alpha");
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panelState());
        tap(R.id.btn_play_pause);
        assertTrue(PlaybackState.isPaused);
        // Paused, neither art turns; each entry is one art background under the panel.
        assertEquals("[false, false]", spinning(screen().findViewById(R.id.dragView), new ArrayList<Boolean>()).toString());
        tap(R.id.btn_play_pause);
        assertFalse(PlaybackState.isPaused);
        // The player's art and the playback page's art turn while a song plays.
        assertEquals("[true, true]", spinning(screen().findViewById(R.id.dragView), new ArrayList<Boolean>()).toString());
        tap(R.id.btn_next_song);
        assertEquals("Bravo", title());
        tap(R.id.btn_pre_song);
        assertEquals("Alpha", title());
        tap(R.id.btn_shuffle);
        // Shuffle is kept in preferences as well as in PlaybackState.
        assertTrue(prefs().getBoolean("pref_shuffle", false));
        tap(R.id.btn_shuffle);
        assertFalse(PlaybackState.shuffleEnabled);
        String repeats = "";
        // Three taps cycle repeat from off to all, then to all with one, then back to off.
        for (int i = 0; i < 3; i++) {
            tap(R.id.btn_repeat);
            repeats += (PlaybackState.isRepeatAll ? "all" : "") + (PlaybackState.isRepeatOne ? "one" : "") + ";";
        }
        assertEquals("all;allone;;", repeats);
        // Dragging from 5 to 50 percent of the bar seeks to about half the minute, 30000 ms, with
        // 3 seconds either way allowed.
        AppDriver.swipe(panel(R.id.seek_bar_duration), 0.05f, 0.5f);
        int position = ((MainActivity) main).getPlaybackPosition();
        assertTrue("at " + position, position > 27000 && position < 33000);
        // The back button collapses the panel to the mini player.
        tap(R.id.btn_back);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panelState());
    }

    @Test
    public void playerPage() {
        expand("Alpha");
        tap(R.id.btn_like);
        assertEquals("Alpha", MediaLibrary.getFavoriteSongs(main).get(0).getTitle());
        tap(R.id.btn_equalizer);
        // The equalizer is the system effect panel, given the player's audio session id.
        Intent effects = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, effects.getAction());
        assertEquals(((MainActivity) main).getAudioSessionId(), effects.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0));
        AudioManager audio = main.getSystemService(AudioManager.class);
        // Volume starts at 7, so one press on the dialog's up button gives 8.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        tap(R.id.btn_volume);
        AppDriver.tap(dialog().findViewById(R.id.btn_volume_up));
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void queuePage() {
        expand("Alpha");
        // Swiping from right to left moves the pager to the queue page.
        AppDriver.swipe(panel(R.id.view_pager), 0.9f, 0.1f);
        View queue = panel(R.id.rv_list_songs);
        // The playing row shows no number; the others show 2. and 3. ahead of title, artist,
        // length and a More label.
        assertEquals("[Alpha, Artist, 00:02, More, 2., Bravo, Artist, 00:02, More, 3., Charlie, Artist, 00:02, More]",
                AppDriver.texts(queue).toString());
        AppDriver.tap(AppDriver.findByText(queue, "Charlie"));
        assertEquals("Charlie", title());
        assertFalse(PlaybackState.isPaused);
        // The first More belongs to Alpha's row, so the details dialog names Alpha.
        AppDriver.tap(AppDriver.findByText(queue, "More"));
        AppDriver.tap(AppDriver.findByText(dialog(), "Details"));
        assertTrue(AppDriver.texts(dialog()).contains("Alpha"));
    }

    @Test
    public void visualizerPage() {
        expand("Alpha");
        // Swiping from left to right reaches the visualizer page.
        AppDriver.swipe(panel(R.id.view_pager), 0.1f, 0.9f);
        // The Visualizer is read from VisualizerManager's private field so that its shadow can be
        // fed data.
        ShadowVisualizer shadow = shadowOf((Visualizer) ReflectionHelpers.getField(VisualizerManager.getInstance(), "visualizer"));
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                // A sine wave around 128 with amplitude 100, from 28 to 228; the byte cast keeps
                // the low eight bits, as the unsigned 8-bit waveform format expects.
                for (int i = 0; i < waveform.length; i++) waveform[i] = (byte) (128 + 100 * Math.sin(i / 8.0));
                return 0;
            }
        });
        shadow.triggerDataCapture();
        View view = panel(R.id.visualizer_full_view);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // A fresh ARGB_8888 bitmap is fully transparent, so any pixel drawn by the view makes the
        // two differ.
        assertFalse(bitmap.sameAs(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void sleepTimer() {
        expand("Alpha");
        // Repeat all keeps the one-minute songs going past the end of the queue, so only the timer
        // can pause playback during the twelve minutes below.
        tap(R.id.btn_repeat);
        tap(R.id.btn_timer);
        View timer = dialog().findViewById(R.id.btn_enable_timer);
        AppDriver.tap(timer);
        // After two taps on the switch, no pause comes within six minutes.
        AppDriver.tap(timer);
        idle(6 * 60);
        assertFalse(PlaybackState.isPaused);
        AppDriver.tap(timer);
        // A third tap leads to a pause that lands after four minutes and by six.
        idle(4 * 60);
        assertFalse(PlaybackState.isPaused);
        idle(2 * 60);
        assertTrue(PlaybackState.isPaused);
    }

    private static void send(PendingIntent intent) throws Exception {
        intent.send();
        // Lets the service and the UI handle the intent before the caller checks the result.
        AppDriver.settle();
    }

    @Test
    public void notification() throws Exception {
        play("Alpha");
        NotificationManager manager = main.getSystemService(NotificationManager.class);
        // The first notification posted while Alpha plays.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Alpha", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        // actions[1] toggles between play and pause.
        send(notification.actions[1].actionIntent);
        assertTrue(PlaybackState.isPaused);
        // Fetched again to read the notification as posted after the pause.
        notification = shadowOf(manager).getAllNotifications().get(0);
        send(notification.actions[1].actionIntent);
        // actions[2] skips ahead and actions[0] goes back.
        send(notification.actions[2].actionIntent);
        assertEquals("Bravo", title());
        assertFalse(PlaybackState.isPaused);
        send(notification.actions[0].actionIntent);
        assertEquals("Alpha", title());
        // The one main screen comes back expanded, and follows the next skip.
        send(notification.contentIntent);
        assertTrue(AppDriver.current() == main);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panelState());
        send(notification.actions[2].actionIntent);
        assertEquals("Bravo", title());
        send(notification.deleteIntent);
        assertTrue(PlaybackState.isPaused);
        // The delete intent, sent when the notification is dismissed, pauses playback and has the
        // service stop itself.
        assertTrue(shadowOf(AppDriver.service(PlaybackService.class)).isStoppedBySelf());
    }

    /** The home screen's widget: the launcher showing it clicks its buttons. */
    @Test
    public void widget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(AppDriver.app()));
        // A widget created before playback starts still shows the current song.
        int id = widgets.createWidget(MusicWidgetProvider.class, R.layout.widget_music);
        play("Alpha");
        assertEquals("Alpha", text(widgets.getViewFor(id), R.id.widget_title));
        widgets.getViewFor(id).findViewById(R.id.widget_play_pause).performClick();
        // settle lets the click's broadcast reach the service before the check.
        AppDriver.settle();
        assertTrue(PlaybackState.isPaused);
        widgets.getViewFor(id).findViewById(R.id.widget_play_pause).performClick();
        // Play and next in a row, then one settle: Bravo is playing.
        widgets.getViewFor(id).findViewById(R.id.widget_next).performClick();
        AppDriver.settle();
        assertFalse(PlaybackState.isPaused);
        assertEquals("Bravo", text(widgets.getViewFor(id), R.id.widget_title));
    }

    @Test
    public void restartRestoresQueue() {
        play("Bravo");
        // The mini player's own button pauses Bravo before the app is torn down.
        tap(R.id.btn_play_pause_playback);
        AppDriver.destroy();
        // The app is destroyed and the driver reset, so the checks below test the restore on a new
        // start.
        AppDriver.reset();
        // Music played last: the start opens the music view with the song in the mini player.
        main = AppDriver.start(null);
        // MainFragment in content_layout is the music view.
        assertTrue(((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof MainFragment);
        assertEquals("Bravo", title());
        // The whole queue of three comes back with Bravo current.
        assertEquals(3, PlaybackState.songs.size());
        tap(R.id.btn_play_pause_playback);
        assertFalse(PlaybackState.isPaused);
        assertEquals("Bravo", PlaybackState.songs.get(PlaybackState.currentIndex).getTitle());
    }

    // The rules the jobs rest on, on the service alone with the indexed songs as its queue.

    private static void queue(boolean shuffle) {
        // Songs from the index in Song's own order, which puts Alpha, Bravo and Charlie at 0, 1
        // and 2.
        PlaybackState.songs.addAll(MediaLibrary.querySongs(AppDriver.app(), null));
        Collections.sort(PlaybackState.songs);
        PlaybackState.shuffleEnabled = shuffle;
        PlaybackState.currentIndex = 0;
        // The shuffle order is rebuilt from the fresh queue and the current index.
        PlaybackState.rebuildShuffleOrder();
    }

    private static void playAt(int index) {
        PlaybackState.currentIndex = index;
        PlaybackState.currentSongId = PlaybackState.songs.get(index).getId();
        PlaybackState.isPaused = false;
        // ACTION_PLAY plays the song that PlaybackState names as current and records it in
        // history.
        AppDriver.startService(new Intent(AppDriver.app(), PlaybackService.class).setAction(PlaybackService.ACTION_PLAY));
    }

    private static String current() {
        return PlaybackState.songs.get(PlaybackState.currentIndex).getTitle();
    }

    @Test
    public void nextAndPreviousWrapOrFollowTheShuffleOrder() {
        queue(false);
        // Repeat one does not hold next and previous on the same song.
        PlaybackState.isRepeatOne = true;
        PlaybackState.currentIndex = 2;
        // From the last index next wraps to 0, and from 0 previous wraps to 2.
        assertEquals(0, PlaybackService.nextIndex());
        PlaybackState.currentIndex = 0;
        assertEquals(2, PlaybackService.previousIndex());
        assertEquals(1, PlaybackService.nextIndex());
        PlaybackState.shuffleEnabled = true;
        PlaybackState.rebuildShuffleOrder();
        List<Integer> played = new ArrayList<>();
        // Three steps under shuffle visit each index once and end back at 0, where they started.
        for (int i = 0; i < 3; i++) played.add(PlaybackState.currentIndex = PlaybackService.nextIndex());
        assertEquals(0, (int) played.get(2));
        assertEquals(3, new HashSet<>(played).size());
        // previous walks the shuffle order back: from index 0 it gives the second song played, and
        // from that song, the first.
        assertEquals(played.get(1), (Integer) PlaybackService.previousIndex());
        PlaybackState.currentIndex = played.get(1);
        assertEquals(played.get(0), (Integer) PlaybackService.previousIndex());
    }

    @Test
    public void theEndOfASongFollowsTheRepeatMode() {
        queue(false);
        PlaybackState.isRepeatOne = true;
        playAt(2);
        // 61 seconds passes the one-minute end; repeat one restarts Charlie, which is under two
        // seconds in.
        idle(61);
        assertEquals("Charlie", current());
        assertFalse(PlaybackState.isPaused);
        assertTrue(((PlaybackService) AppDriver.service(PlaybackService.class)).getPosition() < 2000);
        PlaybackState.isRepeatOne = false;
        PlaybackState.isRepeatAll = true;
        // Charlie restarted about a second ago, so 60 more seconds reach its end, and repeat all
        // wraps to Alpha.
        idle(60);
        assertEquals("Alpha", current());
        assertFalse(PlaybackState.isPaused);
        PlaybackState.isRepeatAll = false;
        playAt(2);
        idle(61);
        assertEquals("Charlie", current());
        // Without repeat, the last song ends and playback pauses on it.
        assertTrue(PlaybackState.isPaused);
    }

    @Test
    public void aShuffledQueueWithoutRepeatEndsAfterEachSongOnce() {
        queue(true);
        playAt(0);
        List<String> played = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Each 61-second step records the song playing, or stopped once the queue has run out.
            played.add(PlaybackState.isPaused ? "stopped" : current());
            idle(61);
        }
        assertEquals("stopped", played.get(3));
        // Three different songs and then stopped make four different entries.
        assertEquals(4, new HashSet<>(played).size());
    }

    @Test
    public void historyHoldsEachSongOnceMostRecentFirst() {
        queue(false);
        playAt(0);
        playAt(1);
        playAt(0);
        long alpha = PlaybackState.songs.get(0).getId(), bravo = PlaybackState.songs.get(1).getId();
        // Alpha, played again last, moves to the front and appears only once.
        assertEquals(alpha + "," + bravo + ",", prefs().getString("pref_list_history", ""));
    }

    @Test
    public void progressAndDurations() {
        // 30000 of 120000 ms is 25 percent.
        assertEquals(25, PreferenceUtils.getProgressPercentage(30000, 120000));
        // A zero duration gives 0 instead of dividing by zero.
        assertEquals(0, PreferenceUtils.getProgressPercentage(5000, 0));
        assertEquals(30000, PreferenceUtils.progressToPosition(25, 120000));
        // Part seconds are dropped, so 999 ms is 00:00.
        assertEquals("00:00", PreferenceUtils.formatDuration(999));
        assertEquals("01:05", PreferenceUtils.formatDuration(65000));
        // Hours appear only when needed and are not padded: 3723000 ms is 1:02:03.
        assertEquals("1:02:03", PreferenceUtils.formatDuration(3723000));
    }
}
