package com.ro.gameassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.os.Binder;
import android.view.View;
import android.view.WindowManager;

import com.ro.gameassistant.service.ForegroundAppMonitorV4Service;

import floating.FloatingPanel;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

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

    /** Starts the foreground monitor and has it see pkg's activity on top of the default display. */
    public static void foreground(String pkg) {
        standInKeyguard();
        start(ForegroundAppMonitorV4Service.class).onTopActivityChanged(0, new ComponentName(pkg, pkg + ".Main"));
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

    /** The floating panels attached to the window manager, in the order they were added. */
    public static List<View> panels() {
        WindowManager wm = app().getSystemService(WindowManager.class);
        List<View> panels = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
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
