/*
 * Runs the app's main screen: a navigation drawer, a content area that switches between a music
 * view (MainFragment) and a video view (VideoPagerFragment), and a sliding-up player panel backed
 * by one PlaySongFragment. The activity binds to PlaybackService from onStart to onStop. Messages
 * posted to the static MessageHandler are routed to the panel fragment and to whichever fragment
 * currently sits in content_layout. Shared playback data is read from static PlaybackState fields
 * to decide the starting view and whether the panel opens expanded. Ad objects are built in
 * onCreate and shown from drawer actions, back presses and the public show methods.
 */
package com.gallatra.musicplayer.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.bsoft.core.AdCloseListener;
import com.bsoft.core.AdDialogHelper;
import com.bsoft.core.AdUtils;
import com.bsoft.core.FullAdLoader;
import com.bsoft.core.NativeAdBuilder;
import com.bsoft.core.OurAppsDialog;
import com.gallatra.musicplayer.fragment.DetailFragment;
import com.gallatra.musicplayer.fragment.MainFragment;
import com.gallatra.musicplayer.fragment.PlaySongFragment;
import com.gallatra.musicplayer.fragment.PlaylistDetailFragment;
import com.gallatra.musicplayer.fragment.SettingsFragment;
import com.gallatra.musicplayer.fragment.FolderVideosFragment;
import com.gallatra.musicplayer.fragment.VideoPagerFragment;
import com.gallatra.musicplayer.media.DialogHelper;
import com.gallatra.musicplayer.media.FullScreenAd;
import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.service.PlaybackService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;

import vidon.me.cjovv.R;

