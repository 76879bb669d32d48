/*
 * Checks whether an input device is in a saved list by comparing descriptors. Entries that are not
 * InputDevice instances are skipped, and a null device never matches.
 */
package common;

import android.text.TextUtils;
import android.view.InputDevice;

import java.util.List;

public final class DeviceMatcher {

    private DeviceMatcher() {
    }

    /** Whether the device is one of the saved ones, compared by descriptor. */
    public static boolean matches(InputDevice device, List<?> saved) {
        if (device == null) {
            return false;
        }
        for (Object o : saved) {
            // TextUtils.equals also treats two null descriptors as equal.
            if (o instanceof InputDevice
                    && TextUtils.equals(((InputDevice) o).getDescriptor(), device.getDescriptor())) {
                return true;
            }
        }
        return false;
    }
}
