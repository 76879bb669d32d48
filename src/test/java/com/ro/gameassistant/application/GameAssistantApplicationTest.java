/*
 * Tests the application class with Host's shadows for shell commands, activities and tasks. It
 * covers the services and receiver set up at startup and the design size. It also covers how a
 * locale change restarts the floating service and installs or uninstalls the TV package by shell
 * command. The last part is the user-switch observer that follows AccessibilityHub listeners.
 * Host.commands collects the shell commands and is cleared before each test, so asserts see only
 * that test's commands.
 */
package com.ro.gameassistant.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UserSwitchObserver;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.SystemProperties;

import com.ro.gameassistant.Host;
import com.ro.gameassistant.receiver.ScreenStateReceiver;
import com.ro.gameassistant.service.AppConfigService;
import com.ro.gameassistant.service.DeviceTakeoverService;
import com.ro.gameassistant.service.FloatingViewService;
import com.ro.gameassistant.service.ForegroundAppMonitorV4Service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import me.jessyan.autosize.AutoSizeConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import system.AccessibilityHub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Shell.class, Host.Activities.class, Host.Tasks.class})
public class GameAssistantApplicationTest {

    // Robolectric creates the application before each test, so its onCreate has already run when a
    // test reads the started services.
    private final Application app = Host.app();

    @Before
    public void setUp() {
        Host.commands.clear();
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void onCreateStartsTheServicesOnceTheKeyMappingServiceIsReady() {
        List<String> started = new ArrayList<>();
        Intent intent;
        // Drains the started-service queue in order, so the comparison below also checks the start
        // order.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent.getComponent().getClassName());
        }
        assertEquals(Arrays.asList(AppConfigService.class.getName(), FloatingViewService.class.getName(),
                ForegroundAppMonitorV4Service.class.getName(), DeviceTakeoverService.class.getName()), started);
        // Screen-off broadcasts must reach a ScreenStateReceiver registered with a filter that
        // includes ACTION_SCREEN_OFF.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(wrapper ->
                wrapper.broadcastReceiver instanceof ScreenStateReceiver
                        && wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)));
        // 640x360: 500 * 640 / 360
        assertEquals(888, AutoSizeConfig.getInstance().getDesignWidthInDp());
        // The design height is fixed at 500 dp; the width above is 888.9 truncated to 888.
        assertEquals(500, AutoSizeConfig.getInstance().getDesignHeightInDp());
    }

    /** Applies a new locale as the system would, with the device type given. */
    private void changeLocale(String deviceType, Locale locale) {
        // The device type is set before the change because, as the tablet case shows, the package
        // decision depends on it.
        SystemProperties.set("ro.vendor.device.type", deviceType);
        // Copies the current configuration so that only the locale differs.
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.locale = locale;
        app.onConfigurationChanged(config);
    }

    @Test
    public void configurationChangeRecreatesTheFloatingServiceAndInstallsTheTvPackage() {
        // Clears the services started at creation so the queue holds only the restart.
        shadowOf(app).clearStartedServices();
        changeLocale("tv", Locale.SIMPLIFIED_CHINESE);
        assertEquals(FloatingViewService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The restart is delayed: nothing has started at 499 ms, and the floating service starts
        // at 500 ms.
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).getNextStartedService());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(FloatingViewService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Simplified Chinese on a TV device installs the package from the vendor preinstall path,
        // replacing any existing install.
        assertEquals(Collections.singletonList("pm install -r /vendor/preinstall/apk/TencentStartTv.apk"), Host.commands);

        AccessibilityHub.UserSwitchListener listener = new AccessibilityHub.UserSwitchListener() {
            @Override
            public void onUserSwitching(int newUserId) {
            }

            @Override
            public void onUserSwitchComplete(int newUserId) {
            }
        };
        AccessibilityHub hub = AccessibilityHub.getInstance();
        hub.addListener(listener);
        // With a listener added, a moderate trim leaves a UserSwitchObserver registered; after the
        // last listener is removed, the next trim leaves none.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertTrue(userSwitchesObserved());
        hub.removeListener(listener);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertFalse(userSwitchesObserved());
        hub.addListener(listener);
        hub.removeListener(listener);
        // Even after a listener is added and removed again, terminating leaves no observer.
        app.onTerminate();
        assertFalse(userSwitchesObserved());
    }

    private static boolean userSwitchesObserved() {
        return Host.registered.stream().anyMatch(UserSwitchObserver.class::isInstance);
    }

    @Test
    public void theTvPackageIsUninstalledUnderAnyOtherLocaleOnTvOnly() {
        // The package must appear installed for an uninstall to be issued; the last case removes
        // it and expects no command.
        PackageInfo tvPackage = new PackageInfo();
        tvPackage.packageName = "com.tencent.start.tv";
        shadowOf(app.getPackageManager()).installPackage(tvPackage);
        // The tablet change issues nothing. Both TV changes, zh_TW and en_CN, uninstall, so only
        // the full zh_CN locale keeps the package.
        changeLocale("tablet", Locale.US);
        changeLocale("tv", Locale.TRADITIONAL_CHINESE);
        changeLocale("tv", new Locale("en", "CN"));
        assertEquals(Arrays.asList("pm uninstall com.tencent.start.tv", "pm uninstall com.tencent.start.tv"), Host.commands);

        shadowOf(app.getPackageManager()).removePackage("com.tencent.start.tv");
        Host.commands.clear();
        changeLocale("tv", Locale.US);
        // With the package absent, a non-Chinese TV locale runs no command at all.
        assertTrue(Host.commands.isEmpty());
    }
}