/**
 * Implements OnClickListener so that one onClick handles every drawer item registered in
 * setupNavigation.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent action that shows the music view with the player panel expanded, either at launch
     * (initUi, setupSlidingPanel) or on a later intent (onNewIntent); SplashActivity passes it on
     * from its own intent.
     */
    public static final String ACTION_EXPANDED_PANEL = "action_expanded_panel";

    /*Navigation Drawer*/
    private DrawerLayout drawerLayout;

    /*Media Player*/
    private SlidingUpPanelLayout slidingPanel;
    /**
     * Created once in setupSlidingPanel; every display, progress and play-state update goes
     * through it, so those methods need initUi to have run.
     */
    private PlaySongFragment panelFragment;
    /**
     * Null until onServiceConnected runs after the bind made in onStart.
     */
    private PlaybackService playbackService;

    /*Playback service*/
    private boolean serviceBound = false;
    /**
     * Set in onCreate and cleared in onDestroy, so any sender must check it for null; the handler
     * holds the activity only weakly, so this static field does not keep a destroyed activity
     * alive.
     */
    public static MessageHandler messageHandler = null;
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean isActive = false;
    /**
     * True until the first song is played from a list; that play shows the full-screen ad.
     */
    public static boolean firstPlayPending = true;
    private int currentScreen = 0;
    /**
     * Loaded before initUi, because loadSettings and the playing-type check both read it.
     */
    private SharedPreferences preferences;

    /**
     * Only records the service reference. serviceBound, set by bindService in onStart, gates
     * unbindService in onStop so it is called once per binding.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast only works when the binder is a PlaybackService.LocalBinder, as it is for
            // this local binding; any other binder would throw ClassCastException.
            PlaybackService.LocalBinder binder = (PlaybackService.LocalBinder) service;
            playbackService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The binding stays until onStop unbinds it; playbackService keeps its last value.
        }
    };

    private FullAdLoader fullAd;
    private FullScreenAd facebookFullAd;

    private NativeAdBuilder nativeAd;

    /**
     * setContentView must come before initUi, which looks up views, and preferences must be loaded
     * before initUi reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        OurAppsDialog.init(this);
        // Closing the exit dialog's ad ends the activity.
        AdDialogHelper.setupExitDialog(this, new AdCloseListener() {
            @Override
            public void onAdClosed() {
                finish();
            }
        });

        // Built with ads turned off when AdUtils.isAdFree() is true; onBackPressed shows its exit
        // dialog when no exit ad is shown, and its exit listener finishes the activity.
        nativeAd = new NativeAdBuilder.Builder(MainActivity.this)
                .setAdUnitId(getString(R.string.ad_native_advanced_id))
                .setAdsEnabled(!AdUtils.isAdFree())
                .setListener(new NativeAdBuilder.ExitListener() {
                    @Override
                    public void onExit() {
                        finish();
                    }
                })
                .build();


        preferences = PreferenceUtils.getPreferences(this);
        initUi();
        // Created on the main thread, so handleMessage runs on the UI thread and may touch views
        // and fragments directly.
        messageHandler = new MessageHandler(this);
        isActive = true;

        // Loading starts at once and the listener does nothing, so showAdIfReady can only show
        // this ad if it has finished loading by then.
        facebookFullAd = new FullScreenAd.Builder(this)
                .setPlacementId(getString(R.string.facebook_full_ad_id))
                .setListener(new FullScreenAd.LoadListener() {
                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdFailed() {

                    }
                }).build();
        facebookFullAd.load();

        initFullAd();
    }

    /**
     * setAutoShow(false) stops load from showing the ad; it is shown later only through showFullAd
     * or showAdIfReady.
     */
    private void initFullAd() {
        fullAd = FullAdLoader.with(this)
                .setAdUnitId(getResources().getString(R.string.full_ad_id))
                .setAutoShow(false);
        fullAd.load();
    }

    /**
     * setupNavigation runs first because the panel listener uses drawerLayout, and
     * setupSlidingPanel runs before either show method because both set the panel height.
     */
    private void initUi() {
        // Load setting preferences and setup navigation drawer
        setupNavigation();
        loadSettings();
        setupSlidingPanel();
        // A stored value of 1, or the expand action on the launch intent, picks the music view;
        // any other value, including the default 0 on a plain launch, picks the video view.
        int type = preferences.getInt("pref_playing_type", 0);
        if (type == 1 || (getIntent() != null && ACTION_EXPANDED_PANEL.equals(getIntent().getAction()))) {
            showMainFragment();
        } else {
            showVideoFragment();
        }
    }

    /**
     * Replaces the content without a back-stack entry and gives the panel its control height, so
     * the collapsed player is visible; the fake control strip and the settings item are shown only
     * in this view.
     */
    private void showMainFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, MainFragment.newInstance())
                .commit();
        slidingPanel.setPanelHeight(getResources().getDimensionPixelSize(R.dimen.playback_control_height));
        findViewById(R.id.fake_playback_control).setVisibility(View.VISIBLE);
        findViewById(R.id.nav_setting).setVisibility(View.VISIBLE);
    }

    /**
     * A panel height of 0 hides the player completely; onNewIntent uses that height to tell that
     * the video view is showing.
     */
    private void showVideoFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, VideoPagerFragment.newInstance())
                .commit();
        slidingPanel.setPanelHeight(0);
        findViewById(R.id.fake_playback_control).setVisibility(View.GONE);
        findViewById(R.id.nav_setting).setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Establish service connection to playback service.
        // Calling startService() ensures the service is still alive after the service connection is unbinded.
        Intent intent = new Intent(this, PlaybackService.class);
        // bindService returns false when the service can't be bound; serviceBound then stays false
        // and onStop does not unbind.
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The binding exists from bindService on, whether or not onServiceConnected has run yet.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Copies the stored shuffle and repeat flags into the static PlaybackState, each false when
     * unset.
     */
    private void loadSettings() {
        PlaybackState.shuffleEnabled = preferences.getBoolean("pref_shuffle", false);
        PlaybackState.isRepeatOne = preferences.getBoolean("pref_repeat_one", false);
        PlaybackState.isRepeatAll = preferences.getBoolean("pref_repeat_all", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Notify the running playback service when a paused song list is active
        if (PlaybackState.currentSongId != -1 && PlaybackState.isPaused && PlaybackService.isRunning) {
            // Sent only when all three hold: a current song id other than -1, playback paused, and
            // the service marked as running, so serviceHandler is used only while the service
            // exists.
            PlaybackService.serviceHandler.sendEmptyMessage(9);
        }
        checkProVersion();
    }

    /**
     * Prompts on every fifth check unless the pro package is installed. The counter starts at 1
     * when absent and is increased after each check: the first call reads 1 and stores 2, the
     * fifth reads 5, shows the dialog and stores 6, and the next prompt comes at 10. It is called
     * from onResume and when back collapses the panel.
     */
    private void checkProVersion() {
        if (!PreferenceUtils.isPackageInstalled("com.recorder.music.bstech.videoplayer.pro", getPackageManager())) {
            SharedPreferences prefs = PreferenceUtils.getPreferences(MainActivity.this);
            int openCount = prefs.getInt("pref_buy_pro_version", 1);
            if (openCount % 5 == 0) {
                AdDialogHelper.showProDialog(MainActivity.this, "com.recorder.music.bstech.videoplayer.pro", 3);
            }
            SharedPreferences.Editor editor = prefs.edit();
            openCount++;
            editor.putInt("pref_buy_pro_version", openCount).apply();
        }
    }

    /*
     * Setup navigation drawer
     */
    private void setupNavigation() {
        // Setup navigation drawer.
        drawerLayout = findViewById(R.id.drawer_layout);
        // Both overrides only call super; the toggle is used just as a drawer listener.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        // Every drawer item sends its click to onClick.
        findViewById(R.id.nav_setting).setOnClickListener(this);
        findViewById(R.id.nav_rate).setOnClickListener(this);
        findViewById(R.id.nav_feedback).setOnClickListener(this);
        findViewById(R.id.nav_info).setOnClickListener(this);
        findViewById(R.id.nav_more_app).setOnClickListener(this);
        findViewById(R.id.nav_our_apps).setOnClickListener(this);
        findViewById(R.id.nav_video).setOnClickListener(this);
        findViewById(R.id.nav_music).setOnClickListener(this);

        // When the pro package is installed, its drawer item is hidden and gets no listener.
        if (AdDialogHelper.isAppInstalled("com.recorder.music.bstech.videoplayer.pro", this))
            findViewById(R.id.nav_pro).setVisibility(View.GONE);
        else findViewById(R.id.nav_pro).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // The static fields are reset before super, so nothing static points at this activity's
        // handler once it is destroyed.
        isActive = false;
        messageHandler = null;
        if (facebookFullAd != null)
            facebookFullAd.destroy();
        super.onDestroy();
    }

    /**
     * The notification brings this one main screen back (launchMode singleTask) with the player
     * expanded, in the music view, as initUi does on a first start.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The action is ignored unless PlaybackState has songs and a current index.
        if (ACTION_EXPANDED_PANEL.equals(intent.getAction()) && !PlaybackState.songs.isEmpty() && PlaybackState.currentIndex != -1) {
            // Height 0 means the video view is showing, so it switches to the music view first,
            // which restores the panel height before the panel expands.
            if (slidingPanel.getPanelHeight() == 0) showMainFragment();
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    /*
     * Set drawer lock mode
     */
    public void setDrawerLockMode(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    /*
     * Open navigation drawer
     */
    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Each press handles only the first case that applies, in this order: close an open drawer,
     * collapse an expanded panel, let the content fragment close its search, pop the back stack,
     * then show the exit ad or the exit dialog.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // Close drawer if drawer is opened.
            drawerLayout.closeDrawers();
        } else if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            // Collapse sliding panel if panel is expanded.
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            // Collapsing the panel with back also counts as one check for the pro prompt.
            checkProVersion();
        } else {
            // Let the current fragment handle the back press first
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
            // A true result from collapseSearch ends the back handling here, with no pop and no
            // exit.
            if ((currentFragment instanceof FolderVideosFragment
                    && ((FolderVideosFragment)currentFragment).collapseSearch())
                    || (currentFragment instanceof VideoPagerFragment
                        && ((VideoPagerFragment)currentFragment).collapseSearch())) {
                // Handled by the fragment
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // Pop fragment from backstack if there are entries in backstack
                getSupportFragmentManager().popBackStack();
            } else {
                // When showExitAd returns false, the native-ad exit dialog is shown instead; its
                // exit listener from onCreate finishes the activity.
                if (!AdUtils.showExitAd(MainActivity.this)) {
                    nativeAd.showExitDialog();
                }
            }
        }
    }

    public void setPanelState(SlidingUpPanelLayout.PanelState panelState) {
        slidingPanel.setPanelState(panelState);
    }

    public void collapsePanel() {
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * The panel starts expanded, with a fragment created in expanded mode, only when the launch
     * intent has the expand action and PlaybackState has a current song; in every other case a
     * plain PlaySongFragment is used.
     */
    private void setupSlidingPanel() {
        slidingPanel = findViewById(R.id.sliding_layout);
        if (getIntent() != null && ACTION_EXPANDED_PANEL.equals(getIntent().getAction())) {
            if (PlaybackState.songs.isEmpty() || PlaybackState.currentIndex == -1) {
                panelFragment = PlaySongFragment.newInstance();
            } else {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                panelFragment = PlaySongFragment.newInstanceExpanded(true);
            }
        } else {
            panelFragment = PlaySongFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.dragView, panelFragment)
                .commit();
        // Passes the slide offset and each new state on to panelFragment, so the fragment's
        // controls follow the panel.
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                panelFragment.onPanelSlide(slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState,
                                    SlidingUpPanelLayout.PanelState newState) {
                // While the panel is expanded the drawer is locked closed, so a swipe can't open
                // it over the player; any other state unlocks it.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
                panelFragment.setPanelState(newState);
            }
        });
    }

    /**
     * Needs the service to be connected, because it calls playbackService directly.
     */
    public int getPlaybackPosition() {
        return playbackService.getPosition();
    }

    /**
     * 0 (no session) until the service has connected.
     */
    public int getAudioSessionId() {
        return playbackService == null ? 0 : playbackService.getAudioSessionId();
    }

    /**
     * 0 while a content screen is resumed, 1 once it is stopped.
     */
    public void setCurrentScreen(int screen) {
        currentScreen = screen;
    }

    /**
     * The in-app equalizer: one SeekBar per band of an Equalizer on the playing audio session.
     */
    public void showEqualizer() {
        final Equalizer equalizer = new Equalizer(0, getAudioSessionId());
        equalizer.setEnabled(true);
        LinearLayout bands = new LinearLayout(this);
        bands.setOrientation(LinearLayout.VERTICAL);
        // Band levels are in millibels, and the SeekBar runs from 0, so each bar is shifted by
        // minLevel. For a range of -1500 to 1500 the max is 3000, a band level of 0 shows as
        // progress 1500, and dragging to 2000 sets the level to 500.
        final short minLevel = equalizer.getBandLevelRange()[0];
        int maxLevel = equalizer.getBandLevelRange()[1];
        for (short i = 0; i < equalizer.getNumberOfBands(); i++) {
            final short band = i;
            SeekBar seekBar = new SeekBar(this);
            seekBar.setMax(maxLevel - minLevel);
            seekBar.setProgress(equalizer.getBandLevel(band) - minLevel);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags change the equalizer; progress set from code is ignored.
                    if (fromUser) equalizer.setBandLevel(band, (short) (progress + minLevel));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            bands.addView(seekBar);
        }
        // The OK button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(bands)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onClick(View v) {
        // Every branch, and any unmatched id, ends at closeDrawers below.
        switch (v.getId()) {
            case R.id.nav_setting:
                // An ad is offered first, then settings replace the content with a back-stack
                // entry, so back brings the previous screen back.
                showAdIfReady();
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_layout, SettingsFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.nav_rate:
                PreferenceUtils.openStore(MainActivity.this, getPackageName());
                break;
            case R.id.nav_feedback:
                PreferenceUtils.sendFeedback(MainActivity.this, getString(R.string.app_name), "support@app.example");
                break;
            case R.id.nav_info:
                try {
                    // If the app's own package info can't be found, the exception is printed and
                    // no dialog is shown.
                    String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    DialogHelper.showConfirmDialog(this, getString(R.string.menu_about),
                            getString(R.string.msg_about) + ": " + versionName, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.nav_more_app:
                PreferenceUtils.openMoreApps(MainActivity.this);
                break;
            case R.id.nav_music:
                // The view is replaced only when it isn't already showing, so choosing the current
                // view doesn't rebuild its fragment.
                if (!(getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof MainFragment)) {
                    showMainFragment();
                }
                break;
            case R.id.nav_video:
                if (!(getSupportFragmentManager().findFragmentById(R.id.content_layout) instanceof VideoPagerFragment)) {
                    showVideoFragment();
                }
                break;
            case R.id.nav_our_apps:
                OurAppsDialog dialog = new OurAppsDialog();
                dialog.show(getSupportFragmentManager(), "CrsDialogFragment");
                break;
            case R.id.nav_pro:
                PreferenceUtils.openStore(MainActivity.this, "com.recorder.music.bstech.videoplayer.pro");
                break;
        }
        drawerLayout.closeDrawers();
    }

    /**
     * Uses only the FullAdLoader ad and does nothing before initFullAd has run.
     */
    public void showFullAd() {
        if (fullAd != null) {
            fullAd.showAd();
        }
    }

    /**
     * Prefers facebookFullAd and falls back to fullAd when that ad is absent or showIfReady
     * returns false.
     */
    public void showAdIfReady() {
        boolean isShowingFacebookAd = false;
        if (facebookFullAd != null)
            isShowingFacebookAd = facebookFullAd.showIfReady();
        if (!isShowingFacebookAd) {
            if (fullAd != null)
                fullAd.showAd();
        }
    }

    /**
     * Receives the long[] carried by message 14 and passes it straight to the panel.
     */
    private void updateProgress(long[] progress) {
        panelFragment.updateProgress(progress);
    }

    public void refreshPanel() {
        panelFragment.refreshSongDisplay();
    }

    /**
     * The panel is always refreshed; of the content fragments only DetailFragment and MainFragment
     * are told about the change, and any other fragment is left as it is.
     */
    public void onSongChanged(Song song, boolean isRemoved) {
        panelFragment.refreshSongDisplay();
        // Notify to currently visible fragments that song has changed
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (currentFragment instanceof DetailFragment) {
            // Update selected song in song list of DetailFragment
            ((DetailFragment)currentFragment).updateSongInList(song, isRemoved);
        } else if (currentFragment instanceof MainFragment) {
            ((MainFragment)currentFragment).updateSongInTab(song, isRemoved);
        }
    }

    /**
     * Only MainFragment reacts, by refreshing its favorites tab.
     */
    public void onSongStateChanged() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (currentFragment instanceof MainFragment) {
            ((MainFragment)currentFragment).refreshFavoritesTab();
        }
    }

    /**
     * MainFragment refreshes its playlists tab and PlaylistDetailFragment reloads its songs; other
     * fragments are not told.
     */
    public void onPlaybackUpdated() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (currentFragment instanceof MainFragment) {
            ((MainFragment)currentFragment).refreshPlaylistsTab();
        } else if (currentFragment instanceof PlaylistDetailFragment) {
            ((PlaylistDetailFragment)currentFragment).notifySongsChanged();
        }
    }

    /**
     * Refreshes all panel controls, then marks the playing song in the list of whichever of these
     * two fragments is showing.
     */
    private void onPlayStateChanged() {
        panelFragment.refreshAllControls();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (currentFragment instanceof MainFragment) {
            // Mark the playing song in the current tab
            ((MainFragment)currentFragment).markCurrentSongInTab();
        } else if (currentFragment instanceof DetailFragment) {
            // Mark the playing song in the list of DetailFragment
            ((DetailFragment)currentFragment).markCurrentSong();
        }
    }

    /**
     * msg.obj may carry a Song: when it does, MainFragment selects that song, otherwise it
     * highlights the current one; DetailFragment gets the whole message.
     */
    private void handlePlaybackMessage(Message msg) {
        // Activity received message from playback service
        panelFragment.refreshSongDisplayAfterSkip();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (currentFragment instanceof MainFragment) {
            if (msg.obj != null) {
                ((MainFragment)currentFragment).selectSongInTab((Song) msg.obj);
            } else {
                ((MainFragment)currentFragment).highlightCurrentSongInTab();
            }
        } else if (currentFragment instanceof DetailFragment) {
            ((DetailFragment)currentFragment).updateSelectedSong(msg);
        }
    }

    /**
     * Static and holding only a WeakReference, so queued messages don't keep a destroyed activity
     * in memory; codes 11 to 14 are handled and every other code is ignored.
     */
    public static class MessageHandler extends Handler {

        WeakReference<MainActivity> activityRef;

        /**
         * Created in onCreate with the activity whose methods the messages will call.
         */
        MessageHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Playback Messages. The reference is read once: a check and a second read could see
            // the activity collected in between.
            MainActivity activity = activityRef.get();
            switch (msg.what) {
                case 11:
                    if (activity != null) {
                        activity.handlePlaybackMessage(msg);
                    }
                    break;
                // Codes 12 and 13 are handled the same way.
                case 12:
                case 13:
                    if (activity != null) {
                        activity.onPlayStateChanged();
                    }
                    break;
                case 14:
                    // The playing song's position and duration, in ms
                    if (activity != null) {
                        activity.updateProgress((long[]) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }

    }
}
