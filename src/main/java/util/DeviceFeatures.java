/*
 * Answers device-feature questions by reading vendor system properties on every call, with nothing
 * cached. These are ro. properties, which do not change after boot, so the answers are stable. The
 * device type comes from one string property compared exactly, and the other features come from
 * boolean properties.
 */
package util;

import android.os.SystemProperties;

/**
 * Static facts about the device, read from system properties. An absent property means false.
 */
public final class DeviceFeatures {
    /** One of "tv", "tablet", "compact", "foldable"; anything else is a plain handheld. */
    static final String PROP_DEVICE_TYPE = "ro.vendor.device.type";
    /** The game assistant's own device line (brightness controller, screenshot helper). */
    static final String PROP_SUPPORTED = "ro.vendor.gameassistant.supported";
    static final String PROP_EXTERNAL_DISPLAY = "ro.vendor.display.external";
    static final String PROP_HDMI_DP = "ro.vendor.display.hdmi_dp";
    static final String PROP_SENSOR_TYPE = "ro.vendor.feature.sensor_type";
    static final String PROP_VOLUME_SKIP = "ro.vendor.feature.volume_skip";
    static final String PROP_VOLUME_SKIP_ALT = "ro.vendor.feature.volume_skip_alt";
    static final String PROP_SENSOR_VERSION = "ro.vendor.feature.sensor_ver";

    private DeviceFeatures() {
    }

    private static boolean isType(String type) {
        // The match is exact and case-sensitive, so "TV" is not a TV device. Since every type
        // reads the same property, at most one type is true.
        return type.equals(SystemProperties.get(PROP_DEVICE_TYPE));
    }

    public static boolean isTvDevice() {
        return isType("tv");
    }

    public static boolean isTabletDevice() {
        return isType("tablet");
    }

    public static boolean isCompactDevice() {
        return isType("compact");
    }

    public static boolean isFoldable() {
        return isType("foldable");
    }

    public static boolean isSupportedDevice() {
        // A value that is not a recognisable boolean reads as false, the default.
        return SystemProperties.getBoolean(PROP_SUPPORTED, false);
    }

    public static boolean hasExternalDisplay() {
        return SystemProperties.getBoolean(PROP_EXTERNAL_DISPLAY, false);
    }

    public static boolean hasHdmiDp() {
        return SystemProperties.getBoolean(PROP_HDMI_DP, false);
    }

    /** Whether persist.sys.sensor.type is written per foreground package. */
    public static boolean needsSensorType() {
        return SystemProperties.getBoolean(PROP_SENSOR_TYPE, false);
    }

    /** Whether persist.sys.volume.skip is written per foreground package. */
    public static boolean needsVolumeSkip() {
        return SystemProperties.getBoolean(PROP_VOLUME_SKIP, false);
    }

    /**
     * Read from its own property, independently of needsVolumeSkip.
     */
    public static boolean needsVolumeSkipAlt() {
        return SystemProperties.getBoolean(PROP_VOLUME_SKIP_ALT, false);
    }

    /** Whether sys.sensor.ver is written per foreground package. */
    public static boolean needsSensorVersion() {
        return SystemProperties.getBoolean(PROP_SENSOR_VERSION, false);
    }
}
