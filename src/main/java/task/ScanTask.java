/*
 * Counts the attached gamepads once per execute call and hands the count, as text, to the callback
 * with a message resource. The callback runs synchronously on the caller's thread.
 */
package task;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import com.ro.gameassistant.R;

/**
 * Scans the input devices for gamepads: counts the physical devices that are gamepads or
 * joysticks and reports R.string.scan_gamepads_found with the count.
 */
public class ScanTask {
    public interface Callback {
        void onResult(int messageResId, String arg);
    }

    private final InputManager inputManager;
    private final Callback callback;

    public ScanTask(Context context, Callback callback) {
        this.inputManager = context.getSystemService(InputManager.class);
        this.callback = callback;
    }

    public void execute() {
        int count = 0;
        for (int id : inputManager.getInputDeviceIds()) {
            InputDevice device = inputManager.getInputDevice(id);
            // A device reporting both sources counts once. The null check covers a device removed
            // after the id list was taken, and virtual devices are skipped.
            if (device != null && !device.isVirtual()
                    && (device.supportsSource(InputDevice.SOURCE_GAMEPAD)
                            || device.supportsSource(InputDevice.SOURCE_JOYSTICK))) {
                count++;
            }
        }
        callback.onResult(R.string.scan_gamepads_found, String.valueOf(count));
    }
}
