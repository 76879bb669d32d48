/*
 * Shows a floating dialog that sets the controller button style and the trigger input mode for one
 * game. The constructor finds the views, checks the radios that match the stored values and only
 * then attaches the group listeners. Every change takes effect at once through the static
 * setABXYMode or setTriggerInputMode and is stored per game, with auto stored as -2 and applied as
 * the global default. Showing, sizing and dismissing work as in FanModeSetView, but no dismiss
 * listener is notified.
 */
package com.ro.gameassistant.view;

import data.AppSettingsStore;

import util.ScreenUtils;
import gamepad.GamepadConfigStoreProvider;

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
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.ro.gameassistant.R;

import settings.ControllerSettings;

@SuppressLint("ViewConstructor")
public class GamepadModeSetView extends ScrollView implements FloatingBaseView.OnDismissListener {
    /**
     * Per-game key for every read and write in this dialog.
     */
    private final String settingsKey;
    private FrameLayout contentLayout;
    private RadioGroup controllerStyleGroup;
    private RadioGroup triggerModeGroup;
    private RadioButton modeZeroRadio;
    private RadioButton odinRadio;
    private RadioButton modeTwoRadio;
    private RadioButton analogRadio;
    private RadioButton digitalRadio;
    private RadioButton hybridRadio;
    private RadioButton autoStyleRadio;
    private RadioButton autoTriggerRadio;

    public GamepadModeSetView(Context context, String gameCode) {
        super(context);
        this.settingsKey = gameCode;
        initLayout(context);
    }

    //======================== Initialization ================================
    private void initLayout(Context context) {
        findViews(context);
        // This runs before bindListeners, because checking a radio inside a RadioGroup fires the
        // group's listener, which would reapply and re-save the values just loaded.
        syncRadioStates();
        bindListeners();
    }

    private void syncRadioStates() {
        AppSettingsStore settingsStore = AppSettingsStore.getInstance();
        int controllerStyle = settingsStore.getControllerStyle(settingsKey);
        int triggerInputMode = settingsStore.getTriggerMode(settingsKey);
        Log.d("GameAssistant", "controllerStyle = " + controllerStyle + "  triggerInputMode = " + triggerInputMode);
        // Style codes 0, 1 and 2 pick their radio, while -1 and -2 pick auto. Any other value
        // leaves the group with nothing checked.
        if (controllerStyle == 1) {
            odinRadio.setChecked(true);
        } else if (controllerStyle == 2) {
            modeTwoRadio.setChecked(true);
        } else if (controllerStyle == 0) {
            modeZeroRadio.setChecked(true);
        } else if (controllerStyle == -1 ||
                controllerStyle == -2) {
            autoStyleRadio.setChecked(true);
        }

        if (triggerInputMode == 0) {
            analogRadio.setChecked(true);
        } else if (triggerInputMode == 1) {
            digitalRadio.setChecked(true);
        } else if (triggerInputMode == 2) {
            hybridRadio.setChecked(true);
        } else if (triggerInputMode == -1 ||
                triggerInputMode == -2) {
            autoTriggerRadio.setChecked(true);
        }
    }

    private void bindListeners() {
        controllerStyleGroup.setOnCheckedChangeListener(this::onControllerStyleChanged);
        triggerModeGroup.setOnCheckedChangeListener(this::onTriggerModeChanged);
    }

