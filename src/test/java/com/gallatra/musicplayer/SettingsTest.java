/*
 * Drives the Settings screen and the lock-screen overlay through taps on a Robolectric-built app,
 * then checks the stored preferences, the row summaries, toasts, outgoing intents and the overlay
 * views held by the window manager. Each test first resets AppDriver and indexes two ten-minute
 * tones in a temporary Music folder. Each test then reaches Settings through the drawer.
 * openSettings starts the app and passes through the Music entry, while openSettingsFromMusic
 * expects a screen with the navigation button already showing. The root field holds the started
 * activity's decor view and is read by the row helpers, so openSettings must run before them.
 */
package com.gallatra.musicplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gallatra.musicplayer.activity.SplashActivity;
import com.gallatra.musicplayer.media.MediaLibrary;
import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.service.LockService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Locale;

import vidon.me.cjovv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (drawer → Settings) and the lock screen, driven by taps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsTest {
    /**
     * Gives each test a fresh directory for the written tones, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Captured when the test instance is built, before any test runs. tearDown restores it because
     * tests here either set the default directly or restart the splash, which applies the stored
     * language.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Decor view of the activity returned by AppDriver.start, and the root for every findViewById
     * the helpers make.
     */
    private View root;

    @Before
    public void setUp() throws Exception {
        // The reset must come before indexing, or the tones would be indexed into state that is
        // then cleared.
        AppDriver.reset();
        // Ten-minute songs: the lock screen shows the one that was tapped.
        AppDriver.songMillis = 600000;
        // Several tests find these two songs by their titles, so the titles must match the strings
        // used below.
        AppDriver.index(AppDriver.writeTones(folder.newFolder("Music"), 2, "Morning tone", "Evening tone"));
    }

    @After
    public void tearDown() {
        // Puts back the locale captured at construction, so a French or German default does not
        // leak into the next test.
        Locale.setDefault(locale);
    }

    @Test
    public void languageIsStoredShownAndAppliedAtTheNextStart() {
        openSettings();
        AppDriver.tap(root.findViewById(R.id.language));
        // Choosing French stores the code fr, updates the row summary and asks for a restart by
        // toast, rather than switching the running screens.
        AppDriver.tap(inDialog("French"));
        assertEquals("fr", prefs().getString("pref_language", null));
        assertEquals("French", text(R.id.language_summary));
        assertEquals(AppDriver.app().getString(R.string.restart_to_apply_change), ShadowToast.getTextOfLatestToast());

        // A second reset and start stand for the next launch. As on a first start, index 0 is the
        // consent screen and index 1 is the splash, whose configuration must already carry the
        // stored language.
        AppDriver.reset();
        AppDriver.start(null);
        Activity splash = AppDriver.activities.get(1);
        assertTrue(splash instanceof SplashActivity);
        assertEquals("fr", splash.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void historySizeIsStoredShownAndLimitsTheHistoryTab() throws Exception {
        // Ten more tones make twelve songs in the library, more than the limit of 10 chosen below.
        AppDriver.index(AppDriver.writeTones(folder.newFolder("More"), 2, "a", "b", "c", "d", "e", "f", "g", "h", "i", "j"));
        StringBuilder played = new StringBuilder();
        // Every song id is followed by a comma, the format the history preference holds, so all
        // twelve songs count as played.
        for (Song song : MediaLibrary.querySongs(AppDriver.app(), null)) played.append(song.getId()).append(',');
        prefs().edit().putString("pref_list_history", played.toString()).apply();
        openSettings();
        AppDriver.tap(root.findViewById(R.id.num_of_song_history));
        AppDriver.tap(inDialog("10"));
        assertEquals(10, prefs().getInt("pref_num_of_song_history", 0));
        assertEquals("10", text(R.id.num_of_song));

        // The navigation button leaves Settings for the tabbed music screen that holds the History
        // tab.
        AppDriver.tapNavigation(root);
        TabLayout tabs = root.findViewById(R.id.tab_layout);
        // Scrolls the tab strip by the first tab's width so that the History tab can be reached by
        // the tap helper.
        tabs.scrollTo(tabs.getChildAt(0).getWidth(), 0);
        AppDriver.tap(AppDriver.findByText(tabs, "History"));
        Fragment main = ((AppCompatActivity) AppDriver.current()).getSupportFragmentManager().findFragmentById(R.id.content_layout);
        // A FragmentPagerAdapter tags its pages as android:switcher:<pager id>:<position>, and
        // position 5 is the History page.
        Fragment history = main.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":5");
        RecyclerView list = history.getView().findViewById(R.id.rv_list_songs);
        // The list has 10 rows and not 12, because the stored limit cuts the played list.
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void lockSwitchAsksForThePermissionThenStartsAndStopsTheService() {
        openSettings();
        SwitchCompat lock = root.findViewById(R.id.switch_enable_lock_screen);
        AppDriver.tap(root.findViewById(R.id.enable_lock_screen));
        // The last intent sent out of the app is the overlay-permission request, and the switch
        // stays off until its result comes back.
        Intent ask = AppDriver.outside.get(AppDriver.outside.size() - 1);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertFalse(lock.isChecked());
        // The user allows drawing over apps on that screen and comes back.
        ShadowSettings.setCanDrawOverlays(true);
        // Returning RESULT_OK for that same request, with the permission now granted, makes the
        // screen check the switch, store the flag and start LockService.
        shadowOf(AppDriver.current()).receiveResult(ask, Activity.RESULT_OK, null);
        AppDriver.settle();
        assertTrue(lock.isChecked());
        assertTrue(prefs().getBoolean("pref_enable_lock_screen", false));
        assertNotNull(lockService());

        // A second tap turns the switch off and stops the service.
        AppDriver.tap(root.findViewById(R.id.enable_lock_screen));
        assertFalse(lock.isChecked());
        assertNull(lockService());

        // With pref_cancel_enable_lock_screen set, the tap is refused. Both the switch and the
        // service stay off, and a toast gives the reason.
        prefs().edit().putBoolean("pref_cancel_enable_lock_screen", true).apply();
        AppDriver.tap(root.findViewById(R.id.enable_lock_screen));
        assertFalse(lock.isChecked());
        assertNull(lockService());
        assertEquals(AppDriver.app().getString(R.string.msg_cannot_enable_lock_screen), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackAboutAndBuyPro() {
        openSettings();
        AppDriver.tap(root.findViewById(R.id.feedback));
        // Feedback leaves the app with a mailto URI, the last intent recorded by AppDriver.
        assertEquals("mailto:support@app.example", AppDriver.outside.get(AppDriver.outside.size() - 1).getDataString());
        // The row is the last: the user scrolls down to it.
        ((ScrollView) root.findViewById(R.id.buy_pro).getParent().getParent()).fullScroll(View.FOCUS_DOWN);
        // A second of frames lets the scroll settle before the tap lands on the row.
        AppDriver.frames(root, Duration.ofSeconds(1));
        AppDriver.tap(root.findViewById(R.id.buy_pro));
        // Buy pro sends a market URI for the pro package, the same package name that hides the row
        // in the next test.
        assertEquals("market://details?id=com.recorder.music.bstech.videoplayer.pro",
                AppDriver.outside.get(AppDriver.outside.size() - 1).getDataString());
        AppDriver.tap(root.findViewById(R.id.about));
        assertNotNull(inDialog("Version: 1.0"));
    }

    @Test
    public void buyProIsHiddenWhenTheProAppIsInstalled() {
        // Registering a package under the pro app's name with the shadow package manager makes
        // Settings hide both the row and its divider.
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.recorder.music.bstech.videoplayer.pro";
        shadowOf(AppDriver.app().getPackageManager()).installPackage(pro);
        openSettings();
        assertEquals(View.GONE, root.findViewById(R.id.buy_pro).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.divider_buy_pro).getVisibility());
    }

    @Test
    public void lockScreenShowsTheSongAndDrivesPlayback() {
        // The lock service now runs, and root shows the song list, so the tap below queues Morning
        // tone.
        startLockService();
        AppDriver.tap(AppDriver.findByText(root, "Morning tone"));
        // A screen-off with a queue makes the service add its overlay, which shows the tapped song
        // and the artist tag written into the tone.
        screenOff();
        View overlay = overlay();
        assertEquals("Morning tone", ((TextView) overlay.findViewById(R.id.text_lock_title)).getText().toString());
        assertEquals("Artist", ((TextView) overlay.findViewById(R.id.text_lock_artist)).getText().toString());

        AppDriver.tap(overlay.findViewById(R.id.btn_lock_next));
        // A second of frames lets the next song load before its title is read from the overlay.
        AppDriver.frames(overlay, Duration.ofSeconds(1));
        assertEquals("Evening tone", ((TextView) overlay.findViewById(R.id.text_lock_title)).getText().toString());
        AppDriver.tap(overlay.findViewById(R.id.btn_lock_play_pause));
        // The play/pause button toggles the shared PlaybackState.isPaused flag, and a second tap
        // clears it again.
        assertTrue(PlaybackState.isPaused);
        AppDriver.tap(overlay.findViewById(R.id.btn_lock_play_pause));
        assertFalse(PlaybackState.isPaused);
        AppDriver.tap(overlay.findViewById(R.id.btn_unlock));
        // Unlock removes the overlay view from the window manager.
        assertNull(overlay());
    }

    /** The overlay shows when the screen turns off while the service runs and a queue exists, once. */
    @Test
    public void whenTheLockScreenShows() {
        // No song has been tapped yet, so no queue exists and the screen-off adds no overlay.
        startLockService();
        screenOff();
        assertNull(overlay());

        AppDriver.tap(AppDriver.findByText(root, "Morning tone"));
        screenOff();
        View overlay = overlay();
        assertNotNull(overlay);
        // A second screen-off while the overlay is shown must not add another one, so the count
        // stays 1.
        screenOff();
        assertEquals(1, overlays());

        AppDriver.tap(overlay.findViewById(R.id.btn_unlock));
        // After unlocking, the switch is turned off in Settings, and a later screen-off then shows
        // nothing.
        openSettingsFromMusic();
        AppDriver.tap(root.findViewById(R.id.enable_lock_screen));
        screenOff();
        assertNull(overlay());
    }

    @Test
    public void dialogsPreselectTheStoredValueOrTheDefault() {
        // With nothing stored, both dialogs check position 2. The language dialog follows the
        // default locale, which is German here.
        Locale.setDefault(Locale.GERMAN);
        openSettings();
        assertEquals(2, checkedIn(R.id.num_of_song_history));
        assertEquals(2, checkedIn(R.id.language));

        // A stored 20 is checked at position 1 and a stored ja at position 9. Settings is reopened
        // so its rows read the new values.
        prefs().edit().putInt("pref_num_of_song_history", 20).putString("pref_language", "ja").apply();
        AppDriver.tapNavigation(root);
        openSettingsFromMusic();
        assertEquals(1, checkedIn(R.id.num_of_song_history));
        assertEquals(9, checkedIn(R.id.language));
        // The unknown code xx falls back to position 0. This is checked without reopening, so the
        // dialog reads the stored code each time it opens.
        prefs().edit().putString("pref_language", "xx").apply();
        assertEquals(0, checkedIn(R.id.language));
    }

    /**
     * Starts the app, goes to Music first and then to Settings. Each second of frames lets the
     * drawer and fragment transitions finish before the next tap.
     */
    private void openSettings() {
        root = AppDriver.start(null).getWindow().getDecorView();
        AppDriver.tapNavigation(root);
        AppDriver.tap(root.findViewById(R.id.nav_music));
        AppDriver.frames(root, Duration.ofSeconds(1));
        openSettingsFromMusic();
    }

    /**
     * Needs root to show a screen whose navigation button opens the drawer that holds nav_setting.
     */
    private void openSettingsFromMusic() {
        AppDriver.tapNavigation(root);
        AppDriver.tap(root.findViewById(R.id.nav_setting));
        AppDriver.frames(root, Duration.ofSeconds(1));
    }

    /** Turns the lock screen on in Settings (drawing over apps allowed) and goes back to the songs. */
    private void startLockService() {
        // The permission is granted up front, so the single tap starts the service without the
        // permission screen.
        ShadowSettings.setCanDrawOverlays(true);
        openSettings();
        AppDriver.tap(root.findViewById(R.id.enable_lock_screen));
        assertNotNull(lockService());
        // Leaves Settings back to the song list, which the lock tests then tap.
        AppDriver.tapNavigation(root);
    }

    /**
     * The system screen-off broadcast reaches any receiver that LockService registered. settle
     * then runs the work it posts.
     */
    private static void screenOff() {
        AppDriver.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppDriver.settle();
    }

    /**
     * Returns the first LockService that AppDriver has recorded, or null once none runs.
     */
    private static LockService lockService() {
        for (Object service : AppDriver.services) {
            if (service instanceof LockService) return (LockService) service;
        }
        return null;
    }

    /**
     * The overlay is recognised by holding btn_unlock. If several are present, the last one in the
     * list wins, and null means none is present.
     */
    private static View overlay() {
        View found = null;
        for (View view : shadowWindowManager().getViews()) {
            if (view.findViewById(R.id.btn_unlock) != null) found = view;
        }
        return found;
    }

    /**
     * Same match as overlay(), but it counts the views, so a duplicate overlay shows as 2.
     */
    private static int overlays() {
        int count = 0;
        for (View view : shadowWindowManager().getViews()) {
            if (view.findViewById(R.id.btn_unlock) != null) count++;
        }
        return count;
    }

    /**
     * The shadow of the app's WindowManager keeps every view added, which is how the overlay is
     * found without a real screen.
     */
    private static ShadowWindowManagerImpl shadowWindowManager() {
        return Shadow.extract(AppDriver.app().getSystemService(WindowManager.class));
    }

    /** Opens the row's choice dialog, returns the checked position and cancels it. */
    private int checkedIn(int row) {
        AppDriver.tap(root.findViewById(row));
        // getCheckedItemPosition gives ListView.INVALID_POSITION (-1) when nothing is checked.
        // Cancel then closes the dialog without storing a choice.
        int checked = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition();
        AppDriver.tap(inDialog("Cancel"));
        return checked;
    }

    private static View inDialog(String text) {
        // Searches the most recent dialog's decor view. It needs a dialog to have been shown, or
        // getLatestDialog gives null.
        return AppDriver.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The same preferences object the app reads, so values put here are seen by the screens under
     * test.
     */
    private static SharedPreferences prefs() {
        return PreferenceUtils.getPreferences(AppDriver.app());
    }
}
