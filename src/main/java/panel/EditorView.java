package panel;

import android.content.Context;
import android.view.WindowManager;

import com.ro.mapping.editor2.core.BaseEditorView;

import floating.FloatingPanel;

/**
 * The key-mapping editor as a full-screen, focusable floating panel.
 */
public class EditorView extends BaseEditorView implements FloatingPanel {

    public EditorView(Context context) {
        super(context);
    }

    @Override
    public WindowManager.LayoutParams getFloatingLayoutParams() {
        return MenuView.fullScreenParams();
    }
}
