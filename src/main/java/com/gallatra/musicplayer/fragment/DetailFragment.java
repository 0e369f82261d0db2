/*
 * Base screen for a detail page, built on the fragment_detail layout. The page has a toolbar with
 * back and search, a text line, a shuffle button, a child song list and a banner ad. setupDetail
 * expects a view of that layout and wires all of these, and showSongList puts a list into its
 * layout_list_song container. The public methods pass playback and library events to whatever sits
 * in that container, and do nothing when it is not a SongListFragment. The banner field outlives
 * each view and is released when a new view is set up or the fragment is destroyed.
 */
package com.gallatra.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gallatra.musicplayer.media.BannerAd;
import com.gallatra.musicplayer.model.Song;

import vidon.me.cjovv.R;

public class DetailFragment extends Fragment {
  /**
   * Set in setupDetail; showSongCount writes to it, so it must not run before setupDetail.
   */
  protected TextView detailText;
  private BannerAd adBanner;

  @Override @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_detail, container, false);
  }

  protected void setupDetail(View rootView, String title, String detail) {
    Toolbar toolbar = rootView.findViewById(R.id.toolbar);
    toolbar.setTitle(title);
    toolbar.setNavigationIcon(R.drawable.ic_back);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Pops the newest entry of the activity's back stack, not one of this fragment's child
        // stack.
        requireActivity().getSupportFragmentManager().popBackStack();
      }
    });

    toolbar.inflateMenu(R.menu.menu_detail);
    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
          FragmentTransaction fragmentTransaction =
              requireActivity().getSupportFragmentManager().beginTransaction();
          // Search takes the whole content area and goes on the back stack, so back restores this
          // screen with a newly made view.
          fragmentTransaction.replace(R.id.content_layout, SearchFragment.newInstance());
          fragmentTransaction.addToBackStack(null);
          fragmentTransaction.commit();
          return true;
        }
        return false;
      }
    });

    detailText = rootView.findViewById(R.id.text_detail);
    detailText.setText(detail);

    View shuffleAction = rootView.findViewById(R.id.btn_shuffle);
    shuffleAction.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The list lives in this fragment's child manager, so it is looked up there and not in the
        // activity's.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongListFragment) {
          ((SongListFragment) fragment).playAllSongs();
        }
      }
    });

    setupAdBanner(rootView);
  }

  private void setupAdBanner(View rootView) {
    // A view made again (back from search) gets a new banner: the one of the old view goes.
    if (adBanner != null) adBanner.destroy();
    FrameLayout layout = rootView.findViewById(R.id.admob_banner);
    adBanner =
        new BannerAd.Builder(requireContext(), layout).setPlacementId(
            getString(R.string.facebook_banner_ad_id))
            .setAdmobUnitId(getString(R.string.smart_banner_ad_id))
            .build();
    adBanner.load();
  }

  /**
   * Committed on the child manager without a back-stack entry, so back leaves the whole detail
   * screen rather than undoing the list; replace drops any list already in the container.
   */
  protected void showSongList(SongListFragment listFragment) {
    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction.replace(R.id.layout_list_song, listFragment);
    transaction.commit();
  }

  public void markCurrentSong() {
    Fragment container = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
    if (container instanceof SongListFragment) {
      ((SongListFragment) container).markCurrentSong();
    }
  }

  public void updateSelectedSong(Message msg) {
    Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
    if (fragment instanceof SongListFragment) {
      // A non-null msg.obj is a Song to select, whose row is refreshed; null only refreshes the
      // highlight of the current song.
      if (msg.obj != null) {
        ((SongListFragment) fragment).updateSong((Song) msg.obj);
      } else {
        ((SongListFragment) fragment).highlightCurrentSong();
      }
    }
  }

  /**
   * isRemoved true drops the song's row from the list; false refreshes that row in place.
   */
  public void updateSongInList(Song song, boolean isRemoved) {
    Fragment container = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
    if (container instanceof SongListFragment) {
      if (isRemoved) {
        ((SongListFragment) container).removeSong(song);
      } else {
        ((SongListFragment) container).updateSong(song);
      }
    }
  }

  public void notifySongsChanged() {
    Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
    if (fragment instanceof SongListFragment) {
      ((SongListFragment) fragment).loadSongs();
    }
  }

  @SuppressLint("SetTextI18n") public void showSongCount(int count) {
    // With count 12 the text reads "12 " followed by the num_of_songs string; the number always
    // comes first whatever the language, hence the SetTextI18n suppression.
    detailText.setText(count + " " + getString(R.string.num_of_songs));
  }

  @Override public void onDestroy() {
    // Releases the last banner made; any earlier one was already released by setupAdBanner when
    // its view was replaced.
    if (adBanner != null) adBanner.destroy();
    super.onDestroy();
  }
}
