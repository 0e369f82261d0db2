/*
 * Lists the folders that hold videos, read through VideoDao on a background thread, and opens
 * FolderVideosFragment for a tapped folder. Setting up the view starts one load at once with the
 * refresh spinner on, and each swipe starts another. FolderLoadTask hides the empty text before it
 * runs. On the main thread it then refills the shared folders list, tells the adapter, shows the
 * empty text when nothing came back and stops the spinner.
 */
package com.gallatra.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallatra.musicplayer.adapter.FolderAdapter;
import com.gallatra.musicplayer.listener.OnItemClickListener;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.media.VideoDao;
import com.gallatra.musicplayer.model.Folder;

import java.util.ArrayList;
import java.util.List;

import vidon.me.cjovv.R;

public class FolderListFragment extends Fragment {

  private SwipeRefreshLayout swipeRefresh;

  private FolderAdapter folderAdapter;

  /**
   * Shared with the adapter; it is changed only in updateUi on the main thread, and the adapter is
   * told right after.
   */
  private List<Folder> folders;

  private TextView emptyText;

  private SharedPreferences prefs;

  @Nullable @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_folder_video, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    prefs = PreferenceUtils.getPreferences(requireContext());
    emptyText = view.findViewById(R.id.text_no_item);
    swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
    swipeRefresh.setColorSchemeResources(R.color.colorAccent);
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        loadFolders();
      }
    });

    // Set up folder list
    folders = new ArrayList<>();
    folderAdapter = new FolderAdapter(requireActivity(), folders, new OnItemClickListener() {
      @Override
      public void onItemClick(int position) {
        // The position comes from the adapter, which shows this same list, so it indexes the
        // tapped folder.
        final Folder folder = folders.get(position);
        // The video list replaces the whole content area and goes on the back stack, so back
        // returns to the folders.
        requireActivity().getSupportFragmentManager().beginTransaction()
            .replace(R.id.content_layout,
                FolderVideosFragment.newInstance(folder.getPath(), folder.getName()))
            .addToBackStack(null)
            .commit();
      }
    });
    RecyclerView recyclerView = view.findViewById(R.id.rv_folders);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.setAdapter(folderAdapter);

    // This first load is not started by a swipe, so the spinner is turned on by hand; updateUi
    // turns it off.
    swipeRefresh.setRefreshing(true);
    loadFolders();
  }

  public void loadFolders() {
    // Runs on the shared pool; each refresh's result replaces the list whole when it is shown.
    new FolderLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @SuppressLint("StaticFieldLeak")
  private class FolderLoadTask extends AsyncTask<Void, Void, List<Folder>> {

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Hidden before each load so an old empty message does not sit over new results; updateUi
      // shows it again only if the new result is empty.
      emptyText.setVisibility(View.GONE);
    }

    @Override
    protected List<Folder> doInBackground(Void... params) {
      return queryFolders(params);
    }

    @Override
    protected void onPostExecute(List<Folder> result) {
      updateUi(result);
    }

    protected List<Folder> queryFolders(Void... params) {
      // Runs on a background thread, so it leaves the list that the adapter reads alone.
      return VideoDao.getVideoFolders(getContext());
    }

    protected void updateUi(List<Folder> result) {
      super.onPostExecute(result);
      // Clear then addAll swaps the contents but keeps the same list object the adapter holds.
      folders.clear();
      folders.addAll(result);
      folderAdapter.notifyDataSetChanged();
      if (folders.isEmpty()) {
        emptyText.setVisibility(View.VISIBLE);
      }
      swipeRefresh.setRefreshing(false);
    }

  }
}
