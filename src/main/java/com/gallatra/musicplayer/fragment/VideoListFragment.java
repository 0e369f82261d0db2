/*
 * Lists either every video or the watched-history videos, chosen by listType, and handles playing,
 * renaming, sharing, deleting and showing details of a video. Videos load off the main thread in
 * LoadVideosTask, whose result refills the shared videos list and the adapter together. Tapping a
 * row pauses audio playback, moves the video to the front of a comma-separated history kept in
 * shared preferences, and opens VideoPlayerActivity. The "more" button stores the row in
 * selectedIndex and opens VideoActionDialog, whose callbacks here all act on that index. After
 * changes, the VideoPagerFragment found in content_layout is told to refresh, passing this list's
 * type.
 */
package com.gallatra.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatra.musicplayer.activity.VideoPlayerActivity;
import com.gallatra.musicplayer.adapter.VideoAdapter;
import com.gallatra.musicplayer.media.DialogHelper;
import com.gallatra.musicplayer.media.FileUriHelper;
import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.media.PreferenceUtils;
import com.gallatra.musicplayer.media.ToastUtils;
import com.gallatra.musicplayer.media.VideoDao;
import com.gallatra.musicplayer.model.Video;
import com.gallatra.musicplayer.playback.PlaybackController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import vidon.me.cjovv.R;

/**
 * VideoListFragment.java
 * **
 * Fragment to display list of video files on user's device,
 * either all videos or the already watched (history) videos.
 */

public class VideoListFragment extends Fragment implements VideoActionDialog.VideoActionListener {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private List<Video> videos;
    private VideoAdapter adapter;
    /**
     * Which list to show, compared with VideoPagerFragment.TAB_HISTORY and TAB_VIDEO; set by
     * newInstance.
     */
    private int listType = 0;
    /**
     * Row chosen through the "more" button; every VideoActionDialog callback reads
     * videos.get(selectedIndex).
     */
    private int selectedIndex;
    /**
     * The fragment in content_layout when the view was created, looked up once and type-checked
     * before each use.
     */
    private Fragment contentFragment;


