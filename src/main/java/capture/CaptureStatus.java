/*
 * A process-wide flag the capture screen sets on start and clears on stop, volatile so reads on
 * any thread see the latest value.
 */
package capture;

/** Whether the screen-record screen (CaptureActivity) is showing; it sets this itself. */
public final class CaptureStatus {
    private static volatile boolean active;

    private CaptureStatus() {
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean showing) {
        active = showing;
    }
}
