/*
 * Drives the controller, fan and performance mode popups that open from the app drawer. For each
 * choice it checks the value stored per package in AppSettingsStore and what is pushed out to
 * ControllerSettings, the gamepad config store and vendor system properties. A popup is either
 * opened the real way (foreground PKG, start FloatingViewService, swipe, tap a drawer button) or
 * built directly for one package. Which drawer or popup is showing is read from Robolectric's
 * shadow window manager, so a popup counts as closed once it is no longer attached. Drawer labels
 * are read after a popup closes to check they were refreshed.
 */
package com.ro.gameassistant.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ro.gameassistant.Host;
import com.ro.gameassistant.R;
import com.ro.gameassistant.service.FloatingViewService;

import data.AppSettingsStore;
import gamepad.GamepadConfigStoreProvider;
import settings.ControllerSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ModePopupsTest {
    private static final String PKG = "com.game.modes";
    /**
     * The singleton the popups write to; tests seed values for PKG through it before opening a
     * popup.
     */
    private final AppSettingsStore store = AppSettingsStore.getInstance();

    @Test
    public void controllerPopupStoresAndAppliesTheChosenModes() {
        // With nothing stored for PKG, the controller popup starts on both automatic options.
        View popup = open(R.id.iv_function_4, GamepadModeSetView.class);
        assertTrue(checked(popup, R.id.autoStyle) && checked(popup, R.id.autoTrigger));
        popup.findViewById(R.id.modeTwoRadio).performClick();
        popup.findViewById(R.id.digitalRadio).performClick();
        // Mode two and digital are stored as style 2 and trigger 1 and applied at once: the
        // secondary ABXY layout turns on, and digital trigger input replaces analog.
        assertEquals(2, store.getControllerStyle(PKG));
        assertEquals(1, store.getTriggerMode(PKG));
        assertTrue(ControllerSettings.abxySecondary.get() && !ControllerSettings.abxyPrimary.get());
        assertFalse(GamepadConfigStoreProvider.getConfigStore().isAnalogEnabled());
        assertTrue(GamepadConfigStoreProvider.getConfigStore().isDigitalEnabled());
        // With the default ABXY mode set to 0, choosing automatic stores -2 and applies the
        // primary layout, so automatic is resolved through that default.
        ControllerSettings.defaultAbxyMode.set(0);
        popup.findViewById(R.id.autoStyle).performClick();
        assertEquals(-2, store.getControllerStyle(PKG));
        assertTrue(ControllerSettings.abxyPrimary.get() && !ControllerSettings.abxySecondary.get());
        // Back removes the popup from the window manager.
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(shown(GamepadModeSetView.class));
    }

    @Test
    public void controllerPopupRestoresStoredModesWithoutReapplyingAndClosesOnATapOutside() {
        store.setControllerStyle(PKG, 0);
        store.setTriggerMode(PKG, 2);
        // Built directly, so the stored style 0 and trigger 2 only preselect radio buttons; the
        // next assertion shows that restoring them applies nothing to ControllerSettings.
        GamepadModeSetView popup = new GamepadModeSetView(Host.app(), PKG);
        assertTrue(checked(popup, R.id.modeZeroRadio) && checked(popup, R.id.hybridRadio));
        assertFalse(ControllerSettings.abxyPrimary.get());
        popup.show();
        // Lets the show settle so the content frame has a position on screen.
        Host.idle();
        int[] at = new int[2];
        View content = popup.findViewById(R.id.dialogGamepadContentFrameLayout);
        content.getLocationOnScreen(at);
        // An ACTION_UP one pixel inside the content frame's top-left corner keeps the popup open;
        // one pixel above and to the left of it is outside and dismisses it.
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1, 0));
        assertEquals(popup, shown(GamepadModeSetView.class));
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] - 1, at[1] - 1, 0));
        assertNull(shown(GamepadModeSetView.class));
    }

    @Test
    public void fanPopupStoresAndAppliesModesAndTheCustomSpeed() {
        // Package mode 2 with stored fan mode 5 makes the popup hide tsiv, bsiv and asiv and mark
        // tursiv as selected.
        store.setPackageMode(PKG, 2);
        store.setFanMode(PKG, 5);
        View popup = open(R.id.iv_function_6, FanModeSetView.class);
        for (int id : new int[]{R.id.tsiv, R.id.bsiv, R.id.asiv}) {
            assertEquals(View.GONE, popup.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, popup.findViewById(R.id.tursiv).findViewById(R.id.fan_select).getVisibility());
        popup.findViewById(R.id.qsiv).performClick();
        // Choosing qsiv stores fan mode 4, writes it to the vendor fan mode property and clears
        // the quick-settings performance and fan flag.
        assertEquals(4, store.getFanMode(PKG));
        assertEquals("4", SystemProperties.get("persist.vendor.fan.mode"));
        assertFalse(ControllerSettings.qsPerformanceAndFanEnabled.get());
        // Choosing the custom item stores mode 6, reveals its slider and turns the fan on at speed
        // 50 before any drag.
        popup.findViewById(R.id.csiv).performClick();
        HasTextSeekBar slider = popup.findViewById(R.id.csiv).findViewById(R.id.fan_ruler_v);
        assertEquals(View.VISIBLE, slider.getVisibility());
        assertEquals(6, store.getFanMode(PKG));
        assertEquals("50", SystemProperties.get("persist.vendor.fan.speed"));
        assertEquals("1", SystemProperties.get("persist.vendor.fan.enabled"));
        // Moving the slider to 70 is stored per package, written to the speed property and drawn
        // by the slider as its own label.
        slider.setProgress(70);
        assertEquals(70, store.getFanSpeed(PKG));
        assertEquals("70", SystemProperties.get("persist.vendor.fan.speed"));
        assertEquals("70%", drawnText(slider));
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After back, the drawer label of the fan button describes the stored mode 6.
        assertEquals(Host.app().getString(R.string.fan_mode_fixed_6_description), label(R.id.tv_function_6));
    }

    @Test
    public void fanPopupFollowsTheGlobalGroupStoresAutoAndKeepsTheDraggedSpeed() {
        // With global performance mode 1, default fan mode 5 and nothing stored for PKG, tsiv and
        // csiv start hidden and asiv is selected; performClick still fires on the hidden csiv
        // later.
        ControllerSettings.performanceMode.set(1);
        ControllerSettings.defaultFanMode.set(5);
        FanModeSetView popup = new FanModeSetView(Host.app(), PKG);
        assertEquals(View.GONE, popup.findViewById(R.id.tsiv).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.csiv).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.asiv).findViewById(R.id.fan_select).getVisibility());
        popup.findViewById(R.id.asiv).performClick();
        // Automatic is stored as -2, while the applied fan mode is taken from the default, 5, and
        // the quick-settings flag is set.
        assertEquals(-2, store.getFanMode(PKG));
        assertEquals("5", SystemProperties.get("persist.vendor.fan.mode"));
        assertTrue(ControllerSettings.qsPerformanceAndFanEnabled.get());
        popup.findViewById(R.id.csiv).performClick();
        ((HasTextSeekBar) popup.findViewById(R.id.csiv).findViewById(R.id.fan_ruler_v)).setProgress(80);
        // Dragging to 80, switching to qsiv and back to custom leaves 80 in place, so the custom
        // speed survives a mode change instead of returning to 50.
        popup.findViewById(R.id.qsiv).performClick();
        popup.findViewById(R.id.csiv).performClick();
        assertEquals(80, store.getFanSpeed(PKG));
        assertEquals("80", SystemProperties.get("persist.vendor.fan.speed"));
    }

    @Test
    public void performancePopupStoresAndAppliesTheModeWithItsFanMode() {
        // Global mode 1 makes the automatic item the selected one when nothing is stored for PKG.
        ControllerSettings.performanceMode.set(1);
        View popup = open(R.id.iv_function_5, PerformanceModeSetView.class);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.item_automatic).findViewById(R.id.select).getVisibility());
        popup.findViewById(R.id.item_automatic).performClick();
        // Automatic writes the global mode 1 to the debug mode property and stores -2 for both
        // performance and fan mode.
        assertEquals("1", SystemProperties.get("persist.vendor.debug.mode"));
        assertEquals(-2, store.getPerformanceMode(PKG));
        assertEquals(-2, store.getFanMode(PKG));
        assertTrue(ControllerSettings.qsPerformanceAndFanEnabled.get());
        popup.findViewById(R.id.item2).performClick();
        // A fixed mode 2 is stored together with fan mode 5, which is also written to the fan
        // property; the quick-settings flag goes off.
        assertEquals("2", SystemProperties.get("persist.vendor.debug.mode"));
        assertEquals(2, store.getPerformanceMode(PKG));
        assertEquals(5, store.getFanMode(PKG));
        assertEquals("5", SystemProperties.get("persist.vendor.fan.mode"));
        assertFalse(ControllerSettings.qsPerformanceAndFanEnabled.get());
        popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Host.app().getString(R.string.performance_mode_high_description), label(R.id.tv_function_5));
        assertEquals(Host.app().getString(R.string.fan_mode_fixed_5_description), label(R.id.tv_function_6));
        // The fan button stays enabled after a fixed performance mode is chosen.
        assertTrue(drawer().findViewById(R.id.iv_function_6).isEnabled());
    }

    /** Opens the drawer over PKG the way a swipe does and taps one of its mode buttons. */
    private View open(int button, Class<? extends View> popup) {
        // PKG goes to the foreground first so the drawer opens over it and the popups key their
        // settings to it.
        Host.foreground(PKG);
        Host.start(FloatingViewService.class).onSwipeStart();
        // Runs queued main-looper work so the drawer is attached before its button is clicked.
        Host.idle();
        drawer().findViewById(button).performClick();
        return shown(popup);
    }

    private static View drawer() {
        return shown(AppDrawerView.class);
    }

    private static String label(int id) {
        return ((TextView) drawer().findViewById(id)).getText().toString();
    }

    private static boolean checked(View popup, int id) {
        return ((RadioButton) popup.findViewById(id)).isChecked();
    }

    /**
     * Returns the first attached window view of the given type, or null when none is attached;
     * callers treat null as closed.
     */
    private static View shown(Class<? extends View> cls) {
        WindowManager wm = Host.app().getSystemService(WindowManager.class);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (cls.isInstance(view)) {
                return view;
            }
        }
        return null;
    }

    private static String drawnText(View view) {
        StringBuilder text = new StringBuilder();
        // Only drawText is overridden, so shapes go nowhere and only label strings are collected
        // in drawing order; the 100 by 48 bitmap just gives the canvas a surface.
        view.draw(new Canvas(Bitmap.createBitmap(100, 48, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                text.append(s);
            }
        });
        return text.toString();
    }
}
