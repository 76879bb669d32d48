/*
 * Tests ForegroundAppMonitorV4Service, which publishes the foreground package through
 * getCurrentPackage() and a local broadcast. Host.moveToFront simulates a task reaching the front
 * of a given display. The service keeps only changes on display 0 for the primary user and reports
 * systemui while the keyguard is locked. It also runs the setprop commands the device's feature
 * properties ask for, and tells registered listeners about accessibility panes. Services stay
 * registered process-wide, so each one is tracked and destroyed after the test.
 */
package com.ro.gameassistant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import broadcast.LocalBroadcaster;

import com.ro.gameassistant.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Shell.class, Host.Activities.class, Host.Tasks.class})
public class ForegroundAppMonitorV4ServiceTest {

    // Every service started by start(), destroyed in tearDown.
    private final List<ForegroundAppMonitorV4Service> services = new ArrayList<>();

    /** Services stay attached to the process-wide controller and hub until destroyed. */
    @After
    public void tearDown() {
        services.forEach(ForegroundAppMonitorV4Service::onDestroy);
    }

    private ForegroundAppMonitorV4Service start() {
        Host.standInKeyguard();
        services.add(Host.start(ForegroundAppMonitorV4Service.class));
        // Drops commands run during startup, so tests see only those caused by their own moves.
        Host.commands.clear();
        return services.get(services.size() - 1);
    }

    @Test
    public void publishesTheAppBroughtToTheFrontOfTheMainDisplay() throws Exception {
        Settings.Secure.putString(Host.app().getContentResolver(), "enabled_accessibility_services", "a.b/.C");
        start();
        // Started twice: the settings entry must still gain this service only once, and one move
        // must broadcast only once.
        start();
        List<String> sent = new ArrayList<>();
        LocalBroadcaster.get(Host.app()).register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra("current_package"));
            }
        }, new IntentFilter("com.retrostation.action.FOREGROUND_PACKAGE_CHANGED"));
        // The service appends itself after a colon and keeps the entry already there.
        assertEquals("a.b/.C:com.ro.gameassistant/" + ForegroundAppMonitorV4Service.class.getName(),
                Settings.Secure.getString(Host.app().getContentResolver(), "enabled_accessibility_services"));
        Host.moveToFront(0, "com.example.game");
        assertEquals("com.example.game", ForegroundAppMonitorV4Service.getCurrentPackage());
        assertEquals(Collections.singletonList("com.example.game"), sent);
    }

    @Test
    public void onlyANewAppOnTheMainDisplayForThePrimaryUserCounts() throws Exception {
        start();
        Host.moveToFront(0, "com.example.a");
        // Ignored, since display 1 is not the main display.
        Host.moveToFront(1, "com.example.b");
        // Android keeps the user in uid / 100000, so this is user 10 rather than the primary user,
        // and the next move is ignored as well.
        ShadowProcess.setUid(10 * 100000 + 10001);
        Host.moveToFront(0, "com.example.c");
        assertEquals("com.example.a", ForegroundAppMonitorV4Service.getCurrentPackage());
    }

    @Test
    public void reportsSystemUiWhileTheKeyguardRestrictsInput() throws Exception {
        shadowOf(Host.app().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        start();
        Host.moveToFront(0, "com.example.game");
        assertEquals("com.android.systemui", ForegroundAppMonitorV4Service.getCurrentPackage());
    }

    @Test
    public void writesThePerPackagePropertiesTheDeviceAsksFor() throws Exception {
        start();
        Host.moveToFront(0, "com.example.a");
        // These feature properties are set after the first move, so that move ran no commands;
        // each later move runs three setprop commands in a fixed order.
        SystemProperties.set("ro.vendor.feature.sensor_type", "true");
        SystemProperties.set("ro.vendor.feature.volume_skip_alt", "true");
        SystemProperties.set("ro.vendor.feature.sensor_ver", "true");
        assertTrue(Host.commands.isEmpty());
        Host.moveToFront(0, "com.retroarch.aarch64");
        Host.moveToFront(0, "com.tencent.letsgo");
        Host.moveToFront(0, "com.miHoYo.cloudgames.ys");
        Host.moveToFront(0, "com.blogspot.novalabsandroid.gyroscopetest");
        // Per package, sensor type is 1, 1, 2, 0; volume skip is 1 only for com.tencent.letsgo,
        // and sensor ver is 1 only for the gyroscope test app.
        assertEquals(Arrays.asList(
                "setprop persist.sys.sensor.type 1", "setprop persist.sys.volume.skip 0", "setprop sys.sensor.ver 0",
                "setprop persist.sys.sensor.type 1", "setprop persist.sys.volume.skip 1", "setprop sys.sensor.ver 0",
                "setprop persist.sys.sensor.type 2", "setprop persist.sys.volume.skip 0", "setprop sys.sensor.ver 0",
                "setprop persist.sys.sensor.type 0", "setprop persist.sys.volume.skip 0", "setprop sys.sensor.ver 1"),
                Host.commands);
    }

    // A window state event from package "p" carrying only the given content change flags.
    private static AccessibilityEvent pane(int change) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("p");
        event.setContentChangeTypes(change);
        return event;
    }

    @Test
    public void tellsListenersOfPanesAndOfTheLastOneClosing() throws Exception {
        ForegroundAppMonitorV4Service service = start();
        List<Integer> flags = new ArrayList<>();
        // Records each flag value the registry passes to its listeners.
        ForegroundAppMonitorV4Service.ListenerRegistry.getInstance().addListener(flags::add);
        int appeared = AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_APPEARED;
        int disappeared = AccessibilityEvent.CONTENT_CHANGE_TYPE_PANE_DISAPPEARED;
        service.onAccessibilityEvent(pane(appeared));
        service.onAccessibilityEvent(pane(appeared));
        service.onAccessibilityEvent(pane(disappeared));
        service.onAccessibilityEvent(pane(disappeared));
        // A new foreground app forgets the open panes; combined flags match neither kind.
        service.onAccessibilityEvent(pane(appeared));
        service.onAccessibilityEvent(pane(appeared));
        Host.moveToFront(0, "com.example.other");
        service.onAccessibilityEvent(pane(disappeared));
        service.onAccessibilityEvent(pane(appeared | disappeared));
        // Listeners get 8 for each appearing pane and 0 once none remain open, so the first of two
        // closes reports nothing; after the switch only a single 0 follows.
        assertEquals(Arrays.asList(8, 8, 0, 8, 8, 0), flags);
    }

    @Test
    public void theErrorBroadcastRequeriesOncePerFlag() throws Exception {
        start();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        shadowOf(Host.app().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        // With this flag set, only the first broadcast takes the top task's package; the package
        // stays com.example.a although the second broadcast came with a different top task.
        SystemProperties.set("sys.curr.pkg.error.onTaskStackChanged", "true");
        for (String pkg : Arrays.asList("com.example.a", "com.example.b")) {
            task.topActivity = new ComponentName(pkg, pkg + ".Main");
            Host.app().sendBroadcast(new Intent("widget.provider.onclick.to.gameassistant"));
            Host.idle();
        }
        assertEquals("com.example.a", ForegroundAppMonitorV4Service.getCurrentPackage());
    }
}
