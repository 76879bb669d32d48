package overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;

/**
 * A small floating window with a brightness slider (0..255, the Settings.System SCREEN_BRIGHTNESS
 * scale), started at the current brightness. A tap outside it dismisses it.
 */
public class BrightnessOverlay {
    public interface OnSeekBarChangeListener {
        void onProgressChanged(int progress, boolean fromUser);
    }

    private final Context context;
    private final WindowManager windowManager;
    private final FrameLayout root;
    private final SeekBar seekBar;
    private OnSeekBarChangeListener listener;
    private boolean shown;

    @SuppressLint("ClickableViewAccessibility")
    public BrightnessOverlay(Context context) {
        this.context = context;
        windowManager = context.getSystemService(WindowManager.class);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        seekBar = new SeekBar(context);
        seekBar.setMax(255);
        // Set before any listener can be, so the starting value is not reported as a change.
        seekBar.setProgress(Settings.System.getInt(context.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 0));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (listener != null) {
                    listener.onProgressChanged(progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        root = new FrameLayout(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(0xE0, 0x20, 0x20, 0x20));
        background.setCornerRadius(12 * density);
        root.setBackground(background);
        root.setPadding(padding, padding, padding, padding);
        root.addView(seekBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        root.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                dismiss();
                return true;
            }
            return false;
        });
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (shown) {
            return;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                (int) (320 * context.getResources().getDisplayMetrics().density),
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        windowManager.addView(root, params);
        shown = true;
    }

    public void dismiss() {
        if (shown) {
            shown = false;
            windowManager.removeView(root);
        }
    }
}
