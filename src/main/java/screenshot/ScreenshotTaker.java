/*
 * Wraps the platform's internal ScreenshotHelper: each call builds a new helper on the stored
 * context and sends one request with an empty result callback.
 */
package screenshot;

import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;

import com.android.internal.util.ScreenshotHelper;

/**
 * Asks the system UI for a screenshot, which it saves and announces as usual. Nothing is
 * reported back to the caller.
 */
public class ScreenshotTaker {
    private final Context context;

    public ScreenshotTaker(Context context) {
        this.context = context;
    }

    /**
     * On SDK 35 a request without an image is always full screen (type
     * WindowManager.TAKE_SCREENSHOT_FULLSCREEN) and always includes the bars, so type, statusBar
     * and navBar no longer choose anything; the request goes out as source SCREENSHOT_OTHER.
     * The handler is where the helper runs its timeout and result.
     */
    public void takeScreenshot(int type, boolean statusBar, boolean navBar, Handler handler) {
        // The callback ignores the saved image's Uri, so the caller cannot learn whether the shot
        // succeeded.
        new ScreenshotHelper(context).takeScreenshot(WindowManager.ScreenshotSource.SCREENSHOT_OTHER,
                handler, uri -> { });
    }
}
