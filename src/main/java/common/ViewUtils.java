/*
 * Window and view helpers for overlays: one checks whether the default display is fully on, and
 * the other marks a view's whole frame as excluded from system gestures.
 */
package common;

import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.Collections;

public final class ViewUtils {

    private ViewUtils() {
    }

    /** Overlays are shown only while the display is on. */
    public static boolean canShowOverlay(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        // A missing display counts as off, as does any state other than STATE_ON, such as doze.
        return display != null && display.getState() == Display.STATE_ON;
    }

    /**
     * Keeps the system's edge gestures (back) out of the view's frame, so swipes on it reach the
     * view.
     */
    public static void updateViewRegion(View view) {
        // The rectangle uses the view's current size in its own coordinates. Before layout that
        // size is 0 × 0, so the call has to be repeated after the view is sized.
        view.setSystemGestureExclusionRects(
                Collections.singletonList(new Rect(0, 0, view.getWidth(), view.getHeight())));
    }
}
