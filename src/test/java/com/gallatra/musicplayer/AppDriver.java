package com.gallatra.musicplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.gallatra.musicplayer.activity.MainActivity;
import com.gallatra.musicplayer.media.PlaybackState;
import com.gallatra.musicplayer.service.PlaybackService;

import mediastore.MediaScanner;
import mediastore.MediaStoreStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric as a phone would: the MediaStore stand-in holds the indexed media,
 * the permissions are granted, every activity and service the app starts is built from its
 * recorded intent, and views are tapped with touch events. The start command and the tests share it.
 */
public final class AppDriver {
    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};

    /**
     * How long each file plays when a test sets it (longer than a test that taps through screens
     * runs it); 0, as after reset(), plays each file for its own length.
     */
    public static int songMillis;
    public static final List<Activity> activities = new ArrayList<>();
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
    private static final AtomicInteger backgroundTasks = new AtomicInteger();
    public static final List<Service> services = new ArrayList<>();
    /** The intents the app sent to other apps (mail, store page, system settings), in order. */
    public static final List<Intent> outside = new ArrayList<>();
    private static final List<ActivityController<?>> controllers = new ArrayList<>();
    private static final Map<Activity, Object> answered = new IdentityHashMap<>();

    private AppDriver() {
    }

    /** Runs AsyncTasks on background threads that settle() counts. */
    public static final Executor COUNTED = new Executor() {
        @Override
        public void execute(final Runnable task) {
            backgroundTasks.incrementAndGet();
            BACKGROUND.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        backgroundTasks.decrementAndGet();
                    }
                }
            });
        }
    };

    /**
     * Forgets the activities, services and playback state of an earlier test in this JVM, and has
     * AsyncTasks run on background threads that settle() can count.
     */
    public static void reset() {
        ShadowPausedAsyncTask.overrideExecutor(COUNTED);
        // Frames come as the clock moves (idle() lets one pass), not at once with the clock moved.
        ShadowChoreographer.setPaused(true);
        songMillis = 0;
        activities.clear();
        services.clear();
        outside.clear();
        controllers.clear();
        answered.clear();
        PlaybackState.songs.clear();
        PlaybackState.shuffleOrder.clear();
        PlaybackState.currentListId = -1;
        PlaybackState.currentSongId = -1;
        PlaybackState.currentIndex = -1;
        PlaybackState.sourceType = 0;
        PlaybackState.currentPath = null;
        PlaybackState.isPaused = true;
        PlaybackState.isStopped = false;
        PlaybackState.shuffleEnabled = false;
        PlaybackState.isRepeatOne = false;
        PlaybackState.isRepeatAll = false;
        PlaybackState.isFavoriteList = false;
        MainActivity.firstPlayPending = true;
        Locale.setDefault(Locale.US);
        PlaybackService.isRunning = false;
        PlaybackService.isPreparing = false;
        PlaybackService.isInitialized = false;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Installs the MediaStore stand-in and indexes the folder, which stands for the phone's
     * external storage (the FileProvider shares from there); returns the number of files.
     */
    public static int index(File folder) {
        MediaStoreStandIn.install();
        ShadowEnvironment.setExternalStorageDirectory(folder.getAbsoluteFile().toPath());
        // MediaPlayer is a shadow: each file plays for the length that the MediaStore holds for it.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(songMillis > 0 ? songMillis
                        : length(ReflectionHelpers.<String>getField(source, "dataSource")), 0);
            }
        });
        return MediaScanner.scan(app().getContentResolver(), folder);
    }

    /** The DURATION that the MediaStore holds for the audio or video file at path, or 0. */
    private static int length(String path) {
        for (Uri uri : new Uri[]{MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
            try (Cursor cursor = app().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DURATION},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
                if (cursor != null && cursor.moveToFirst()) return cursor.getInt(0);
            }
        }
        return 0;
    }

    /** Writes Music/Artist/Album/NAME.wav tones (8 kHz, 16-bit mono) of the seconds given under dir and returns dir. */
    public static File writeTones(File dir, int seconds, String... names) throws IOException {
        File album = new File(dir, "Artist/Album");
        album.mkdirs();
        int freq = 440;
        for (String name : names) {
            writeWav(new File(album, name + ".wav"), freq, seconds);
            freq += 220;
        }
        return dir;
    }

    public static void writeWav(File file, int freq, int seconds) throws IOException {
        int rate = 8000, samples = rate * seconds;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(2 * Math.PI * freq * i / rate))));
            }
        }
    }

    /**
     * Grants the permissions, starts the given activity intent or, when null, the manifest's
     * launcher activity, agrees in the consent dialog (first run) and follows the started
     * activities to the main screen, which it returns.
     */
    public static Activity start(Intent intent) {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        // MainActivity binds with BIND_AUTO_CREATE: the system creates the service for the binding.
        service(PlaybackService.class);
        launch(intent != null ? intent : app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) {
            tap(findByText(consent.getWindow().getDecorView(), "同意"));
        }
        return current();
    }

    /** Builds the activity an intent names and runs everything it starts, as the system would. */
    public static Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // A singleTask activity that runs already closes those above it and takes the intent.
            if (app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                for (int i = activities.size() - 1; i >= 0; i--) {
                    if (activities.get(i).getClass() != type || activities.get(i).isFinishing()) continue;
                    for (int above = activities.size() - 1; above > i; above--) {
                        if (activities.get(above).isFinishing()) continue;
                        activities.get(above).finish();
                        controllers.get(above).pause().stop().destroy();
                    }
                    controllers.get(i).newIntent(intent);
                    settle();
                    return current();
                }
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.add(controller);
            activities.add(controller.get());
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        settle();
        return current();
    }

    /**
     * Lets background work and the main looper run until nothing is pending, answering permission
     * requests by what is granted, and building each started activity and service in turn.
     */
    public static void settle() {
        for (int round = 0, quietRounds = 0; round < 200 && quietRounds < 2; round++) {
            boolean busy = false;
            long until = System.currentTimeMillis() + 30000;
            while (backgroundTasks.get() > 0 && System.currentTimeMillis() < until) {
                SystemClock.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            drawFrame();
            for (Activity activity : new ArrayList<>(activities)) {
                busy |= answerPermissions(activity);
            }
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && isOwnOrLibrary(next)) {
                busy = true;
                launch(next);
            } else if (next != null) {
                busy = true;
                outside.add(next);
            }
            Intent service = shadowOf(app()).getNextStartedService();
            if (service != null && service.getComponent() != null) {
                busy = true;
                startService(service);
            }
            Intent stopped = shadowOf(app()).getNextStoppedService();
            if (stopped != null && stopped.getComponent() != null) {
                busy = true;
                for (Service running : new ArrayList<>(services)) {
                    if (running.getClass().getName().equals(stopped.getComponent().getClassName())) {
                        running.onDestroy();
                        services.remove(running);
                    }
                }
            }
            // Work that a background thread hands back late shows in the next round.
            quietRounds = busy ? 0 : quietRounds + 1;
        }
    }

    private static boolean isOwnOrLibrary(Intent intent) {
        return app().getPackageName().equals(intent.getComponent().getPackageName());
    }

    /**
     * Runs what the main thread has due now, and a frame: frames come at the display's pace, as
     * the clock moves, so that a view animation that repeats (the player's turning art) does not
     * move the clock on by itself.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    /**
     * Draws the current activity and the window in front, as the screen does every frame: scrolling views such as the
     * drawer move on in computeScroll, which only a drawing pass calls.
     */
    private static void drawFrame() {
        Activity activity = current();
        if (activity != null) drawFrame(activity.getWindow().getDecorView());
        if (front() != null) drawFrame(front());
    }

    private static void drawFrame(View root) {
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // A settling view computes its state from the frame before: a second frame sees it at rest.
        for (int frame = 0; frame < 2; frame++) {
            root.draw(canvas);
            idle();
        }
    }

    /** Answers an activity's newest permission request with what is granted. */
    private static boolean answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || answered.get(activity) == request) return false;
        answered.put(activity, request);
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** The running service of that class, created (and its binder served) when there is none. */
    public static Service service(Class<? extends Service> type) {
        for (Service running : services) {
            if (running.getClass() == type) return running;
        }
        Service service = Robolectric.buildService(type).create().get();
        services.add(service);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app(), type), new ComponentName(app(), type), service.onBind(new Intent(app(), type)));
        return service;
    }

    /** Delivers a start command to the service the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Service startService(Intent intent) {
        Service service;
        try {
            service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        service.onStartCommand(intent, 0, 1);
        idle();
        return service;
    }

    /**
     * The Back key on the current activity: when it finishes, it is stopped and destroyed and the
     * one below comes to the front again (paused and resumed), as the system would do.
     */
    public static void back() {
        Activity top = current();
        top.onBackPressed();
        settle();
        if (!top.isFinishing()) return;
        controllers.get(activities.indexOf(top)).pause().stop().destroy();
        Activity below = current();
        // The activity that started the finished one for a result receives it before it resumes.
        Object started = ReflectionHelpers.getField(shadowOf(InstrumentationRegistry.getInstrumentation()), "intentRequestCodeMap");
        Object request = ((Map<?, ?>) started).get(new Intent.FilterComparison(top.getIntent()));
        if (below != null && request != null && ReflectionHelpers.<Integer>getField(request, "requestCode") >= 0) {
            shadowOf(below).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        }
        if (below != null) controllers.get(activities.indexOf(below)).pause().resume();
        settle();
    }

    /**
     * Turns the device: the front activity is built again from its saved state in the other
     * orientation, as the system does for an activity that does not handle the change itself.
     */
    public static void rotate() {
        int i = activities.indexOf(current());
        boolean portrait = current().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
        controllers.get(i).configurationChange(app().getResources().getConfiguration());
        activities.set(i, controllers.get(i).get());
        // The controller shows the new window only when it last saw its activity made visible.
        if (!current().getWindow().getDecorView().isAttachedToWindow()) controllers.get(i).visible();
        settle();
    }

    /**
     * Draws the window in front every 16 ms for the time given, as a display would (Robolectric
     * draws nothing itself), so that scrolls and view animations that advance while drawn, such as
     * the drawer's slide, a ViewPager's page change after a tab tap or a pull to refresh, run to
     * their end.
     */
    public static void frames(Duration time) {
        frames(current().getWindow().getDecorView(), time);
    }

    /** The same for the window of the view given (an overlay, say). */
    public static void frames(View view, Duration time) {
        View root = view.getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        for (long t = 0; t < time.toMillis(); t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // The frame's time, which view animations read, as the window's frame would set it.
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(new Canvas(bitmap));
        }
        settle();
    }

    /** The window in front: a showing dialog, else the current activity's. */
    public static View front() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        Activity activity = current();
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    /** The newest activity that is not finishing. */
    public static Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) return activities.get(i);
        }
        return null;
    }

    /** A user's tap: a touch down and up at the view's centre, sent to its window. */
    public static void tap(View view) {
        touch(view, 0);
    }

    public static void longPress(View view) {
        touch(view, ViewConfiguration.getLongPressTimeout() + 100);
    }

    private static void touch(View view, long holdMillis) {
        if (view == null) throw new IllegalArgumentException("no such view");
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** A finger pulls the view's centre down, as to refresh a list, whose animation runs while drawn. */
    public static void pull(View view) {
        ShadowView.setUseRealViewAnimations(true);
        drag(view, 0, 400);
        frames(Duration.ofSeconds(1));
        ShadowView.setUseRealViewAnimations(false);
    }

    /** A finger put down at the view's centre and moved by dx, dy pixels in ten steps, then lifted. */
    public static void drag(View view, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle();
    }

    /**
     * A user's swipe across the view at its middle height, from one fraction of its width to
     * another (a pager swiped, a seek bar dragged).
     */
    public static void swipe(View view, float from, float to) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f, x0 = at[0] + view.getWidth() * from, x1 = at[0] + view.getWidth() * to;
        long down = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y, 0));
        settle();
    }

    /** Ends the app as the system does when its process goes: each activity and service is destroyed. */
    public static void destroy() {
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        for (Service service : services) {
            service.onDestroy();
        }
        idle();
    }

    /** The visible view whose text is exactly the given text, in the root given. */
    public static View findByText(View root, String text) {
        return findShown(root, text, 0);
    }

    /** The visible view with the given id, in the root given (not one on a pager's page beside). */
    public static View findById(View root, int id) {
        return findShown(root, null, id);
    }

    private static View findShown(View root, String text, int id) {
        if (root.getVisibility() != View.VISIBLE || !root.getGlobalVisibleRect(new Rect())) return null;
        if (id != 0 ? root.getId() == id : root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), text, id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the toolbar's navigation button (drawer or back) and lets the drawer finish sliding. */
    public static void tapNavigation(View root) {
        tap(navigationButton(root));
        frames(root, Duration.ofSeconds(1));
    }

    /** The navigation button (drawer or back) of the first visible toolbar below root. */
    public static View navigationButton(View root) {
        if (root.getVisibility() != View.VISIBLE || !root.getGlobalVisibleRect(new Rect())) return null;
        if (root instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) root;
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View child = toolbar.getChildAt(i);
                if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) return child;
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = navigationButton(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first text field below root (a dialog's unnamed one). */
    public static EditText editText(View root) {
        if (root instanceof EditText) return (EditText) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The texts of the visible TextViews below root, in order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
