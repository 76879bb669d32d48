/*
 * Shows a floating dialog where the user picks the fan mode for one game, whose key is given to
 * the constructor. Building the view inflates the layout, hides items based on the game's or the
 * global performance group, and marks the item that matches the stored fan mode. A tap goes
 * through onClick, which moves the selection mark, saves the mode with saveFanMode or
 * saveCustomSpeed, pushes it to FanSpeedUtils and sets the quick-settings flag on
 * PerformanceModeSetView. The custom item's slider reports back through onSpeedChanged. show adds
 * the view to the WindowManager, and dismiss removes it after a Back press, a tap outside the
 * content, or an onDismiss callback.
 */
package com.ro.gameassistant.view;

import data.AppSettingsStore;

import util.ScreenUtils;
import settings.ControllerSettings;
import fan.FanSpeedUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.ro.gameassistant.R;

@SuppressLint("ViewConstructor")
public class FanModeSetView extends ScrollView implements View.OnClickListener, FanModeSetItemView.FanSpeedListener, FloatingBaseView.OnDismissListener {
    /**
     * Per-game key used for every AppSettingsStore read and write in this view; fixed at
     * construction.
     */
    private final String settingsKey;
    /**
     * Told by dismiss before the view is removed; while null, no one is notified.
     */
    private OnDismissListener dismissListener;
    private FrameLayout contentLayout;
    private FanModeSetItemView standardItem;
    private FanModeSetItemView balancedItem;
    private FanModeSetItemView quietItem;
    private FanModeSetItemView turboItem;
    private FanModeSetItemView customItem;
    private FanModeSetItemView autoItem;
    /**
     * Speed that seeds the custom slider in setItemViewSelected. initViews sets it from the store
     * or the default, and each slider move updates it.
     */
    private int fanSpeed;

    public interface OnDismissListener {
        void onDismiss();
    }

    @Override
    public void onSpeedChanged(AppSettingsStore store, int speedPercent) {
        fanSpeed = speedPercent;
        saveCustomSpeed(store, settingsKey, speedPercent);
    }

    public FanModeSetView(Context context, String gameCode) {
        super(context);
        this.settingsKey = gameCode;
        // Everything is set up inside the constructor, so every item field is assigned before any
        // click or callback can arrive.
        setupView(context);
    }

    //=========================== Initialization =============================

    private void setupView(Context context) {
        initViews(context);
        // Listeners are bound after initViews because the item fields are only assigned there.
        bindClickListeners();
    }

    private void bindClickListeners() {
        standardItem.setOnClickListener(this);
        balancedItem.setOnClickListener(this);
        quietItem.setOnClickListener(this);
        turboItem.setOnClickListener(this);
        customItem.setOnClickListener(this);
        // Only the custom item gets the speed listener, because it is the only item that shows a
        // slider.
        customItem.setFanModeSetItemViewListener(this);
        autoItem.setOnClickListener(this);
    }

    /**
     * Group 0 hides custom, group 1 hides standard and custom, and group 2 hides standard and
     * balanced. Any other value hides nothing. This method only hides and never shows an item
     * again, so it adds to whatever was hidden before.
     */
    private void applyItemVisibility(int fanGroup) {
        switch (fanGroup) {
            case 0:
                customItem.setVisibility(View.GONE);
                break;
            case 2:
                standardItem.setVisibility(View.GONE);
                balancedItem.setVisibility(View.GONE);
                break;
            case 1:
                standardItem.setVisibility(View.GONE);
                customItem.setVisibility(View.GONE);
                break;
        }
    }

