package com.ro.gameassistant.receiver;

import data.AppSettingsStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.ro.gameassistant.service.ForegroundAppMonitorV4Service;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import timer.Timers;

import settings.ControllerSettings;
import settings.SettingsStore;

import fan.FanSpeedUtils;

public class ScreenStateReceiver extends BroadcastReceiver {

    private Disposable timerDisposable = null;

    /**
     * Runs 2 s after screen-on. It acts only while followGlobalMode is false. It sets the flag before
     * applying a fan mode, so while the flag is true, later screen-on and screen-off events leave
     * the fan alone.
     */
    private static void onScreenOn(Long tick) throws Throwable {
        Log.d("ScreenStateReceiver", "onReceive ACTION_SCREEN_ON 1");
        SettingsStore.Toggle toggle = ControllerSettings.followGlobalMode;
        if (!toggle.get()) {
            Log.d("ScreenStateReceiver", "onReceive ACTION_SCREEN_ON 2");
            String currentPackage = ForegroundAppMonitorV4Service.getCurrentPackage();
            AppSettingsStore store = AppSettingsStore.getInstance();
            int performanceMode = store.getPerformanceMode(currentPackage);
            int fanMode = store.getFanMode(currentPackage);
            // True only when both the app's fan mode and its performance mode are -2 or -1.
            boolean followGlobal = (fanMode == -2 || fanMode == -1) && (performanceMode == -2 || performanceMode == -1);
            toggle.set(followGlobal);
            // For fan mode 6, when the app's or global performance mode is 2, the fan is enabled at
            // the app's own speed. A speed of -2 or -1 falls back to getDefaultFanSpeed.
            boolean specialCase = fanMode == 6 && (performanceMode == 2 || ControllerSettings.performanceMode.get() == 2);

            if (specialCase) {
                int fanSpeed = store.getFanSpeed(currentPackage);
                if (fanSpeed == -2 || fanSpeed == -1) {
                    fanSpeed = FanSpeedUtils.getDefaultFanSpeed();
                }
                FanSpeedUtils.setFanEnabled(true);
                FanSpeedUtils.setFanSpeed(fanSpeed);
            } else if (fanMode != 6 && fanMode != -2 && fanMode != -1) {
                FanSpeedUtils.setFanMode(fanMode);
            } else {
                Log.d("GameAssistant", "doFanModeSet ");
                FanSpeedUtils.setFanMode(ControllerSettings.defaultFanMode.get());
            }
        }
    }

    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(this, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            // Cancelling the pending timer means only the last screen-on within 2 s applies, and a
            // screen-off drops a pending screen-on.
            if (timerDisposable != null && !timerDisposable.isDisposed()) {
                timerDisposable.dispose();
            }
            timerDisposable = Timers.timer(2000L, TimeUnit.MILLISECONDS).subscribe(ScreenStateReceiver::onScreenOn);
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            if (timerDisposable != null && !timerDisposable.isDisposed()) {
                timerDisposable.dispose();
            }
            Log.d("ScreenStateReceiver", "onReceive ACTION_SCREEN_OFF 1");
            if (!ControllerSettings.followGlobalMode.get()) {
                Log.d("ScreenStateReceiver", "onReceive ACTION_SCREEN_OFF 2");
                // Screen-off forces fan mode 0 only while followGlobalMode is false.
                FanSpeedUtils.setFanMode(0);
            }
        }
    }
}
