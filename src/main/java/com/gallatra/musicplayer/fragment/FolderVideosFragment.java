/*
 * Lists the videos that sit directly inside one folder and lets the user play, search, inspect,
 * share, rename or delete them. newInstance stores the folder path and title in the arguments, and
 * onCreate reads them back. onViewCreated builds the toolbar and search box first, then the list,
 * which starts the first background load. The videos list is shared by the adapter, the background
 * task's onPostExecute and the action callbacks. onMoreClick records clickedPosition, and the
 * VideoActionDialog callbacks (onDetails, onShare, onRename, onDelete) then act on the video at
 * that index.
 */
package com.gallatra.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.gallatra.musicplayer.activity.VideoPlayerActivity;
import com.gallatra.musicplayer.adapter.VideoAdapter;
import com.gallatra.musicplayer.model.Video;
import com.gallatra.musicplayer.playback.PlaybackController;
import com.gallatra.musicplayer.media.BannerAd;
import com.gallatra.musicplayer.media.DialogHelper;
import com.gallatra.musicplayer.media.FileUriHelper;
import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.media.ToastUtils;
import com.gallatra.musicplayer.media.VideoDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import vidon.me.cjovv.R;

/**
 * Implements VideoActionListener so that the dialog opened from onMoreClick reports the chosen
 * action back to this fragment.
 */
public class FolderVideosFragment extends Fragment implements VideoActionDialog.VideoActionListener {

    /**
     * Created in setupViews and handed to the adapter; onPostExecute clears and refills this same
     * list rather than assigning a new one, and every action callback indexes into it.
     */
    private List<Video> videos;
    private VideoAdapter videoAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private View emptyView;

    private SearchView searchView;
    /**
     * Adapter position of the last "more" click; onDetails, onShare, onRename, renameVideo and
     * onDelete all read videos at this index, so it must be set before the dialog reports back.
     */
    private int clickedPosition;

    /**
     * Folder whose direct children are listed; LoadVideosTask strips it as a prefix to drop videos
     * in subfolders.
     */
    private String folderPath;
    private String folderTitle;
    private BannerAd adBanner;

    /**
     * The values go in the arguments, which the system keeps when it recreates the fragment;
     * onCreate reads them back.
     */
    public static FolderVideosFragment newInstance(String folderPath, String folderTitle) {
        FolderVideosFragment fragment = new FolderVideosFragment();
        Bundle arguments = new Bundle();
        arguments.putString("folderPath", folderPath);
        arguments.putString("folderTitle", folderTitle);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to have been built through newInstance, since both values come
        // only from its arguments.
        folderPath = getArguments().getString("folderPath");
        folderTitle = getArguments().getString("folderTitle");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        setupViews(view);
    }

