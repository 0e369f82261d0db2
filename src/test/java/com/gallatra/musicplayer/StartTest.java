/*
 * Covers the launch path and the main screen: the consent screen XhActivity, the splash and its
 * permission checks, the main activity's drawer and back handling, and the sorting of All songs.
 * Each test resets AppDriver and indexes three tones given out of alphabetical order, Beta, Alpha
 * and Gamma, so a sort visibly changes what is shown. Tests either start the whole chain with
 * AppDriver.start or build one activity alone with Robolectric. The helpers open drawer entries
 * through the navigation button, read the content fragment of the main activity and take the last
 * intent sent out of the app.
 */
package com.gallatra.musicplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.activity.SplashActivity;
import com.gallatra.musicplayer.activity.XhActivity;
import com.gallatra.musicplayer.fragment.MainFragment;
import com.gallatra.musicplayer.fragment.SettingsFragment;
import com.gallatra.musicplayer.fragment.VideoPagerFragment;
import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.service.PlaybackService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

import vidon.me.cjovv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first run, the splash, the main screen and its drawer, the All songs tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class StartTest {
    /**
     * A fresh folder per test for the written tones.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
        // Indexing comes after the reset, so the three songs survive into the test.
        AppDriver.index(AppDriver.writeTones(folder.newFolder("Music"), 2, "Beta", "Alpha", "Gamma"));
    }

    @Test
    public void consentAgreeOpensTheMainScreenAndALaterStartSkipsIt() {
        // A full start passes through consent and splash, and AppDriver.activities records that
        // order.
        Activity main = AppDriver.start(null);
        assertTrue(main instanceof MainActivity);
        assertTrue(AppDriver.activities.get(0) instanceof XhActivity);
        assertTrue(AppDriver.activities.get(1) instanceof SplashActivity);

        Dialog consent = ShadowDialog.getLatestDialog();
        // A second consent screen built after agreeing shows no new dialog, because the latest one
        // is still the hidden first one, and it starts the splash directly.
        Robolectric.buildActivity(XhActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog() == consent && !consent.isShowing());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(AppDriver.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void consentExitClosesTheApp() {
        XhActivity consent = Robolectric.buildActivity(XhActivity.class).setup().get();
        AppDriver.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's leaving button is matched by its label text. It finishes the consent screen
        // and starts no activity.
        AppDriver.tap(AppDriver.findByText(dialog.getWindow().getDecorView(), "退出"));
        assertTrue(consent.isFinishing());
        assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
    }

    @Test
    public void splashWithStorageDeniedShowsThePermissionDialogWhoseButtonLeaves() {
        // Storing isFirst as 1 in the loginUser file lets the splash be launched alone, without
        // the consent step.
        AppDriver.app().getSharedPreferences("loginUser", 0).edit().putInt("isFirst", 1).commit();
        // Only phone state is granted, so the splash shows its permission dialog, and Cancel
        // finishes the splash.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppDriver.launch(new Intent(AppDriver.app(), SplashActivity.class));
        Activity splash = AppDriver.activities.get(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        AppDriver.tap(AppDriver.findByText(dialog.getWindow().getDecorView(), "Cancel"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void permissionDenialsAtConsentAndSplash() {
        // A denied permission at the consent step closes the app without the splash.
        shadowOf(AppDriver.app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        XhActivity consent = Robolectric.buildActivity(XhActivity.class).setup().get();
        // Request code 100 with results 0, 0 and -1, which are PERMISSION_GRANTED for the first
        // two and PERMISSION_DENIED for the third. This closes the consent screen.
        consent.onRequestPermissionsResult(100, AppDriver.PERMISSIONS, new int[]{0, 0, -1});
        assertTrue(consent.isFinishing());
        assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
        // At the splash, phone state alone may be denied: the main screen still opens.
        AppDriver.app().getSharedPreferences("loginUser", 0).edit().putInt("isFirst", 1).commit();
        // The first two permissions are granted and the rest are left denied.
        shadowOf(AppDriver.app()).grantPermissions(AppDriver.PERMISSIONS[0], AppDriver.PERMISSIONS[1]);
        AppDriver.service(PlaybackService.class);
        AppDriver.launch(new Intent(AppDriver.app(), SplashActivity.class));
        // On failure, the message lists the recorded activities and the outside intents.
        assertTrue(AppDriver.activities + " " + AppDriver.outside, AppDriver.current() instanceof MainActivity);
    }

    @Test
    public void splashAppliesTheLanguageRestoresTheQueueAndExpandsThePlayer() {
        // Stored French and the id of Gamma let the splash switch the default locale and rebuild a
        // three-song queue. song_type and song_list_id are stored with the values the splash is
        // given to read.
        PreferenceUtils.getPreferences(AppDriver.app()).edit().putString("pref_language", "fr")
                .putLong("song_id", songId("Gamma")).putInt("song_type", 7).putLong("song_list_id", -1).commit();
        MainActivity main = (MainActivity) AppDriver.start(
                new Intent(AppDriver.app(), SplashActivity.class).setAction(MainActivity.ACTION_EXPANDED_PANEL));
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals(3, PlaybackState.songs.size());
        // The restored current index must point at the song whose id is the current one.
        assertEquals(PlaybackState.currentSongId, PlaybackState.songs.get(PlaybackState.currentIndex).getId());
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
    }

    @Test
    public void drawerEntriesAndBack() {
        MainActivity main = (MainActivity) AppDriver.start(null);
        // The main screen opens on the video pager, and the Music entry swaps it for MainFragment.
        assertTrue(content(main) instanceof VideoPagerFragment);
        drawer(main, R.id.nav_music);
        assertTrue(content(main) instanceof MainFragment);

        drawer(main, R.id.nav_rate);
        // Rate sends a market URI for the app's own package name.
        assertEquals(AppDriver.outside.toString(), "market://details?id=" + main.getPackageName(), last().getDataString());
        drawer(main, R.id.nav_feedback);
        assertEquals(Intent.ACTION_SENDTO, last().getAction());
        drawer(main, R.id.nav_info);
        String about = AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
        // The About dialog's texts are joined into one string, so the version can be found
        // anywhere in them.
        assertTrue(about, about.contains("1.0"));
        ShadowDialog.getLatestDialog().dismiss();

        drawer(main, R.id.nav_setting);
        assertTrue(content(main) instanceof SettingsFragment);
        // Back from Settings returns to MainFragment instead of leaving the activity.
        main.onBackPressed();
        AppDriver.settle();
        assertTrue(content(main) instanceof MainFragment);
        // With the drawer open, back closes the drawer first.
        AppDriver.tap(AppDriver.navigationButton(main.getWindow().getDecorView()));
        main.onBackPressed();
        AppDriver.settle();
        assertFalse(((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(android.view.Gravity.START));

        // Back on the main screen asks in a dialog, and its Exit button finishes the activity.
        main.onBackPressed();
        AppDriver.settle();
        AppDriver.tap(AppDriver.findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Exit"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void allSongsListsTheIndexedSongsAndTheMenuSortsThem() {
        MainActivity main = (MainActivity) AppDriver.start(null);
        drawer(main, R.id.nav_music);
        Toolbar toolbar = content(main).getView().findViewById(R.id.toolbar);
        // performIdentifierAction fires the menu item as if it had been chosen, and settle lets
        // the list redraw.
        toolbar.getMenu().performIdentifierAction(R.id.menu_sort_by_az, 0);
        AppDriver.settle();
        assertOrder(main, "Alpha", "Beta", "Gamma");
        toolbar.getMenu().performIdentifierAction(R.id.menu_sort_by_za, 0);
        AppDriver.settle();
        assertOrder(main, "Gamma", "Beta", "Alpha");
    }

    /**
     * Checks relative order only, because each title's first index must exceed the one before. A
     * missing title gives -1, which is never above the starting last of -1, so the check fails.
     */
    private static void assertOrder(Activity main, String... titles) {
        List<String> texts = AppDriver.texts(main.getWindow().getDecorView());
        int last = -1;
        for (String title : titles) {
            int at = texts.indexOf(title);
            assertTrue(title + " after the one before in " + texts, at > last);
            last = at;
        }
    }

    /**
     * Opens the drawer with the toolbar's navigation button, then taps the entry, which must exist
     * in the activity.
     */
    private static void drawer(MainActivity main, int entry) {
        AppDriver.tap(AppDriver.navigationButton(main.getWindow().getDecorView()));
        View view = main.findViewById(entry);
        assertNotNull(view);
        AppDriver.tap(view);
    }

    private static Intent last() {
        return AppDriver.outside.get(AppDriver.outside.size() - 1);
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /**
     * Finds the MediaStore row by exact title. The title must have been indexed, or moveToFirst
     * finds no row to read.
     */
    private static long songId(String title) {
        android.database.Cursor cursor = AppDriver.app().getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                "title = ?", new String[]{title}, null);
        cursor.moveToFirst();
        long id = cursor.getLong(0);
        cursor.close();
        return id;
    }
}
