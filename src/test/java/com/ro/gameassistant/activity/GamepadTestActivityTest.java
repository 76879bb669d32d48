/*
 * Feeds GamepadTestActivity gamepad keys and joystick motion and checks the text it shows. The
 * text lists the held gamepad keys by name and only the axes away from centre, each to two
 * decimals, while the back key still finishes the activity.
 */
package com.ro.gameassistant.activity;

import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamepadTestActivityTest {

    /**
     * An ACTION_MOVE at (x, y) from a joystick source; the activity reads x and y as the stick's X
     * and Y axes.
     */
    private static MotionEvent stick(float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0);
        event.setSource(InputDevice.SOURCE_JOYSTICK);
        return event;
    }

    private static KeyEvent key(int action, int keyCode) {
        // Repeat 0, meta 0, device id 1, scan code 0, flags 0 and a gamepad source, so the
        // activity treats it as a gamepad key.
        return new KeyEvent(0, 0, action, keyCode, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    @Test
    public void showsTheHeldKeysAndTheAxesOffCentreAsTheyChange() {
        GamepadTestActivity activity = Robolectric.buildActivity(GamepadTestActivity.class).setup().get();
        TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // A number under Robolectric, BUTTON_A on a device.
        String a = KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_A).replace("KEYCODE_", "");

        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // Volume up has no gamepad source and does not appear in the key list.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // X 0.5 is shown as 0.50, while Y -0.05 is close enough to centre to be left out.
        activity.dispatchGenericMotionEvent(stick(0.5f, -0.05f));
        assertTrue(text.getText().toString().endsWith("Keys: " + a + "\nAxes: X 0.50"));

        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        activity.dispatchGenericMotionEvent(stick(0f, -0.8f));
        // Releasing A leaves no held keys; X back at 0 drops out, and Y -0.8 shows as -0.80.
        assertTrue(text.getText().toString().endsWith("Keys: none\nAxes: Y -0.80"));

        // The gamepad's back key is not shown: it still leaves the screen.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both down and up are sent, as in a real press, and after them the activity is finishing.
        activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
