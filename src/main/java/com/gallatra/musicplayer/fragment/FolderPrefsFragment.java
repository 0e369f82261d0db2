/*
 * Lists the folders stored in the folder preferences, one entry per path with its song count,
 * inside the base list screen. A tap opens FolderDetailFragment for that folder. A long press
 * records the position and shows ItemActionDialog, and shuffleSongs and loadSongs then act on the
 * folder at the recorded position. loadItems turns each preference entry into a Folder.
 * onDataLoaded then hides the loading view and shows either the list or the empty text.
 */
package com.gallatra.musicplayer.fragment;

import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.gallatra.musicplayer.adapter.FolderAdapter;
import com.gallatra.musicplayer.listener.RecyclerItemClickListener;
import com.gallatra.musicplayer.media.MediaLibrary;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.model.Folder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import vidon.me.cjovv.R;

public class FolderPrefsFragment extends BaseListFragment {

  private RecyclerView recyclerView;

  private FolderAdapter adapter;

  private List<Folder> folders;

  private TextView emptyText;

  private View loadingView;

  /**
   * Set on long press before the dialog opens; shuffleSongs and loadSongs read it, so they act on
   * the last long-pressed folder, or on position 0 if none was pressed yet.
   */
  private int selectedPosition;

  public static FolderPrefsFragment newInstance() {
    return new FolderPrefsFragment();
  }

  @Override protected void initViews(View rootView) {
    folders = new ArrayList<>();
    // No click listener goes to the adapter; taps and long presses come from the touch listener
    // added below.
    adapter = new FolderAdapter(getActivity(), folders, null);
    recyclerView = rootView.findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.setAdapter(adapter);
    recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView,
        new RecyclerItemClickListener.ItemClickListener() {
          @Override public void onItemClick(View view, int position) {
            openFolder(position);
          }

          @Override public void onItemLongClick(View view, int position) {
            selectedPosition = position;
            ItemActionDialog.newInstance(FolderPrefsFragment.this)
                .show(getActivity().getSupportFragmentManager(), null);
          }
        }));
    emptyText = rootView.findViewById(R.id.text_no_item);
    loadingView = rootView.findViewById(R.id.loading_layout);
  }

  private void openFolder(int position) {
    final Folder folder = folders.get(position);
    FragmentTransaction fragmentTransaction =
        getActivity().getSupportFragmentManager().beginTransaction();
    // The folder's own id, name and path become the detail screen's arguments.
    fragmentTransaction.replace(R.id.content_layout,
        FolderDetailFragment.newInstance(folder.getId(), folder.getName(), folder.getPath()));
    fragmentTransaction.addToBackStack(null);
    fragmentTransaction.commit();
  }

  @Override protected void shuffleSongs() {
    // Plays the base class's songs list with the chosen folder's id and path passed along as the
    // source.
    MediaLibrary.shuffleAndPlayWithSource(getActivity(), songs, folders.get(selectedPosition).getId(),
        8, folders.get(selectedPosition).getPath());
  }

  @Override protected void loadSongs() {
    // Cleared and refilled in place rather than reassigned, with every song whose path matches the
    // chosen folder.
    songs.clear();
    songs.addAll(MediaLibrary.searchSongsByPath(getActivity(),
        folders.get(selectedPosition).getPath()));
  }

  @Override protected void showLoading() {
    emptyText.setVisibility(View.GONE);
    loadingView.setVisibility(View.VISIBLE);
    recyclerView.setVisibility(View.GONE);
  }

  @Override protected void loadItems() {
    // Counts entries so each folder gets its own negative id: the first gets -11, the second -12,
    // and so on.
    long idx = 0L;
    for (Map.Entry<String, ?> entry : PreferenceUtils.getFolderPreferences(getContext())
        .getAll()
        .entrySet()) {
      idx++;
      String path = entry.getKey();
      final Folder folder = new Folder();
      folder.setId(-10 - idx);
      folder.setPath(path);
      // For the key "/storage/Music/Rock" the name is "Rock" and the parent "/storage/Music"; each
      // key must contain a slash, since with none the parent substring ends at -1 and throws.
      folder.setName(path.substring(path.lastIndexOf("/") + 1));
      folder.setParentDir(path.substring(0, path.lastIndexOf("/")));
      // The stored value, whatever its type, must print as whole-number text, or parseInt throws.
      folder.setNumOfSongs(Integer.parseInt(entry.getValue().toString()));
      folders.add(folder);
    }
  }

  @Override protected void onDataLoaded() {
    loadingView.setVisibility(View.GONE);
    // The list is shown only when it has folders; otherwise the empty text takes its place and the
    // list stays as showLoading left it.
    if (folders.isEmpty()) {
      emptyText.setText(R.string.no_have_album);
      emptyText.setVisibility(View.VISIBLE);
    } else {
      recyclerView.setVisibility(View.VISIBLE);
      adapter.notifyDataSetChanged();
    }
  }

  @Override public void onChangeAlbumArt() {
  }

  @Override public void onRename() {

  }

  @Override public void onDelete() {

  }
}