    private void setupViews(View view) {
        // A view made again (back from the settings) gets a new banner: the one of the old view goes.
        if (adBanner != null) adBanner.destroy();
        FrameLayout adContainer = view.findViewById(R.id.admob_banner);
        adBanner = new BannerAd.Builder(requireContext(), adContainer)
                .setPlacementId(getString(R.string.facebook_banner_ad_id))
                .setAdmobUnitId(getString(R.string.smart_banner_ad_id))
                .build();
        adBanner.load();

        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadVideos();
            }
        });

        emptyView = view.findViewById(R.id.text_no_item);

        RecyclerView rvVideos = view.findViewById(R.id.rv_videos);
        rvVideos.setLayoutManager(new LinearLayoutManager(getContext()));
        videos = new ArrayList<>();
        videoAdapter = new VideoAdapter(getContext(), videos);
        videoAdapter.setItemListener(new VideoAdapter.ItemActionListener() {
            @Override
            public void onItemClick(int position) {
                // Audio playback is paused unless it already is, before the video player starts.
                if (!PlaybackState.isPaused) {
                    PlaybackController.pause(getContext());
                }
                // This write comes before the bounds check, so it happens even when the position
                // is out of range and nothing is launched.
                PreferenceUtils.getPreferences(getContext()).edit().putInt("pref_playing_type", 0).apply();

                // A position outside 0..size-1 opens nothing; only the pause and the preference
                // write above take effect.
                if (position < videos.size() && position >= 0) {
                    Video video = videos.get(position);
                    // History entries are ids each followed by a comma, for example "7,", which is
                    // the form addToVideoHistory searches for and stores.
                    addToVideoHistory(video.getId() + ",");

                    Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                    intent.putExtra("video_name", video.getTitle());
                    intent.putExtra("video_path", video.getPath());
                    requireActivity().startActivity(intent);
                }
            }

            @Override
            public void onMoreClick(int position) {
                // Remembered here because the dialog's callbacks carry no position of their own.
                clickedPosition = position;
                VideoActionDialog dialog = VideoActionDialog.newInstance(FolderVideosFragment.this);
                dialog.show(requireActivity().getSupportFragmentManager(), null);
            }
        });
        rvVideos.setAdapter(videoAdapter);

        // The spinner is turned on for the first load; onPostExecute turns it off when the list
        // arrives.
        swipeRefresh.setRefreshing(true);
        loadVideos();
    }

    // Moves the entry to the front of the comma-separated history, keeping at most 20 entries
    private void addToVideoHistory(String value) {
        // Example: history "3,7,9," and value "7," become "7,3,9,"; with an empty history the
        // value "7," is stored as is.
        SharedPreferences preferences = PreferenceUtils.getPreferences(requireContext());
        String listHistoryVideo = preferences.getString("pref_list_history_video", "");
        if (!"".equals(listHistoryVideo)) {
            // The added leading comma makes every entry, the first included, read as ",id," so
            // that a search for ",7," cannot match the tail of "17,".
            String temp = "," + listHistoryVideo;
            if (temp.contains("," + value)) {
                // Replacing ",7," with "," removes the old copy but keeps the separator, so
                // ",3,7,9," becomes ",3,9,".
                temp = temp.replace("," + value, ",");
            }

            // substring(1) drops the leading comma added above, so "7," + "3,9," gives "7,3,9,".
            value = value + temp.substring(1);
        }


        // split drops the trailing empty string, so "7,3,9," gives three parts; past 20 parts,
        // only the first 20 (the most recent) are rebuilt, each with its trailing comma.
        String[] parts = value.split(",");
        String newString = "";
        if (parts.length > 20) {
            for (int i = 0; i < 20; i++) {
                newString += parts[i] + ",";
            }
        } else {
            newString = value;
        }

        preferences.edit().putString("pref_list_history_video", newString).apply();
    }

    private void loadVideos() {
        // Each call starts a new task on the thread pool instead of queuing it on AsyncTask's
        // serial executor; overlapping refreshes each refill the list when they finish.
        new LoadVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(folderTitle);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow first closes an open search; it pops this fragment only when the
                // search was already collapsed.
                if (!collapseSearch()) {
                    requireActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        //Search view
        toolbar.inflateMenu(R.menu.menu_list_video);
        MenuItem searchItem = toolbar.getMenu().findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applyFilter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applyFilter(newText);
                return true;
            }
        });
    }

    /**
     * After the adapter filters, an empty result hides the swipe layout and shows the empty text;
     * a non-empty result does the reverse.
     */
    private void applyFilter(String query) {
        videoAdapter.filter(query);
        if (videoAdapter.getItemCount() > 0) {
            swipeRefresh.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            swipeRefresh.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // searchView is set in setupToolbar during onViewCreated, which runs before onResume.
        searchView.clearFocus();
    }

    @Override
    public void onDetails() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.action_details);
        Video video = videos.get(clickedPosition);
        // The message has three lines: title, duration formatted by
        // PreferenceUtils.formatDuration, and path.
        builder.setMessage(getString(R.string.title) + ": " + video.getTitle()
                + "\n" + getString(R.string.duration) + ": " + PreferenceUtils.formatDuration(video.getDuration())
                + "\n" + getString(R.string.path) + ": " + video.getPath());
        builder.setPositiveButton(R.string.dialog_btn_ok, null);
        builder.show();
    }

    @Override
    public void onShare() {
        Video video = videos.get(clickedPosition);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("video/*");
        // The read-permission flag lets the chosen target app open the URI that FileUriHelper
        // builds for the file.
        intent.addFlags((Intent.FLAG_GRANT_READ_URI_PERMISSION));
        intent.putExtra(Intent.EXTRA_STREAM, FileUriHelper.getFileUri(getContext(), new File(video.getPath())));
        startActivity(Intent.createChooser(intent, getString(R.string.share_to)));
    }

    @Override
    public void onRename() {

        Video video = videos.get(clickedPosition);

        String oldName = video.getTitle();
        // The extension is stripped for the edit box, for example "clip.mp4" to "clip"; index > 0
        // keeps a name like ".hidden" whole, and a name with no dot stays unchanged.
        int index = oldName.lastIndexOf(".");
        if (index > 0) {
            oldName = oldName.substring(0, index);
        }

        DialogHelper.showEditDialogWithText(getContext(),
                getString(R.string.rename),
                oldName,
                getString(R.string.msg_video_title_empty),
                new DialogHelper.TextSubmitListener() {
                    @Override
                    public void onTextSubmitted(String text) {
                        // Surrounding spaces are trimmed; a blank result only shows a toast and
                        // renames nothing.
                        text = text.trim();
                        if (TextUtils.isEmpty(text)) {
                            ToastUtils.showToast(getActivity(), R.string.msg_video_title_empty, Toast.LENGTH_SHORT);
                        } else {
                            renameVideo(text);
                        }
                    }
                });
    }

    private void renameVideo(String newTitle) {

        Video video = videos.get(clickedPosition);

        String oldPath = video.getPath();
        // The extension is the file name's last dot onward, or none when the name has no dot.
        int dot = oldPath.lastIndexOf(".");
        String extension = dot > oldPath.lastIndexOf("/") ? oldPath.substring(dot) : "";
        // Example: "/sd/Movies/clip.mp4" with new title "trip" gives "/sd/Movies/trip.mp4"; for
        // "/sd/my.dir/clip" the dot lies before the last slash, so no extension is added.
        String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")) + "/" + newTitle + extension;

        // A name that matches a path already in this list is refused before touching the disk.
        // A file outside the list at that path fails the rename rather than being overwritten.
        for (Video item : videos) {
            if (newPath.equals(item.getPath())) {
                ToastUtils.showToast(getActivity(), R.string.msg_file_path_exist, Toast.LENGTH_SHORT);
                return;
            }
        }

        // The existence check runs first, so renameTo is tried only when nothing is at the target
        // path; if either test fails, no in-memory, database or preference state changes.
        if (!new File(newPath).exists() && new File(oldPath).renameTo(new File(newPath))) {
            video.setTitle(newTitle + extension);
            video.setPath(newPath);

            // The database row is found by the video's id and gets the new title (with extension)
            // and path.
            VideoDao.updateVideo(requireContext(), video.getTitle(), video.getPath(), video.getId());

            videoAdapter.setVideoAt(clickedPosition, video);
            videoAdapter.notifyDataSetChanged();

            SharedPreferences preferences = PreferenceUtils.getPreferences(requireContext());
            String lastVideoPath = preferences.getString("last_video_path", "");
            // If the renamed file was the remembered last video, its saved path follows it; the
            // saved title is newTitle without the extension.
            if (oldPath.equals(lastVideoPath)) {

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("last_video_path", newPath);
                editor.putString("last_video_title", newTitle);
                editor.apply();
            }

            ToastUtils.showToast(getActivity(), R.string.rename_video_success, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToast(getActivity(), R.string.rename_video_fail, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDelete() {
        new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.delete)
                .setMessage(R.string.msg_confirm_delete_video)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Video video = videos.get(clickedPosition);
                        long result = VideoDao.deleteVideo(getContext(), video.getId());
                        // Only a positive result from VideoDao.deleteVideo goes on to the file; a
                        // file already missing from disk counts as deleted.
                        if (result > 0) {
                            File file = new File(video.getPath());
                            if (file.exists() && !file.delete()) {
                                ToastUtils.showToast(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
                                return;
                            }

                            // Removed by object, then announced at clickedPosition so the list
                            // animates just that row.
                            videoAdapter.remove(video);
                            videoAdapter.notifyItemRemoved(clickedPosition);

                            SharedPreferences preferences = PreferenceUtils.getPreferences(requireContext());
                            String lastVideoPath = preferences.getString("last_video_path", "");
                            // Deleting the remembered last video clears play_last_video, which
                            // VideoPagerFragment reads to decide whether to show its resume
                            // button.
                            if (video.getPath().equals(lastVideoPath)) {
                                preferences.edit().putBoolean("play_last_video", false).apply();
                            }

                            ToastUtils.showToast(getContext(), getString(R.string.msg_delete_video_success), Toast.LENGTH_SHORT);
                        } else {
                            ToastUtils.showToast(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .show();
    }

    /**
     * Returns true only when it closed an expanded search; the toolbar's back handler treats false
     * as permission to pop the fragment.
     */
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

    @Override
    public void onDestroy() {
        // Releases the banner of the current view; setupViews releases the previous one whenever
        // the view is rebuilt.
        if (adBanner != null) {
            adBanner.destroy();
        }
        super.onDestroy();
    }

    /**
     * As an inner class, the task reads folderPath and writes this fragment's list, adapter and
     * swipe layout; lint's leak warning for that link is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadVideosTask extends AsyncTask<Void, Void, List<Video>> {

        @Override
        protected List<Video> doInBackground(Void... voids) {
            // Runs off the main thread; the list returned may include videos from subfolders,
            // which the loop below removes.
            List<Video> results = VideoDao.getVideosInFolder(getContext(), folderPath);
            // The videos kept are gathered on a background thread and put in the list that the
            // adapter reads on the main thread. The adapter's full list is then replaced by them.
            List<Video> kept = new ArrayList<>();
            for (Video video : results) {
                // keep only videos directly inside the folder, not in subfolders
                String sub = video.getPath().replace(folderPath + "/", "");
                if (!sub.contains("/")) {
                    kept.add(video);
                }
            }
            return kept;
        }

        @Override
        protected void onPostExecute(List<Video> kept) {
            // Runs on the main thread, so the shared list is changed only here and never while the
            // adapter might be reading it from the background.
            videos.clear();
            videos.addAll(kept);
            videoAdapter.replaceAll(videos);
            videoAdapter.notifyDataSetChanged();
            swipeRefresh.setRefreshing(false);
        }
    }
}
