/*
 * Shows a popup window, added straight to the WindowManager, that lists four performance modes
 * (standard, balanced, performance and automatic) for one package. Building it inflates the
 * layout, tints the icons, binds the clicks and marks the mode stored for that package. A click
 * marks the row, writes the persist.vendor.debug.mode system property, stores the package's
 * performance and fan modes, and sets the quick-settings performance and fan flag. The popup
 * closes on a back press, on a touch released outside its container, or when a FloatingBaseView it
 * listens to is dismissed. dismiss calls the DismissListener before it removes the window.
 */
package com.ro.gameassistant.view;

import data.AppSettingsStore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemProperties;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ro.gameassistant.R;

import util.ScreenUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import settings.ControllerSettings;

@SuppressLint("ViewConstructor")
public class PerformanceModeSetView extends ScrollView implements View.OnClickListener, FloatingBaseView.OnDismissListener {
    /**
     * The panel whose on-screen bounds decide whether a released touch counts as outside.
     */
    private FrameLayout container;
    private PerformanceItemView itemMode0;
    private PerformanceItemView itemMode1;

    /**
     * The key for every per-package read and write of the mode settings.
     */
    private final String packageName;
    private PerformanceItemView itemMode2;
    private PerformanceItemView itemModeAuto;
    /**
     * Optional; it is called just before the window is removed.
     */
    private DismissListener dismissListener;

