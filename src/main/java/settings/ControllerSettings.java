/*
 * Declares the controller entries, each bound to its Settings.System key and default. Every read
 * and write goes through SettingsStore, so SettingsStore.init must have run first. Booleans are
 * stored as 1 or 0 and modes as the integers listed below, with no range check on write.
 */
package settings;

/**
 * The controller's system settings. Modes: performance 0 standard, 1 balanced, 2 performance;
 * fan 0 standard, 1 balanced, 4 quiet, 5 turbo; ABXY style 0, 1, 2; trigger 0 analog, 1 digital,
 * 2 both.
 */
public final class ControllerSettings {
    /**
     * Defaults: gamepad on, per-app modes on, floating window on, floating icon hidden.
     */
    public static final SettingsStore.Toggle gamepadOff = new SettingsStore.Toggle("gamepad_off", false);
    public static final SettingsStore.Toggle perAppMode = new SettingsStore.Toggle("per_app_mode", true);
    /** Set while the foreground app follows the global fan and performance modes. */
    public static final SettingsStore.Toggle followGlobalMode = new SettingsStore.Toggle("follow_global_mode", false);
    public static final SettingsStore.Toggle floatingWindow = new SettingsStore.Toggle("floating_window", true);
    public static final SettingsStore.Toggle conflictingOverlay = new SettingsStore.Toggle("conflicting_overlay", false);
    public static final SettingsStore.Toggle floatingIconVisible = new SettingsStore.Toggle("floating_icon_visible", false);
    public static final SettingsStore.Toggle qsPerformanceAndFanEnabled =
            new SettingsStore.Toggle("qs_performance_and_fan_enabled", true);
    public static final SettingsStore.Toggle abxyPrimary = new SettingsStore.Toggle("abxy_primary", false);
    public static final SettingsStore.Toggle abxySecondary = new SettingsStore.Toggle("abxy_secondary", false);
    /** The global performance mode, which is also the fan group. */
    public static final SettingsStore.IntEntry performanceMode = new SettingsStore.IntEntry("performance_mode", 0);
    /**
     * The fan numbering skips 2 and 3; the default 0 is standard.
     */
    public static final SettingsStore.IntEntry defaultFanMode = new SettingsStore.IntEntry("default_fan_mode", 0);
    /**
     * The defaults are ABXY style 1 and trigger mode 2, which means both analog and digital.
     */
    public static final SettingsStore.IntEntry defaultAbxyMode = new SettingsStore.IntEntry("default_abxy_mode", 1);
    public static final SettingsStore.IntEntry defaultTriggerMode = new SettingsStore.IntEntry("default_trigger_mode", 2);

    private ControllerSettings() {
    }
}
