/*
 * Quick settings tile whose active state mirrors ControllerSettings.floatingWindow, refreshed
 * whenever the tile starts listening and after each click. The secondary-click receiver lives from
 * onCreate to onDestroy, and onDestroy also dismisses any overlay still shown.
 */
package com.ro.gameassistant.service;

import settings.ControllerSettings;
import settings.SettingsToggles;

import overlay.BrightnessOverlay;

import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.ro.gameassistant.R;

/**
 * Quick settings tile that toggles the floatingWindow setting. A secondary-click broadcast instead
 * opens a brightness overlay.
 */
public class FloatingWindowTileService extends TileService {

    private BrightnessOverlay brightnessOverlay;

    private BroadcastReceiver tileClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getSystemService(StatusBarManager.class).collapsePanels();
            // Each broadcast replaces the overlay, dismissing the earlier one first, so onDestroy
            // leaves none on screen.
            if (brightnessOverlay != null) {
                brightnessOverlay.dismiss();
            }
            brightnessOverlay = new BrightnessOverlay(context);
            // Every progress change is written straight to SettingsToggles.brightness; fromUser is
            // not checked, so programmatic changes are stored too.
            brightnessOverlay.setOnSeekBarChangeListener((progress, fromUser) -> {
                SettingsToggles.brightness.set(progress);
            });
            brightnessOverlay.show();
        }
    };

    /**
     * Reads the setting fresh each time, so the tile also reflects changes made elsewhere once it
     * starts listening again.
     */
    private void refreshTile() {
        boolean isOn = ControllerSettings.floatingWindow.get();
        Tile tile = getQsTile();
        tile.setState(isOn ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel(getString(R.string.floating_window));
        tile.updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        // The stored value is toggled first, so refreshTile then shows the new state.
        ControllerSettings.floatingWindow.set(!ControllerSettings.floatingWindow.get());
        refreshTile();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(tileClickReceiver, new IntentFilter("systemui.custom.tile.secondary.click"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(tileClickReceiver);
        if (brightnessOverlay != null) {
            brightnessOverlay.dismiss();
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        refreshTile();
    }
}
