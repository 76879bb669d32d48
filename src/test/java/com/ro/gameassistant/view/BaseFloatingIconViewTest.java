/*
 * Checks under Robolectric that the floating strip started by FloatingViewService hides over three
 * kinds of foreground app: the app itself, the system settings app, and an installed package with
 * no launcher entry. It also checks that the strip comes back over an ordinary game and follows
 * the enabled and alpha preferences as they are committed. Each visibility check reads both the
 * view and the shared ControllerSettings.floatingIconVisible flag, so the two must always move
 * together.
 */
package com.ro.gameassistant.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;

import com.ro.gameassistant.Host;
import com.ro.gameassistant.service.FloatingViewService;

import common.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import settings.ControllerSettings;
import settings.SettingsToggles;

@RunWith(RobolectricTestRunner.class)
public class BaseFloatingIconViewTest {

    /**
     * Shown maps to VISIBLE and hidden to GONE, never INVISIBLE; the view state and the settings
     * flag must agree every time.
     */
    private static void assertShown(View strip, boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, strip.getVisibility());
        assertEquals(shown, ControllerSettings.floatingIconVisible.get());
    }

    @Test
    public void theStripHidesOverItsOwnExcludedAndHiddenAppsAndFollowsItsPreferences() {
        // Installed with no launcher entry: a hidden app.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.service";
        shadowOf(Host.app().getPackageManager()).installPackage(info);
        SharedPreferences prefs = PreferenceStore.getPreferences();
        // Committed before the service starts so the strip comes up enabled and fully opaque;
        // starting from 100 also makes the later change to 60 a real change.
        prefs.edit().putBoolean(SettingsToggles.floatingIconEnabled.getKey(), true)
                .putInt(SettingsToggles.floatingIconAlpha.getKey(), 100).commit();
        Host.start(FloatingViewService.class);
        // The strip is expected to be the first panel the service adds.
        View strip = Host.panels().get(0);
        // A game is put in front before each excluded package, so every hide is a change from
        // shown rather than a state left over from the previous pass.
        for (String pkg : new String[] {Host.app().getPackageName(), "com.android.settings", "com.example.service"}) {
            Host.foreground("com.example.game");
            assertShown(strip, true);
            Host.foreground(pkg);
            assertShown(strip, false);
        }
        Host.foreground("com.example.game");
        prefs.edit().putInt(SettingsToggles.floatingIconAlpha.getKey(), 60).commit();
        // The alpha preference is a percentage: 60 becomes a view alpha of 0.6.
        assertEquals(0.6f, strip.getAlpha(), 0.001f);
        // Turning the preference off hides the strip even with a game in front, and turning it on
        // brings it back with no new foreground change.
        prefs.edit().putBoolean(SettingsToggles.floatingIconEnabled.getKey(), false).commit();
        assertShown(strip, false);
        prefs.edit().putBoolean(SettingsToggles.floatingIconEnabled.getKey(), true).commit();
        assertShown(strip, true);
    }
}
