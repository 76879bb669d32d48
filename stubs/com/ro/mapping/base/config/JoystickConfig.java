// Stand-in for the key-mapping SDK's JoystickConfig: one stick mapped to a screen circle (data only).
package com.ro.mapping.base.config;

public class JoystickConfig {

    public int type;
    public float x, y;
    public float radius;

    public JoystickConfig() {
    }

    public JoystickConfig(int type, float x, float y, float radius) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.radius = radius;
    }

    public int mainType() {
        return type;
    }
}
