/*
 * Main music screen: a toolbar, a tab strip over seven pages and a banner ad. The pages are
 * children of this fragment, made by MainPagerAdapter. The public methods reach either the current
 * page or a fixed one through the tag FragmentPagerAdapter gives each page, and act only when that
 * page exists and has the expected type. The toolbar opens the drawer of a MainActivity host,
 * shows search over the content area, or passes other menu items to the current tab's song list.
 * The host is told of the screen state on resume and on stop.
 */
package com.gallatra.musicplayer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.media.BannerAd;
import com.gallatra.musicplayer.model.Song;

import vidon.me.cjovv.R;

public class MainFragment extends Fragment {

  private TabLayout tabLayout;

  private ViewPager viewPager;

  private BannerAd adBanner;

  /**
   * Stays null when the host is not a MainActivity; then the drawer button and the screen reports
   * do nothing.
   */
  private MainActivity activity = null;

  public static MainFragment newInstance() {
    return new MainFragment();
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    // super.onAttach has already run, so getActivity returns the host here.
    if (getActivity() instanceof MainActivity) {
      activity = (MainActivity) getActivity();
    }
  }

  @Nullable @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_main, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    /* Create toolbar */
    setupToolbar(view);

    /* Setup tab layout with view pager */
    setupTabs(view);

