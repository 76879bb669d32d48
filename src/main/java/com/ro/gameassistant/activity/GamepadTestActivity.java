/*
 * A live gamepad input viewer. Key downs and ups from gamepad sources are collected in a sorted
 * set. Joystick move events resample a fixed list of axes into a sorted map, keeping only those
 * outside the dead zone. After each change, refresh rebuilds the whole text from both collections.
 * Input that is not from a gamepad, and Back, go to the base Activity handling.
 */
package com.ro.gameassistant.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ro.gameassistant.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Shows which gamepad keys are held and which axes are off centre, updated as they change. Back
 * is left to the system, so it still leaves the screen.
 */
public class GamepadTestActivity extends Activity {
    /**
     * Only these axes are sampled on each move event; any other axis is ignored.
     */
    private static final int[] AXES = {
            MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_LTRIGGER,
            MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_GAS};
    /** Axis values closer to 0 than this count as resting. */
    private static final float DEAD_ZONE = 0.1f;

    /**
     * Sorted collections keep keys and axes in code order, so the text does not jump around as
     * input changes.
     */
    private final Set<Integer> pressedKeys = new TreeSet<>();
    private final Map<Integer, Float> activeAxes = new TreeMap<>();
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        textView.setTextSize(20);
        // 24 dp turned into pixels for the current screen density.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        setContentView(textView);
        // Draws the initial text, with "none" for both keys and axes.
        refresh();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and keys not from a gamepad are handed on, so they keep their normal effect.
        if (!isGamepadKey(keyCode, event)) {
            return super.onKeyDown(keyCode, event);
        }
        // A set, so auto-repeat downs of a held key add nothing.
        pressedKeys.add(keyCode);
        refresh();
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (!isGamepadKey(keyCode, event)) {
            return super.onKeyUp(keyCode, event);
        }
        pressedKeys.remove(keyCode);
        refresh();
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only joystick moves are used; other generic motion, such as hover or scroll, is passed
        // on.
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK) || event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return super.onGenericMotionEvent(event);
        }
        for (int axis : AXES) {
            float value = event.getAxisValue(axis);
            // Every listed axis is rewritten on each event, so an axis back at rest is removed:
            // 0.05 drops out, while -0.30 is kept.
            if (Math.abs(value) >= DEAD_ZONE) {
                activeAxes.put(axis, value);
            } else {
                activeAxes.remove(axis);
            }
        }
        refresh();
        return true;
    }

    private static boolean isGamepadKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // The D-pad range covers UP through CENTER, and the source checks accept any other key
        // that comes from a gamepad or joystick device.
        return KeyEvent.isGamepadButton(keyCode)
                || (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER)
                || event.isFromSource(InputDevice.SOURCE_GAMEPAD)
                || event.isFromSource(InputDevice.SOURCE_JOYSTICK);
    }

    private void refresh() {
        List<String> keys = new ArrayList<>();
        for (int keyCode : pressedKeys) {
            // The code's name without its prefix, so KEYCODE_BUTTON_A is shown as BUTTON_A.
            keys.add(KeyEvent.keyCodeToString(keyCode).replace("KEYCODE_", ""));
        }
        List<String> axes = new ArrayList<>();
        for (Map.Entry<Integer, Float> entry : activeAxes.entrySet()) {
            // Locale.ROOT keeps a dot as the decimal separator in any language, giving e.g. "X
            // -0.50".
            axes.add(String.format(Locale.ROOT, "%s %.2f",
                    MotionEvent.axisToString(entry.getKey()).replace("AXIS_", ""), entry.getValue()));
        }
        String none = getString(R.string.gamepad_test_none);
        textView.setText(getString(R.string.gamepad_test_hint) + "\n\n"
                + getString(R.string.gamepad_test_keys, keys.isEmpty() ? none : String.join(", ", keys)) + "\n"
                + getString(R.string.gamepad_test_axes, axes.isEmpty() ? none : String.join(", ", axes)));
    }
}
