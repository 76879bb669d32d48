package panel;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ro.gameassistant.R;

import floating.FloatingPanel;

/**
 * The editor's menu: a column of buttons in the middle of a dimmed full-screen window.
 */
public class MenuView extends FrameLayout implements FloatingPanel {
    static final int DIM_COLOR = 0x99000000;
    static final int CARD_COLOR = 0xF0202020;

    private MenuCallback callback;

    public interface MenuCallback {
        void onNewConfig();

        void onOpenConfigList();

        void onOpenTest();

        void onOpenGuide();

        void onHome();

        void onDismiss();
    }

    public MenuView(Context context) {
        super(context);
        setBackgroundColor(DIM_COLOR);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(CARD_COLOR);
        addButton(column, R.string.panel_new_config, v -> callback.onNewConfig());
        addButton(column, R.string.panel_config_list, v -> callback.onOpenConfigList());
        // The test and guide screens are activities, which the full-screen panels would cover,
        // so the panels go back to the defaults first.
        addButton(column, R.string.panel_gamepad_test, v -> {
            callback.onHome();
            callback.onOpenTest();
        });
        addButton(column, R.string.panel_guide, v -> {
            callback.onHome();
            callback.onOpenGuide();
        });
        addButton(column, R.string.panel_home, v -> callback.onHome());
        addButton(column, R.string.panel_close, v -> callback.onDismiss());
        addView(column, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setCallback(MenuCallback callback) {
        this.callback = callback;
    }

    @Override
    public WindowManager.LayoutParams getFloatingLayoutParams() {
        return fullScreenParams();
    }

    /**
     * The full-screen, focusable overlay window of the editor and its panels.
     */
    static WindowManager.LayoutParams fullScreenParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    static void addButton(ViewGroup parent, int textRes, View.OnClickListener listener) {
        Button button = new Button(parent.getContext());
        button.setText(textRes);
        button.setOnClickListener(listener);
        parent.addView(button);
    }
}
