/*
 * Groups two kinds of entries: system-wide values kept in Settings.System through SettingsStore,
 * and app preferences read from PreferenceStore's shared preferences, with a default when absent.
 */
package settings;

import android.provider.Settings;

import common.PreferenceStore;

/**
 * Screen brightness, the quick toggle, and the edge strip's preferences.
 */
public final class SettingsToggles {
    public static final SettingsStore.IntEntry brightness =
            new SettingsStore.IntEntry(Settings.System.SCREEN_BRIGHTNESS, 128);
    public static final SettingsStore.Toggle QUICK_TOGGLE = new SettingsStore.Toggle("quick_toggle", false);
    public static final BooleanPref floatingIconEnabled = new BooleanPref("floating_icon_enabled", true);
    /** Percent, 0..100. */
    public static final IntPref floatingIconAlpha = new IntPref("floating_icon_alpha", 100);

    private SettingsToggles() {
    }

    /**
     * Exposes its key for callers that watch the preference file; this class only reads the value.
     */
    public static final class BooleanPref {
        private final String key;
        private final boolean def;

        BooleanPref(String key, boolean def) {
            this.key = key;
            this.def = def;
        }

        public String getKey() {
            return key;
        }

        public boolean get() {
            return PreferenceStore.getPreferences().getBoolean(key, def);
        }
    }

    public static final class IntPref {
        private final String key;
        private final int def;

        IntPref(String key, int def) {
            this.key = key;
            this.def = def;
        }

        public String getKey() {
            return key;
        }

        public int get() {
            return PreferenceStore.getPreferences().getInt(key, def);
        }
    }
}
