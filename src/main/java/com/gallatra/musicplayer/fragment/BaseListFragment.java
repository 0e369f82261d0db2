/*
 * Base for list screens. It inflates a shared layout, lets the subclass build its views, and then
 * loads the items on AsyncTask.THREAD_POOL_EXECUTOR, with showLoading before the load and
 * onDataLoaded after it, both on the main thread. It also answers the three playback actions of
 * ItemActionDialog: each starts an ActionTask that shows a waiting dialog, fills songs through
 * loadSongs in the background, and then runs the chosen action on the main thread. Both tasks hold
 * the fragment by WeakReference and skip any step once it is gone.
 */
package com.gallatra.musicplayer.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallatra.musicplayer.media.MediaLibrary;
import com.gallatra.musicplayer.model.Song;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import vidon.me.cjovv.R;

public abstract class BaseListFragment extends Fragment implements ItemActionDialog.ItemActionListener {
    /**
     * Songs for the selected item, shared between loadSongs and handleAction; a new list is made
     * in onViewCreated, after initViews.
     */
    protected List<Song> songs;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_base, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must come first: starting the task calls showLoading at once, and that touches the views
        // built here.
        initViews(view);
        songs = new ArrayList<>();
        // onPreExecute runs synchronously on this thread when the task starts, so showLoading has
        // already run before this method returns.
        new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // 4105: shuffle, 4097: play next, 4098: add to queue
    private void handleAction(int actionId) {
        switch (actionId) {
            case 4097:
                MediaLibrary.playNext(getActivity(), songs);
                break;
            case 4098:
                MediaLibrary.addToQueue(getActivity(), songs);
                break;
            // Shuffle is left to the subclass, while play-next and queue act on songs directly; an
            // unknown id does nothing.
            case 4105:
                shuffleSongs();
                break;
            default:
                break;
        }
    }

    @Override
    public void onShuffle() {
        new ActionTask(this, 4105).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPlayNext() {
        new ActionTask(this, 4097).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAddToQueue() {
        new ActionTask(this, 4098).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs one dialog action: loadSongs in the background, then handleAction with the stored id on
     * the main thread, with a waiting dialog shown in between.
     */
    private static class ActionTask extends AsyncTask<Void, Void, Void> {
        WeakReference<BaseListFragment> fragmentRef;
        int action;
        ProgressDialog progressDialog;

        ActionTask(BaseListFragment fragment, int action) {
            this.action = action;
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // If the fragment is already gone, no dialog is made and progressDialog stays unset.
            if (fragmentRef.get() != null) {
                progressDialog = new ProgressDialog(fragmentRef.get().getActivity());
                progressDialog.setMessage(fragmentRef.get().getString(R.string.dialog_waiting));
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().loadSongs();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The action is dropped if the fragment was collected while the songs loaded.
            if (fragmentRef.get() != null) {
                fragmentRef.get().handleAction(action);
            }
        }
    }

    /**
     * Drives the item load: showLoading, then loadItems in the background, then onDataLoaded.
     */
    private static class LoadTask extends AsyncTask<Void, Void, Void> {
        WeakReference<BaseListFragment> fragmentRef;

        LoadTask(BaseListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            if (fragmentRef.get() != null) {
                fragmentRef.get().showLoading();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().loadItems();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().onDataLoaded();
            }
        }
    }

    protected abstract void initViews(View view);

    /**
     * Called on a background thread, so it must not touch views.
     */
    protected abstract void loadItems();

    protected abstract void shuffleSongs();

    /**
     * Called on a background thread before handleAction, so songs is filled by the time the action
     * reads it.
     */
    protected abstract void loadSongs();

    /**
     * Called on the main thread after loadItems has finished.
     */
    protected abstract void onDataLoaded();

    protected abstract void showLoading();

    /**
     * Appends through loadItems again, so a subclass that does not clear its list first will
     * show duplicates.
     */
    public void reload() {
        new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
