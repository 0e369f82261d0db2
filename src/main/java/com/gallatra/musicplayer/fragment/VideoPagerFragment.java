/*
 * Hosts the video section as three pager tabs (all videos, folders, history), with a toolbar
 * search that filters the video tab and a floating button that reopens the last video.
 * onViewCreated builds the toolbar before the pager, so the menu items and search view exist by
 * the time page changes call updateMenuForPage. Pages are found by the tag FragmentPagerAdapter
 * gives them, which lets outside callers refresh the folder tab, reload a list tab or filter
 * videos. The button is driven by the preferences play_last_video, last_video_path,
 * last_video_title and last_video_time, which FolderVideosFragment also updates when a file is
 * renamed or deleted.
 */
package com.gallatra.musicplayer.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.activity.VideoPlayerActivity;
import com.gallatra.musicplayer.playback.PlaybackController;
import com.gallatra.musicplayer.media.BannerAd;
import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.media.PreferenceUtils;

import java.io.File;

import vidon.me.cjovv.R;

public class VideoPagerFragment extends Fragment {
    /**
     * Stays null when the host is not a MainActivity; every use below checks for null first.
     */
    private MainActivity activity = null;

    /**
     * Tab constants match the page order in VideoPagerAdapter.getItem; TAB_EXTRA has no page,
     * since getCount returns 3.
     */
    public static final int TAB_VIDEO = 0;
    public static final int TAB_FOLDERS = 1;
    public static final int TAB_HISTORY = 2;
    public static final int TAB_EXTRA = 3;

    private SearchView searchView;

    private MenuItem searchMenuItem;
    private MenuItem giftMenuItem;
    private SharedPreferences preferences;
    private FloatingActionButton playLastButton;

    private BannerAd adBanner;

    public static VideoPagerFragment newInstance() {
        return new VideoPagerFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        if(activity != null){
            activity.setCurrentScreen(0);
        }

        preferences = PreferenceUtils.getPreferences(requireContext());

        // The toolbar goes first so searchMenuItem, giftMenuItem and searchView exist before any
        // onPageSelected callback calls updateMenuForPage.
        setupToolbar(view);
        // setupViews reads preferences in the button listener, so preferences must be set above
        // before the button can be clicked.
        setupViews(view);
    }

