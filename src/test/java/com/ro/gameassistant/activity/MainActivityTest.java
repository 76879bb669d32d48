/*
 * Checks that the main screen's settings button opens a brightness overlay whose slider starts at
 * the system brightness and writes each change back to Settings.System.
 */
package com.ro.gameassistant.activity;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.ro.gameassistant.Host;
import com.ro.gameassistant.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void settingsButtonOpensTheBrightnessOverlayWhoseSliderSetsTheBrightness() {
        Settings.System.putInt(Host.app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.settings_button).performClick();

        // The overlay is read as the last window recorded by Host, with the slider as its first
        // child.
        SeekBar slider = (SeekBar) ((ViewGroup) Host.lastWindow()).getChildAt(0);
        assertEquals(100, slider.getProgress());
        // The console's D-pad moves the slider by a twentieth, as a user would.
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // From 100 one key step of 13 gives 113, which is written straight to the system setting.
        assertEquals(113, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
    }
}
