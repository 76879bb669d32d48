// Stand-in for the key-mapping SDK's StandardGamepadConfig: the global default mapping, where
// every gamepad key stays a plain key (type 1) with no screen point (x = y = -1).
package com.ro.mapping.sdk.config;

import com.ro.mapping.base.config.GamepadConfig;
import com.ro.mapping.base.config.KeyConfig;

import mapping.GamepadConfigStore;

public class StandardGamepadConfig extends GamepadConfig {

    private static final String[] KEYS = {"A", "B", "X", "Y", "L1", "R1", "L2", "R2", "L3", "R3", "SELECT", "START"};

    public StandardGamepadConfig() {
        id = "standard";
        packageName = null;
        addTitleAndDescription("default", "Standard", "");
        version = GamepadConfigStore.MAPPING_VERSION;
        for (String key : KEYS) {
            keyConfigs.add(new KeyConfig(1, key, -1, -1));
        }
    }
}
