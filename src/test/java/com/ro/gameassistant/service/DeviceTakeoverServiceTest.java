/*
 * Tests which input devices DeviceTakeoverService connects for the current gamepad config.
 * device() registers an InputDevice with the shadow InputManager and can save it in the config
 * store. setCurrent() makes a config with one key and one joystick current. connected() sums up
 * the provider's connected devices as their count and first name, or "none".
 */
package com.ro.gameassistant.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;

import com.ro.gameassistant.Host;
import com.ro.gameassistant.R;
import com.ro.mapping.base.config.GamepadConfig;
import com.ro.mapping.base.config.JoystickConfig;
import com.ro.mapping.base.config.KeyConfig;

import gamepad.GamepadConfigStoreProvider;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class DeviceTakeoverServiceTest {
    private final GamepadConfigStoreProvider provider = GamepadConfigStoreProvider.getInstance();
    /**
     * Shadow of the app's InputManager, used to add and remove devices that the service then looks
     * up.
     */
    private final ShadowInputManager inputManager = Shadow.extract(Host.app().getSystemService(InputManager.class));

    private InputDevice device(int id, boolean saved) {
        InputDevice device = new InputDevice.Builder().setId(id).setName("pad" + id).setDescriptor("d" + id).build();
        inputManager.addInputDevice(device);
        if (saved) {
            // Only saved devices are candidates; device 1 is never saved and never connected,
            // although its id is the lowest.
            GamepadConfigStoreProvider.getConfigStore().saveDevice(device);
        }
        return device;
    }

    private void setCurrent(int keyType, int joystickType) {
        GamepadConfig config = new GamepadConfig();
        // The id encodes both types so each call makes a config with a different id.
        config.id = keyType + "/" + joystickType;
        config.keyConfigs.add(new KeyConfig(keyType, "A", 1, 1));
        config.joystickConfigs.add(new JoystickConfig(joystickType, 1, 1, 1));
        provider.setCurrent(config);
        Host.idle();
    }

    private String connected() {
        List<InputDevice> devices = provider.getConnectedDevices();
        return devices.isEmpty() ? "none" : devices.size() + ":" + devices.get(0).getName();
    }

    @Test
    public void addingOrRemovingADeviceToastsAndConnectsTheLowestSavedOne() {
        device(1, false);
        device(5, true);
        DeviceTakeoverService service = Host.start(DeviceTakeoverService.class);
        // Key type 5 makes the current config one that takes a device over.
        setCurrent(5, 1);
        device(3, true);
        service.onInputDeviceAdded(3);
        assertEquals(Host.app().getString(R.string.device_takeover_add, "pad3"), ShadowToast.getTextOfLatestToast());
        // Saved device 3 is now the lowest saved id, so pad3 replaces pad5; after it is removed,
        // pad5 is connected again.
        assertEquals("1:pad3", connected());
        // The device leaves the input manager before the service is told, so the service no longer
        // finds it.
        inputManager.removeInputDevice(3);
        service.onInputDeviceRemoved(3);
        assertEquals(Host.app().getString(R.string.device_takeover_remove, "pad3"), ShadowToast.getTextOfLatestToast());
        assertEquals("1:pad5", connected());
    }

    @Test
    public void onlyKeyTypes4To6OrJoystickType5TakeADeviceOver() {
        device(2, true);
        Host.start(DeviceTakeoverService.class);
        // Key types 4 and 6 each take device 2 over, and switching back to key type 1 releases it.
        for (int type : new int[]{4, 6}) {
            setCurrent(1, 1);
            assertEquals("none", connected());
            setCurrent(type, 1);
            assertEquals("1:pad2", connected());
        }
        // Joystick type 4 with key type 3 connects nothing, while joystick type 5 takes the device
        // over even with key type 7.
        setCurrent(3, 4);
        assertEquals("none", connected());
        setCurrent(7, 5);
        assertEquals("1:pad2", connected());
    }
}
