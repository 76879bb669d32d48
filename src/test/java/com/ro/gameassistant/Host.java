/*
 * Plays the system's part for Robolectric tests. The Activities and Tasks shadows wrap the
 * activity managers' binder services in a proxy that records task stack listeners and user switch
 * observers into registered and forwards every other call. moveToFront then calls
 * onTaskMovedToFront on each recorded listener, as the system would. The Shell shadow keeps
 * commands in a list instead of running them, and the remaining helpers build services, bind the
 * keyguard component, run the main looper and read back the windows attached to the window
 * manager.
 */
package com.ro.gameassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.Application;
import android.app.IActivityManager;
import android.app.IActivityTaskManager;
import android.app.ITaskStackListener;
import android.app.Service;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.WindowManager;

import com.ro.gameassistant.service.ForegroundAppMonitorV4Service;

import floating.FloatingPanel;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import util.ShellCommands;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host system around the app under Robolectric: SystemUI's keyguard service (a plain Binder in
 * its place), service creation as the system does it, the floating panels attached to the window
 * manager, and (through the shadows below) the activity managers and the shell.
 */
public final class Host {

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Binds a plain Binder where the foreground monitor looks for SystemUI's keyguard service. */
    public static void standInKeyguard() {
        // Any later bindService to this component is connected with this Binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName("com.android.systemui",
                "com.android.systemui.keyguard.KeyguardService"), new Binder());
    }

    /** Creates and starts the service as the system would after startService. */
    public static <T extends Service> T start(Class<T> cls) {
        // Calls create, then onStartCommand with flags 0 and start id 1, as for a service's first
        // start.
        T service = Robolectric.buildService(cls).create().startCommand(0, 1).get();
        // Runs the work the service posted to the main looper while starting, so callers see it
        // finished.
        idle();
        return service;
    }

    /** The task stack listeners and user switch observers registered with the activity managers. */
    public static final List<Object> registered = new CopyOnWriteArrayList<>();
    /** The commands ShellCommands was given; none runs on this machine. */
    public static final List<String> commands = new ArrayList<>();

    /** The system moving a task with the package's activity to the front of the display. */
    public static void moveToFront(int displayId, String pkg) throws RemoteException {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.displayId = displayId;
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        // Only task stack listeners get the move; user switch observers in the same list are
        // skipped.
        for (Object listener : registered) {
            if (listener instanceof ITaskStackListener) {
                ((ITaskStackListener) listener).onTaskMovedToFront(task);
            }
        }
        // Lets the work the listeners posted to the main looper run before returning.
        idle();
    }

    /** For @Config(shadows = {Host.Shell.class, Host.Activities.class, Host.Tasks.class}). */
    @Implements(ShellCommands.class)
    public static class Shell {
        @Implementation
        public static void run(String command) {
            // Replaces the real run, so nothing reaches a shell.
            commands.add(command);
        }
    }

    @Implements(ActivityManager.class)
    public static class Activities extends ShadowActivityManager {
        @Implementation
        protected static IActivityManager getService() {
            // The null proxy answers every method with a default value; registration calls are
            // kept by keeping instead.
            return keeping(IActivityManager.class, ReflectionHelpers.createNullProxy(IActivityManager.class));
        }
    }

    @Implements(ActivityTaskManager.class)
    public static class Tasks {
        @Implementation
        protected static IActivityTaskManager getService() {
            // A deep proxy answers calls that return interfaces with further proxies instead of
            // null.
            return keeping(IActivityTaskManager.class, ReflectionHelpers.createDeepProxy(IActivityTaskManager.class));
        }
    }

    /** Keeps what is (un)registered as a task stack listener or user switch observer, passes the rest on. */
    private static <T> T keeping(Class<T> cls, T rest) {
        // The handler matches by method name alone and takes the listener or observer as the first
        // argument.
        return cls.cast(Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[] {cls}, (proxy, method, args) -> {
            // For example, registerTaskStackListener and registerUserSwitchObserver match, while
            // registerReceiver does not and is passed on.
            if (method.getName().matches("register(TaskStackListener|UserSwitchObserver)")) {
                registered.add(args[0]);
            } else if (method.getName().matches("unregister(TaskStackListener|UserSwitchObserver)")) {
                registered.remove(args[0]);
            } else {
                // The call is forwarded to the given proxy, and its result is returned unchanged.
                return method.invoke(rest, args);
            }
            // Registration calls return nothing to the caller.
            return null;
        }));
    }

    public static void idle() {
        // Runs everything queued on the main looper that is due now, without moving the clock.
        ShadowLooper.idleMainLooper();
    }

    /** Lets ms of main-looper time pass (animations, periodic readings). */
    public static void idle(long ms) {
        // Moves the clock forward by ms, running every task that falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Brings pkg to the front as the foreground monitor reports it, broadcast included. */
    public static void foreground(String pkg) {
        // The keyguard binding is set up first because the monitor looks for that service.
        standInKeyguard();
        // Starts the monitor and calls its top-activity callback directly for display 0, with the
        // activity named pkg + ".Main" as moveToFront does.
        start(ForegroundAppMonitorV4Service.class).onTopActivityChanged(0, new ComponentName(pkg, pkg + ".Main"));
        idle();
    }

    private static List<View> windows() {
        // Every view added through the window manager, read from its Robolectric shadow in the
        // order added.
        return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(WindowManager.class))).getViews();
    }

    /** The window attached last, floating panel or not. */
    public static View lastWindow() {
        // When no window is attached, get(-1) throws.
        return windows().get(windows().size() - 1);
    }

    /** Lets Robolectric's MediaPlayer play the bundled asset as a video of that length; returns its source. */
    public static DataSource video(String asset, int durationMs) throws IOException {
        // GuideActivityTest compares a player's data source against the result of a later call for
        // the same asset.
        DataSource source = DataSource.toDataSource(app().getAssets().openFd(asset));
        // MediaInfo takes the duration and a preparation delay of 10 ms before the player reports
        // prepared.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 10));
        return source;
    }

    /** The floating panels attached to the window manager, in the order they were added. */
    public static List<View> panels() {
        List<View> panels = new ArrayList<>();
        // Windows that are not FloatingPanel instances are left out.
        for (View view : windows()) {
            if (view instanceof FloatingPanel) {
                panels.add(view);
            }
        }
        return panels;
    }

    public static List<String> panelNames() {
        List<String> names = new ArrayList<>();
        for (View view : panels()) {
            // Simple class names, so panels of the same class repeat in the list.
            names.add(view.getClass().getSimpleName());
        }
        return names;
    }
}
