// Stand-in for the key-mapping SDK's editor: shows the config's title over a still background,
// draws its keys as labelled dots, adds a key where the area is tapped, and has Save/Menu/Rename/Back.
package com.ro.mapping.editor2.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ro.mapping.base.config.GamepadConfig;
import com.ro.mapping.base.config.KeyConfig;

public class BaseEditorView extends FrameLayout {

    public interface EditorCallback {
        void onSaveConfig(GamepadConfig config);

        void onOpenMenu();

        void onNameInput(String title);

        void onBack();
    }

    /** Keys a tap maps, in order; each once per config. */
    private static final String[] KEYS = {"A", "B", "X", "Y", "L1", "R1", "L2", "R2", "L3", "R3", "SELECT", "START"};

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private final TextView titleView;
    private EditorCallback callback;
    private GamepadConfig config;
    private boolean editing;

    public BaseEditorView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        dotRadius = 14 * density;
        dotPaint.setColor(0xB0000000);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(11 * density);
        setWillNotDraw(false);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.setBackgroundColor(0x80000000);
        titleView.setPadding((int) (12 * density), (int) (4 * density), (int) (12 * density), (int) (4 * density));
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        LinearLayout buttons = new LinearLayout(context);
        addButton(buttons, "Save", () -> {
            editing = false;
            callback.onSaveConfig(config);
        });
        addButton(buttons, "Menu", () -> callback.onOpenMenu());
        addButton(buttons, "Rename", () -> callback.onNameInput(getTitle()));
        addButton(buttons, "Back", () -> {
            editing = false;
            callback.onBack();
        });
        addView(buttons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    private static void addButton(LinearLayout row, String text, Runnable action) {
        Button button = new Button(row.getContext());
        button.setText(text);
        button.setOnClickListener(v -> action.run());
        row.addView(button);
    }

    public void setEditorCallback(EditorCallback callback) {
        this.callback = callback;
    }

    /** Edits this very config (no copy) until Save or Back. */
    public void setGamepadConfig(GamepadConfig config) {
        this.config = config;
        editing = true;
        titleView.setText(getTitle());
        invalidate();
    }

    public GamepadConfig getGamepadConfig() {
        return config;
    }

    public void setStaticBackground(Drawable background) {
        setBackground(background);
    }

    public boolean isEditing() {
        return editing;
    }

    public void setCustomTitle(String title) {
        config.titles.put("default", title);
        titleView.setText(title);
    }

    /** The "default" title, else the first one. */
    private String getTitle() {
        if (config == null || config.titles.isEmpty()) {
            return "";
        }
        String title = config.titles.get("default");
        return title != null ? title : config.titles.values().iterator().next();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && editing) {
            String key = nextKey();
            if (key != null) {
                config.keyConfigs.add(new KeyConfig(1, key, event.getX(), event.getY()));
                invalidate();
            }
        }
        return true;
    }

    private String nextKey() {
        for (String key : KEYS) {
            if (config.keyConfigs.stream().noneMatch(k -> key.equals(k.key))) {
                return key;
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (config == null) {
            return;
        }
        float textOffset = (labelPaint.descent() + labelPaint.ascent()) / 2;
        for (KeyConfig key : config.keyConfigs) {
            // Keys without a screen point (x or y < 0) are not drawn.
            if (key.x >= 0 && key.y >= 0) {
                canvas.drawCircle(key.x, key.y, dotRadius, dotPaint);
                canvas.drawText(String.valueOf(key.key), key.x, key.y - textOffset, labelPaint);
            }
        }
    }
}
