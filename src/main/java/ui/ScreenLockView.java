/*
 * Full-screen overlay that holds input until three presses arrive, each within two seconds of the
 * one before. A press is a tap on the touch area, a BUTTON_A key down or a gamepad "A" press.
 * Attaching disables status bar features, slides the panel down from above the screen, registers
 * for gamepad input and screen-off broadcasts, and schedules the screen to dim after five seconds;
 * detaching undoes the status bar change and both registrations. A press on a dimmed screen only
 * restores brightness. Unlocking restores brightness, slides the panel back up and then calls the
 * CancelCallback.
 */
package ui;

import com.ro.gameassistant.R;

import gamepad.GamepadConfigStoreProvider;

import floating.FloatingPanel;

import input.InputListener;

import android.animation.AnimatorListenerAdapter;

import util.ScreenUtils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ro.mapping.base.protocol.InputEvent;

import java.util.stream.IntStream;

public class ScreenLockView extends FrameLayout implements FloatingPanel, View.OnClickListener {
    private FrameLayout panel;
    private TextView touchArea, dotsText;
    private int clickCount = 0;
    private ObjectAnimator slideAnimator;
    private CancelCallback cancelListener;
    /**
     * The level read before dimming; it is written back when a press wakes the screen or the lock
     * finishes.
     */
    private int savedBrightness = 0;
    private Handler handler = new Handler();

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Turning the screen off ends the lock the same way as the third press.
            finishUnlock();
        }
    };

    public interface CancelCallback {
        void onCancel();
    }

    public ScreenLockView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Writes the saved level back and restarts the five second dim timer; counted presses do not
     * postpone this timer.
     */
    private void restoreBrightness() {
        removeCallbacks(dimBrightnessTask);
        Settings.System.putIntForUser(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, savedBrightness, UserHandle.USER_CURRENT);
        postDelayed(dimBrightnessTask, 5000);
    }

    private void finishUnlock() {
        removeCallbacks(dimBrightnessTask);
        Settings.System.putIntForUser(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, savedBrightness, UserHandle.USER_CURRENT);
        // The listener removes itself after firing, so the end of a later slide-in does not call
        // onCancel again.
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeListener(this);
                cancelListener.onCancel();
            }
        });
        // Reversing runs the slide from its current position back above the screen; onCancel runs
        // only when it ends.
        slideAnimator.reverse();
    }

    private void initViews() {
        panel = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.screen_lock_view, this, false);
        touchArea = panel.findViewById(R.id.touch_area);
        touchArea.setOnClickListener(this);
        dotsText = panel.findViewById(R.id.dot_view);
        addView(panel);
        // The panel starts one screen height above its final place and moves to 0 over 300 ms, so
        // reverse slides it back out of view.
        slideAnimator = ObjectAnimator.ofFloat(panel, "translationY", -ScreenUtils.getScreenSize().y, 0).setDuration(300);

        setKeepScreenOn(true);
    }

    private static boolean isKeyCode(KeyEvent event, int keyCode) {
        return event.getKeyCode() == keyCode;
    }

    private final Runnable resetClicksTask = () -> resetClicks();

    private void resetClicks() {
        setUnlockClickedTimes(0);
    }

    private final Runnable dimBrightnessTask = () -> saveAndDimBrightness();

    private void saveAndDimBrightness() {
        ContentResolver resolver = getContext().getContentResolver();
        // Saves the current level, or 128 if the setting is missing, before writing 1, which
        // handleUnlockClick treats as the dimmed state.
        savedBrightness = Settings.System.getIntForUser(resolver, Settings.System.SCREEN_BRIGHTNESS, 128, UserHandle.USER_CURRENT);
        Settings.System.putIntForUser(resolver, Settings.System.SCREEN_BRIGHTNESS, 1, UserHandle.USER_CURRENT);

    }

    private final InputListener inputListener = new InputListener.Adapter() {
        private void onUnlockKey() {
            handleUnlockClick();
        }

        @Override
        public boolean onInputEvent(InputEvent event) {
            // Only a pressed "A" event counts; the handling is posted so it runs on the handler's
            // looper thread.
            if (event.id.equals("A") && event.isPressing()) {
                handler.post(() -> {
                    onUnlockKey();
                });
            }
            return true;
        }
    };

    // A press on a dark screen restores the brightness; otherwise it counts toward unlocking.
    private void handleUnlockClick() {
        int current = Settings.System.getIntForUser(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128, UserHandle.USER_CURRENT);

        if (current == 1) {
            restoreBrightness();
        } else {
            setUnlockClickedTimes(clickCount + 1);
        }
    }

    private void setUnlockClickedTimes(int times) {
        // Presses are ignored while the slide runs in either direction, so a press during
        // slide-out cannot start finishUnlock again; a reset to 0 always goes through.
        if (slideAnimator.isRunning() && times != 0) return;

        clickCount = times;

        StringBuilder sb = new StringBuilder();
        // One filled dot per counted press, for example two presses give "●●○".
        for (int i = 0; i != 3; i++) {
            sb.append(times > i ? '●' : '○');
        }
        dotsText.setText(sb.toString());

        removeCallbacks(resetClicksTask);
        // Every press cancels the pending reset. Below three presses a new two second reset is
        // queued, so a third press that comes later than that starts again from one.
        if (times == 3 && cancelListener != null) {
            finishUnlock();
        } else {
            postDelayed(resetClicksTask, 2000);
        }
    }

    @Override
    public WindowManager.LayoutParams getFloatingLayoutParams() {
        Point screenSize = ScreenUtils.getScreenSize();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Covers the whole screen from its top-left corner, sized from ScreenUtils.
        params.type = WindowManager.LayoutParams.TYPE_BOOT_PROGRESS;
        params.flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.format = PixelFormat.TRANSLUCENT;
        params.width = screenSize.x;
        params.height = screenSize.y;
        params.gravity = Gravity.START | Gravity.TOP;
        return params;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Context context = getContext();

        context.getSystemService(StatusBarManager.class).disable(StatusBarManager.DISABLE_EXPAND | StatusBarManager.DISABLE_NOTIFICATION_ICONS | StatusBarManager.DISABLE_NOTIFICATION_ALERTS | StatusBarManager.DISABLE_HOME | StatusBarManager.DISABLE_BACK | StatusBarManager.DISABLE_CLOCK | StatusBarManager.DISABLE_RECENT | StatusBarManager.DISABLE_SEARCH);
        
        slideAnimator.start();
        // Shows three empty dots, dropping any count left from an earlier attach.
        resetClicksTask.run();
        GamepadConfigStoreProvider.getInstance().addInputListener(inputListener, new String[]{"HOME", "A"});
        context.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        // The level must be saved before restoreBrightness, which writes savedBrightness back and
        // schedules the first dim in five seconds.
        savedBrightness = Settings.System.getIntForUser(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128, UserHandle.USER_CURRENT);
        restoreBrightness();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Children such as the touch area still get the event, but true is returned so every touch
        // is reported as handled.
        super.dispatchTouchEvent(event);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first down event counts, so holding the button does not add presses through key
        // repeats.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            handleUnlockClick();
        } else if (IntStream.of(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_MUTE).anyMatch(i -> isKeyCode(event, i))) {
            // Volume and mute keys return false so they are not consumed here; every other key is.
            return false;
        }

        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        super.dispatchGenericMotionEvent(event);
        return true;
    }

    @Override
    public void onClick(View view) {
        handleUnlockClick();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Context context = getContext();
        // Re-enables the status bar features disabled on attach.
        context.getSystemService(StatusBarManager.class).disable(StatusBarManager.DISABLE_NONE);
        GamepadConfigStoreProvider.getInstance().removeInputListener(inputListener);
        context.unregisterReceiver(screenOffReceiver);
    }

    public void setOnCancelListener(CancelCallback cancelListener) {
        this.cancelListener = cancelListener;
    }
}
