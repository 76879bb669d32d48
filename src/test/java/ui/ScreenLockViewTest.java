/*
 * Drives ScreenLockView, the full-screen panel FloatingViewService shows on request, through its
 * unlock, timeout and dimming rules on a fake main-looper clock. Three A presses fill three dots
 * and unlock, restoring the default panels; a press can be a key event, a tap on the touch area or
 * a mapped A from the gamepad config store. A two-second pause empties the dots. After five idle
 * seconds the lock dims the current user's brightness to 1, and it restores the saved value on a
 * press or when the screen turns off, which also unlocks.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ro.gameassistant.Host;
import com.ro.gameassistant.R;
import com.ro.gameassistant.service.FloatingViewService;
import com.ro.mapping.base.protocol.InputEvent;

import gamepad.GamepadConfigStoreProvider;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockViewTest {
    /**
     * The panels, by name, that should be present once the lock is gone.
     */
    private static final List<String> DEFAULT_PANELS = Arrays.asList("BaseFloatingIconView", "ControlBarView", "OverlayFactory");
    private final ContentResolver resolver = Host.app().getContentResolver();
    private ScreenLockView lock;

    /**
     * Advances the paused main looper by the given time, running every task that falls due, which
     * is what drives the lock's timers.
     */
    private static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Starts the service and shows the lock as the drawer's hang-up action asks; lets it slide in. */
    private void lock() {
        Host.start(FloatingViewService.class).onShowRequested();
        // 300 ms lets the slide-in finish before the lock is read as the first panel.
        idleFor(300);
        lock = (ScreenLockView) Host.panels().get(0);
    }

    private void pressA() {
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
    }

    private String dots() {
        return ((TextView) lock.findViewById(R.id.dot_view)).getText().toString();
    }

    /** Screen brightness for UserHandle.USER_CURRENT, which the lock uses and Robolectric keeps apart. */
    private int brightness() {
        return Settings.System.getIntForUser(resolver, Settings.System.SCREEN_BRIGHTNESS, -1, UserHandle.USER_CURRENT);
    }

    @Test
    public void hangUpLocksAndThreeAPressesUnlock() {
        Host.start(FloatingViewService.class).onSwipeStart();
        Host.idle();
        // The drawer is the second panel, and the hang-up button sits on the second page of its
        // pager.
        ViewGroup pager = Host.panels().get(1).findViewById(R.id.functions_popup_vp);
        pager.getChildAt(1).findViewById(R.id.iv_function_1).performClick();
        // After 700 ms the drawer is gone and the lock is the only panel.
        idleFor(700);
        lock = (ScreenLockView) Host.panels().get(0);
        assertEquals(1, Host.panels().size());

        pressA();
        // 1.5 s between presses stays under the two-second reset, so the key press and the tap
        // both count.
        idleFor(1500);
        lock.findViewById(R.id.touch_area).performClick();
        idleFor(1500);
        assertEquals("●●○", dots());
        // The third press comes as a mapped gamepad A and counts the same as a key press.
        GamepadConfigStoreProvider.getConfigStore().dispatchInput(new InputEvent("A", true));
        idleFor(400);
        assertEquals(DEFAULT_PANELS, Host.panelNames());
    }

    @Test
    public void aTwoSecondPauseResetsTheDots() {
        lock();
        pressA();
        pressA();
        // Two seconds without a press empty the dots; a fresh press starts again at one.
        idleFor(2000);
        assertEquals("○○○", dots());
        pressA();
        idleFor(400);
        assertEquals("●○○", dots());
        assertEquals(Arrays.asList("ScreenLockView"), Host.panelNames());
    }

    @Test
    public void dimsAfterFiveSecondsAndRestoresOnAPressOrScreenOff() {
        // Brightness 100 is stored for the current user before locking, so the lock has a value to
        // save and restore.
        Settings.System.putIntForUser(resolver, Settings.System.SCREEN_BRIGHTNESS, 100, UserHandle.USER_CURRENT);
        lock();
        idleFor(5000);
        assertEquals(1, brightness());
        // A press while dimmed only restores the brightness; it fills no dot.
        pressA();
        assertEquals(100, brightness());
        assertEquals("○○○", dots());

        idleFor(5000);
        assertEquals(1, brightness());
        // Screen off restores brightness and unlocks as well.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleFor(400);
        assertEquals(100, brightness());
        assertEquals(DEFAULT_PANELS, Host.panelNames());
    }

    @Test
    public void onlyTheFirstDownOfAOrAMappedAPressCountsAndVolumeKeysPassThrough() {
        lock();
        // Volume keys return false so they pass through; every other key is consumed, but only a
        // first A down counts, so B, A up, a repeated A down (repeat count 1), a mapped A release
        // and a mapped B all leave the dots empty.
        assertFalse(lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B)));
        assertTrue(lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
        assertTrue(lock.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 1)));
        GamepadConfigStoreProvider.getConfigStore().dispatchInput(new InputEvent("A", false));
        GamepadConfigStoreProvider.getConfigStore().dispatchInput(new InputEvent("B", true));
        Host.idle();
        assertEquals("○○○", dots());
    }
}
