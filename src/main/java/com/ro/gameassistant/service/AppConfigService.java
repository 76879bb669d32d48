/*
 * Keeps the gamepad provider's current config matched to the foreground app and to the floating
 * panels on screen. Local broadcasts for a foreground-package change or an attached-views change,
 * and any change to the per-app-mode setting, all trigger the same recomputation. The service
 * remembers the panel names from the latest attached-views broadcast. While an editor, config list
 * or name-input panel is attached, or per-app mode is off, the default config is chosen. Receivers
 * and observers registered in onCreate are released in onDestroy.
 */
package com.ro.gameassistant.service;

import data.AppSettingsStore;

import observer.SettingsObserver;

import panel.ConfigListView;
import panel.EditorView;
import panel.NameInputView;

import gamepad.GamepadConfigStoreProvider;

import broadcast.LocalBroadcaster;

import common.PreferenceStore;

import settings.ControllerSettings;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;

import com.ro.mapping.base.config.GamepadConfig;

import java.util.ArrayList;
import java.util.List;

public class AppConfigService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Compared against the simple class names that BaseFloatingViewService.updateAttachedViews
     * broadcasts for each panel it shows.
     */
    private static final String[] OVERLAY_VIEW_NAMES = {
            EditorView.class.getSimpleName(),
            ConfigListView.class.getSimpleName(),
            NameInputView.class.getSimpleName()
    };

    /**
     * Holds exactly the list from the latest attached-views broadcast; each broadcast replaces the
     * whole list.
     */
    private final List<String> attachedViews = new ArrayList<>();
    private final BroadcastReceiver viewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the attached-views action replaces the stored list; a foreground-package
            // broadcast reuses the last list and just recomputes.
            if (TextUtils.equals(intent.getAction(), "com.retrostation.ACTION_ATTACHED_VIEWS_CHANGED")) {
                attachedViews.clear();
                attachedViews.addAll(intent.getStringArrayListExtra("attached_views"));
            }
            updateCurrentConfig();
        }
    };
    private SettingsObserver settingsObserver = null;

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.retrostation.action.FOREGROUND_PACKAGE_CHANGED");
        intentFilter.addAction("com.retrostation.ACTION_ATTACHED_VIEWS_CHANGED");
        LocalBroadcaster.get(this).register(viewReceiver, intentFilter);

        PreferenceStore.getPreferences().registerOnSharedPreferenceChangeListener(this);
        // Watching the per-app-mode setting's URI makes toggling per-app mode re-pick the config
        // at once, without waiting for a broadcast.
        settingsObserver = new SettingsObserver(getContentResolver(), ControllerSettings.perAppMode.getUri()) {
            @Override
            public void onChange() {
                updateCurrentConfig();
            }
        };
        settingsObserver.register();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcaster.get(this).unregister(viewReceiver);
        PreferenceStore.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        settingsObserver.unregister();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    /**
     * True as soon as any one of the three panel names is attached; other panels, such as the
     * floating icon or control bar, do not count.
     */
    private boolean hasOverlayView() {
        for (String viewName : OVERLAY_VIEW_NAMES) {
            if (attachedViews.contains(viewName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With per-app mode on and no overlay attached, the lookup falls back from the foreground
     * package's config, to the config stored under a null package, to the default; for example, an
     * app with no saved config that has a null-package entry gets that entry.
     */
    private void updateCurrentConfig() {
        if (ControllerSettings.gamepadOff.get()) {
            return; // not change config when gamepad is off
        }
        GamepadConfig config;
        if (ControllerSettings.perAppMode.get() && !hasOverlayView()) {
            String currentPackage = ForegroundAppMonitorV4Service.getCurrentPackage();
            config = AppSettingsStore.getInstance().findForPackage(currentPackage);
            if (config == null) {
                config = AppSettingsStore.getInstance().findForPackage(null);
            }
            if (config == null) {
                config = AppSettingsStore.getInstance().getDefault();
            }
        } else {
            config = AppSettingsStore.getInstance().getDefault();
        }
        GamepadConfig current = GamepadConfigStoreProvider.getInstance().getCurrent();
        // Comparing ids null-safely means repeated events that resolve to the same config do not
        // call setCurrent again.
        if (current == null || !TextUtils.equals(config.id, current.id)) {
            GamepadConfigStoreProvider.getInstance().setCurrent(config);
        }
    }
}
