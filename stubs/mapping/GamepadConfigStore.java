// Stand-in for the device's key-mapping service, kept in-process: holds the applied config, the
// trigger flags, the saved and connected input devices, and hands mapped input to listeners.
package mapping;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.InputDevice;

import com.ro.mapping.base.config.GamepadConfig;
import com.ro.mapping.base.protocol.InputEvent;
import com.ro.mapping.sdk.config.StandardGamepadConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class GamepadConfigStore {

    public static final int MAPPING_VERSION = 1;

    private static final String KEY_SAVED_DEVICES = "saved_devices";

    private final SharedPreferences prefs;
    private final List<InputDevice> connectedDevices = new ArrayList<>();
    private final Map<Predicate<InputEvent>, Set<String>> listeners = new ConcurrentHashMap<>();
    private volatile GamepadConfig currentConfig = new StandardGamepadConfig();
    private volatile boolean analogEnabled = true;
    private volatile boolean digitalEnabled = true;

    public GamepadConfigStore(Context context) {
        prefs = context.getSharedPreferences("gamepad_store", Context.MODE_PRIVATE);
    }

    public GamepadConfig getCurrentConfig() {
        return currentConfig;
    }

    public void applyConfig(GamepadConfig config) {
        currentConfig = config;
    }

    public int getMappingVersion() {
        return MAPPING_VERSION;
    }

    public void setAnalogEnabled(boolean enabled) {
        analogEnabled = enabled;
    }

    public void setDigitalEnabled(boolean enabled) {
        digitalEnabled = enabled;
    }

    public boolean isAnalogEnabled() {
        return analogEnabled;
    }

    public boolean isDigitalEnabled() {
        return digitalEnabled;
    }

    /** The present devices whose descriptor was saved. */
    public InputDevice[] getSavedDevices() {
        Set<String> saved = prefs.getStringSet(KEY_SAVED_DEVICES, new HashSet<>());
        List<InputDevice> devices = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && saved.contains(device.getDescriptor())) {
                devices.add(device);
            }
        }
        return devices.toArray(new InputDevice[0]);
    }

    public void saveDevice(InputDevice device) {
        Set<String> saved = new HashSet<>(prefs.getStringSet(KEY_SAVED_DEVICES, new HashSet<>()));
        saved.add(device.getDescriptor());
        prefs.edit().putStringSet(KEY_SAVED_DEVICES, saved).apply();
    }

    /** A copy, so callers may disconnect while iterating. */
    public synchronized List<InputDevice> getConnectedDevices() {
        return new ArrayList<>(connectedDevices);
    }

    public synchronized void connect(InputDevice device) {
        disconnect(device);
        connectedDevices.add(device);
    }

    /** Matched by device id, as InputDevice objects are renewed when a device changes. */
    public synchronized void disconnect(InputDevice device) {
        connectedDevices.removeIf(d -> d.getId() == device.getId());
    }

    public void addInputListener(Predicate<InputEvent> listener, String[] keys) {
        listeners.put(listener, new HashSet<>(Arrays.asList(keys)));
    }

    public void removeInputListener(Predicate<InputEvent> listener) {
        listeners.remove(listener);
    }

    /** Hands the event to every listener registered for its key. */
    public void dispatchInput(InputEvent event) {
        for (Map.Entry<Predicate<InputEvent>, Set<String>> entry : listeners.entrySet()) {
            if (entry.getValue().contains(event.id)) {
                entry.getKey().test(event);
            }
        }
    }
}
