/*
 * Decides whether one connected input device should be handed to the gamepad provider. Every
 * recomputation first disconnects all devices from the provider. It then connects at most one
 * device, and only when the current config has a key whose main type is 4, 5 or 6 or a joystick
 * whose main type is 5. Recomputation runs when a device is added or removed and when the
 * current-config-changed broadcast arrives. A local cache of devices by id lets the removal toast
 * still name a device the system no longer reports.
 */
package com.ro.gameassistant.service;

import common.DeviceMatcher;
import common.ToastUtils;

import gamepad.GamepadConfigStoreProvider;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.input.InputManager;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.InputDevice;

import com.ro.gameassistant.R;
import com.ro.mapping.base.config.GamepadConfig;
import com.ro.mapping.base.config.JoystickConfig;
import com.ro.mapping.base.config.KeyConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import collection.ArrayUtils;

public class DeviceTakeoverService extends Service implements InputManager.InputDeviceListener {

    private InputManager inputManager;
    /**
     * Cache of devices by id; InputDevice.getDevice returns null for a removed id, so
     * onInputDeviceRemoved reads the name from here.
     */
    private final SparseArray<InputDevice> devices = new SparseArray<>();
    /**
     * Any broadcast it receives triggers a recomputation; its filter admits only the
     * current-config-changed action.
     */
    private final BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCurrentDevice();
        }
    };

    private void loadDevices() {
        devices.clear();
        for (int id : InputDevice.getDeviceIds()) {
            devices.put(id, InputDevice.getDevice(id));
        }
    }

    private static final int[] SPECIAL_KEY_TYPES = {4, 5, 6};

    /**
     * True when no key and no joystick uses those main types; for example, keys of types 1 and 2
     * and a joystick of type 3 give true, so nothing is connected.
     */
    private static boolean hasNoBlockedInputs(GamepadConfig config) {
        return config.keyConfigs.stream().noneMatch(DeviceTakeoverService::isSpecialKey)
                && config.joystickConfigs.stream().noneMatch(DeviceTakeoverService::isSpecialJoystick);
    }

    private static boolean isSpecialKey(KeyConfig keyConfig) {
        return ArrayUtils.contains(SPECIAL_KEY_TYPES, keyConfig.mainType());
    }

    private static boolean isSpecialJoystick(JoystickConfig joystickConfig) {
        return joystickConfig.mainType() == 5;
    }

    private void updateCurrentDevice() {
        // disconnect devices
        for (InputDevice device : GamepadConfigStoreProvider.getInstance().getConnectedDevices()) {
            GamepadConfigStoreProvider.getInstance().disconnect(device);
        }

        GamepadConfig config = GamepadConfigStoreProvider.getInstance().getCurrent();
        if (hasNoBlockedInputs(config)) {
            return;
        }

        List<InputDevice> savedDevices = Arrays.asList(GamepadConfigStoreProvider.getInstance().getSavedDevices());
        int[] deviceIds = InputDevice.getDeviceIds();
        // Sorting makes the lowest matching id win, and the break connects at most one device; for
        // example, ids [7, 3, 5] where 5 and 7 match connect 5.
        Arrays.sort(deviceIds);
        for (int id : deviceIds) {
            InputDevice device = InputDevice.getDevice(id);
            if (DeviceMatcher.matches(device, savedDevices)) {
                GamepadConfigStoreProvider.getInstance().connect(device);
                break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        inputManager = (InputManager) Objects.requireNonNull(getSystemService(Context.INPUT_SERVICE));
        // A null handler delivers device callbacks on the looper of the thread calling onCreate.
        inputManager.registerInputDeviceListener(this, null);
        loadDevices();
        // Registered as a system broadcast receiver, not through LocalBroadcaster, and
        // unregistered in onDestroy.
        registerReceiver(configReceiver, new IntentFilter("com.retrostation.action.CURRENT_CONFIG_CHANGED"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        inputManager.unregisterInputDeviceListener(this);
        unregisterReceiver(configReceiver);

        // disconnect devices
        for (InputDevice connectedDevice : GamepadConfigStoreProvider.getInstance().getConnectedDevices()) {
            GamepadConfigStoreProvider.getInstance().disconnect(connectedDevice);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        // A device that is already gone by this call is skipped without a toast or a
        // recomputation.
        if (device == null) {
            return;
        }
        devices.put(deviceId, device);
        ToastUtils.show(getString(R.string.device_takeover_add, device.getName()));
        updateCurrentDevice();
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        // The name is read from the cache because the system no longer returns the device; ids the
        // cache never held are ignored.
        InputDevice device = devices.get(deviceId);
        if (device == null) {
            return;
        }
        devices.remove(deviceId);
        ToastUtils.show(getString(R.string.device_takeover_remove, device.getName()));
        updateCurrentDevice();
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        // ignore
    }
}
