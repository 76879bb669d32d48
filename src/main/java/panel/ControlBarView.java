package panel;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import floating.FloatingPanel;

/**
 * Default panel attached with the edge strip: a transparent one-pixel bar along the top edge. It
 * takes neither touches nor focus, so the app underneath works as without it.
 */
public class ControlBarView extends View implements FloatingPanel {

    public ControlBarView(Context context) {
        super(context);
    }

    @Override
    public WindowManager.LayoutParams getFloatingLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        return params;
    }
}
