package com.ro.gameassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.os.Binder;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.ro.gameassistant.service.ForegroundAppMonitorV4Service;

import floating.FloatingPanel;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/**
 * The host system around the app under Robolectric: SystemUI's keyguard service (a plain Binder in
 * its place), service creation as the system does it, and the floating panels attached to the
 * window manager.
 */
public final class Host {

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Binds a plain Binder where the foreground monitor looks for SystemUI's keyguard service. */
    public static void standInKeyguard() {
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName("com.android.systemui",
                "com.android.systemui.keyguard.KeyguardService"), new Binder());
    }

    /** Creates and starts the service as the system would after startService. */
    public static <T extends Service> T start(Class<T> cls) {
        T service = Robolectric.buildService(cls).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets ms of main-looper time pass (animations, periodic readings). */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Brings pkg to the front as the foreground monitor reports it, broadcast included. */
    public static void foreground(String pkg) {
        standInKeyguard();
        start(ForegroundAppMonitorV4Service.class).onTopActivityChanged(0, new ComponentName(pkg, pkg + ".Main"));
        idle();
    }

    private static List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(WindowManager.class))).getViews();
    }

    /** The window attached last, floating panel or not. */
    public static View lastWindow() {
        return windows().get(windows().size() - 1);
    }

    /** Lets Robolectric's MediaPlayer play the bundled asset as a video of that length; returns its source. */
    public static DataSource video(String asset, int durationMs) throws IOException {
        DataSource source = DataSource.toDataSource(app().getAssets().openFd(asset));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 10));
        return source;
    }

    /** The floating panels attached to the window manager, in the order they were added. */
    public static List<View> panels() {
        List<View> panels = new ArrayList<>();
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
            names.add(view.getClass().getSimpleName());
        }
        return names;
    }
}
