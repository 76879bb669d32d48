package fan;

import android.os.SystemProperties;

/**
 * The device's fan, driven through system properties. Speeds are percent of full speed.
 */
public final class FanSpeedUtils {
    private static final String PROP_ENABLED = "persist.vendor.fan.enabled";
    private static final String PROP_MODE = "persist.vendor.fan.mode";
    private static final String PROP_SPEED = "persist.vendor.fan.speed";
    private static final int MIN_SPEED = 20;
    private static final int MAX_SPEED = 100;
    private static final int DEFAULT_SPEED = 50;

    private FanSpeedUtils() {
    }

    public static int getMin() {
        return MIN_SPEED;
    }

    public static int getMax() {
        return MAX_SPEED;
    }

    public static int getDefaultFanSpeed() {
        return DEFAULT_SPEED;
    }

    public static void setFanEnabled(boolean enabled) {
        SystemProperties.set(PROP_ENABLED, enabled ? "1" : "0");
    }

    public static void setFanSpeed(int speed) {
        SystemProperties.set(PROP_SPEED, String.valueOf(Math.max(MIN_SPEED, Math.min(MAX_SPEED, speed))));
    }

    /** Modes: 0 standard, 1 balanced, 4 quiet, 5 turbo. */
    public static void setFanMode(int mode) {
        SystemProperties.set(PROP_MODE, String.valueOf(mode));
    }
}
