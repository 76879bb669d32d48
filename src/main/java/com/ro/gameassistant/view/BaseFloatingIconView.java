/*
 * Shows a thin translucent strip docked at the right edge of the screen, vertically centred, and
 * turns horizontal drags on it into start, move and end calls on a SwipeListener. Whether it shows
 * is worked out again when it attaches, when the configuration changes, when the enabled or alpha
 * preference changes, and when the app-change receiver fires. The inputs are those two settings,
 * the overlay check and the current foreground package. The preference listener and the receiver
 * are registered in onAttachedToWindow and unregistered in onDetachedFromWindow. Each result is
 * written back to ControllerSettings.floatingIconVisible, and the view region is refreshed after
 * every measure, layout and draw.
 */
package com.ro.gameassistant.view;

import common.PreferenceStore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;

import floating.FloatingPanel;

import util.AppFilterUtils;
import util.ScreenUtils;

import com.ro.gameassistant.receiver.CurrentAppChangedReceiver;
import com.ro.gameassistant.service.ForegroundAppMonitorV4Service;

import settings.SettingsToggles;
import common.ViewUtils;
import settings.ControllerSettings;

public class BaseFloatingIconView extends AppCompatImageView implements FloatingPanel, SharedPreferences.OnSharedPreferenceChangeListener,
        CurrentAppChangedReceiver.AppChangeCallback {
    /**
     * Where ACTION_DOWN landed, in view coordinates and cut to int; every later event measures its
     * horizontal distance from this x.
     */
    private final Point downPoint = new Point();
    /**
     * Listens for foreground app changes only while the view is attached, and calls back into
     * onAppChanged.
     */
    private final CurrentAppChangedReceiver appChangeReceiver = new CurrentAppChangedReceiver(this);

    /**
     * The sequence is NONE, then LEFT_START on the first move, LEFT_MOVE on later moves, and
     * LEFT_END after a lift or cancel that follows LEFT_MOVE.
     */
    protected enum IconSwipeState {
        NONE,
        LEFT_START,
        LEFT_MOVE,
        LEFT_END
    }

    protected IconSwipeState swipeState = IconSwipeState.NONE;
    /**
     * Wall-clock milliseconds at ACTION_DOWN, used to turn the final distance into an average
     * speed.
     */
    private long downTime;
    private SwipeListener listener;

    /**
     * Distances passed here are absolute horizontal pixels capped at FloatingBaseView.drawerWidth,
     * so a drag in either direction is reported.
     */
    public interface SwipeListener {
        void onSwipeStart();

        void onSwipeMove(float distance);

        void onSwipeEnd(float distance, float distanceRatio, float speed, boolean isFastMove);
    }

    public BaseFloatingIconView(Context context) {
        this(context, null, 0);
    }

    public BaseFloatingIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Pixels per millisecond averaged over the whole gesture, for example 300 px over 100 ms gives
     * 3.
     */
    private float computeSpeed(float distance, long time) {
        return distance / time;
    }

    /**
     * Only the upper bound is capped, because callers pass a value already made non-negative with
     * Math.abs.
     */
    private float clampX(float move) {
        if (move > FloatingBaseView.drawerWidth) move = FloatingBaseView.drawerWidth;
        return move;
    }

    /**
     * Capped at 1. For example, half of FloatingBaseView.drawerWidth gives 0.5.
     */
    private float progressRatio(float move) {
        float ratio = Math.abs(move) / FloatingBaseView.drawerWidth;
        return ratio < 1 ? ratio : 1;
    }

    /**
     * The threshold is 2 px per ms: 300 px in 100 ms (3) counts as fast, while 300 px in 200 ms
     * (1.5) does not.
     */
    private boolean isFastSwipe(float speed) {
        return speed > 2;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        setImageDrawable(new ColorDrawable(Color.parseColor("#88FFFFFF")));
        // Horizontal padding is 6 dp on each side, while the 300 vertical padding is raw pixels
        // and is not scaled by density.
        setPadding(ScreenUtils.dpToPx(6), 300, ScreenUtils.dpToPx(6), 300);
    }

    private void updateVisibility() {
        String pkgName = ForegroundAppMonitorV4Service.getCurrentPackage();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // The alpha setting is a percentage, so a stored 60 becomes an alpha of 0.6.
        setAlpha(SettingsToggles.floatingIconAlpha.get() / 100f);
        // All three conditions must hold; if any fails, the strip is GONE and takes no space.
        boolean visibility = SettingsToggles.floatingIconEnabled.get() &&
                ViewUtils.canShowOverlay(windowManager) &&
                isPackageVisible(pkgName);
        setVisibility(visibility ? View.VISIBLE : View.GONE);
        // Stores the visibility that was actually applied, so other code can read whether the
        // strip is showing.
        ControllerSettings.floatingIconVisible.set(getVisibility() == VISIBLE);
    }

    private boolean isPackageVisible(String pkgName) {
        Context context = getContext();
        // The strip is hidden over this app itself and over packages that AppFilterUtils marks as
        // excluded or hidden.
        if (TextUtils.equals(pkgName, context.getPackageName())) return false;
        if (AppFilterUtils.isExcludedApp(context, pkgName)) return false;
        if (AppFilterUtils.isHiddenApp(context, pkgName)) return false;
        return true;
    }

    @Override
    public void onAppChanged() {
        updateVisibility();
    }

    @Override
    public void refresh() {
        updateVisibility();
    }

    @Override
    public WindowManager.LayoutParams getFloatingLayoutParams() {
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        // Hidden system overlay window type
        p.type = WindowManager.LayoutParams.TYPE_MAGNIFICATION_OVERLAY;
        // Not focusable, so key input stays with the app underneath; NOT_TOUCH_MODAL lets touches
        // outside the strip pass through to other windows.
        p.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        p.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        p.format = PixelFormat.TRANSLUCENT;
        p.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        return p;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        PreferenceStore.getPreferences().registerOnSharedPreferenceChangeListener(this);
        appChangeReceiver.register(getContext());
        // Computes visibility as soon as the view is attached, without waiting for the first
        // preference or app change.
        updateVisibility();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation or other configuration change can change the overlay and package state, so
        // visibility is checked again.
        updateVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        PreferenceStore.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        appChangeReceiver.unregister(getContext());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ViewUtils.updateViewRegion(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        ViewUtils.updateViewRegion(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored: the width is a fixed 13 dp and the height is the screen's
        // shorter side, so on a 1080x2400 screen the strip is 1080 px tall in both orientations.
        Point point = ScreenUtils.getScreenSize();
        int shortSide = Math.min(point.x, point.y);
        setMeasuredDimension(ScreenUtils.dpToPx(13), shortSide);
        ViewUtils.updateViewRegion(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Only the enabled and alpha keys trigger an update; other preference changes are ignored.
        if (TextUtils.equals(key, SettingsToggles.floatingIconEnabled.getKey()) ||
                TextUtils.equals(key, SettingsToggles.floatingIconAlpha.getKey())) {
            updateVisibility();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener the view returns false for ACTION_DOWN, so Android sends it none of
        // the rest of that gesture.
        if (listener == null) {
            return false;
        }

        // Computed for every action; on ACTION_DOWN it uses the previous down point, but that
        // value is not used in the DOWN branch.
        float move = Math.abs(event.getX() - downPoint.x);
        float ratio = progressRatio(move);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                swipeState = IconSwipeState.NONE;
                downPoint.set((int) event.getX(), (int) event.getY());
                downTime = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_MOVE:
                // The first move only announces the start and reports no distance; every move
                // after that reports the capped distance.
                if (swipeState == IconSwipeState.NONE || swipeState == IconSwipeState.LEFT_END) {
                    listener.onSwipeStart();
                    swipeState = IconSwipeState.LEFT_START;
                } else if (swipeState == IconSwipeState.LEFT_START || swipeState == IconSwipeState.LEFT_MOVE) {
                    listener.onSwipeMove(clampX(move));
                    swipeState = IconSwipeState.LEFT_MOVE;
                }
                break;

            // A gesture the system cancels ends the swipe as a lift there would.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The speed uses the distance at lift over all the time since the down, not the
                // velocity at the end of the gesture.
                long timeDiff = System.currentTimeMillis() - downTime;
                float speed = computeSpeed(move, timeDiff);
                boolean isFastMove = isFastSwipe(speed);

                // onSwipeEnd fires only after at least two move events; a plain tap ends the
                // gesture without any listener call.
                if (swipeState == IconSwipeState.LEFT_MOVE) {
                    listener.onSwipeEnd(clampX(move), ratio, speed, isFastMove);
                    swipeState = IconSwipeState.LEFT_END;
                }
                break;
        }

        // With a listener set, every event is consumed, so the whole gesture keeps coming to this
        // view.
        return true;
    }

    public void setOnSwipeToLeftListener(SwipeListener listener) {
        this.listener = listener;
    }
}
