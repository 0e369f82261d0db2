/*
 * Shows the songs of one folder: a toolbar titled with the folder name, back and search actions, a
 * shuffle button, a child song list and an AdMob banner. newInstance stores the id, name and path
 * in the arguments, onCreate copies them into fields, and onViewCreated builds the toolbar and
 * commits a list made from those fields. The shuffle button and the commit share the
 * layout_list_song container of the child manager.
 */
package com.gallatra.musicplayer.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import vidon.me.cjovv.R;

public class FolderDetailFragment extends Fragment {

  /**
   * Filled from the arguments in onCreate and read in onViewCreated, which the lifecycle runs
   * later.
   */
  private long folderId;

  private String title;

  private String path;

  /**
   * Values go in the arguments, which the system keeps when it recreates the fragment; onCreate
   * reads them back.
   */
  public static FolderDetailFragment newInstance(long folderId, String folderName, String path) {
    FolderDetailFragment fragment = new FolderDetailFragment();
    Bundle arguments = new Bundle();
    arguments.putLong("folderId", folderId);
    arguments.putString("path", path);
    arguments.putString("title", folderName);
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getArguments is non-null only if the fragment was made through newInstance or had arguments
    // set; a missing key reads as 0 for the long and null for the strings.
    folderId = getArguments().getLong("folderId");
    path = getArguments().getString("path");
    title = getArguments().getString("title");
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_detail, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Toolbar toolbar = view.findViewById(R.id.toolbar);
    toolbar.setTitle(title);
    toolbar.setNavigationIcon(R.drawable.ic_back);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Pops the activity's newest back-stack entry, such as the one
        // FolderPrefsFragment.openFolder adds when it opens this screen.
        getActivity().getSupportFragmentManager().popBackStack();
      }
    });

    toolbar.inflateMenu(R.menu.menu_detail);
    toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
      @Override public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
          FragmentTransaction fragmentTransaction =
              getActivity().getSupportFragmentManager().beginTransaction();
          // Search replaces the whole content area and goes on the back stack, so back returns to
          // this folder.
          fragmentTransaction.replace(R.id.content_layout, SearchFragment.newInstance());
          fragmentTransaction.addToBackStack(null);
          fragmentTransaction.commit();
          return true;
        }
        return false;
      }
    });

    View shuffleAction = view.findViewById(R.id.btn_shuffle);
    shuffleAction.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        SongListFragment fragment = null;
        // The list is a child of this fragment, committed on the child manager below.
        Fragment container =
            getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (container instanceof SongListFragment) {
          fragment = (SongListFragment) container;
          fragment.playAllSongs();
        }
      }
    });

    FragmentTransaction fragmentTransaction =
        getChildFragmentManager().beginTransaction();
    // Each new view commits a fresh list made from this folder's title, id and path, replacing any
    // list the child manager already holds in that container.
    fragmentTransaction.replace(R.id.layout_list_song,
        SongListFragment.newInstance(8, title, folderId, path));
    fragmentTransaction.commit();
    setupAdView(view);
  }

  /**
   * Set up ad view
   */
  private void setupAdView(View rootView) {
    final AdView adView = rootView.findViewById(R.id.adView);
    // The ad view keeps the visibility its layout gives it until the first result; a failed load
    // then hides it so it takes no space, and a loaded ad makes it visible.
    adView.setAdListener(new AdListener() {
      @Override public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        adView.setVisibility(View.GONE);
      }

      @Override public void onAdLoaded() {
        super.onAdLoaded();
        adView.setVisibility(View.VISIBLE);
      }
    });
    // A default request with no extra targeting.
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);
  }
}
