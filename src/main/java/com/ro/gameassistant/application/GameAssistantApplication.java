/*
 * Sets up the app's shared stores, analytics and a gamepad-config provider at process start, and
 * starts the background services only once that provider reports ready. The ready callback first
 * registers the config-sync listeners and then starts four services. It also registers the screen
 * on/off receiver and sets the AutoSize design size from the real display aspect ratio. On every
 * configuration change it stops the floating service and starts it again 500 ms later. On TV
 * devices it also installs or uninstalls a bundled package to match the new locale.
 */
package com.ro.gameassistant.application;

import system.AccessibilityHub;
import system.ApkUtils;

import app.gamepad.GamepadConfigSync;

import gamepad.GamepadConfigStoreProvider;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.view.WindowManager;

import com.ro.gameassistant.receiver.ScreenStateReceiver;
import com.ro.gameassistant.service.AppConfigService;
import com.ro.gameassistant.service.DeviceTakeoverService;
import com.ro.gameassistant.service.FloatingViewService;
import com.ro.gameassistant.service.ForegroundAppMonitorV4Service;

import analytics.Analytics;

import common.PreferenceStore;
import common.ToastUtils;

import data.AppDatabase;
import data.AppSettingsStore;

import util.ScreenUtils;

import java.util.Locale;

import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.AutoSizeConfig;

import util.AppInstallChecker;
import util.AppKeys;
import util.DeviceFeatures;
import util.ShellCommands;

import settings.SettingsStore;

public class GameAssistantApplication extends Application{

    /**
     * Created while the Application is constructed, so it posts to that thread's looper; it is
     * used only for the delayed floating-service restart.
     */
    private final Handler handler = new Handler();
    /**
     * Its listeners are registered only in startCore, once the provider's ready callback fires.
     */
    private final GamepadConfigSync configSync = new GamepadConfigSync();

    /**
     * The package should be present only under a Simplified Chinese locale; both country and
     * language of newConfig.locale must match, so zh_TW counts as not Simplified Chinese.
     */
    private void syncTencentStartTv(Configuration newConfig) {
        try {
            boolean isPreInstalledApk = ApkUtils.hasPreinstallApk(this);
            Locale localeSC = Locale.SIMPLIFIED_CHINESE;
            Locale currentLocale = newConfig.locale;
            boolean isSC = localeSC.getCountry().equals(currentLocale.getCountry())
                    && localeSC.getLanguage().equals(currentLocale.getLanguage());
            boolean isInstalled = AppInstallChecker.isInstalled(this, "com.tencent.start.tv");
            // For example, under zh_CN it runs pm install -r when the APK is not preinstalled or
            // the package is missing; under en_US it uninstalls only if the package is installed;
            // otherwise it does nothing.
            if (isSC && (!isPreInstalledApk || !isInstalled)) {
                ShellCommands.run("pm install -r /vendor/preinstall/apk/TencentStartTv.apk");
            } else if (!isSC && isInstalled) {
                ShellCommands.run("pm uninstall " + "com.tencent.start.tv");
            }
        } catch (Exception ex) {
            // Any failure, including a failed shell command, is only printed, so the configuration
            // change carries on.
            ex.printStackTrace();
        }
    }

    private void startServices() {
        startService(new Intent(this, AppConfigService.class));
        startService(new Intent(this, FloatingViewService.class));
        startService(new Intent(this, ForegroundAppMonitorV4Service.class));
        startService(new Intent(this, DeviceTakeoverService.class));
    }

    /**
     * Listeners are registered before the services start, so config-sync events raised while the
     * services start up are already heard.
     */
    private void startCore() {
        configSync.registerListeners();
        startServices();
    }

    /**
     * Kept in a field so a single callback object is handed to the provider for the app's
     * lifetime.
     */
    private final GamepadConfigStoreProvider.ReadyCallback startCallback = this::startCore;

    private void startFloatingService() {
        setServiceState(FloatingViewService.class, true);
    }

    /**
     * The design height is fixed at 500 dp, and the width follows the real aspect ratio in integer
     * math: a 1920x1080 display gives 500*1920/1080 = 888 dp, with the fraction dropped.
     */
    private void initAutoSize() {
        AutoSize.initCompatMultiProcess(this);
        AutoSize.checkAndInit(this);
        Point screenResolution = new Point();
        getSystemService(WindowManager.class)
                .getDefaultDisplay()
                .getRealSize(screenResolution);
        AutoSizeConfig.getInstance()
                .setDesignHeightInDp(500)
                .setDesignWidthInDp(500 * screenResolution.x / screenResolution.y);
    }

    private void setServiceState(Class<?> cls, boolean start) {
        Intent intent = new Intent(this, cls);
        if (start) {
            this.startService(intent);
        } else {
            this.stopService(intent);
        }
    }

    /**
     * Stopping the floating service and starting it 500 ms later restarts it under the new
     * configuration; the delay comes from a handler post, so this method returns first.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setServiceState(FloatingViewService.class, false);
        handler.postDelayed(this::startFloatingService, 500);
        if (DeviceFeatures.isTvDevice()) {
            syncTencentStartTv(newConfig);
        }
    }

    private static void onConfigReady() {
    }

    /**
     * The stores are initialized before the provider, and addStartCallback runs before initialize,
     * so the callback is already in place when initialization completes; if either call throws,
     * the exception is printed and startCore is not reached from here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ToastUtils.init(this);
        PreferenceStore.init(this);
        ScreenUtils.init(this);
        SettingsStore.init(this);
        AppDatabase.init(this);
        AppSettingsStore.init(this);
        Analytics.init(this, AppKeys.getAppKey(), AppKeys.getAppSecret(), "EN", null);
        try {
            GamepadConfigStoreProvider.getInstance().addStartCallback(startCallback);
            GamepadConfigStoreProvider.getInstance().initialize(this, GameAssistantApplication::onConfigReady);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        new ScreenStateReceiver().register(this);
        initAutoSize();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        AccessibilityHub.getInstance().release();
    }

    /**
     * AccessibilityHub is released here at any trim level, the same as on termination.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        AccessibilityHub.getInstance().release();
    }
}
