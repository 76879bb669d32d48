/*
 * Provides an invisible placeholder window: create builds the view, and its layout params describe
 * a 1×1 translucent application overlay pinned to the top-left corner.
 */
package panel;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import floating.FloatingPanel;

/**
 * Default panel attached with the edge strip; the service finds it by this class. It is a
 * transparent one-pixel overlay at the top-left corner that takes neither touches nor focus.
 */
public class OverlayFactory extends View implements FloatingPanel {

    private OverlayFactory(Context context) {
        super(context);
    }

    public static OverlayFactory create(Context context) {
        return new OverlayFactory(context);
    }

    @Override
    public WindowManager.LayoutParams getFloatingLayoutParams() {
        // Not focusable, so keys stay with the app below, and not touchable, so touches pass
        // through. An application overlay needs the draw-over-other-apps permission.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }
}