    public static VideoListFragment newInstance(int listType) {
        VideoListFragment instance = new VideoListFragment();
        instance.listType = listType;
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyText = view.findViewById(R.id.text_no_item);
        // The layout's default empty message is replaced only on the history tab.
        if (listType == VideoPagerFragment.TAB_HISTORY) {
            emptyText.setText(R.string.msg_no_history);
        }
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadVideos();
            }
        });

        // Kept so scroll events can reach the pager; the instanceof checks mean nothing happens if
        // another fragment fills content_layout.
        contentFragment = requireActivity().getSupportFragmentManager()
                .findFragmentById(R.id.content_layout);

        recyclerView = view.findViewById(R.id.rv_videos);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll-state change on the all-videos tab drops focus from the pager's
                // search field.
                if (listType == VideoPagerFragment.TAB_VIDEO &&
                        contentFragment instanceof VideoPagerFragment) {
                    ((VideoPagerFragment) contentFragment).clearSearchFocus();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Read on every scroll callback so a change to the setting takes effect at once;
                // dy < 0 means the list is moving toward its top.
                boolean isEnableLastVideo = PreferenceUtils.getPreferences(requireContext())
                        .getBoolean("play_last_video", false);
                if (isEnableLastVideo && contentFragment instanceof VideoPagerFragment) {
                    ((VideoPagerFragment) contentFragment).updateLastVideoButton(dy < 0);
                }
            }
        });
        videos = new ArrayList<>();

        /// setup adapter
        adapter = new VideoAdapter(getContext(), videos);
        adapter.setItemListener(new VideoAdapter.ItemActionListener() {
            @Override
            public void onItemClick(int position) {
                // Pauses music playback, if it is running, before the video starts.
                if (!PlaybackState.isPaused) {
                    PlaybackController.pause(getContext());
                }
                PreferenceUtils.getPreferences(getContext()).edit()
                        .putInt("pref_playing_type", 0)
                        .apply();

                // Guards against a position that no longer exists, for example after a reload
                // shrank the list.
                if (position < videos.size() && position >= 0) {
                    Video video = videos.get(position);
                    // The trailing comma matches the comma-terminated format that addToHistory
                    // stores.
                    addToHistory(video.getId() + ",");
                    // On the history tab the tapped video has just moved to the front, so the list
                    // is reloaded; on the other tab the pager is asked to refresh instead.
                    if (listType == VideoPagerFragment.TAB_HISTORY) {
                        loadVideos();
                    } else {
                        Fragment fragment = requireActivity().getSupportFragmentManager()
                                .findFragmentById(R.id.content_layout);
                        if (fragment instanceof VideoPagerFragment) {
                            ((VideoPagerFragment) fragment).refreshVideoTab(listType);
                        }
                    }
                    // The player receives the title and file path as extras.
                    Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                    intent.putExtra("video_name", video.getTitle());
                    intent.putExtra("video_path", video.getPath());
                    requireActivity().startActivity(intent);
                }
            }

            @Override
            public void onMoreClick(int position) {
                // Saved for the dialog callbacks, which run later.
                selectedIndex = position;
                VideoActionDialog dialog = VideoActionDialog.newInstance(VideoListFragment.this);
                dialog.show(requireActivity().getSupportFragmentManager(), null);
            }
        });

        recyclerView.setAdapter(adapter);

        refreshLayout.setRefreshing(true);
        loadVideos();
    }

    /**
     * add played video to history list.
     */
    private void addToHistory(String videoId) {
        // History is a string of ids each followed by a comma, most recent first. For example,
        // with stored "12,7,3," and videoId "7,", ",12,7,3," becomes ",12,3,", then "12,3,", so
        // "7,12,3," is saved. With nothing stored, videoId alone is saved.
        SharedPreferences sharedPreferences = PreferenceUtils.getPreferences(requireContext());
        String lastVideos = sharedPreferences.getString("pref_list_history_video", "");
        if (!"".equals(lastVideos)) {
            /// drop the id from the old list, matching whole entries only.
            videoId += ("," + lastVideos).replace("," + videoId, ",").substring(1);
        }
        /// save only 20 last played videos.
        String[] videoList = videoId.split(",");
        // split drops the trailing empty entry, so "7,12,3," gives three ids; past twenty, only
        // the first twenty, the most recent, are rebuilt, each followed by a comma.
        if (videoList.length > 20) {
            videoId = "";
            for (int i = 0; i < 20; i++) {
                videoId += videoList[i] + ",";
            }
        }
        sharedPreferences.edit().putString("pref_list_history_video", videoId).apply();
    }

    public void loadVideos() {
        // Each call starts a new task on the shared thread pool; whichever finishes replaces the
        // shown list.
        new LoadVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void filterVideos(String query) {
        // After filtering, the adapter's item count decides whether the list or the empty message
        // is shown.
        adapter.filter(query);

        //update view
        if (adapter.getItemCount() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            // Jumps back to the first match.
            recyclerView.scrollToPosition(0);
            emptyText.setVisibility(View.GONE);
        } else {
            // Hides the whole refresh layout, so pull to refresh is unavailable while nothing
            // matches.
            refreshLayout.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadVideosTask extends AsyncTask<Void, Void, List<Video>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the empty message while loading; onPostExecute shows it again only if the
            // result is empty.
            emptyText.setVisibility(View.GONE);
        }

        @Override
        protected List<Video> doInBackground(Void... voids) {
            List<Video> newList;
            // Runs on a background thread and picks the history or full query by listType.
            if (listType == VideoPagerFragment.TAB_HISTORY) {
                newList = VideoDao.getHistoryVideos(getContext());
            } else {
                newList = VideoDao.getAllVideos(getContext());
            }
            return newList;
        }

        @Override
        protected void onPostExecute(List<Video> newList) {
            // onPostExecute runs on the main thread, where the list and the views are updated.
            /// remove, firstly because adapter
            /// is provide reference to the list.
            videos.clear();

            /// re-assign new list.
            videos.addAll(newList);
            // videos and the adapter are refilled from the same result, keeping positions in step
            // for the click and dialog callbacks that index videos.
            adapter.replaceAll(newList);
            adapter.notifyDataSetChanged();
            if (videos.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
            }
            // Stops the spinner started in onViewCreated or by a pull.
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDetails() {
        // The dialog is created first because its message and button are set on the built dialog.
        AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_details)
                .create();

        Video video = videos.get(selectedIndex);
        // Three lines of title, formatted duration and path, each label taken from resources.
        String msg = getString(R.string.title) + ": " + video.getTitle() + "\n"
                + getString(R.string.duration) + ": " + PreferenceUtils.formatDuration(video.getDuration()) + "\n"
                + getString(R.string.path) + ": " + video.getPath();
        dialog.setMessage(msg);

        // The cast selects the OnClickListener overload of setButton; a null listener makes the
        // button only close the dialog.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_btn_ok),
                (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    @Override
    public void onShare() {
        Video video = videos.get(selectedIndex);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        // Lets the app picked in the chooser read the file behind the URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File file = new File(video.getPath());
        // FileUriHelper wraps the video's path in a URI for EXTRA_STREAM.
        Uri fileUri = FileUriHelper.getFileUri(getContext(), file);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to)));
    }

    @Override
    public void onRename() {
        String currentTitle = videos.get(selectedIndex).getTitle();
        // The edit box shows the title without its extension, e.g. "clip.mp4" shows "clip"; start
        // > 0 keeps a name whose only dot comes first, such as ".nomedia", whole.
        int start = currentTitle.lastIndexOf(".");
        String title = start > 0 ? currentTitle.substring(0, start) : currentTitle;
        DialogHelper.showEditDialogWithText(getContext(),
                getString(R.string.rename), title,
                getString(R.string.msg_video_title_empty),
                new DialogHelper.TextSubmitListener() {
                    @Override
                    public void onTextSubmitted(String newTitle) {
                        // Surrounding spaces are trimmed before the empty check, so an all-space
                        // entry is refused with a toast.
                        String title = newTitle.trim();
                        if (TextUtils.isEmpty(title)) {
                            ToastUtils.showToast(getActivity(), R.string.msg_video_title_empty, Toast.LENGTH_SHORT);
                        } else {
                            doRename(title);
                        }
                    }
                });
    }

    private void doRename(@NonNull String newTitle) {
        Video video = videos.get(selectedIndex);
        String oldPath = video.getPath();
        // Keeps the old folder and extension. For example, "/sdcard/Movies/clip.mp4" renamed to
        // "trip" gives "/sdcard/Movies/trip.mp4". A file name with no dot has no extension.
        int dot = oldPath.lastIndexOf(".");
        String extension = dot > oldPath.lastIndexOf("/") ? oldPath.substring(dot) : "";
        String filePath = oldPath.substring(0, oldPath.lastIndexOf("/"));
        String newPath = filePath + "/" + newTitle + extension;

        // Stops if any listed video already has the target path, including renaming to the current
        // name.
        for (Video item : videos) {
            if (newPath.equals(item.getPath())) {
                ToastUtils.showToast(getActivity(), R.string.msg_file_path_exist, Toast.LENGTH_SHORT);
                return;
            }
        }
        /// rename on file system
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        // A file not listed here (this list may be the history) at the new path fails the rename
        // rather than being overwritten.
        boolean isSuccess = !newFile.exists() && oldFile.renameTo(newFile);
        // The stored title keeps the extension while the path gets the new name; the database row,
        // the adapter entry and the list item are all updated from this same Video object.
        if (isSuccess) {
            /// rename on database
            video.setTitle(newTitle + extension);
            video.setPath(newPath);
            VideoDao.updateVideo(requireContext(), video.getTitle(), video.getPath(), video.getId());
            adapter.setVideoAt(selectedIndex, video);
            adapter.notifyDataSetChanged();

            SharedPreferences preferences = PreferenceUtils.getPreferences(requireContext());
            // If this video was the one saved for resuming, the saved path and title follow the
            // rename so the resume entry still points at an existing file.
            String lastVideoPath = preferences.getString("last_video_path", "");
            if (oldPath.equals(lastVideoPath)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("last_video_path", newPath);
                editor.putString("last_video_title", newTitle);
                editor.apply();
            }
            // Refreshes the pager only when it is what fills content_layout.
            Fragment fragment = requireActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.content_layout);
            if (fragment instanceof VideoPagerFragment) {
                ((VideoPagerFragment) fragment).refreshVideoTab(listType);
            }
            ToastUtils.showToast(getActivity(), R.string.rename_video_success, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.showToast(getActivity(), R.string.rename_video_fail, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDelete() {
        // Nothing is removed until the user confirms with OK.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.delete)
                .setMessage(R.string.msg_confirm_delete_video)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        Video video = videos.get(selectedIndex);

                        // The database row goes first; the file is deleted only when a row was
                        // removed, and the list changes only after both steps succeed.
                        long deletedRows = VideoDao.deleteVideo(getContext(), video.getId());
                        if (deletedRows > 0) {
                            /// delete on storage.
                            File file = new File(video.getPath());
                            // A file that is already missing counts as deleted.
                            if (file.exists() && !file.delete()) {
                                ToastUtils.showToast(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
                                return;
                            }
                            /// delete on list.
                            adapter.remove(video);
                            // Animates removal of the row at the saved index.
                            adapter.notifyItemRemoved(selectedIndex);

                            Fragment fragment = requireActivity().getSupportFragmentManager()
                                    .findFragmentById(R.id.content_layout);
                            // The pager refreshes its folders as well as the video tab, since
                            // deleting a file changes what a folder holds.
                            if (fragment instanceof VideoPagerFragment) {
                                ((VideoPagerFragment) fragment).refreshFolders();
                                ((VideoPagerFragment) fragment).refreshVideoTab(listType);
                            }
                            /// disable last video if it has same path of just deleted video.
                            SharedPreferences preferences = PreferenceUtils.getPreferences(requireContext());
                            // Turning off play_last_video also stops onScrolled from showing the
                            // last-video button.
                            if (video.getPath().equals(preferences.getString("last_video_path", ""))) {
                                if (fragment instanceof VideoPagerFragment) {
                                    ((VideoPagerFragment) fragment).hideLastVideoButton();
                                }
                                preferences.edit().putBoolean("play_last_video", false).apply();
                            }
                            ToastUtils.showToast(getContext(), getString(R.string.msg_delete_video_success), Toast.LENGTH_SHORT);
                        } else {
                            ToastUtils.showToast(getContext(), getString(R.string.msg_delete_video_failed), Toast.LENGTH_SHORT);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.show();
    }
}
