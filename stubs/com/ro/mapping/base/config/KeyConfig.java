// Stand-in for the key-mapping SDK's KeyConfig: one gamepad key mapped to a screen point (data only).
package com.ro.mapping.base.config;

public class KeyConfig {

    public int type;
    /** The gamepad key, as InputEvent ids name it ("A", "L1", ...). */
    public String key;
    public float x, y;

    public KeyConfig() {
    }

    public KeyConfig(int type, String key, float x, float y) {
        this.type = type;
        this.key = key;
        this.x = x;
        this.y = y;
    }

    public int mainType() {
        return type;
    }
}
