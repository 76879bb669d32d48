/*
 * Writes one debug log line naming a view's class with its layout frame (left, top, right,
 * bottom), its translation and its visibility constant, for checking where a view ends up.
 */
package util;

import android.util.Log;
import android.view.View;

public final class ViewHelper {

    private ViewHelper() {
    }

    /** Debug log of the view's frame, translation and visibility. */
    public static void logLayout(View view) {
        Log.d("ViewHelper", view.getClass().getSimpleName()
                + " frame=[" + view.getLeft() + "," + view.getTop() + "," + view.getRight() + "," + view.getBottom() + "]"
                + " translation=(" + view.getTranslationX() + "," + view.getTranslationY() + ")"
                + " visibility=" + view.getVisibility());
    }
}
