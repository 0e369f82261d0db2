/*
 * Shows the now-playing panel in two forms that cross-fade as the panel slides: a compact bar and
 * a full player with seek bar, shuffle, repeat and timer controls. Song data and playback flags
 * come from the static fields of PlaybackState, which this fragment both reads and writes.
 * Commands reach the service through PlaybackController or by posting messages to
 * PlaybackService.serviceHandler. A three-page ViewPager hosts the visualizer, playback and queue
 * pages, which are found again by their pager tags whenever they need refreshing. onCreate must
 * run before onViewCreated, because the toggle handlers use the preferences it loads and bindViews
 * reads the startExpanded flag it sets.
 */
package com.gallatra.musicplayer.fragment;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.playback.PlaybackController;
import com.gallatra.musicplayer.media.DialogHelper;
import com.gallatra.musicplayer.media.MediaLibrary;
import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.model.Song;
import com.gallatra.musicplayer.receiver.MusicWidgetProvider;
import com.gallatra.musicplayer.service.PlaybackService;
import com.gallatra.musicplayer.view.CircleImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.viewpagerindicator.CirclePageIndicator;

import vidon.me.cjovv.R;

public class PlaySongFragment extends Fragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Argument key written by newInstanceExpanded and read back in onCreate into startExpanded.
     */
    public static final String PANEL_EXPANDED_KEY = "panelExpanded";

    /**
     * Loaded in onCreate; toggleShuffle and toggleRepeat write the shuffle and repeat flags here
     * on every change.
     */
    private SharedPreferences preferences;
    /**
     * Views with the playback prefix mirror the ones without it, and refreshSongDisplay and
     * updatePlayPauseIcon update both sets together.
     */
    private ImageView playPauseImage;
    private TextView songTitleView;
    private TextView songArtistView;
    private ImageView playbackPlayPauseImage;
    private TextView playbackTitleView;
    private TextView playbackArtistView;
    private CircleImageView playbackThumbnail;
    /**
     * Kept opposite to playSongLayout: fully opaque when collapsed, hidden when expanded, with
     * mixed alpha while sliding.
     */
    private View playbackControlsLayout;
    private View playSongLayout;
    /**
     * Rotates with rotateAnimation while playback is not paused.
     */
    private View songBackground;


    // Controls
    private ImageView shuffleButton;
    private ImageView repeatButton;

    private SeekBar durationSeekBar;
    private TextView currentDurationView;
    private TextView durationView;
    /**
     * Loaded once in bindViews, then started or cleared on songBackground by updatePlayPauseIcon.
     */
    private Animation rotateAnimation;
    private ProgressBar progressBar;
    /**
     * Stays false unless the fragment was created through newInstanceExpanded(true).
     */
    private boolean startExpanded = false;
    /**
     * Total duration from the last updateProgress call. It is zero until that first call, so seek
     * bar positions convert against zero before then.
     */
    private long durationMs = 0L;

    /**
     * Built without arguments, so getArguments() is null in onCreate and the panel starts
     * collapsed.
     */
    public static PlaySongFragment newInstance() {
        return new PlaySongFragment();
    }

    public static PlaySongFragment newInstanceExpanded(boolean expanded) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(PANEL_EXPANDED_KEY, expanded);
        PlaySongFragment playSongFragment = new PlaySongFragment();
        playSongFragment.setArguments(bundle);
        return playSongFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when built by newInstance, which leaves startExpanded at false.
        if (getArguments() != null) {
            startExpanded = getArguments().getBoolean(PANEL_EXPANDED_KEY);
        }
        preferences = PreferenceUtils.getPreferences(getActivity());
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_play_song, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    /**
     * Pager positions, also used as the position suffix of the child fragment tags. Left is the
     * visualizer, center the playback page and right the queue.
     */
    public static final int PAGE_CENTER = 1;
    public static final int PAGE_RIGHT = 2;
    public static final int PAGE_COUNT = 3;
    public static final int PAGE_LEFT = 0;

    private void bindViews(View view) {
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(new PlaybackPagerAdapter(getChildFragmentManager()));

        CirclePageIndicator indicator = view.findViewById(R.id.circle_page_indicator);
        indicator.setViewPager(viewPager);
        // Opens on the middle page, so the visualizer is one swipe left and the queue one swipe
        // right.
        viewPager.setCurrentItem(PAGE_CENTER);

        playPauseImage = view.findViewById(R.id.iv_play_pause);
        playbackPlayPauseImage = view.findViewById(R.id.iv_play_pause_playback);
        songTitleView = view.findViewById(R.id.song_title);
        playbackTitleView = view.findViewById(R.id.playback_song_title);
        songArtistView = view.findViewById(R.id.song_artist);
        playbackArtistView = view.findViewById(R.id.playback_song_artist);
        playbackThumbnail = view.findViewById(R.id.playback_song_thumbnail);
        playbackControlsLayout = view.findViewById(R.id.playback_controls_layout);
        playSongLayout = view.findViewById(R.id.play_song_layout);
        songBackground = view.findViewById(R.id.song_background);
        progressBar = view.findViewById(R.id.song_progress_normal);
        shuffleButton = view.findViewById(R.id.iv_shuffle);
        repeatButton = view.findViewById(R.id.iv_repeat);
        durationSeekBar = view.findViewById(R.id.seek_bar_duration);
        currentDurationView = view.findViewById(R.id.text_current_duration);
        durationView = view.findViewById(R.id.text_duration);

        // A TextView runs marquee scrolling only while it is selected, so this lets a long title
        // scroll when the layout enables marquee.
        playbackTitleView.setSelected(true);
        durationSeekBar.setOnSeekBarChangeListener(this);

        // Every button here goes to the single onClick switch, where the compact-bar and
        // full-player versions of a button share a case.
        view.findViewById(R.id.btn_play_pause).setOnClickListener(this);
        view.findViewById(R.id.btn_play_pause_playback).setOnClickListener(this);
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.btn_timer).setOnClickListener(this);
        view.findViewById(R.id.btn_next_song).setOnClickListener(this);
        view.findViewById(R.id.btn_pre_song).setOnClickListener(this);
        view.findViewById(R.id.btn_next_song_playback).setOnClickListener(this);
        view.findViewById(R.id.btn_pre_song_playback).setOnClickListener(this);
        view.findViewById(R.id.btn_shuffle).setOnClickListener(this);
        view.findViewById(R.id.btn_repeat).setOnClickListener(this);
        view.findViewById(R.id.ll_playback_control).setOnClickListener(this);

        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate1);

        // Currently has an empty body.
        onPlaybackChanged();
        // The page lookups return null until the pager has added its child pages, and the null
        // checks then skip those page updates.
        refreshSongDisplay();

        // When collapsed, only the full player's alpha is changed here; the compact controls keep
        // their layout defaults.
        if (startExpanded) {
            setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            playSongLayout.setAlpha(0.0f);
        }

        refreshPlaybackPage();
    }

    public void onPlaybackChanged() {
    }

    /**
     * Does the work only when the list is non-empty and currentIndex is below its size. With 5
     * songs, an index of -1 becomes 0, currentListId takes song 0's id and the service is sent its
     * init action. An index of 5 skips everything but the queue notification at the end.
     */
    public void refreshSongDisplay() {
        if (!PlaybackState.songs.isEmpty() && PlaybackState.currentIndex < PlaybackState.songs.size()) {
            // No song selected yet: start from the first one and initialize the player
            if (PlaybackState.currentIndex < 0) {
                PlaybackState.currentIndex = 0;
                PlaybackState.currentListId = PlaybackState.songs.get(0).getId();

                Intent initIntent = new Intent(getActivity(), PlaybackService.class);
                initIntent.setAction("action_init_player");
                getActivity().startService(initIntent);
            }

            Song song = PlaybackState.songs.get(PlaybackState.currentIndex);
            
            // Update title and artist text
            songTitleView.setText(song.getTitle());
            playbackTitleView.setText(song.getTitle());
            songArtistView.setText(song.getArtist());
            playbackArtistView.setText(song.getArtist());

            PlaybackFragment playbackFragment = getPlaybackFragment();
            // loadImageSync blocks the calling thread until the image loads, and returns null if
            // loading fails. A null result hides the thumbnail and is still passed to the playback
            // page.
            Bitmap mainBitmap = ImageLoader.getInstance().loadImageSync(MediaLibrary.getAlbumArtUri(song.getAlbumId()).toString());

            if (mainBitmap != null) {
                playbackThumbnail.setVisibility(View.VISIBLE);
                playbackThumbnail.setImageBitmap(mainBitmap);
            } else {
                playbackThumbnail.setVisibility(View.GONE);
            }

            if (playbackFragment != null) {
                playbackFragment.setAlbumBitmap(mainBitmap, song.getTitle());
            }

            updatePlayPauseIcon();
            refreshPlaybackPage();
            updateShuffleIcon();

        }

        // Runs even when the guard above skipped the display update, so the queue page is notified
        // for an empty list too.
        QueueFragment songListPage = getQueueFragment();
        if (songListPage != null) {
            songListPage.notifySongChanged();
        }
    }

    /**
     * Does the same steps as refreshSongDisplay, except that the queue page gets refreshSongs
     * instead of notifySongChanged. A change to one method's display logic has to be copied to the
     * other.
     */
    public void refreshSongDisplayAfterSkip() {
        if (!PlaybackState.songs.isEmpty() && PlaybackState.currentIndex < PlaybackState.songs.size()) {
            // No song selected yet: start from the first one and initialize the player
            if (PlaybackState.currentIndex < 0) {
                PlaybackState.currentIndex = 0;
                PlaybackState.currentListId = PlaybackState.songs.get(0).getId();

                Intent initIntent = new Intent(getActivity(), PlaybackService.class);
                initIntent.setAction("action_init_player");
                getActivity().startService(initIntent);
            }

            Song song = PlaybackState.songs.get(PlaybackState.currentIndex);
            
            // Update title and artist text
            songTitleView.setText(song.getTitle());
            playbackTitleView.setText(song.getTitle());
            songArtistView.setText(song.getArtist());
            playbackArtistView.setText(song.getArtist());

            PlaybackFragment playbackFragment = getPlaybackFragment();
            Bitmap mainBitmap = ImageLoader.getInstance().loadImageSync(MediaLibrary.getAlbumArtUri(song.getAlbumId()).toString());

            if (mainBitmap != null) {
                playbackThumbnail.setVisibility(View.VISIBLE);
                playbackThumbnail.setImageBitmap(mainBitmap);
            } else {
                playbackThumbnail.setVisibility(View.GONE);
            }

            if (playbackFragment != null) {
                playbackFragment.setAlbumBitmap(mainBitmap, song.getTitle());
            }

            updatePlayPauseIcon();
            refreshPlaybackPage();
            updateShuffleIcon();

        }

        QueueFragment songListPage = getQueueFragment();
        if (songListPage != null) {
            songListPage.refreshSongs();
        }
    }

    /**
     * The only refresh it sends to the playback page is its favorite icon; it does nothing when
     * that page is not yet created.
     */
    private void refreshPlaybackPage() {
        PlaybackFragment playbackFragment = getPlaybackFragment();
        if (playbackFragment != null) {
            playbackFragment.refreshFavoriteIcon();
        }
    }

    /**
     * Updates the queue scroll position and all three control icons, but no title, artist or
     * artwork.
     */
    public void refreshAllControls() {
        QueueFragment songListPage = getQueueFragment();
        if (songListPage != null) {
            songListPage.scrollToPlaying();
        }
        updatePlayPauseIcon();
        updateShuffleIcon();
        updateRepeatIcon();
    }

    /**
     * Shows the pause icon while playing and the play icon while paused, on both play/pause
     * buttons.
     */
    private void updatePlayPauseIcon() {
        if (!PlaybackState.isPaused) {
            playPauseImage.setImageResource(R.drawable.ic_pause);
            playbackPlayPauseImage.setImageResource(R.drawable.ic_pause);
            // The background rotates while playing, as the playback page's art does.
            songBackground.startAnimation(rotateAnimation);
        } else {
            playPauseImage.setImageResource(R.drawable.ic_play);
            playbackPlayPauseImage.setImageResource(R.drawable.ic_play);
            songBackground.clearAnimation();
        }

        PlaybackFragment playbackFragment = getPlaybackFragment();
        if (playbackFragment != null) {
            // The paused flag is passed to the playback page as it is.
            playbackFragment.setSpinning(PlaybackState.isPaused);
        }
    }

    /**
     * Returns null when the fragment is detached, since getChildFragmentManager cannot be used
     * then.
     */
    private VisualizerFragment getVisualizerFragment() {
        if (!isAdded()) return null;
        // Tags follow the "android:switcher:<pager id>:<position>" form that FragmentPagerAdapter
        // uses for its pages, so the position suffix must match the cases in
        // PlaybackPagerAdapter.getItem. Renumbering pages or changing the pager's id breaks these
        // lookups, which then silently return null.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + PAGE_LEFT);
        return (fragment instanceof VisualizerFragment) ? (VisualizerFragment) fragment : null;
    }

    /**
     * Uses the same tag scheme as getVisualizerFragment, with the center position.
     */
    private PlaybackFragment getPlaybackFragment() {
        if (!isAdded()) return null;
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + PAGE_CENTER);
        return (fragment instanceof PlaybackFragment) ? (PlaybackFragment) fragment : null;
    }

    /**
     * Uses the same tag scheme as getVisualizerFragment, with the right position.
     */
    private QueueFragment getQueueFragment() {
        if (!isAdded()) return null;
        Fragment fragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + PAGE_RIGHT);
        return (fragment instanceof QueueFragment) ? (QueueFragment) fragment : null;
    }

    /**
     * EXPANDED sets the compact controls to GONE as well as transparent. COLLAPSED only restores
     * their alpha and relies on onPanelSlide to make them visible again. Any other panel state
     * changes nothing.
     */
    public void setPanelState(SlidingUpPanelLayout.PanelState panelState) {
        if (panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            playbackControlsLayout.setAlpha(0.0f);
            playbackControlsLayout.setVisibility(View.GONE);
            playSongLayout.setAlpha(1.0f);
        } else if (panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            playbackControlsLayout.setAlpha(1.0f);
            playSongLayout.setAlpha(0.0f);
        }
    }

    /**
     * Offset 0 shows only the compact controls and 1 only the full player. At 0.25, the controls
     * get alpha 0.75 and the full player 0.25. It first undoes the GONE set by setPanelState so
     * the fade can be seen.
     */
    public void onPanelSlide(float slideOffset) {
        if (playbackControlsLayout.getVisibility() == View.GONE) {
            playbackControlsLayout.setVisibility(View.VISIBLE);
        }
        playbackControlsLayout.setAlpha(1.0f - slideOffset);
        playSongLayout.setAlpha(slideOffset);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_play_pause:
            case R.id.btn_play_pause_playback:
                // Picks pause or play from the current flag; this handler does not change isPaused
                // itself.
                if (!PlaybackState.isPaused) {
                    PlaybackController.pause(getActivity());
                } else {
                    PlaybackController.play(getActivity());
                }
                break;
            // Casts without a type check, so the host activity must be a MainActivity.
            case R.id.btn_back:
                ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                break;
            case R.id.btn_timer:
                DialogHelper.showTimerDialog(getActivity());
                break;
            case R.id.btn_next_song:
            case R.id.btn_next_song_playback:
                PlaybackController.next(getActivity());
                break;
            case R.id.btn_pre_song:
            case R.id.btn_pre_song_playback:
                PlaybackController.previous(getActivity());
                break;
            case R.id.btn_shuffle:
                toggleShuffle();
                break;
            case R.id.btn_repeat:
                toggleRepeat();
                break;
            // Expands only for a MainActivity host with a non-empty song list, so tapping the bar
            // does nothing when there is nothing to show.
            case R.id.ll_playback_control:
                if (getActivity() instanceof MainActivity) {
                    if (!PlaybackState.songs.isEmpty()) {
                        ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    }
                }
                break;
        }
    }

    // ── Repeat ────────────────────────────────────────────────────────────────
    // Cycle: OFF → ALL → ONE → OFF

    private void toggleRepeat() {
        // Repeat is stored in two flags: OFF has both false, ALL has only isRepeatAll true, and
        // ONE has both true. From ALL, the else branch moves to ONE and posts message 10 with
        // true. From ONE, the inner branch moves to OFF and posts 10 with false. The OFF to ALL
        // step posts no message.
        if (PlaybackState.isRepeatAll) {
            if (PlaybackState.isRepeatOne) {
                PlaybackState.isRepeatAll = false;
                PlaybackState.isRepeatOne = false;
                repeatButton.setImageResource(R.drawable.ic_non_repeat);
                PlaybackService.serviceHandler.sendMessage(
                        PlaybackService.serviceHandler.obtainMessage(10, false));
            } else {
                PlaybackState.isRepeatAll = true;
                PlaybackState.isRepeatOne = true;
                repeatButton.setImageResource(R.drawable.ic_repeat_one);
                PlaybackService.serviceHandler.sendMessage(
                        PlaybackService.serviceHandler.obtainMessage(10, true));
            }
        } else {
            PlaybackState.isRepeatAll = true;
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        }

        // Both flags are saved after every step, whichever branch ran.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_repeat_one", PlaybackState.isRepeatOne);
        editor.putBoolean("pref_repeat_all", PlaybackState.isRepeatAll);
        editor.apply();
        // Home screen widgets are refreshed after every repeat change.
        broadcastWidgetUpdate();
    }

    // ── Shuffle ───────────────────────────────────────────────────────────────
    // Toggle shuffle ON/OFF and rebuild the play order.

    private void toggleShuffle() {
        // The flip is saved before the play order is rebuilt, and the order is rebuilt before the
        // icon and widgets are refreshed.
        PlaybackState.shuffleEnabled = !PlaybackState.shuffleEnabled;
        preferences.edit()
                .putBoolean("pref_shuffle", PlaybackState.shuffleEnabled)
                .apply();

        PlaybackState.rebuildShuffleOrder();

        updateShuffleIcon();
        broadcastWidgetUpdate();
    }

    /** Refreshes the shuffle icon from the current shuffle state. */
    public void updateShuffleIcon() {
        // Public, so outside callers can resync the icon after changing shuffle elsewhere.
        if (PlaybackState.shuffleEnabled) {
            shuffleButton.setImageResource(R.drawable.ic_shuffle);
        } else {
            shuffleButton.setImageResource(R.drawable.ic_non_shuffle);
        }
    }

    /**
     * isRepeatOne counts only together with isRepeatAll. isRepeatOne alone shows the no-repeat
     * icon.
     */
    private void updateRepeatIcon() {
        if (PlaybackState.isRepeatOne && PlaybackState.isRepeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_one);
        } else if (PlaybackState.isRepeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        } else {
            repeatButton.setImageResource(R.drawable.ic_non_repeat);
        }
    }

    // ── Widget broadcast ──────────────────────────────────────────────────────

    private void broadcastWidgetUpdate() {
        // getContext() is null once the fragment is detached, so nothing is sent then.
        if (getContext() == null) return;
        AppWidgetManager mgr = AppWidgetManager.getInstance(getContext());
        ComponentName cn = new ComponentName(getContext(), MusicWidgetProvider.class);
        // Gets the ids of every placed widget of this provider; the broadcast is still sent when
        // the array is empty.
        int[] ids = mgr.getAppWidgetIds(cn);
        Intent updateIntent = new Intent(getContext(), MusicWidgetProvider.class);
        // Uses the standard widget update action, sent directly to the provider class with the ids
        // to update.
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        getActivity().sendBroadcast(updateIntent);
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void onResume() {
        // The static playback flags can change while this fragment is not resumed, so the icons
        // are reread here.
        super.onResume();
        // Sync icons with the current playback state
        updateShuffleIcon();
        updateRepeatIcon();
        // Attaches on every resume, but only when the visualizer page already exists.
        VisualizerFragment visualizerFragment = getVisualizerFragment();
        if (visualizerFragment != null) {
            visualizerFragment.attachVisualizer();
        }
    }

    /**
     * Element 0 is the current position and element 1 the total duration, so the array needs at
     * least two elements. setProgress on the seek bar fires onProgressChanged, which rewrites the
     * current-time label from the rounded percentage.
     */
    public void updateProgress(long[] progress) {
        durationMs = progress[1];
        currentDurationView.setText(PreferenceUtils.formatDuration(progress[0]));
        durationView.setText(PreferenceUtils.formatDuration(progress[1]));
        int percentage = PreferenceUtils.getProgressPercentage(progress[0], durationMs);
        durationSeekBar.setProgress(percentage);
        progressBar.setProgress(percentage);
    }

    /**
     * Ignores both progress and fromUser. It converts the bar's percentage back to a position
     * using durationMs, so the label follows a drag live.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int percentage = seekBar.getProgress();
        currentDurationView.setText(PreferenceUtils.formatDuration(PreferenceUtils.progressToPosition(percentage, (int) durationMs)));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Posts message 8 with the bar's percentage as arg1, but only once the service is
        // initialized and not preparing.
        if (!PlaybackService.isPreparing && PlaybackService.isInitialized) {
            PlaybackService.serviceHandler.sendMessage(
                    PlaybackService.serviceHandler.obtainMessage(8, durationSeekBar.getProgress(), 0));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // While the service is preparing, neither the message nor the label update happens. Once
        // preparing has ended, the label is updated even if the service is not initialized.
        if (!PlaybackService.isPreparing) {
            if (PlaybackService.isInitialized) {
                // Posts message 7 with the percentage where the drag ended.
                PlaybackService.serviceHandler.sendMessage(
                        PlaybackService.serviceHandler.obtainMessage(7, durationSeekBar.getProgress(), 0));
            }
            currentDurationView.setText(PreferenceUtils.formatDuration(PreferenceUtils.progressToPosition(durationSeekBar.getProgress(), (int) durationMs)));
        }
    }

    /**
     * FragmentPagerAdapter stores each page it creates in the child fragment manager under its
     * switcher tag, which is what the three lookup methods depend on.
     */
    private class PlaybackPagerAdapter extends FragmentPagerAdapter {
        PlaybackPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 2 would give null, but getCount limits the pager to three
            // pages.
            Fragment fragment = null;
            switch (position) {
                case PAGE_LEFT:
                    fragment = new VisualizerFragment();
                    break;
                case PAGE_CENTER:
                    fragment = PlaybackFragment.newInstance();
                    break;
                case PAGE_RIGHT:
                    fragment = QueueFragment.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of cases in getItem.
            return PAGE_COUNT;
        }
    }
}
