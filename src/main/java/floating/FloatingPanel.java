package floating;

import android.view.WindowManager;

/**
 * A view the floating service attaches to the WindowManager with these layout params.
 */
public interface FloatingPanel {

    WindowManager.LayoutParams getFloatingLayoutParams();

    /**
     * Brings the panel's content up to date; most panels have nothing to refresh.
     */
    default void refresh() {
    }
}