    private void findViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.dialog_gamepad_mapping, this);

        contentLayout = findViewById(R.id.dialogGamepadContentFrameLayout);
        controllerStyleGroup = findViewById(R.id.controllerStyleGroup);
        triggerModeGroup = findViewById(R.id.triggerModeGroup);

        modeZeroRadio = findViewById(R.id.modeZeroRadio);
        odinRadio = findViewById(R.id.odinReverseRadio);
        modeTwoRadio = findViewById(R.id.modeTwoRadio);

        analogRadio = findViewById(R.id.analogRadio);
        digitalRadio = findViewById(R.id.digitalRadio);
        hybridRadio = findViewById(R.id.hybridRadio);
        autoStyleRadio = findViewById(R.id.autoStyle);
        autoTriggerRadio = findViewById(R.id.autoTrigger);
    }

    private void onControllerStyleChanged(RadioGroup group, int checkedId) {
        AppSettingsStore settingsStore = AppSettingsStore.getInstance();
        Log.d("GameAssistant", "controllerStyleRp checkedId = " + checkedId + " odinRb = " + odinRadio.getId());
        // checkedId is compared with view IDs from the layout. A cleared group reports -1, which
        // matches no branch and changes nothing.
        if (checkedId == odinRadio.getId()) {
            //switch to odin
            setABXYMode(1);
            settingsStore.setControllerStyle(settingsKey, 1);
        } else if (checkedId == modeZeroRadio.getId()) {
            //switch to 0
            setABXYMode(0);
            settingsStore.setControllerStyle(settingsKey, 0);
        } else if (checkedId == modeTwoRadio.getId()) {
            //switch to 2
            setABXYMode(2);
            settingsStore.setControllerStyle(settingsKey, 2);
        } else if (checkedId == autoStyleRadio.getId()) {
            // Auto applies the global default now but stores -2, so a reopened dialog checks auto
            // rather than a fixed style.
            setABXYMode(ControllerSettings.defaultAbxyMode.get());
            settingsStore.setControllerStyle(settingsKey, -2);
        }
    }

    private void onTriggerModeChanged(RadioGroup group, int checkedId) {
        Log.d("GameAssistant", "triggerInputModeRg checkedId = " + checkedId + "  analogRb = " + analogRadio.getId());
        AppSettingsStore settingsStore = AppSettingsStore.getInstance();

        if (checkedId == analogRadio.getId()) {
            setTriggerInputMode(0);
            settingsStore.setTriggerMode(settingsKey, 0);
        } else if (checkedId == digitalRadio.getId()) {
            setTriggerInputMode(1);
            settingsStore.setTriggerMode(settingsKey, 1);
        } else if (checkedId == hybridRadio.getId()) {
            setTriggerInputMode(2);
            settingsStore.setTriggerMode(settingsKey, 2);
        } else if (checkedId == autoTriggerRadio.getId()) {
            // Auto applies the global default trigger mode now and stores -2, the same way the
            // style handler does.
            setTriggerInputMode(ControllerSettings.defaultTriggerMode.get());
            settingsStore.setTriggerMode(settingsKey, -2);
        }
    }

    //=========================== Utilities ========================================
    public synchronized static void setABXYMode(int mode) {
        // The method is synchronized and static, so it shares the class lock with
        // setTriggerInputMode. Mode 1 clears both flags, 0 sets only primary and 2 sets only
        // secondary. Any other value only logs and leaves the flags as they were.
        switch (mode) {
            case 1:
                ControllerSettings.abxyPrimary.set(false);
                ControllerSettings.abxySecondary.set(false);
                break;
            case 0:
                ControllerSettings.abxyPrimary.set(true);
                ControllerSettings.abxySecondary.set(false);
                break;
            case 2:
                ControllerSettings.abxySecondary.set(true);
                ControllerSettings.abxyPrimary.set(false);
                break;
            default:
                Log.d("GameAssistant", mode + " -- controller style value not found");
                break;
        }
    }

    public synchronized static void setTriggerInputMode(int mode) {
        // Mode 0 enables analog only, 1 enables digital only and 2 enables both. Other values are
        // ignored without any log.
        switch (mode) {
            case 0:
                GamepadConfigStoreProvider.getInstance().setAnalogEnabled(true);
                GamepadConfigStoreProvider.getInstance().setDigitalEnabled(false);
                break;
            case 1:
                GamepadConfigStoreProvider.getInstance().setAnalogEnabled(false);
                GamepadConfigStoreProvider.getInstance().setDigitalEnabled(true);
                break;
            case 2:
                GamepadConfigStoreProvider.getInstance().setAnalogEnabled(true);
                GamepadConfigStoreProvider.getInstance().setDigitalEnabled(true);
                break;
            default:
                break;
        }
    }

    //=========================== Dialog utilities ==========================================

    public void dismiss() {
        try {
            WindowManager wm = getContext().getSystemService(WindowManager.class);
            // Exceptions such as removing a view that is not attached are caught and printed.
            wm.removeView(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The Back press dismisses on key down, and its release is consumed too, so it never
        // reaches the scroll view.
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
        // A lift outside the content's on-screen rectangle dismisses the dialog and keeps the
        // event from the children, the same as in FanModeSetView.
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

    public void show() {
        try {
            WindowManager wm = getContext().getSystemService(WindowManager.class);
            // Sized by the overridden getLayoutParams. A second add while attached throws, and
            // that error is logged.
            wm.addView(this, getLayoutParams());
        } catch (Exception e) {
            Log.e("GameAssistant", "Gamepad Set may have add to window");
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss() {
        dismiss();
    }

    //======================= WindowManager.LayoutParams ========================
    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        // Centered overlay at 50% of the width on a portrait phone and 65% otherwise, always 70%
        // of the height. Example: 2400x1080 landscape gives 1560x756.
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
