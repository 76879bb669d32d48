package gamepad;

import android.content.Context;
import android.content.Intent;
import android.view.InputDevice;

import com.ro.mapping.base.config.GamepadConfig;
import com.ro.mapping.base.protocol.InputEvent;

import input.InputListener;
import mapping.GamepadConfigStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * The app's client of the key-mapping service.
 */
public class GamepadConfigStoreProvider {
    public static final String ACTION_CURRENT_CONFIG_CHANGED = "com.retrostation.action.CURRENT_CONFIG_CHANGED";
    private static final GamepadConfigStoreProvider INSTANCE = new GamepadConfigStoreProvider();

    private final List<ReadyCallback> startCallbacks = new ArrayList<>();
    private final Map<InputListener, Predicate<InputEvent>> inputListeners = new ConcurrentHashMap<>();
    private Context context;
    private GamepadConfigStore store;

    public interface ReadyCallback {
        void onReady();
    }

    public static GamepadConfigStoreProvider getInstance() {
        return INSTANCE;
    }

    public static GamepadConfigStore getConfigStore() {
        return INSTANCE.store;
    }

    /** Runs once, when the next initialize has the service ready. */
    public void addStartCallback(ReadyCallback callback) {
        startCallbacks.add(callback);
    }

    public void initialize(Context context, ReadyCallback callback) {
        this.context = context.getApplicationContext();
        store = new GamepadConfigStore(this.context);
        inputListeners.clear();
        List<ReadyCallback> callbacks = new ArrayList<>(startCallbacks);
        startCallbacks.clear();
        for (ReadyCallback startCallback : callbacks) {
            startCallback.onReady();
        }
        callback.onReady();
    }

    public int getVersion() {
        return store.getMappingVersion();
    }

    public GamepadConfig getCurrent() {
        return store.getCurrentConfig();
    }

    /** Applies the config and tells the app (DeviceTakeoverService) that the current one changed. */
    public void setCurrent(GamepadConfig config) {
        store.applyConfig(config);
        context.sendBroadcast(new Intent(ACTION_CURRENT_CONFIG_CHANGED));
    }

    public List<InputDevice> getConnectedDevices() {
        return store.getConnectedDevices();
    }

    public void connect(InputDevice device) {
        store.connect(device);
    }

    public void disconnect(InputDevice device) {
        store.disconnect(device);
    }

    public InputDevice[] getSavedDevices() {
        return store.getSavedDevices();
    }

    public void setAnalogEnabled(boolean enabled) {
        store.setAnalogEnabled(enabled);
    }

    public void setDigitalEnabled(boolean enabled) {
        store.setDigitalEnabled(enabled);
    }

    public void addInputListener(InputListener listener, String[] keys) {
        Predicate<InputEvent> predicate = listener::onInputEvent;
        removeInputListener(listener);
        inputListeners.put(listener, predicate);
        store.addInputListener(predicate, keys);
    }

    public void removeInputListener(InputListener listener) {
        Predicate<InputEvent> predicate = inputListeners.remove(listener);
        if (predicate != null) {
            store.removeInputListener(predicate);
        }
    }
}