    private void setupViews(final View view) {
        // A view made again (back from a folder) gets a new banner: the one of the old view goes.
        if (adBanner != null) adBanner.destroy();
        FrameLayout adContainer = view.findViewById(R.id.admob_banner);
        adBanner = new BannerAd.Builder(requireContext(), adContainer)
                .setPlacementId(getString(R.string.facebook_banner_ad_id))
                .setAdmobUnitId(getString(R.string.smart_banner_ad_id))
                .build();
        adBanner.load();


        playLastButton = view.findViewById(R.id.btn_play_last_video);
        playLastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no path has been saved; otherwise it also passes the saved
                // time, 0 when none is stored.
                String lastVideoPath = preferences.getString("last_video_path", null);
                if (lastVideoPath != null) {

                    if (!PlaybackState.isPaused) {
                        PlaybackController.pause(getContext());
                    }

                    Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                    intent.putExtra("video_name", preferences.getString("last_video_title", ""));
                    intent.putExtra("video_path", lastVideoPath);
                    intent.putExtra("last_video_time", preferences.getLong("last_video_time", 0));
                    requireActivity().startActivity(intent);
                }
            }
        });

        // Built on the child fragment manager, which is the same manager getPageFragment searches
        // by tag.
        VideoPagerAdapter adapter = new VideoPagerAdapter(getChildFragmentManager());
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        // With three pages, a limit of 2 keeps every page created whichever tab is selected, so
        // tag lookups find all of them once they are built.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateMenuForPage(position);
                // Each page change re-shows the resume button, but only while play_last_video is
                // set.
                updateLastVideoButton(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Acts only while play_last_video is true; when it is false the button is left as it is, in
     * whatever state it was.
     */
    public void updateLastVideoButton(boolean isShow) {
        boolean playLastVideo = preferences.getBoolean("play_last_video", false);
        if (playLastVideo) {
            if (isShow) {
                if (!playLastButton.isShown()) {
                    playLastButton.show();
                }
            } else {
                if (playLastButton.isShown()) {
                    playLastButton.hide();
                }
            }
        }
    }

    /**
     * Unlike updateLastVideoButton, hides the button without checking the preference.
     */
    public void hideLastVideoButton() {
        if (playLastButton.isShown()) {
            playLastButton.hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean playLastVideo = preferences.getBoolean("play_last_video", false);
        if (playLastVideo) {
            String lastVideoPath = preferences.getString("last_video_path", null);
            // A remembered file that no longer exists hides the button and clears the flag, so
            // later updateLastVideoButton calls will not show it again.
            if (lastVideoPath != null && new File(lastVideoPath).exists()) {
                playLastButton.show();
            } else {
                playLastButton.hide();
                preferences.edit().putBoolean("play_last_video", false).apply();
            }
        } else {
            playLastButton.hide();
        }

        searchView.clearFocus();
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_video);
        toolbar.setNavigationIcon(R.drawable.ic_nav);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.clearFocus();
                if (activity != null) {
                    activity.openDrawer();
                }
            }
        });

        //Search view
        toolbar.inflateMenu(R.menu.menu_video);

        // Returns false for every item, so the click is never marked as handled here.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.action_gift:
                        com.bsoft.core.f.a(requireActivity().getSupportFragmentManager());
                        if(activity != null){
                            // Only the gift item is handled; the search item opens through its
                            // action view.
                            activity.showAdIfReady();
                        }

                        break;
                }
                return false;
            }
        });

        MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterVideos(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterVideos(newText);
                return true;
            }
        });

        giftMenuItem = toolbar.getMenu().findItem(R.id.action_gift);
        searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        // The gift item starts hidden because the pager opens on the video tab; updateMenuForPage
        // swaps the two items on page changes.
        toolbar.getMenu().findItem(R.id.action_gift).setVisible(false);

    }

    private void filterVideos(String query) {
        // The query is forwarded only when the video tab has been created and is a
        // VideoListFragment; otherwise it is dropped.
        Fragment pageFragment = getPageFragment(TAB_VIDEO);
        if (pageFragment instanceof VideoListFragment) {
            ((VideoListFragment) pageFragment).filterVideos(query);
        }
    }

    private void updateMenuForPage(int position) {
        if (position == TAB_VIDEO) {
            searchMenuItem.setVisible(true);
            giftMenuItem.setVisible(false);
        } else {
            // Leaving the video tab collapses any open search before hiding the search item, since
            // only that tab can be filtered.
            collapseSearch();
            searchMenuItem.setVisible(false);
            giftMenuItem.setVisible(true);
        }
    }

    // Tag under which FragmentPagerAdapter stores its pages
    public Fragment getPageFragment(int position) {
        // The tag has the form "android:switcher:" + pager view id + ":" + position; it returns
        // null for a page not yet created.
        return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    public void refreshFolders() {
        // Reloads the folder tab only if it exists and is a FolderListFragment.
        Fragment fragment = getPageFragment(TAB_FOLDERS);
        if (fragment instanceof FolderListFragment) {
            ((FolderListFragment) fragment).loadFolders();
        }
    }

    @Override
    public void onDestroy() {
        if (adBanner != null) {
            adBanner.destroy();
        }
        super.onDestroy();
    }

    public void clearSearchFocus() {
        if (!searchView.isIconified()) {
            searchView.clearFocus();
        }
    }

    public boolean collapseSearch() {
        boolean collapsed;
        if (searchView.isIconified()) {
            collapsed = false;
        } else {
            searchView.onActionViewCollapsed();
            collapsed = true;
        }
        return collapsed;
    }

    public void refreshVideoTab(int option) {
        Fragment fragment;
        // Reloads the other list tab: option TAB_VIDEO (0) reloads the history page (2), and any
        // other option reloads the video page (0).
        if (option == TAB_VIDEO) {
            fragment = getPageFragment(TAB_HISTORY);
        } else {
            fragment = getPageFragment(TAB_VIDEO);
        }

        if (fragment instanceof VideoListFragment) {
            ((VideoListFragment) fragment).loadVideos();
        }
    }

    private class VideoPagerAdapter extends FragmentPagerAdapter {

        VideoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int pos) {
            // Positions outside 0..2 return null; getCount limits the pager to those three.
            Fragment fragment = null;
            switch (pos) {
                case TAB_VIDEO:
                    fragment = VideoListFragment.newInstance(TAB_VIDEO);
                    break;
                case TAB_FOLDERS:
                    fragment = new FolderListFragment();
                    break;
                case TAB_HISTORY:
                    fragment = VideoListFragment.newInstance(TAB_HISTORY);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same positions as getItem, so each tab's label matches its page.
            String pageTitle = null;
            switch (position) {
                case TAB_VIDEO:
                    pageTitle = getString(R.string.nav_video);
                    break;
                case TAB_FOLDERS:
                    pageTitle = getString(R.string.folders);
                    break;
                case TAB_HISTORY:
                    pageTitle = getString(R.string.history);
                    break;
            }
            return pageTitle;
        }
    }
}
