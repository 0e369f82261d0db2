/*
 * Shows the now-playing screen for the song at PlaybackState.currentIndex in PlaybackState.songs:
 * a spinning background, album art or a native ad in its place, and buttons for favorite,
 * equalizer, volume, add-to-playlist, share and opening an app page. The host must be a
 * MainActivity, because several paths cast getActivity() to it and call it back after changes.
 * prefs is set in onCreate before views exist, and views are bound in onViewCreated. The host can
 * then call updateAlbumArt, setAlbumBitmap, setSpinning and refreshFavoriteIcon to sync the screen
 * with playback. Favorites are a comma-terminated id string kept in shared preferences under
 * "pref_list_favorites".
 */
package com.gallatra.musicplayer.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.bsoft.core.CoreUtils;
import com.bsoft.core.NativeAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.media.AppLogger;
import com.gallatra.musicplayer.media.DialogHelper;
import com.gallatra.musicplayer.media.MediaLibrary;
import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.media.ToastUtils;
import com.gallatra.musicplayer.view.CircleImageView;

import vidon.me.cjovv.R;

public class PlaybackFragment extends Fragment implements View.OnClickListener,
        PlaylistChooserDialog.PlaylistChooserListener {
    private CircleImageView songThumb;
    /**
     * removeAdsView starts in whatever state the layout gives it; it is shown when an ad loads and
     * hidden when album art replaces the ad.
     */
    private View songBackground, removeAdsView;
    /**
     * Loaded once in bindViews and restarted on songBackground each time setSpinning is called
     * with false.
     */
    private Animation rotateAnimation;
    private View musicIcon;
    /**
     * Container the native ad is built into; it is emptied when album art is shown and set to null
     * in onDestroyView.
     */
    private FrameLayout adHolder;
    private SharedPreferences prefs;
    private ImageView likeButton;

    public static PlaybackFragment newInstance() {
        return new PlaybackFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Favorites are read and written through this instance by toggleFavorite and
        // refreshFavoriteIcon.
        prefs = PreferenceUtils.getPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_playback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    /**
     * Binds every field except prefs, routes all buttons to onClick, and then runs updateAlbumArt.
     * updateAlbumArt goes last because it needs adHolder, removeAdsView, musicIcon and songThumb
     * to be assigned.
     */
    private void bindViews(View view) {
        adHolder = view.findViewById(R.id.native_ad_holder);
        removeAdsView = view.findViewById(R.id.text_remove_ads);
        removeAdsView.setOnClickListener(this);
        songThumb = view.findViewById(R.id.song_thumb);
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        songBackground = view.findViewById(R.id.song_background);
        musicIcon = view.findViewById(R.id.ic_music);
        likeButton = view.findViewById(R.id.btn_like);
        likeButton.setOnClickListener(this);

        view.findViewById(R.id.btn_equalizer).setOnClickListener(this);
        view.findViewById(R.id.btn_volume).setOnClickListener(this);
        view.findViewById(R.id.btn_add_to_playlist).setOnClickListener(this);
        view.findViewById(R.id.btn_share).setOnClickListener(this);
        view.findViewById(R.id.btn_remove_ads).setOnClickListener(this);
        updateAlbumArt();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the spin matches PlaybackState.isPaused after the screen
        // returns from the background.
        setSpinning(PlaybackState.isPaused);
    }

    /**
     * Does nothing unless currentIndex is inside the list. For example, index 2 passes with 3
     * songs, but index 3 or -1 leaves the screen as it was. loadImageSync blocks the calling
     * thread until the art is loaded or fails.
     */
    public void updateAlbumArt() {
        if (PlaybackState.currentIndex >= 0 && PlaybackState.songs.size() > 0 && PlaybackState.currentIndex < PlaybackState.songs.size()) {
            long albumId = PlaybackState.songs.get(PlaybackState.currentIndex).getAlbumId();
            // Clears the old song's art first, so it is not left on screen while the new image
            // loads.
            songThumb.setImageBitmap(null);
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(MediaLibrary.getAlbumArtUri(albumId).toString());
            if (bitmap != null) {
                musicIcon.setVisibility(View.INVISIBLE);
                songThumb.setVisibility(View.VISIBLE);
                songThumb.setImageBitmap(bitmap);
                // When art is present it takes the slot, so any ad is removed and the remove-ads
                // text is hidden.
                adHolder.removeAllViews();
                removeAdsView.setVisibility(View.GONE);
            } else {
                musicIcon.setVisibility(View.VISIBLE);
                songThumb.setVisibility(View.GONE);
                // When there is no art, the music icon shows and an ad is requested to fill the
                // holder.
                loadNativeAd();
            }
        }

    }

    /**
     * Does the same art-or-ad swap as updateAlbumArt, but with a bitmap supplied by the caller.
     * Any exception is printed and dropped; for example, songThumb is still null if this runs
     * before bindViews.
     */
    public void setAlbumBitmap(Bitmap bitmap, String fileName) {
        try {
            songThumb.setImageBitmap(null);
            if (bitmap != null) {
                musicIcon.setVisibility(View.INVISIBLE);
                songThumb.setVisibility(View.VISIBLE);
                songThumb.setImageBitmap(bitmap);
                adHolder.removeAllViews();
            } else {
                musicIcon.setVisibility(View.VISIBLE);
                songThumb.setVisibility(View.GONE);
                loadNativeAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * requireContext throws if the fragment is not attached. The ad renders into adHolder with the
     * given layout and unit id. The remove-ads text becomes visible only once the ad loads, and a
     * failed load changes nothing.
     */
    private void loadNativeAd() {
        NativeAd nativeAd = new NativeAd.Builder(requireContext())
                .setContainer(adHolder)
                .setLayout(R.layout.layout_ad_native)
                .setUnitId(getString(R.string.ad_native_advanced_id))
                .build();
        nativeAd.setListener(new NativeAd.Listener() {
            @Override
            public void onAdLoaded() {
                removeAdsView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailed(int error) {

            }
        });
        nativeAd.load();

    }


    /**
     * The null check lets the host call this before the view exists. With isPaused false, the
     * shared animation is restarted on the background.
     */
    public void setSpinning(boolean isPaused) {
        if (songBackground != null) {
            if (isPaused) {
                songBackground.clearAnimation();
            } else {
                songBackground.startAnimation(rotateAnimation);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_like:
                toggleFavorite();
                break;
            case R.id.btn_equalizer:
                openEqualizer();
                break;
            case R.id.btn_add_to_playlist:
                // Uses the same index bounds check as updateAlbumArt. The chooser gets this
                // fragment as its listener, so the result comes back through onAddToPlaylist or
                // onCreatePlaylist.
                if (PlaybackState.currentIndex >= 0 && PlaybackState.songs.size() > 0 && PlaybackState.currentIndex < PlaybackState.songs.size())
                    PlaylistChooserDialog.newInstance(PlaybackState.songs.get(PlaybackState.currentIndex).getId(), this)
                            .show(getActivity().getSupportFragmentManager(), null);
                break;
            case R.id.btn_share:
                if (PlaybackState.currentIndex >= 0 && PlaybackState.songs.size() > 0 && PlaybackState.currentIndex < PlaybackState.songs.size())
                    PreferenceUtils.shareFile(getActivity(), PlaybackState.songs.get(PlaybackState.currentIndex).getPath());
                break;
            case R.id.btn_volume:
                showVolumeDialog();
                break;
            // Both the remove-ads button and the remove-ads text open the same fixed app page.
            case R.id.btn_remove_ads:
                CoreUtils.openAppPage(requireActivity(), "com.recorder.music.bstech.videoplayer.pro");
                break;
            case R.id.text_remove_ads:
                CoreUtils.openAppPage(requireActivity(), "com.recorder.music.bstech.videoplayer.pro");
                break;
        }
    }


    /**
     * Builds a volume dialog whose seek bar runs from 0 to the music stream's maximum and starts
     * at the current level. The up and down buttons only move the seek bar by one step. That move
     * fires onProgressChanged, which applies the real volume change.
     */
    private void showVolumeDialog() {
        final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_volume, null);
        final SeekBar seekBarVolume = view.findViewById(R.id.seek_bar_volume);
        seekBarVolume.setMax(maxVolume);
        seekBarVolume.setProgress(currentVolume);
        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Holds the level already applied to the stream. For example, moving from 5 to 8 makes
            // three ADJUST_RAISE calls and then stores 8.
            int lastProgress = currentVolume;

            // Steps the music stream volume one unit at a time until it matches the seek bar
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress > lastProgress) {
                    for (int i = 0; i < progress - lastProgress; i++)
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                } else {
                    for (int i = 0; i < lastProgress - progress; i++)
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
                lastProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        view.findViewById(R.id.btn_volume_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int progress = seekBarVolume.getProgress();
                // Keeps the button from pushing progress past the stream maximum, mirroring the
                // lower bound of 0 on the down button.
                if (progress < maxVolume)
                    seekBarVolume.setProgress(progress + 1);
            }
        });
        view.findViewById(R.id.btn_volume_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int progress = seekBarVolume.getProgress();
                if (progress > 0)
                    seekBarVolume.setProgress(progress - 1);
            }
        });

        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .create();
        // getWindow can return null, so the animation style is set only when a window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();

    }


    /**
     * Opens the system audio effect panel for MainActivity's audio session. If no app handles it,
     * the fallback to MainActivity.showEqualizer happens only when PlaybackState.isFavoriteList is
     * true; otherwise a not-supported toast is shown.
     */
    private void openEqualizer() {
        try {
            Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, ((MainActivity) getActivity()).getAudioSessionId());
            startActivityForResult(intent, 666);
        } catch (ActivityNotFoundException e) {
            AppLogger.logDebug(e.toString());
            if (PlaybackState.isFavoriteList) {
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).showEqualizer();
            } else {
                ToastUtils.showToast(getActivity(), R.string.msg_not_support_default_equalizer, Toast.LENGTH_SHORT);
            }
        }
    }


    /**
     * The stored string lists ids, each followed by a comma. For example, with stored "3,15," and
     * current id 15, ",3,15," contains ",15,"; the replace gives ",3,", and substring(1) saves
     * "3,". With current id 7 instead, "7," is appended to give "3,15,7,". With an empty store,
     * "7," is saved and the song becomes a favorite.
     */
    private void toggleFavorite() {
        if (PlaybackState.songs.size() > PlaybackState.currentIndex && PlaybackState.currentIndex >= 0) {
            // isFavorite tells whether the song is a favorite after the toggle and sets the icon.
            boolean isFavorite = true;
            String song = PlaybackState.songs.get(PlaybackState.currentIndex).getId() + ",";
            String oldFavorite = prefs.getString("pref_list_favorites", "");
            if (!"".equals(oldFavorite)) {
                // A leading comma makes each id match whole: 5 does not match inside "15,". Keep
                // this lookup the same as in refreshFavoriteIcon.
                if (("," + oldFavorite).contains("," + song)) {
                    isFavorite = false;
                    song = ("," + oldFavorite).replace("," + song, ",").substring(1);
                } else {
                    isFavorite = true;
                    song = oldFavorite + song;
                }
            }
            if (isFavorite)
                likeButton.setImageResource(R.drawable.ic_btn_like_enable);
            else
                likeButton.setImageResource(R.drawable.ic_btn_like);
            // apply writes in the background. The icon has already changed, and MainActivity is
            // notified so other screens can refresh.
            prefs.edit().putString("pref_list_favorites", song).apply();
            ((MainActivity) getActivity()).onSongStateChanged();
        }
    }

    /**
     * Reads without changing anything, using the same comma-bounded lookup as toggleFavorite. An
     * out-of-range index shows the unliked icon, and the null checks cover calls made before the
     * view is bound.
     */
    public void refreshFavoriteIcon() {
        if (PlaybackState.currentIndex >= 0 && PlaybackState.currentIndex < PlaybackState.songs.size()) {
            String song = PlaybackState.songs.get(PlaybackState.currentIndex).getId() + ",";
            String oldFavorite = prefs.getString("pref_list_favorites", "");
            if (likeButton != null)
                if (("," + oldFavorite).contains("," + song))
                    likeButton.setImageResource(R.drawable.ic_btn_like_enable);
                else
                    likeButton.setImageResource(R.drawable.ic_btn_like);
        } else if (likeButton != null)
            likeButton.setImageResource(R.drawable.ic_btn_like);
    }


    /**
     * The chooser calls this for a playlist that already exists. After the user confirms, the
     * playlist is emptied and the song is added back by name, so the song becomes its only entry.
     */
    @Override
    public void onAddToPlaylist(final long playlistId, final String name, final long songId) {
        DialogHelper.showConfirmDialog(getActivity(), getString(R.string.playlist_exist), getString(R.string.msg_overwrite),
                new DialogHelper.ConfirmListener() {
                    @Override
                    public void onConfirmed() {
                        // clear Playlist & add
                        MediaLibrary.clearPlaylist(getActivity(), playlistId);
                        MediaLibrary.addSongToPlaylist(getActivity(), name, songId);
                        ((MainActivity) getActivity()).onPlaybackUpdated();
                    }
                });
    }

    @Override
    public void onCreatePlaylist(String name, long songId) {
        MediaLibrary.addSongToPlaylist(getActivity(), name, songId);
        ((MainActivity) getActivity()).onPlaybackUpdated();
    }

    @Override
    public void onDestroyView() {
        // Drops the ad container reference when the view is torn down, before the superclass
        // handles the rest.
        adHolder = null;
        super.onDestroyView();
    }

}
