/*
 * Tracks the top activity of each display and tells the attached listeners when it changes. start
 * registers a TaskStackListener with the activity task manager, and its callbacks arrive off the
 * main thread. Each callback posts to the main handler, so report and the topActivities map are
 * only used on the main thread. A move to the front reports one task. A general stack change
 * rereads all running tasks and reports the first one found on each display. The started flag
 * gates report, so callbacks already posted when stop runs are dropped.
 */
package activitymonitor;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.TaskStackListener;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * While started, reports each display's top activity to the attached listeners, on the main
 * thread, whenever it changes. The changes come from a TaskStackListener registered with the
 * activity task manager.
 */
public final class OverlayController {
    private static final String TAG = "OverlayController";
    /**
     * Created lazily under getInstance's class lock; there is one controller per process.
     */
    private static OverlayController instance;

    public interface TopActivityListener {
        void onTopActivityChanged(int displayId, ComponentName topActivity);
    }

    /**
     * Copy-on-write, so attach and detach can run on any thread while report iterates on the main
     * thread; addIfAbsent keeps a listener from being notified twice.
     */
    private final CopyOnWriteArrayList<TopActivityListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The last top activity reported per display id; cleared on stop. */
    private final SparseArray<ComponentName> topActivities = new SparseArray<>();
    /**
     * Written under the object lock by start and stop from any thread, and read without the lock
     * in report on the main thread, so it is volatile.
     */
    private volatile boolean started;

    /**
     * Both callbacks only post work, so the map is never touched on the listener's calling thread.
     */
    final TaskStackListener taskStackListener = new TaskStackListener() {
        @Override
        public void onTaskMovedToFront(ActivityManager.RunningTaskInfo taskInfo) {
            mainHandler.post(() -> report(taskInfo.displayId, taskInfo.topActivity));
        }

        /** Also covers a task removed or an activity finished, where nothing moves to front. */
        @Override
        public void onTaskStackChanged() {
            mainHandler.post(OverlayController.this::reportTopTasks);
        }
    };

    private OverlayController() {
    }

    public static synchronized OverlayController getInstance() {
        if (instance == null) {
            instance = new OverlayController();
        }
        return instance;
    }

    public OverlayController attach(TopActivityListener listener) {
        listeners.addIfAbsent(listener);
        return this;
    }

    public OverlayController detach(TopActivityListener listener) {
        listeners.remove(listener);
        return this;
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        try {
            ActivityTaskManager.getService().registerTaskStackListener(taskStackListener);
            // Set only after registration succeeds, so a failed start leaves started false and can
            // be tried again.
            started = true;
        } catch (RemoteException | SecurityException e) {
            Log.w(TAG, "registerTaskStackListener failed", e);
        }
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        // Cleared before unregistering, so runnables already queued on the main handler return
        // early in report.
        started = false;
        // The clear is posted because the map is main-thread only; after a stop and start, each
        // display's next top is reported even if it is unchanged.
        mainHandler.post(topActivities::clear);
        try {
            ActivityTaskManager.getService().unregisterTaskStackListener(taskStackListener);
        } catch (RemoteException | SecurityException e) {
            Log.w(TAG, "unregisterTaskStackListener failed", e);
        }
    }

    /** The running tasks come top first; the first one of each display is its top. */
    private void reportTopTasks() {
        // Integer.MAX_VALUE asks for every running task, so displays whose top task is far down
        // the list are still seen.
        List<ActivityManager.RunningTaskInfo> tasks = ActivityTaskManager.getInstance().getTasks(Integer.MAX_VALUE);
        SparseArray<ComponentName> tops = new SparseArray<>();
        for (ActivityManager.RunningTaskInfo task : tasks) {
            // indexOfKey < 0 keeps only the first task seen per display; tasks [A on 0, B on 1, C
            // on 0] give {0: A, 1: B}. Tasks with no top activity are skipped.
            if (task.topActivity != null && tops.indexOfKey(task.displayId) < 0) {
                tops.put(task.displayId, task.topActivity);
            }
        }
        for (int i = 0; i < tops.size(); i++) {
            report(tops.keyAt(i), tops.valueAt(i));
        }
    }

    private void report(int displayId, ComponentName topActivity) {
        // A display's first report compares against null and goes through; repeated stack changes
        // with the same top are dropped, so listeners only hear real changes.
        if (!started || topActivity == null || Objects.equals(topActivities.get(displayId), topActivity)) {
            return;
        }
        topActivities.put(displayId, topActivity);
        for (TopActivityListener listener : listeners) {
            listener.onTopActivityChanged(displayId, topActivity);
        }
    }
}