    setupBanner(view);
  }

  private void setupBanner(View rootView) {
    // A view made again (back from search) gets a new banner: the one of the old view goes.
    if (adBanner != null) adBanner.destroy();
    FrameLayout layout = rootView.findViewById(R.id.fl_banner_ad);
    adBanner =
        new BannerAd.Builder(requireContext(), layout).setPlacementId(
            getString(R.string.facebook_banner_ad_id))
            .setAdmobUnitId(getString(R.string.smart_banner_ad_id))
            .build();
    adBanner.load();
  }

  private void setupToolbar(View rootView) {
    Toolbar toolbar = rootView.findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.nav_music);
    toolbar.setNavigationIcon(R.drawable.ic_nav);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (activity != null) {
          activity.openDrawer();
        }
      }
    });

    toolbar.inflateMenu(R.menu.menu_main);
    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
          showFragment(SearchFragment.newInstance());
          return true;
        }
        // Sorting and deleting history belong to the song list of the current tab.
        Fragment current = getChildFragmentManager().findFragmentByTag(
            "android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem());
        // Returns false when the current page is not a song list, so the toolbar treats the item
        // as not handled.
        return current instanceof SongListFragment
            && ((SongListFragment) current).onMenuItemClick(item);
      }
    });
  }

  private void showFragment(Fragment fragment) {
    // Committed on the activity's manager, not the child one, so search covers this whole screen
    // and back brings it back with a new view.
    FragmentTransaction fragmentTransaction =
        getActivity().getSupportFragmentManager().beginTransaction();
    fragmentTransaction.replace(R.id.content_layout, fragment);
    fragmentTransaction.addToBackStack(null);
    fragmentTransaction.commit();
  }

  private void setupTabs(View rootView) {
    tabLayout = rootView.findViewById(R.id.tab_layout);
    viewPager = rootView.findViewById(R.id.view_pager);
    // The child manager is used because the pages are nested in this fragment and their tags are
    // looked up there.
    MainPagerAdapter adapter = new MainPagerAdapter(getChildFragmentManager());
    viewPager.setAdapter(adapter);
    tabLayout.setupWithViewPager(viewPager);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override
      public void onPageSelected(int position) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // Passes 0 to the host each time this screen resumes; onStop passes 1.
    if (activity != null) activity.setCurrentScreen(0);
  }

  @Override
  public void onStop() {
    if (activity != null) activity.setCurrentScreen(1);
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // Releases the last banner made; any earlier one was released in setupBanner when its view was
    // replaced.
    if (adBanner != null) adBanner.destroy();
    super.onDestroy();
  }

  /**
   * Acts on whichever tab is showing; if that page is not a song list, such as albums or folders,
   * the song is ignored.
   */
  public void selectSongInTab(Song song) {
    Fragment currentFragment =
        getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem());
    if (currentFragment instanceof SongListFragment) {
      ((SongListFragment) currentFragment).updateSong(song);
    }
  }

  public void highlightCurrentSongInTab() {
    Fragment currentFragment =
        getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem());
    if (currentFragment instanceof SongListFragment) {
      ((SongListFragment) currentFragment).highlightCurrentSong();
    }
  }

  public void markCurrentSongInTab() {
    Fragment currentFragment =
        getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem());
    if (currentFragment instanceof SongListFragment) {
      ((SongListFragment) currentFragment).markCurrentSong();
    }
  }

  /**
   * isRemoved true drops the song's row from the current tab's list; false refreshes that row.
   */
  public void updateSongInTab(Song song, boolean isRemoved) {
    Fragment currentFragment =
        getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem());
    if (currentFragment instanceof SongListFragment) {
      if (isRemoved) {
        ((SongListFragment) currentFragment).removeSong(song);
      } else {
        ((SongListFragment) currentFragment).updateSong(song);
      }
    }
  }

  /**
   * Looks up the favorites page by its fixed position, not the current one, so it refreshes even
   * while another tab shows, as long as the adapter has already made that page.
   */
  public void refreshFavoritesTab() {
    Fragment fragment =
        getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + MainPagerAdapter.PAGE_FAVORITES);
    if (fragment instanceof SongListFragment) {
      ((SongListFragment) fragment).loadSongs();
    }
  }

  /**
   * Same fixed-position lookup for the playlists page, which is a PlaylistFragment rather than a
   * song list.
   */
  public void refreshPlaylistsTab() {
    Fragment fragment =
        getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + MainPagerAdapter.PAGE_PLAYLISTS);
    if (fragment instanceof PlaylistFragment) {
      ((PlaylistFragment) fragment).reload();
    }
  }

  private class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Page positions; getItem and getPageTitle switch on them, and the tag lookups above use them
     * as item ids.
     */
    static final int PAGE_ALL_MUSIC = 0;

    static final int PAGE_ALBUMS = 1;

    static final int PAGE_ARTISTS = 2;

    static final int PAGE_PLAYLISTS = 3;

    static final int PAGE_FAVORITES = 4;

    static final int PAGE_HISTORY = 5;

    static final int PAGE_FOLDERS = 6;

    public MainPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      Fragment fragment = null;
      switch (position) {
        case PAGE_ALL_MUSIC:
          // The all-music, favorites and history pages are all SongListFragment, differing only in
          // arguments; the menu delegation and refreshFavoritesTab rely on that type.
          fragment = SongListFragment.newInstance(7, getString(R.string.title_all_musics), -1L);
          break;
        case PAGE_ALBUMS:
          fragment = AlbumListFragment.newInstance();
          break;
        case PAGE_ARTISTS:
          fragment = ArtistListFragment.newInstance();
          break;
        case PAGE_PLAYLISTS:
          fragment = PlaylistFragment.newInstance();
          break;
        case PAGE_FAVORITES:
          fragment =
              SongListFragment.newInstance(1, getString(R.string.title_all_favorites), -3L);
          break;
        case PAGE_HISTORY:
          fragment = SongListFragment.newInstance(2, getString(R.string.title_all_history), -2L);
          break;
        case PAGE_FOLDERS:
          fragment = FolderPrefsFragment.newInstance();
          break;
      }
      // Positions 0 to 6 all have a case, so null never comes back while the count stays at 7.
      return fragment;
    }

    @Override
    public int getCount() {
      // Must match the PAGE_ constants 0 to 6; a larger count would reach getItem with no matching
      // case and get null.
      return 7;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Stays null for a position outside 0 to 6, since no case matches.
      String title = null;
      switch (position) {
        case PAGE_ALL_MUSIC:
          title = getString(R.string.title_all_musics);
          break;
        case PAGE_ALBUMS:
          title = getString(R.string.albums);
          break;
        case PAGE_ARTISTS:
          title = getString(R.string.artists);
          break;
        case PAGE_PLAYLISTS:
          title = getString(R.string.playlists);
          break;
        case PAGE_FAVORITES:
          title = getString(R.string.title_all_favorites);
          break;
        case PAGE_HISTORY:
          title = getString(R.string.history);
          break;
        case PAGE_FOLDERS:
          title = getString(R.string.folders);
          break;
      }
      return title;
    }

  }

}