    private void initViews(Context context) {
        // Inflating with this view as the root attaches the layout, so the findViewById calls
        // below search it.
        LayoutInflater.from(context).inflate(R.layout.dialog_fan_mode, this);

        contentLayout = findViewById(R.id.dialogFanModeContentFrameLayout);
        standardItem = findViewById(R.id.tsiv);
        balancedItem = findViewById(R.id.bsiv);
        quietItem = findViewById(R.id.qsiv);
        turboItem = findViewById(R.id.tursiv);
        customItem = findViewById(R.id.csiv);
        autoItem = findViewById(R.id.asiv);

        standardItem.setFanIconRes(R.drawable.fan_5);
        balancedItem.setFanIconRes(R.drawable.fan_4);
        quietItem.setFanIconRes(R.drawable.fan_0);
        turboItem.setFanIconRes(R.drawable.fan_6);
        customItem.setFanIconRes(R.drawable.ic_custom);
        autoItem.setFanIconRes(R.drawable.ic_fan_auto);

        standardItem.setFanText(context.getString(R.string.fan_level_standard));
        balancedItem.setFanText(context.getString(R.string.fan_level_balance));
        quietItem.setFanText(context.getString(R.string.fan_level_off));
        turboItem.setFanText(context.getString(R.string.fan_level_turbo));
        customItem.setFanText(context.getString(R.string.fan_level_custom));
        autoItem.setFanText(context.getString(R.string.adjust_auto_btn));

        AppSettingsStore settingsStore = AppSettingsStore.getInstance();
        int fanGroup = settingsStore.getPerformanceMode(settingsKey);

        // A game-specific performance mode other than -1 or -2 picks the group and also hides
        // auto. Otherwise the global ControllerSettings.performanceMode picks the group and auto
        // stays visible. For example, a stored 1 hides standard, custom and auto, which leaves
        // balanced and quiet.
        if (fanGroup != -1 &&
                fanGroup != -2) {
            applyItemVisibility(fanGroup);
            autoItem.setVisibility(View.GONE);
        } else {
            applyItemVisibility(ControllerSettings.performanceMode.get());
        }

        int fanMode = settingsStore.getFanMode(settingsKey);
        int fanSpeed = settingsStore.getFanSpeed(settingsKey);

        // No stored speed, use the default value
        if (fanSpeed == -2 || fanSpeed == -1) {
            fanSpeed = FanSpeedUtils.getDefaultFanSpeed();
        }
        this.fanSpeed = fanSpeed;

        // -1 and -2 both select auto. Codes 0, 1, 4, 5 and 6 select standard, balanced, quiet,
        // turbo and custom. Any other code leaves every item unmarked.
        if (fanMode == -2 || fanMode == -1) {
            setItemViewSelected(autoItem);
        } else {
            switch (fanMode) {
                case 0:
                    setItemViewSelected(standardItem);
                    break;
                case 1:
                    setItemViewSelected(balancedItem);
                    break;
                case 4:
                    setItemViewSelected(quietItem);
                    break;
                case 5:
                    setItemViewSelected(turboItem);
                    break;
                case 6:
                    setItemViewSelected(customItem);
                    break;
            }
        }
    }

    //=========================== Settings =============================
    public static void saveFanMode(AppSettingsStore settingsStore, String gameCode, int fanMode) {
        // Fixed modes pass their own code as the fan mode, e.g. turbo calls
        // setFanMode(5). Auto uses defaultFanMode. The stored custom speed is left
        // untouched.
        settingsStore.setFanMode(gameCode, fanMode);
        // The store keeps the raw value, so auto stays -2 and a reopened dialog marks auto again.
        // Only the value sent to FanSpeedUtils is resolved to a concrete mode.
        int mode = (fanMode == -2 || fanMode == -1) ? ControllerSettings.defaultFanMode.get() : fanMode;
        FanSpeedUtils.setFanMode(mode);
    }

    /**
     * Clears every mark first so exactly one item ends up selected. The custom slider is shown
     * only for custom, starting at the last speed read in initViews or set on the slider.
     */
    private void setItemViewSelected(View v) {
        standardItem.setFanSelectIconVisibility(false);
        balancedItem.setFanSelectIconVisibility(false);
        quietItem.setFanSelectIconVisibility(false);
        turboItem.setFanSelectIconVisibility(false);
        customItem.setFanSelectIconVisibility(false);
        customItem.setRulerSliderVisibility(false);
        autoItem.setFanSelectIconVisibility(false);
        if (v == standardItem) {
            standardItem.setFanSelectIconVisibility(true);
        } else if (v == balancedItem) {
            balancedItem.setFanSelectIconVisibility(true);
        } else if (v == quietItem) {
            quietItem.setFanSelectIconVisibility(true);
        } else if (v == turboItem) {
            turboItem.setFanSelectIconVisibility(true);
        } else if (v == customItem) {
            customItem.setFanSelectIconVisibility(true);
            customItem.setRulerSliderVisibility(true);
            customItem.setRulerSliderProgress(fanSpeed);
        } else if (v == autoItem) {
            autoItem.setFanSelectIconVisibility(true);
        }
    }

    //=========================== Dialog utilities =============================

