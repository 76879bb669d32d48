/*
 * Checks FloatingWindowTileService: a click flips ControllerSettings.floatingWindow and the tile's
 * state with it. The secondary-click broadcast opens a brightness slider overlay whose key input
 * writes the system brightness.
 */
package com.ro.gameassistant.service;

import static org.junit.Assert.*;

import android.content.Intent;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.ro.gameassistant.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import settings.ControllerSettings;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTileServiceTest {

    @Test
    public void clickTogglesTheFloatingWindowAndSecondaryClickOpensTheBrightnessOverlay() {
        ControllerSettings.floatingWindow.set(true);
        Settings.System.putInt(Host.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        FloatingWindowTileService service = Robolectric.buildService(FloatingWindowTileService.class).create().get();
        // Listening syncs the tile with the setting before the first click.
        service.onStartListening();
        Tile tile = service.getQsTile();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertEquals("Floating window", tile.getLabel().toString());
        service.onClick();
        assertFalse(ControllerSettings.floatingWindow.get());
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        service.onClick();
        assertTrue(ControllerSettings.floatingWindow.get());
        assertEquals(Tile.STATE_ACTIVE, tile.getState());

        Host.app().sendBroadcast(new Intent("systemui.custom.tile.secondary.click"));
        Host.idle();
        // The overlay is the last window Host saw added, with the SeekBar as its first child.
        SeekBar slider = (SeekBar) ((ViewGroup) Host.lastWindow()).getChildAt(0);
        // A single DPAD_LEFT step must move the stored brightness from the 100 set above to 87.
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(87, Settings.System.getInt(Host.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
    }
}
