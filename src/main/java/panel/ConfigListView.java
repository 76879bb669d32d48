package panel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ro.gameassistant.R;
import com.ro.gameassistant.activity.ImportConfigActivity;
import com.ro.mapping.base.config.GamepadConfig;

import data.AppSettingsStore;
import floating.FloatingPanel;

/**
 * Lists the foreground package's configs, then the global ones. Tapping a title opens that config;
 * "Use in editor" hands it to the editor as its result.
 */
public class ConfigListView extends FrameLayout implements FloatingPanel {
    private final LinearLayout rows;
    private Callback callback;
    private String packageName;

    public interface Callback {
        void onOpenConfig(GamepadConfig config);

        void onNewConfig();

        void onEditorResult(GamepadConfig config);

        void onBack();
    }

    public ConfigListView(Context context) {
        super(context);
        setBackgroundColor(MenuView.DIM_COLOR);
        int margin = (int) (48 * getResources().getDisplayMetrics().density);
        setPadding(margin, margin, margin, margin);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(MenuView.CARD_COLOR);
        LinearLayout bar = new LinearLayout(context);
        MenuView.addButton(bar, R.string.panel_back, v -> callback.onBack());
        MenuView.addButton(bar, R.string.panel_new, v -> callback.onNewConfig());
        MenuView.addButton(bar, R.string.panel_import, v -> importConfig());
        card.addView(bar);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(rows);
        card.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * A null package lists the global configs only.
     */
    public void loadForPackage(String packageName) {
        this.packageName = packageName;
        rows.removeAllViews();
        AppSettingsStore store = AppSettingsStore.getInstance();
        if (packageName != null) {
            for (GamepadConfig config : store.getConfigs(packageName)) {
                addRow(config);
            }
        }
        for (GamepadConfig config : store.getConfigs(null)) {
            addRow(config);
        }
    }

    private void addRow(GamepadConfig config) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(getContext());
        title.setText(titleOf(config));
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setPadding(24, 16, 24, 16);
        title.setFocusable(true);
        title.setOnClickListener(v -> callback.onOpenConfig(config));
        row.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        MenuView.addButton(row, R.string.panel_use_in_editor, v -> callback.onEditorResult(config));
        rows.addView(row);
    }

    /**
     * The "default" title, else the first one, else the id.
     */
    private static String titleOf(GamepadConfig config) {
        String title = config.titles.get("default");
        if (TextUtils.isEmpty(title)) {
            title = config.titles.isEmpty() ? config.id : config.titles.values().iterator().next();
        }
        return title;
    }

    /**
     * The import screen is an activity, which this full-screen panel would cover, so the default
     * panels come back first.
     */
    private void importConfig() {
        callback.onBack();
        getContext().startActivity(ImportConfigActivity.createIntent(getContext(), packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public WindowManager.LayoutParams getFloatingLayoutParams() {
        return MenuView.fullScreenParams();
    }
}