    @SuppressLint("UseCompatLoadingForDrawables")
    private void inflateViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.performance_mode_set_view, this);
        container = findViewById(R.id.container);
        itemMode0 = findViewById(R.id.item0);
        itemMode1 = findViewById(R.id.item1);
        itemMode2 = findViewById(R.id.item2);
        itemModeAuto = findViewById(R.id.item_automatic);

        // Each of the four icons is loaded, wrapped and tinted with controller_color in the same
        // way, then given its label string.
        Drawable iconDrawable = getContext().getDrawable(R.drawable.ic_accelerate_standard);
        iconDrawable = DrawableCompat.wrap(iconDrawable);
        DrawableCompat.setTint(iconDrawable, getContext().getColor(R.color.controller_color));
        itemMode0.setPerformanceDrawable(iconDrawable);
        itemMode0.setPerformanceText(getContext().getString(R.string.item_mode_standard));

        iconDrawable = getContext().getDrawable(R.drawable.ic_accelerate_balanced);
        iconDrawable = DrawableCompat.wrap(iconDrawable);
        DrawableCompat.setTint(iconDrawable, getContext().getColor(R.color.controller_color));
        itemMode1.setPerformanceDrawable(iconDrawable);
        itemMode1.setPerformanceText(getContext().getString(R.string.item_mode_balanced));

        iconDrawable = getContext().getDrawable(R.drawable.ic_accelerate_perf);
        iconDrawable = DrawableCompat.wrap(iconDrawable);
        DrawableCompat.setTint(iconDrawable, getContext().getColor(R.color.controller_color));
        itemMode2.setPerformanceDrawable(iconDrawable);
        itemMode2.setPerformanceText(getContext().getString(R.string.item_mode_perf));

        iconDrawable = getContext().getDrawable(R.drawable.ic_accelerate_automatic);
        iconDrawable = DrawableCompat.wrap(iconDrawable);
        DrawableCompat.setTint(iconDrawable, getContext().getColor(R.color.controller_color));
        itemModeAuto.setPerformanceDrawable(iconDrawable);
        itemModeAuto.setPerformanceText(getContext().getString(R.string.item_mode_automatic));
    }

    /**
     * Takes a package name, so it cannot be inflated from XML; setup must run before show, because
     * the click and touch code use the inflated rows.
     */
    public PerformanceModeSetView(Context context, String packageName) {
        super(context);
        this.packageName = packageName;
        setup(context);
    }

    /**
     * Leaves exactly one of the four marks visible; a view that is not one of the four leaves
     * every mark as it is.
     */
    private void setItemSelected(View item) {
        if (item == itemMode0) {
            itemMode0.setPerformanceSelectIconVisibility(true);
            itemMode1.setPerformanceSelectIconVisibility(false);
            itemMode2.setPerformanceSelectIconVisibility(false);
            itemModeAuto.setPerformanceSelectIconVisibility(false);
        } else if (item == itemMode1) {
            itemMode1.setPerformanceSelectIconVisibility(true);
            itemMode0.setPerformanceSelectIconVisibility(false);
            itemMode2.setPerformanceSelectIconVisibility(false);
            itemModeAuto.setPerformanceSelectIconVisibility(false);
        } else if (item == itemMode2) {
            itemMode2.setPerformanceSelectIconVisibility(true);
            itemMode0.setPerformanceSelectIconVisibility(false);
            itemMode1.setPerformanceSelectIconVisibility(false);
            itemModeAuto.setPerformanceSelectIconVisibility(false);
        } else if (item == itemModeAuto) {
            itemModeAuto.setPerformanceSelectIconVisibility(true);
            itemMode0.setPerformanceSelectIconVisibility(false);
            itemMode1.setPerformanceSelectIconVisibility(false);
            itemMode2.setPerformanceSelectIconVisibility(false);
        }

    }

    private void bindClickListeners() {
        itemMode0.setOnClickListener(this);
        itemMode1.setOnClickListener(this);
        itemMode2.setOnClickListener(this);
        itemModeAuto.setOnClickListener(this);
    }

    /**
     * Modes 0, 1 and 2 map to their own rows, and both -1 and -2 map to automatic; any other
     * stored value leaves the marks as inflated.
     */
    private void restoreSelection() {
        AppSettingsStore settings = AppSettingsStore.getInstance();
        int mode = settings.getPerformanceMode(packageName);
        if (mode == 0) {
            setItemSelected(itemMode0);
        } else if (mode == 1) {
            setItemSelected(itemMode1);
        } else if (mode == 2) {
            setItemSelected(itemMode2);
        } else if (mode == -1 || mode == -2) {
            setItemSelected(itemModeAuto);
        }
    }

    private void setup(Context context) {
        inflateViews(context);
        bindClickListeners();
        restoreSelection();
    }

    /**
     * For -1 and -2 it writes the value held in ControllerSettings.performanceMode instead of the
     * mode itself; 0, 1 and 2 are written as they are, and any other value writes nothing.
     */
    public static void setPerformanceMode(int mode) {
        if (mode == -2 || mode == -1) {
            SystemProperties.set("persist.vendor.debug.mode",
                    String.valueOf(ControllerSettings.performanceMode.get()));
        } else if (mode == 0) {
            SystemProperties.set("persist.vendor.debug.mode", String.valueOf(0));
        } else if (mode == 1) {
            SystemProperties.set("persist.vendor.debug.mode", String.valueOf(1));
        } else if (mode == 2) {
            SystemProperties.set("persist.vendor.debug.mode", String.valueOf(2));
        }

    }

    public static void setQsPerformanceAndFanEnable(boolean enabled) {
        ControllerSettings.qsPerformanceAndFanEnabled.set(enabled);
    }

    /**
     * Errors from removeView, for example when the view is not attached, are printed and not
     * thrown.
     */
    public void dismiss() {
        try {
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }

            getContext().getSystemService(WindowManager.class).removeView(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back closes the popup on its press; its release is consumed too. The window is
        // focusable because its flags omit FLAG_NOT_FOCUSABLE.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The popup closes on the key press only, so the release cannot close it a second
            // time.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                dismiss();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the lift is checked, so where the finger is released decides whether the popup
        // closes. getRawX and getRawY are screen coordinates, which match getLocationOnScreen.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            int[] location = new int[2];
            container.getLocationOnScreen(location);

            int x = location[0];
            int y = location[1];
            int w = container.getMeasuredWidth();
            int h = container.getMeasuredHeight();

            // Touches released outside the panel close it
            Rect rect = new Rect(x, y, x + w, y + h);
            if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                dismiss();
                // An outside release is not passed on to the child views after the popup closes.
                return false;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    public void show() {
        try {

            // Uses this class's getLayoutParams override; adding a view that is already added
            // throws, and the error is logged instead of crashing.
            getContext().getSystemService(WindowManager.class).addView(this, getLayoutParams());

        } catch (Exception e) {
            Log.e("GameAssistant", "Performance Set may have add to window");
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        AppSettingsStore settings = AppSettingsStore.getInstance();
        // The row is marked before the settings are written, so the selection mark updates even if
        // a later write fails.
        setItemSelected(v);
        if (v == itemMode0) {
            setPerformanceMode(0);
            settings.setPackageMode(packageName, 0);
            // Each performance mode has a matching fan mode: standard 0, balanced 1, performance 5
            // and automatic -2.
            FanModeSetView.saveFanMode(settings, packageName, 0);
            setQsPerformanceAndFanEnable(false);
        } else if (v == itemMode1) {
            setPerformanceMode(1);
            settings.setPackageMode(packageName, 1);
            FanModeSetView.saveFanMode(settings, packageName, 1);
            setQsPerformanceAndFanEnable(false);
        } else if (v == itemMode2) {
            setPerformanceMode(2);
            settings.setPackageMode(packageName, 2);
            FanModeSetView.saveFanMode(settings, packageName, 5);
            setQsPerformanceAndFanEnable(false);
        } else if (v == itemModeAuto) {
            setPerformanceMode(-2);
            settings.setPackageMode(packageName, -2);
            FanModeSetView.saveFanMode(settings, packageName, -2);
            // The quick-settings flag follows the mode read back after the write, and is on only
            // when that mode is -1 or -2.
            int mode = settings.getPerformanceMode(packageName);
            setQsPerformanceAndFanEnable(mode == -2 || mode == -1);
        }


    }

    @Override
    public void onDismiss() {
        // A FloatingBaseView dismissal closes this popup through the same path, so the
        // DismissListener is still called.
        dismiss();
    }

    public void setPerformanceModeSetViewCallback(DismissListener listener) {
        this.dismissListener = listener;
    }

    public interface DismissListener {
        void onDismiss();
    }

    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Hidden system overlay window type
        params.type = WindowManager.LayoutParams.TYPE_MAGNIFICATION_OVERLAY;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        Point size = ScreenUtils.getScreenSize();
        params.width = (int) (size.x * (ScreenUtils.isNarrowScreen() || ScreenUtils.isCompactScreen() ? 0.65d : 0.5d));
        params.height = (int) (size.y * 0.7d);
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.CENTER;
        return params;
    }

    /**
     * One selectable row, inflated from performance_mode_item_view, with an icon, a selection mark
     * and a label; the two-argument constructor lets the popup layout declare it in XML.
     */
    public static class PerformanceItemView extends FrameLayout {
        private ImageView icon;
        private ImageView selectIcon;
        private TextView label;

        public PerformanceItemView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public PerformanceItemView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            inflateViews(context);
        }

        private void inflateViews(Context context) {
            LayoutInflater.from(context).inflate(R.layout.performance_mode_item_view, this);
            icon = findViewById(R.id.icon);
            selectIcon = findViewById(R.id.select);
            label = findViewById(R.id.label);
        }

        public void setPerformanceDrawable(Drawable drawable) {
            icon.setImageDrawable(drawable);
        }

        public void setPerformanceSelectIconVisibility(boolean visibility) {
            // INVISIBLE keeps the mark's space, so the labels stay aligned whichever row is
            // selected.
            selectIcon.setVisibility(visibility ? VISIBLE : INVISIBLE);
        }

        public void setPerformanceText(String text) {
            label.setText(text);
        }
    }
}
