/*
 * Checks how screen on and off broadcasts drive the fan through vendor system properties. RxJava's
 * computation scheduler is replaced by a TestScheduler, so the delay after screen-on is stepped by
 * hand. Fan settings are stored per package and the foreground package is set through Host before
 * broadcasting. screen() sends the broadcast and idles, and fanMode() reads the mode property.
 */
package com.ro.gameassistant.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemProperties;

import com.ro.gameassistant.Host;

import data.AppSettingsStore;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;
import settings.ControllerSettings;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenStateReceiverTest {
    private final TestScheduler clock = new TestScheduler();
    private final AppSettingsStore store = AppSettingsStore.getInstance();

    @Before
    public void useTestClock() {
        // Every request for a computation scheduler gets this TestScheduler, so delays run only on
        // advanceTimeBy; resetClock restores the real schedulers for other tests.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void resetClock() {
        RxJavaPlugins.reset();
    }

    @Test
    public void screenOffStopsTheFanAndScreenOnRestoresItTwoSecondsLater() {
        store.setFanMode("com.game.screen", 4);
        Host.foreground("com.game.screen");
        // Screen-off writes mode 0 at once, without any scheduler step.
        screen(Intent.ACTION_SCREEN_OFF);
        assertEquals("0", fanMode());
        screen(Intent.ACTION_SCREEN_ON);
        // At 1999 ms the stored mode 4 is still not restored; at 2000 ms it is.
        clock.advanceTimeBy(1999, TimeUnit.MILLISECONDS);
        assertEquals("0", fanMode());
        clock.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        assertEquals("4", fanMode());
    }

    @Test
    public void onlyTheLastScreenOnAppliesAndFollowingGlobalLeavesTheFanAlone() {
        store.setPackageMode("com.game.custom", 2);
        store.setFanMode("com.game.custom", 6);
        store.setFanSpeed("com.game.custom", 70);
        Host.foreground("com.game.custom");
        screen(Intent.ACTION_SCREEN_ON);
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        // The second screen-on at 1 s restarts the two-second wait, so the first one never writes
        // the speed. At 3 s, two seconds after the second screen-on, speed 70 and the enabled flag
        // appear.
        screen(Intent.ACTION_SCREEN_ON);
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        assertEquals("", SystemProperties.get("persist.vendor.fan.speed"));
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        assertEquals("70", SystemProperties.get("persist.vendor.fan.speed"));
        assertEquals("1", SystemProperties.get("persist.vendor.fan.enabled"));
        store.setFanSpeed("com.game.custom", 30);
        screen(Intent.ACTION_SCREEN_ON);
        // A screen-off right after screen-on cancels the pending restore, so the new speed 30 is
        // never written and 70 remains.
        screen(Intent.ACTION_SCREEN_OFF);
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        assertEquals("70", SystemProperties.get("persist.vendor.fan.speed"));

        // For this package the global default mode 5 is applied on screen-on and followGlobalMode
        // reads true; in that state screen-off leaves mode 5 instead of writing 0.
        ControllerSettings.defaultFanMode.set(5);
        Host.foreground("com.game.global");
        screen(Intent.ACTION_SCREEN_ON);
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        assertEquals("5", fanMode());
        assertTrue(ControllerSettings.followGlobalMode.get());
        screen(Intent.ACTION_SCREEN_OFF);
        assertEquals("5", fanMode());
    }

    private static void screen(String action) {
        Host.app().sendBroadcast(new Intent(action));
        Host.idle();
    }

    private static String fanMode() {
        return SystemProperties.get("persist.vendor.fan.mode");
    }
}
