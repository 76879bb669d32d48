/*
 * Keeps the applied gamepad config in step with the settings store once registerListeners has run,
 * by comparing a changed config's id with the store's current one. A saved config that is current
 * is applied again; an updated one that is current is replaced by the first global config. The
 * other callbacks do nothing.
 */
package app.gamepad;

import data.AppSettingsStore;

import common.PreferenceStore;

import mapping.GamepadConfigStore;

import gamepad.GamepadConfigStoreProvider;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ro.mapping.base.config.GamepadConfig;

public class GamepadConfigSync implements SharedPreferences.OnSharedPreferenceChangeListener, AppSettingsStore.ConfigChangeListener {

    public void registerListeners() {
        PreferenceStore.getPreferences().registerOnSharedPreferenceChangeListener(this);
        AppSettingsStore.getInstance().addConfigChangeListener(this);
    }

    @Override
    public void onConfigUpdated(GamepadConfig config) {
        GamepadConfigStore store = GamepadConfigStoreProvider.getConfigStore();

        GamepadConfig currentConfig;
        try {
            currentConfig = store.getCurrentConfig();
            if (TextUtils.equals(config.id, currentConfig.id)) {
                // Fall back to the first global config
                GamepadConfig newConfig = AppSettingsStore.getInstance().getConfigs(null).get(0);
                AppSettingsStore.getInstance().setForPackage(null, newConfig);
                store.applyConfig(newConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigDeleted(GamepadConfig config) {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    public void onConfigSaved(GamepadConfig config) {
        GamepadConfigStore store = GamepadConfigStoreProvider.getConfigStore();
        try {
            GamepadConfig currentConfig = store.getCurrentConfig();
            // Saving any config other than the current one changes nothing here.
            if (TextUtils.equals(config.id, currentConfig.id)) {
                store.applyConfig(config);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigRemoved(String id) {

    }
}
