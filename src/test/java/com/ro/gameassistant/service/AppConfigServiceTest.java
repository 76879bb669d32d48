/*
 * Tests how AppConfigService picks the current gamepad config for the foreground app and how it
 * reacts to editor panels and to the per-app and gamepad-off settings. setUp turns per-app mode on
 * and the gamepad on. It stores config "game" as com.game's last config and then starts the
 * service. changes() counts the ACTION_CURRENT_CONFIG_CHANGED broadcasts sent so far.
 */
package com.ro.gameassistant.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ro.gameassistant.Host;
import com.ro.mapping.base.config.GamepadConfig;

import data.AppSettingsStore;
import gamepad.GamepadConfigStoreProvider;
import settings.ControllerSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigServiceTest {
    private final AppSettingsStore store = AppSettingsStore.getInstance();

    @Before
    public void setUp() {
        ControllerSettings.perAppMode.set(true);
        ControllerSettings.gamepadOff.set(false);
        store.setForPackage("com.game", stored("game", "com.game"));
        Host.start(AppConfigService.class);
    }

    /**
     * Inserts a config with the given id and package into the store and returns it so it can then
     * be bound to a package.
     */
    private GamepadConfig stored(String id, String pkg) {
        GamepadConfig config = new GamepadConfig();
        config.id = id;
        config.packageName = pkg;
        store.insert(config);
        return config;
    }

    private static String current() {
        return GamepadConfigStoreProvider.getInstance().getCurrent().id;
    }

    private static int changes() {
        int count = 0;
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (GamepadConfigStoreProvider.ACTION_CURRENT_CONFIG_CHANGED.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void theForegroundAppsLastConfigBecomesCurrent() {
        Host.foreground("com.game");
        assertEquals("game", current());
        // Exactly one change broadcast is sent.
        assertEquals(1, changes());
    }

    @Test
    public void looksUpThePackageThenTheGlobalLastConfigThenTheDefaultAndPushesEachIdOnce() {
        Host.foreground("com.game");
        Host.foreground("com.other");
        // com.other has no config and no global one exists yet, so the current config falls back
        // to "standard".
        assertEquals("standard", current());
        // A null package stores the global last config.
        store.setForPackage(null, stored("global", null));
        Host.foreground("com.third");
        assertEquals("global", current());
        Host.foreground("com.fourth");
        assertEquals("global", current());
        // Four switches give three broadcasts, for game, standard and global; the second "global"
        // is not pushed again because the id did not change.
        assertEquals(3, changes());
    }

    @Test
    public void editorPanelsPerAppModeAndGamepadOffDecide() {
        Host.foreground("com.game");
        FloatingViewService panels = Host.start(FloatingViewService.class);
        // While the name input or the config list panel is open the current config is "standard";
        // the menu and home panels restore the app's config.
        panels.onNameInput("x");
        assertEquals("standard", current());
        panels.onOpenMenu();
        assertEquals("game", current());
        panels.onOpenConfigList();
        assertEquals("standard", current());
        panels.onHome();
        assertEquals("game", current());

        // Turning per-app mode off falls back to "standard" after idling, and turning it back on
        // restores "game".
        ControllerSettings.perAppMode.set(false);
        Host.idle();
        assertEquals("standard", current());
        ControllerSettings.perAppMode.set(true);
        Host.idle();
        assertEquals("game", current());

        // With the gamepad off, neither a foreground change nor an editor panel replaces the
        // current config.
        ControllerSettings.gamepadOff.set(true);
        Host.foreground("com.other");
        panels.onNameInput("x");
        assertEquals("game", current());
    }
}
