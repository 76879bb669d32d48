/*
 * Turns one asynchronous display capture into a blocking call: the listener stores the bitmap and
 * releases a latch, and capture waits up to a second for it. Any failure along the way becomes
 * null.
 */
package screenshot;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowManagerGlobal;
import android.window.ScreenCapture;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Captures what a display shows, through the window manager's display capture with
 * android.window.ScreenCapture arguments (SDK 35's form of the old SurfaceControl.screenshot).
 * Needs the READ_FRAME_BUFFER permission of a system app.
 */
public final class DisplayCapture {
    private DisplayCapture() {
    }

    /**
     * Returns the crop of the display as a (hardware) bitmap, or null when it cannot capture: no
     * permission, no window manager service, or no answer within a second (as under Robolectric,
     * whose window manager never answers).
     */
    public static Bitmap capture(Display display, Rect crop) {
        // A one-slot array lets the callback lambda hand the bitmap back.
        Bitmap[] result = new Bitmap[1];
        CountDownLatch done = new CountDownLatch(1);
        try {
            ScreenCapture.ScreenCaptureListener listener = new ScreenCapture.ScreenCaptureListener((buffer, status) -> {
                // Status 0 is success; any other status, or no buffer, leaves result[0] null while
                // still releasing the wait.
                if (status == 0 && buffer != null) {
                    result[0] = buffer.asBitmap();
                }
                done.countDown();
            });
            ScreenCapture.CaptureArgs args = new ScreenCapture.CaptureArgs.Builder<>().setSourceCrop(crop).build();
            WindowManagerGlobal.getWindowManagerService().captureDisplay(display.getDisplayId(), args, listener);
            // On timeout the result is dropped, even if the callback fires later.
            return done.await(1, TimeUnit.SECONDS) ? result[0] : null;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
