/*
 * Checks how FloatingViewService applies the controller, trigger, performance and fan modes when
 * Host reports a new foreground package. Each test writes AppSettingsStore or the
 * ControllerSettings globals, starts the service and brings a package to the front. It then reads
 * the result from ControllerSettings, the gamepad config store and system properties.
 * followGlobalMode is false when the package ran on its own stored modes and true when it fell
 * back to the global defaults.
 */
package com.ro.gameassistant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemProperties;

import com.ro.gameassistant.Host;

import data.AppSettingsStore;
import gamepad.GamepadConfigStoreProvider;
import mapping.GamepadConfigStore;
import settings.ControllerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatingViewServiceModesTest {
    /**
     * The service looks settings written through this store up by package name on each foreground
     * change.
     */
    private final AppSettingsStore store = AppSettingsStore.getInstance();

    @Test
    public void foregroundChangeAppliesThePackagesStoredModes() {
        String pkg = "com.game.stored";
        // As the assertions show, style 2 selects the secondary ABXY layout and trigger 0 turns
        // analog on and digital off. Package mode 1 lands in persist.vendor.debug.mode and fan
        // mode 4 in persist.vendor.fan.mode.
        store.setControllerStyle(pkg, 2);
        store.setTriggerMode(pkg, 0);
        store.setPackageMode(pkg, 1);
        store.setFanMode(pkg, 4);
        Host.start(FloatingViewService.class);
        Host.foreground(pkg);
        assertTrue(ControllerSettings.abxySecondary.get() && !ControllerSettings.abxyPrimary.get());
        GamepadConfigStore keys = GamepadConfigStoreProvider.getConfigStore();
        assertTrue(keys.isAnalogEnabled() && !keys.isDigitalEnabled());
        assertEquals("1", SystemProperties.get("persist.vendor.debug.mode"));
        assertEquals("4", SystemProperties.get("persist.vendor.fan.mode"));
        assertFalse(ControllerSettings.followGlobalMode.get());
    }

    @Test
    public void globalDefaultsStandForUnsetModesAndCustomSpeedNeedsPerformanceModeTwo() {
        // Nothing is stored for the package below, so each of these globals must be used in its
        // place: ABXY 0 gives the primary layout, trigger 1 gives digital only, and performance 2
        // and fan 5 land in the two properties.
        ControllerSettings.defaultAbxyMode.set(0);
        ControllerSettings.defaultTriggerMode.set(1);
        ControllerSettings.performanceMode.set(2);
        ControllerSettings.defaultFanMode.set(5);
        Host.start(FloatingViewService.class);
        Host.foreground("com.game.unset");
        assertTrue(ControllerSettings.abxyPrimary.get());
        GamepadConfigStore keys = GamepadConfigStoreProvider.getConfigStore();
        assertTrue(!keys.isAnalogEnabled() && keys.isDigitalEnabled());
        assertEquals("2", SystemProperties.get("persist.vendor.debug.mode"));
        assertEquals("5", SystemProperties.get("persist.vendor.fan.mode"));
        assertTrue(ControllerSettings.followGlobalMode.get());

        // performanceMode is still 2 from above, which the custom speed needs; fan mode 6 with a
        // stored speed of 70 writes the speed and turns the fan on.
        store.setFanMode("com.game.custom", 6);
        store.setFanSpeed("com.game.custom", 70);
        Host.foreground("com.game.custom");
        assertEquals("70", SystemProperties.get("persist.vendor.fan.speed"));
        assertEquals("1", SystemProperties.get("persist.vendor.fan.enabled"));
        assertFalse(ControllerSettings.followGlobalMode.get());
    }

    @Test
    public void systemuiAndTheLauncherKeepTheModesUnlessForcedOrTheDeviceAllowsIt() {
        // The package in front before the service starts is the one systemui and the launcher
        // keep, so neither of them writes a fan mode and the property stays unset.
        Host.foreground("com.game.before");
        Host.start(FloatingViewService.class);
        Host.foreground("com.android.systemui");
        Host.foreground("com.android.launcher3");
        assertEquals("", SystemProperties.get("persist.vendor.fan.mode"));
        // The launcher broadcast with is_to_launcher3 set to "true" forces the change, after which
        // the fan mode reads 0.
        Host.app().sendBroadcast(new Intent("launcher3_action_to_launcher3").putExtra("is_to_launcher3", "true"));
        Host.idle();
        assertEquals("0", SystemProperties.get("persist.vendor.fan.mode"));

        store.setFanMode("com.android.launcher3", 4);
        // With this device property set, the launcher is handled like any other package and gets
        // its own stored fan mode.
        SystemProperties.set("ro.vendor.gameassistant.supported", "true");
        Host.foreground("com.android.launcher3");
        assertEquals("4", SystemProperties.get("persist.vendor.fan.mode"));
    }
}
