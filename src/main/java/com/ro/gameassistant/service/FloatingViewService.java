/*
 * Overlay service that, on each foreground-app change or launcher broadcast, reads the per-app
 * settings in AppSettingsStore for the package reported by ForegroundAppMonitorV4Service and
 * applies them to the controller, performance and fan layers. Per-app values of -1 or -2 are
 * replaced by the matching global default from ControllerSettings. refreshForegroundState applies
 * controller modes, then performance mode, then fan settings, because the fan step needs the raw
 * performance value. A ScreenLockView panel is added to the base panel list, and both receivers
 * live from onCreate to onDestroy.
 */
package com.ro.gameassistant.service;

import data.AppSettingsStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ro.gameassistant.receiver.CurrentAppChangedReceiver;
import com.ro.gameassistant.view.GamepadModeSetView;
import com.ro.gameassistant.view.PerformanceModeSetView;

import ui.ScreenLockView;

import util.DeviceFeatures;

import settings.ControllerSettings;

import fan.FanSpeedUtils;

public class FloatingViewService extends BaseFloatingViewService
        implements ScreenLockView.CancelCallback, CurrentAppChangedReceiver.AppChangeCallback {

    private final CurrentAppChangedReceiver currentAppReceiver = new CurrentAppChangedReceiver(this);
    /**
     * Forces a refresh only when the extra is the string "true"; a boolean extra reads as null
     * through getStringExtra and is ignored.
     */
    private final BroadcastReceiver launcherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("launcher3_action_to_launcher3".equals(intent.getAction())
                    && "true".equals(intent.getStringExtra("is_to_launcher3"))) {
                refreshForegroundState(true);
            }
        }
    };

    @Override
    protected void createViews() {
        // The base views are built first, and the lock panel is then appended to panels with this
        // service as its cancel callback.
        super.createViews();
        ScreenLockView screenLockView = new ScreenLockView(this);
        screenLockView.setOnCancelListener(this);
        panels.add(screenLockView);
    }

    /**
     * Without force, nothing is applied while the current package is com.android.systemui, which
     * the monitor reports while input is restricted, or while shouldApplyOverlay is false; force
     * bypasses both checks.
     */
    protected void refreshForegroundState(boolean force) {
        String currentPackage = ForegroundAppMonitorV4Service.getCurrentPackage();
        if ("com.android.systemui".equals(currentPackage) || !shouldApplyOverlay()) {
            if (!force) {
                return;
            }
        }
        applyControllerModes();
        // Performance mode must be applied before fan settings, because its value decides
        // whether the fan speed is set directly.
        int performanceMode = applyPerformanceMode();
        applyFanSettings(performanceMode);
    }

    private void applyFanSettings(int performanceMode) {
        boolean interceptFans = false;
        String currentPackage = ForegroundAppMonitorV4Service.getCurrentPackage();
        AppSettingsStore settingsStore = AppSettingsStore.getInstance();

        int fanMode = settingsStore.getFanMode(currentPackage);
        // Both -1 and -2 count as following global. The flag is set only when the fan mode and
        // the performance mode both follow global.
        boolean followGlobal = fanMode == -2 || fanMode == -1;
        boolean perfFollowGlobal = performanceMode == -2 || performanceMode == -1;
        ControllerSettings.followGlobalMode.set(followGlobal && perfFollowGlobal);

        // The fan speed is set directly only for fan mode 6, and only when the app's performance
        // mode or the global performance mode setting is 2.
        if (fanMode == 6 && (performanceMode == 2 || ControllerSettings.performanceMode.get() == 2)) {
            interceptFans = true;
        }

        // Example: fan mode 6 with app performance -1 and global performance 2 enables the fan and
        // sets the per-app speed, which becomes getDefaultFanSpeed when it is -1 or -2; fan mode 6
        // with app performance 1 and global 0 instead goes to setFanMode with defaultFanMode.
        if (interceptFans) {
            int fanSpeed = settingsStore.getFanSpeed(currentPackage);
            if (fanSpeed == -2 || fanSpeed == -1) {
                fanSpeed = FanSpeedUtils.getDefaultFanSpeed();
            }
            FanSpeedUtils.setFanEnabled(true);
            FanSpeedUtils.setFanSpeed(fanSpeed);
        } else {
            // Values 6, -1 and -2 are replaced by defaultFanMode before setFanMode, so those values
            // are never passed through.
            if (fanMode == 6 || fanMode == -2 || fanMode == -1) {
                fanMode = ControllerSettings.defaultFanMode.get();
            }
            FanSpeedUtils.setFanMode(fanMode);
        }
    }

    private void applyControllerModes() {
        AppSettingsStore settingsStore = AppSettingsStore.getInstance();
        int abxyMode = settingsStore.getControllerStyle(ForegroundAppMonitorV4Service.getCurrentPackage());
        int triggerMode = settingsStore.getTriggerMode(ForegroundAppMonitorV4Service.getCurrentPackage());

        // -1 and -2 mean follow global, so the defaults are used; any other value is passed
        // through unchanged.
        if (abxyMode == -1 || abxyMode == -2) {
            abxyMode = ControllerSettings.defaultAbxyMode.get();
        }
        GamepadModeSetView.setABXYMode(abxyMode);

        if (triggerMode == -1 || triggerMode == -2) {
            triggerMode = ControllerSettings.defaultTriggerMode.get();
        }
        GamepadModeSetView.setTriggerInputMode(triggerMode);
    }

    /**
     * Passes the per-app value on without default substitution and returns it raw, so
     * applyFanSettings can still see -1 or -2.
     */
    private int applyPerformanceMode() {
        String currentPackage = ForegroundAppMonitorV4Service.getCurrentPackage();
        int performanceMode = AppSettingsStore.getInstance().getPerformanceMode(currentPackage);
        PerformanceModeSetView.setPerformanceMode(performanceMode);
        return performanceMode;
    }

    /**
     * Any package other than the launcher qualifies; on the launcher, refreshes apply only on
     * devices with an external display, a foldable, or a supported device.
     */
    private boolean shouldApplyOverlay() {
        if (!"com.android.launcher3".equals(ForegroundAppMonitorV4Service.getCurrentPackage())) {
            return true;
        }
        return DeviceFeatures.hasExternalDisplay()
                || DeviceFeatures.isFoldable()
                || DeviceFeatures.isSupportedDevice();
    }

    @Override
    public void onAppChanged() {
        // Not forced, so the systemui and launcher filters in refreshForegroundState apply.
        refreshForegroundState(false);
    }

    @Override
    public void onShowRequested() {
        updateAttachedViews(ScreenLockView.class);
    }

    @Override
    public void onCancel() {
        // Reached through the cancel listener set on ScreenLockView in createViews; returns to the
        // default views.
        showDefaultViews();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        currentAppReceiver.register(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("launcher3_action_to_launcher3");
        registerReceiver(launcherReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        currentAppReceiver.unregister(this);
        unregisterReceiver(launcherReceiver);
    }
}
