/*
 * Tests the music tabs and the per-song actions by indexing three generated WAV songs in two
 * artist/album folders and driving the main activity with taps, long presses, typed text and
 * toolbar items. Each UI test starts through music(), and the helpers look up views on the latest
 * showing dialog or else the current activity, letting frames run after each step before the next
 * lookup. The checks read the rows in sight, the latest toast, the intents sent out of the app,
 * PlaybackState's static queue and what MediaLibrary returns. Some tests skip the UI and call
 * MediaLibrary directly, with preferences set first, to pin sorting, history trimming and queue
 * insertion.
 */
package com.gallatra.musicplayer;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.media.MediaLibrary;
import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.model.PlayList;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.ringdroid.RingdroidEditActivity;

import vidon.me.cjovv.R;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The music tabs and the song actions, driven by taps on indexed songs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MusicLibraryTest {
    /**
     * Each test gets a fresh folder, so files renamed or deleted by one test never reach the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root of the indexed tree; tests build expected paths from it, such as the AlbumA folder or
     * Delta.wav.
     */
    private File music;
    /**
     * Application context used for MediaLibrary queries, preferences and the content resolver
     * outside the UI.
     */
    private Context app;

    /** ArtistA/AlbumA/Bravo, alpha and ArtistB/AlbumB/Charlie; added alpha, Charlie, Bravo. */
    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
        // Ten-minute songs, so that a playing song stays while the tabs are tapped through.
        AppDriver.songMillis = 600000;
        app = AppDriver.app();
        music = tmp.newFolder("Music");
        // Artist folder, album folder and title, without the extension; each song's title here
        // matches its file name.
        String[] songs = {"ArtistA/AlbumA/Bravo", "ArtistA/AlbumA/alpha", "ArtistB/AlbumB/Charlie"};
        for (int i = 0; i < 3; i++) {
            File file = new File(music, songs[i] + ".wav");
            file.getParentFile().mkdirs();
            // Every file gets the same tone, so only names, folders and times tell the songs
            // apart.
            AppDriver.writeWav(file, 440, 1);
            // Modified times lie 3, 1 and 2 days past a fixed base for Bravo, alpha and Charlie,
            // so alpha is oldest and Bravo newest; songsSortByTitleOrDateBothWays reads this back
            // as the date order.
            file.setLastModified(1_600_000_000_000L + new int[]{3, 1, 2}[i] * 86_400_000L);
        }
        // Indexing after all files exist lets every query and screen below see all three songs.
        AppDriver.index(music);
    }

    @Test
    public void albumsTabOpensAlbumAndChangesItsArt() throws Exception {
        music();
        // Charlie starts playing and, at ten minutes long, keeps playing through the rest of the
        // test.
        tap("Charlie");
        tap("Albums");
        hold("AlbumA");
        // Opens an image picker outside the app; its request is answered below through
        // receiveResult.
        tap("Change album art");
        File image = tmp.newFile("red.png");
        // A 40 by 20 image of solid red, so any pixel the art shows from it is red whatever the
        // scaling or crop.
        Bitmap red = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the image Uri as the OK result of the last intent sent out, the way the picker
        // would answer.
        shadowOf(now()).receiveResult(lastOutside(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        AppDriver.frames(Duration.ofSeconds(1));
        // The art sits in the same row as the AlbumA label and is reached through the label's
        // parent.
        ImageView art = ((View) find("AlbumA").getParent()).findViewById(R.id.album_art);
        // Polls for at most 50 rounds of 100 ms, about five seconds, letting frames run each round
        // so the loaded image reaches the view.
        for (int wait = 0; wait < 50 && !isRed(art); wait++) {
            SystemClock.sleep(100); // Glide decodes on its own threads
            AppDriver.frames(Duration.ofMillis(100));
        }
        assertTrue(isRed(art));
        tap("AlbumA");
        // The album page's header with artist and count, then its rows, with alpha ahead of Bravo
        // despite the lower case.
        shown("ArtistA . 2 songs", "alpha", "Bravo");
        tap("Shuffle all");
        // The album's two songs replace the queue that held Charlie, and the queue keeps the
        // album's list order even under shuffle.
        assertEquals(asList("alpha", "Bravo"), queue());
        assertFalse(PlaybackState.isPaused);
        // The mini player's thumbnail shows once a song plays.
        assertEquals(View.VISIBLE, now().findViewById(R.id.playback_song_thumbnail).getVisibility());
    }

    @Test
    public void artistsTabQueuesAnArtistAndOpensOne() {
        music();
        tap("Artists");
        // Each artist with its song count; the count reads 1 songs for a single song.
        shown("ArtistA", "2 songs", "ArtistB", "1 songs");
        hold("ArtistB");
        // Nothing plays yet, so queueing ArtistB leaves exactly its one song in the queue.
        tap("Add to queue");
        assertEquals(asList("Charlie"), queue());
        tap("ArtistA");
        shown("ArtistA", "2 songs");
        // ArtistA's page lists its songs by title, alpha ahead of Bravo.
        assertEquals(asList("alpha", "Bravo"), rows());
    }

    @Test
    public void playlistsTabRenamesDeletesAndOpens() {
        // Playlists are made straight through MediaLibrary before the app starts, so the tab finds
        // them on its first load.
        MediaLibrary.addSongToPlaylist(app, "Road", id("Bravo"));
        MediaLibrary.addSongToPlaylist(app, "Sea", id("alpha"));
        MediaLibrary.addSongToPlaylist(app, "Sea", id("Charlie"));
        // An early DATE_ADDED for Road; the tab listing Sea above it shows that playlists are
        // ordered newest first.
        ContentValues older = new ContentValues();
        older.put(MediaStore.Audio.Playlists.DATE_ADDED, 1000);
        app.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, older, "name=?", new String[]{"Road"});
        music();
        tap("Playlists");
        assertTrue(texts().indexOf("Sea") < texts().indexOf("Road"));
        hold("Road");
        tap("Rename");
        // An empty name is refused with a toast, and the rename dialog stays open for the next
        // try.
        type("");
        tap("OK");
        assertEquals("The name cannot be empty", toast());
        type("Hills");
        tap("OK");
        hold("Sea");
        tap("Delete");
        // The delete waits for this confirmation.
        tap("OK");
        ((MainActivity) now()).onPlaybackUpdated(); // as the player's add to playlist
        AppDriver.frames(Duration.ofSeconds(1));
        // The refresh must not list the renamed playlist twice, and the deleted one stays gone.
        assertEquals(1, Collections.frequency(texts(), "Hills"));
        assertFalse(texts().contains("Sea"));
        tap("Hills");
        // Hills kept Road's one song through the rename.
        assertEquals(asList("Bravo"), rows());
        // Overwritten from its own screen, Hills is made anew: the emptied list plays nothing.
        more("Bravo", "Add to playlist");
        tap("New playlist");
        type("Hills");
        tap("OK");
        // The second OK accepts the clash with the existing Hills.
        tap("OK");
        tap("Shuffle all");
        assertEquals("No songs", toast());
        // Turned with the chooser open, it closes: the screen that took its choice is gone.
        back();
        tap("Hills");
        more("Bravo", "Add to playlist");
        AppDriver.rotate();
        assertFalse(texts().contains("New playlist"));
    }

    @Test
    public void favoritesAndHistoryTabs() {
        // A favorite whose id ends in alpha's id: alpha is liked by its whole id alone.
        prefs().edit().putString("pref_list_favorites", "1" + id("alpha") + ",").apply();
        music();
        // Playing Charlie and then alpha leaves alpha most recent, the order the History tab shows
        // later.
        tap("Charlie");
        tap("alpha");
        // Tapping the mini player's title expands the player, where the like button sits.
        AppDriver.tap(now().findViewById(R.id.playback_song_title));
        AppDriver.frames(Duration.ofSeconds(1));
        // Liking alpha has to add it as a new favorite, since the stored entry is not alpha's.
        AppDriver.tap(now().findViewById(R.id.btn_like));
        back();
        tap("Playlists");
        tap("Favorites");
        assertEquals(asList("alpha"), rows());
        more("alpha", "Add to playlist");
        tap("New playlist");
        type("Gym Loop");
        // A playlist made from the Favorites screen appears on the Playlists tab right away.
        tap("OK");
        tap("Playlists");
        shown("Gym Loop");
        tap("Favorites");
        tap("History");
        // History is most recent first: alpha, played last, comes before Charlie.
        assertEquals(asList("alpha", "Charlie"), rows());
        menu(R.id.action_delete);
        // The history is cleared only after this confirmation.
        tap("OK");
        assertEquals("History deleted", toast());
        shown("No songs");
        // A second delete on the empty history only shows a toast.
        menu(R.id.action_delete);
        assertEquals("No history", toast());
    }





    @Test
    public void songActionsFromTheMoreButton() {
        music();
        // Charlie plays, with alpha queued as well.
        tap("Charlie");
        more("Charlie", "Add to queue");
        // Charlie, the playing song, is refused for the queue.
        assertEquals("The playing song cannot be played next", toast());
        more("alpha", "Add to queue");
        assertEquals("This song is already in the queue", toast());
        // Play next puts Bravo right behind the playing Charlie, which ends at index 1: alpha,
        // Charlie, Bravo.
        more("Bravo", "Play next");
        assertEquals(asList("alpha", "Charlie", "Bravo"), queue());
        assertEquals(1, PlaybackState.currentIndex);
        more("Bravo", "Add to playlist");
        tap("New playlist");
        type("Road");
        tap("OK");
        more("alpha", "Add to playlist");
        tap("New playlist");
        // Names clash regardless of case: road meets Road, and the app asks before going on.
        type("road");
        tap("OK");
        shown("Playlist exists");
        // OK on the clash leaves one playlist, listed from now on as road, whose songs are
        // replaced: Bravo is gone by the check below.
        tap("OK");
        more("Charlie", "Add to playlist");
        tap("road");
        more("Charlie", "Add to playlist");
        // Adding Charlie a second time keeps one copy and shows a toast.
        tap("road");
        assertEquals("The song is already in this playlist", toast());
        List<PlayList> playlists = MediaLibrary.getPlaylists(app);
        assertEquals(1, playlists.size());
        // Charlie, added last, comes ahead of alpha in the playlist's songs.
        assertEquals(asList("Charlie", "alpha"), titles(MediaLibrary.getPlaylistSongs(app, playlists.get(0).getId())));
        more("Bravo", "Rename");
        // alpha.wav already sits in the same folder, so this rename is refused.
        type("alpha");
        tap("OK");
        assertEquals("A file with this name already exists", toast());
        more("Bravo", "Rename");
        type("Delta");
        tap("OK");
        File delta = new File(music, "ArtistA/AlbumA/Delta.wav");
        // A rename moves the file and updates the indexed path and title together.
        assertEquals(delta.getPath(), song("Delta").getPath());
        more("Charlie", "Delete");
        assertEquals("The playing song cannot be deleted", toast());
        more("Delta", "Delete");
        tap("OK");
        // Deleting removes both the file on disk and its indexed song.
        assertFalse(delta.exists());
        assertEquals(asList("alpha", "Charlie"), titles(MediaLibrary.querySongs(app, null)));
        // With the write-settings permission refused, setting a ringtone offers a way to the
        // system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        more("alpha", "Set as ringtone");
        tap("Go to settings");
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, lastOutside().getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        more("alpha", "Set as ringtone");
        // With permission, the ringtone becomes alpha's media Uri: the audio content Uri with
        // alpha's id appended.
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id("alpha")),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        more("alpha", "Send");
        // Send goes out as a chooser whose wrapped intent carries the file as its stream.
        Intent send = lastOutside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/ArtistA/AlbumA/alpha.wav"));
        more("alpha", "Details");
        // The details text lists artist, album and full path on separate lines.
        shown("Artist: ArtistA\nAlbum: AlbumA\nPath: " + song("alpha").getPath());
        tap("OK");
        more("alpha", "Cut");
        assertTrue(now() instanceof RingdroidEditActivity);
        // Cut opens the ringtone editor with the song's file path in file_name.
        assertEquals(song("alpha").getPath(), now().getIntent().getStringExtra("file_name"));
    }

    @Test
    public void searchFiltersByTitleAndPlaysOneSong() {
        music();
        tap("Charlie");
        menu(R.id.action_search);
        // Opening search lists every song by title before anything is typed.
        assertEquals(asList("alpha", "Bravo", "Charlie"), rows());
        // CH finds Charlie, so the filter ignores case.
        type("CH");
        assertEquals(asList("Charlie"), rows());
        type("zz");
        shown("No songs");
        type("");
        assertEquals(asList("alpha", "Bravo", "Charlie"), rows());
        // The letter a matches all three titles; tapping a result plays that song alone.
        type("a");
        tap("Bravo");
        assertEquals(asList("Bravo"), queue());
        assertFalse(PlaybackState.isPaused);
        back();
        // Back leaves search for the All songs list.
        shown("All songs");
    }

    @Test
    public void foldersPageListsAndPlaysFolders() {
        music();
        tap("Playlists");
        tap("Favorites");
        // Folders is reached by tapping through Playlists and Favorites first.
        tap("Folders");
        String albumA = new File(music, "ArtistA/AlbumA").getPath();
        // Each folder shows its name, its full path and its song count.
        shown("AlbumA", albumA, "2", "AlbumB", "1");
        hold("AlbumB");
        tap("Add to queue");
        // Nothing plays yet, so queueing AlbumB's folder leaves only Charlie in the queue.
        assertEquals(asList("Charlie"), queue());
        tap("AlbumA");
        assertEquals(asList("alpha", "Bravo"), rows());
        tap("Shuffle all");
        assertEquals(asList("alpha", "Bravo"), queue());
        // Playing a folder records its path as the current one.
        assertEquals(albumA, PlaybackState.currentPath);
        // The folder's list is its screen's own: turned there, the app is built again whole.
        AppDriver.rotate();
        shown("ArtistA");
    }

    @Test
    public void songsSortByTitleOrDateBothWays() {
        // Expected orders for title ascending, title descending, date ascending and date
        // descending: title order ignores case and puts alpha first, and date order follows
        // setUp's alpha, Charlie, Bravo.
        String[][] orders = {{"alpha", "Bravo", "Charlie"}, {"Charlie", "Bravo", "alpha"},
                {"alpha", "Charlie", "Bravo"}, {"Bravo", "Charlie", "alpha"}};
        for (int i = 0; i < 4; i++) {
            // i / 2 picks the key (0 title, 1 date) and i % 2 the direction, so i = 3 sorts by
            // date, descending.
            prefs().edit().putInt("pref_sort_by", i / 2).putInt("pref_sort_order", i % 2).apply();
            assertEquals(asList(orders[i]), titles(MediaLibrary.querySongs(app, null)));
        }
    }

    @Test
    public void historyKeepsItsOrderOnceEachUpToItsSize() {
        String c = id("Charlie") + ",", a = id("alpha") + ",";
        // Stored history: Charlie, alpha, Charlie again, the id 99 and Bravo, each followed by a
        // comma.
        prefs().edit().putString("pref_list_history", c + a + c + "99," + id("Bravo") + ",").apply();
        // The repeated Charlie is dropped and 99 yields no song, which leaves three in stored
        // order.
        assertEquals(asList("Charlie", "alpha", "Bravo"), titles(MediaLibrary.getHistorySongs(app)));
        prefs().edit().putInt("pref_num_of_song_history", 2).apply();
        // With the size set to 2, only the first two stay.
        assertEquals(asList("Charlie", "alpha"), titles(MediaLibrary.getHistorySongs(app)));
        // Reading writes the trimmed list back, so the preference now holds Charlie and alpha
        // alone.
        assertEquals(c + a, prefs().getString("pref_list_history", ""));
    }

    @Test
    public void playNextAndAddToQueuePlaceSongsInQueueAndShuffleOrder() {
        Activity main = music();
        Song alpha = song("alpha"), bravo = song("Bravo"), charlie = song("Charlie");
        // A queue of alpha then bravo with alpha playing, and one shuffle entry pointing at
        // bravo's index.
        PlaybackState.songs.addAll(asList(alpha, bravo));
        PlaybackState.currentIndex = 0;
        PlaybackState.currentSongId = alpha.getId();
        PlaybackState.shuffleOrder.add(1);
        // bravo is already queued and is skipped; charlie is appended at index 2, and that index
        // joins the shuffle order.
        MediaLibrary.addToQueue(main, asList(bravo, charlie));
        assertEquals(asList(alpha, bravo, charlie), PlaybackState.songs);
        assertEquals(asList(1, 2), PlaybackState.shuffleOrder);
        // alpha is the current song and stays put; charlie moves from index 2 to just after alpha,
        // and bravo slides to 2.
        MediaLibrary.playNext(main, asList(alpha, charlie));
        assertEquals(asList(alpha, charlie, bravo), PlaybackState.songs);
        assertEquals(asList(1, 2), PlaybackState.shuffleOrder);
        PlaybackState.currentIndex = 2;
        PlaybackState.currentSongId = bravo.getId();
        // With bravo current at index 2, alpha leaves index 0 for the slot after it, so the other
        // songs shift down one: bravo's index falls to 1 and the first shuffle entry reads 2.
        MediaLibrary.playNext(main, asList(alpha));
        assertEquals(asList(charlie, bravo, alpha), PlaybackState.songs);
        assertEquals(1, PlaybackState.currentIndex);
        assertEquals(2, (int) PlaybackState.shuffleOrder.get(0));
    }

    // --- driving the app ---

    private static Activity music() {
        // Starts the app, opens the drawer with the toolbar's navigation button and lets a second
        // pass for it to slide open before Music is tapped.
        AppDriver.start(null);
        AppDriver.tap(AppDriver.navigationButton(screen()));
        AppDriver.frames(Duration.ofSeconds(1));
        tap("Music");
        return now();
    }

    private static Activity now() {
        return AppDriver.current();
    }

    private static View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is still showing comes first, so lookups reach its contents instead of the
        // screen beneath it.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : now().getWindow().getDecorView();
    }

    private static View find(String text) {
        View view = AppDriver.findByText(screen(), text);
        // Failing with the visible texts shows what was on screen instead of a bare null.
        if (view == null) throw new AssertionError(text + " not in " + texts());
        return view;
    }

    private static void tap(String text) {
        AppDriver.tap(find(text));
        // A second of frames after each step lets animations and posted work finish before the
        // next lookup.
        AppDriver.frames(Duration.ofSeconds(1));
    }

    private static void hold(String text) {
        AppDriver.longPress(find(text));
        AppDriver.frames(Duration.ofSeconds(1));
    }

    /** Taps the action in the more menu of the song's row. */
    private static void more(String title, String action) {
        View row = find(title);
        while (row.getId() != R.id.item_song) row = (View) row.getParent();
        AppDriver.tap(row.findViewById(R.id.more_action));
        tap(action);
    }

    /** The Back key: collapses the expanded player. */
    private static void back() {
        now().onBackPressed();
        AppDriver.frames(Duration.ofSeconds(1));
    }

    private static void type(String text) {
        editText(screen()).setText(text);
        // 300 ms of frames let the typed text take effect, such as a search filter, before the
        // rows are read.
        AppDriver.frames(Duration.ofMillis(300));
    }

    private static EditText editText(View view) {
        // Depth first, the first EditText that is shown wins; hidden ones are passed over.
        if (view instanceof EditText && view.isShown()) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void menu(int id) {
        ((Toolbar) now().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        AppDriver.frames(Duration.ofSeconds(1));
    }

    private static Intent lastOutside() {
        // AppDriver.outside holds the intents sent out of the app in order, so the last one is the
        // latest request.
        return AppDriver.outside.get(AppDriver.outside.size() - 1);
    }

    private static boolean isRed(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Samples the centre pixel; red above 200 with green below 50 counts as red.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.red(pixel) > 200 && Color.green(pixel) < 50;
    }

    private static List<String> texts() {
        return AppDriver.texts(screen());
    }

    private static void shown(String... texts) {
        assertTrue(texts() + " lacks " + asList(texts), texts().containsAll(asList(texts)));
    }

    /** The titles of the song rows in sight, in order. */
    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        collectRows(screen(), rows);
        return rows;
    }

    private static void collectRows(View view, List<String> rows) {
        // Views that are not shown, or lie wholly off screen, are skipped with their children, so
        // rows scrolled away or on another page are not counted.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view.getId() == R.id.item_song) rows.add(((TextView) view.findViewById(R.id.song_title)).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectRows(((ViewGroup) view).getChildAt(i), rows);
        }
    }

    private static List<String> queue() {
        // PlaybackState.songs is the queue the player uses, in queue order.
        return titles(PlaybackState.songs);
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) titles.add(song.getTitle());
        return titles;
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid through the shadow, as the system
        // settings switch would.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private long id(String title) {
        // Looks the id up through a fresh query, so it follows renames made during the test.
        return song(title).getId();
    }

    private SharedPreferences prefs() {
        return PreferenceUtils.getPreferences(app);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private Song song(String title) {
        for (Song song : MediaLibrary.querySongs(app, null)) {
            // The title match is exact and case-sensitive; a title that is missing fails the test.
            if (song.getTitle().equals(title)) return song;
        }
        throw new AssertionError(title);
    }
}