    public void dismiss() {
        try {
            // The listener runs before removal and is told even if removal fails. removeView
            // errors, such as for a view that is not attached, are caught and only printed.
            if (dismissListener != null) dismissListener.onDismiss();
            WindowManager wm = getContext().getSystemService(WindowManager.class);
            wm.removeView(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back closes the dialog on its press; its release is consumed too.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                dismiss();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the final lift is tested, so a press that starts inside and ends outside still
        // closes the dialog. The raw coordinates are screen-based, which matches
        // getLocationOnScreen. Example: content at (100,200) sized 600x800 spans x 100..700, so a
        // lift at (750,500) is outside and dismisses. Returning false keeps that event from the
        // children.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            int[] location = new int[2];
            contentLayout.getLocationOnScreen(location);
            int left = location[0];
            int top = location[1];
            Rect rect = new Rect(left, top, left + contentLayout.getMeasuredWidth(), top + contentLayout.getMeasuredHeight());
            if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                dismiss();
                return false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void saveCustomSpeed(AppSettingsStore settingsStore, String gameCode, int customizeSpeed) {
        // Both the slider callback and a custom click use this. The fan is enabled before the
        // speed is set, and the mode is forced to 6 whatever it was before.
        settingsStore.setFanMode(gameCode, 6);
        settingsStore.setFanSpeed(gameCode, customizeSpeed);
        FanSpeedUtils.setFanEnabled(true);
        FanSpeedUtils.setFanSpeed(customizeSpeed);
    }

    public void show() {
        try {
            WindowManager wm = getContext().getSystemService(WindowManager.class);
            // getLayoutParams is overridden, so each show recomputes the size from the current
            // screen. Adding a view that is already attached throws, and that error is logged
            // here.
            wm.addView(this, getLayoutParams());
        } catch (Exception e) {
            Log.e("GameAssistant", "FanMode Set may have add to window");
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The mark moves before the save. Each fixed mode then turns the quick-settings flag off.
        setItemViewSelected(v);

        AppSettingsStore settingsStore = AppSettingsStore.getInstance();

        if (v == standardItem) {
            saveFanMode(settingsStore, settingsKey, 0);
            PerformanceModeSetView.setQsPerformanceAndFanEnable(false);
        } else if (v == balancedItem) {
            saveFanMode(settingsStore, settingsKey, 1);
            PerformanceModeSetView.setQsPerformanceAndFanEnable(false);
        } else if (v == quietItem) {
            saveFanMode(settingsStore, settingsKey, 4);
            PerformanceModeSetView.setQsPerformanceAndFanEnable(false);
        } else if (v == turboItem) {
            saveFanMode(settingsStore, settingsKey, 5);
            PerformanceModeSetView.setQsPerformanceAndFanEnable(false);
        } else if (v == customItem) {
            // A custom tap reapplies the stored speed rather than the field, or the default when
            // the stored speed is -1 or -2.
            int customizeSpeed = settingsStore.getFanSpeed(settingsKey);
            if (customizeSpeed == -2 || customizeSpeed == -1) {
                customizeSpeed = FanSpeedUtils.getDefaultFanSpeed();
            }
            saveCustomSpeed(settingsStore, settingsKey, customizeSpeed);
            PerformanceModeSetView.setQsPerformanceAndFanEnable(false);
        } else if (v == autoItem) {
            // Auto is stored as -2. The quick-settings flag turns on only if the game's
            // performance mode is also unset, meaning -1 or -2.
            saveFanMode(settingsStore, settingsKey, -2);
            int fanGroup = settingsStore.getPerformanceMode(settingsKey);
            PerformanceModeSetView.setQsPerformanceAndFanEnable(
                    fanGroup == -2 || fanGroup == -1);
        }
    }

    @Override
    public void onDismiss() {
        dismiss();
    }

    public void setFanModeSetViewCallback(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    //======================= WindowManager.LayoutParams ======================
    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        // The overlay is centered. A portrait phone gets half the screen width, while landscape or
        // tablets get 65%, and the height is always 70%. Example: a 1080x2400 portrait phone gets
        // a 540x1680 window.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = WindowManager.LayoutParams.TYPE_MAGNIFICATION_OVERLAY;
        lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        Point screenSize = ScreenUtils.getScreenSize();
        double rate = (!ScreenUtils.isLandscape() && !ScreenUtils.isTablet()) ? 0.5 : 0.65;
        lp.width = (int) (screenSize.x * rate);
        lp.height = (int) (screenSize.y * 0.7);
        lp.format = PixelFormat.TRANSLUCENT;
        lp.gravity = Gravity.CENTER;
        return lp;
    }
}
