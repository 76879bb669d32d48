/*
 * Builds a floating side drawer that slides in from the end edge and offers quick game actions on
 * two swipeable pages, plus live CPU, memory, battery and thermal readouts. The constructor maps
 * each Action to a handler and builds the views. Attaching to a window starts the monitors and
 * registers receivers and observers; detaching stops and unregisters them, so each attach must be
 * followed by its detach. Clicks either act at once, open a popup that is kept as the dismiss
 * listener, or go through dismissAndRun, which plays the closing animation and only then hands the
 * Action to its handler. dismissAndRun and slideOut share the drawerAnimator field, and slideOut
 * swaps it for one run.
 */
package com.ro.gameassistant.view;

import action.ActionListener;
import android.animation.AnimatorListenerAdapter;
import gamepad.GamepadConfigStoreProvider;
import helper.AppLabels;
import monitor.BatteryMonitor;
import monitor.CpuMonitor;
import monitor.MemoryMonitor;
import monitor.ThermalMonitor;
import observer.SettingsObserver;
import settings.ControllerSettings;
import recorder.ScreenRecorder;
import data.AppSettingsStore;
import task.ScanTask;
import androidx.core.graphics.drawable.DrawableCompat;
import settings.SettingsToggles;
import settings.SettingsStore;
import common.ToastUtils;
import util.ViewHelper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import at.grabner.circleprogress.CircleProgressView;

import com.google.common.collect.ImmutableMap;
import com.lwj.widget.viewpagerindicator.ViewPagerIndicator;
import com.ro.gameassistant.R;
import com.ro.gameassistant.receiver.CurrentAppChangedReceiver;
import com.ro.gameassistant.receiver.RecordReceiver;
import com.ro.gameassistant.service.ForegroundAppMonitorV4Service;
import com.ro.mapping.base.config.GamepadConfig;
import com.ro.mapping.sdk.config.StandardGamepadConfig;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Serves as its own listener for the monitor callbacks, the brightness slider and every clickable
 * child, so onClick tells click sources apart by comparing them with the fields below.
 */
public class AppDrawerView extends FloatingBaseView implements CpuMonitor.Callback, BatteryMonitor.Callback, ThermalMonitor.Callback, MemoryMonitor.Callback, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
  /**
   * The page fields are filled in by the ActionPage and StatusPage constructors when initViews
   * builds the PagesAdapter, so they stay null until initViews has run.
   */
  private TextView appNameView;
  private TextView zenModeLabel;
  private ImageView modeButton;
  private TextView hangupLabel;
  private ImageView performanceButton;
  private ImageView fanButton;
  private TextView recordLabel;
  private ImageView temperatureIcon;
  private VerticalSeekBar brightnessSeekBar;
  private ImageView zenModeButton;
  private TextView screenshotLabel;
  private CircleProgressView cpuProgress;
  private LinearLayout guideLayout;
  private TextView fanModeLabel;
  private ImageView tempWarnIcon;
  private CircleProgressView memoryProgress;
  private ImageView streamButton;
  /**
   * Normally holds the open animation (drawerWidth to 0). slideOut replaces it for a single run
   * and puts it back when that run ends.
   */
  private ObjectAnimator drawerAnimator;
  private ViewPager pager;
  /**
   * Holds the popup opened from the mode, fan or performance button. dismissAndRun notifies it
   * once and then clears it.
   */
  private FloatingBaseView.OnDismissListener dismissListener;
  private ImageView scanButton;
  private LinearLayout adapterLayout;
  private ImageView shortcutToggle;
  private TextView scanLabel;
  private TextView cpuTempView;
  private ImageView hangupButton;
  private LinearLayout editorLayout;
  private TextView tempWarnView;
  private ImageView recordButton;
  private ImageView toggleButton;
  private LinearLayout gamepadLayout;
  private TextView temperatureView;
  private ViewPagerIndicator pagerIndicator;
  private TextView gpuTempView;
  private CpuMonitor cpuMonitor;
  private TextView streamLabel;
  private MemoryMonitor memoryMonitor;
  private TextView modeLabel;
  private TextView performanceLabel;
  private LinearLayout drawerLayout;
  private ImageView screenshotButton;
  private TextView toggleLabel;
  private ThermalMonitor thermalMonitor;
  private BatteryMonitor batteryMonitor;

  /**
   * Handles the actions that are deferred until the drawer has closed. Every enum constant has an
   * entry, so the lookup in dispatchAction never returns null for a non-null Action.
   */
  private final ImmutableMap<Action, Consumer<Action>> actionHandlers;
  private enum Action {
    TAKE_SCREENSHOT,
    OPEN_EDITOR,
    GAMEPAD_TEST,
    START_VIDEO_RECORD,
    START_ADAPTER_SCHEME,
    START_HANGUP,
    GUIDE
  }

  private SettingsObserver settingsObserver = null;
  /**
   * Copies the screen recording state into the record button's selected state. It is registered on
   * attach for the RECORD_STATUS broadcast.
   */
  private final RecordReceiver recordReceiver = new RecordReceiver() {
    @Override
    public void onRecordStarted() {
      recordButton.setSelected(true);
    }

    @Override
    public void onRecordStopped() {
      recordButton.setSelected(false);
    }
  };
  /**
   * Re-syncs the brightness slider and the zen button whenever the global ZEN_MODE setting
   * changes.
   */
  private final ContentObserver zenModeObserver = new ContentObserver(null) {
    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      syncZenMode();
    }
  };
  /**
   * Closes the drawer with no deferred action when the foreground app changes.
   */
  private final CurrentAppChangedReceiver currentAppReceiver = new CurrentAppChangedReceiver(this::dismiss);

  public AppDrawerView(Context context) {
    super(context);

    // The handlers ignore their argument. The Action is passed only so that each handler fits
    // Consumer.
    actionHandlers = new ImmutableMap.Builder<Action, Consumer<Action>>()
        .put(Action.TAKE_SCREENSHOT, action -> takeScreenshot(action))
        .put(Action.OPEN_EDITOR, action -> openEditor(action))
        .put(Action.GAMEPAD_TEST, action -> testGamepad(action))
        .put(Action.START_VIDEO_RECORD, action -> startVideoRecord(action))
        .put(Action.START_ADAPTER_SCHEME, action -> startAdapterScheme(action))
        .put(Action.START_HANGUP, action -> startHangup(action))
        .put(Action.GUIDE, action -> showGuide(action))
        .build();
    // Runs after the map is built. initViews uses drawerWidth from the base class both to size the
    // drawer and to set the animation offsets.
    initViews();
  }

  @Override
  public void setActionListener(ActionListener actionListener) {
    this.actionListener = actionListener;
  }

  public void dismiss() {
    dismissAndRun(null);
  }

  /**
   * Runs at the end of each closing animation. It hides the drawer and asks the listener to return
   * home.
   */
  private void hideDrawer() {
    drawerLayout.setVisibility(INVISIBLE);
    if (actionListener != null) {
      actionListener.onHome();
    }
  }

  /**
   * Closes the drawer and runs the action only after the slide-out has finished and the drawer is
   * hidden. If an animation is already running, the call returns early and the given action is
   * dropped, although a stored popup listener is still notified first.
   */
  private void dismissAndRun(Action action) {
    if (this.dismissListener != null) {
      this.dismissListener.onDismiss();
      this.dismissListener = null;
    }
    if (drawerAnimator.isRunning()) {
      return;
    }
    // The listener removes itself when the animation ends, so repeated closes do not pile up
    // handlers on the shared animator.
    drawerAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        animation.removeListener(this);
        hideDrawer();
        dispatchAction(action);
      }
    });
    // Reversing the open animation (drawerWidth to 0) moves the drawer back out to drawerWidth.
    drawerAnimator.reverse();
  }

  private void dispatchAction(Action action) {
    // A null action means a plain dismiss, with nothing to run afterwards.
    if (action == null) {
      return;
    }

    actionHandlers.get(action).accept(action);
  }

  @SuppressLint("UseCompatLoadingForDrawables")
  private Drawable getFanIcon(int mode) {
    switch (mode) {
      case 0:
        return this.getContext().getDrawable(R.drawable.ic_fan_mode_floating_0);

      case 1:
        return this.getContext().getDrawable(R.drawable.ic_fan_mode_floating_1);

      case 4:
        return this.getContext().getDrawable(R.drawable.ic_fan_mode_floating_4);

      case 5:
        return this.getContext().getDrawable(R.drawable.ic_fan_mode_floating_5);
      default:
        return null;
    }
  }

  @SuppressLint("UseCompatLoadingForDrawables")
  private Drawable getPerformanceIcon(int mode) {
    switch (mode) {
      case 0:
        return getContext().getDrawable(R.drawable.ic_performance_mode_floating_low);

      case 1:
        return getContext().getDrawable(R.drawable.ic_performance_mode_floating_medium);

      case 2:
        return getContext().getDrawable(R.drawable.ic_performance_mode_floating_high);

      default:
        return null;
    }
  }

  /**
   * Animates translationX through the given values. These are offsets from the drawer's laid-out
   * position at the end edge.
   */
  private ObjectAnimator createTranslationAnimator(View view, long duration,
      float... values) {
    return ObjectAnimator.ofFloat(view, "translationX", values).setDuration(duration);
  }

  /**
   * Builds the drawer and its monitors. The drawer is drawerWidth wide, pinned to the end edge, and
   * starts invisible.
   */
  private void initViews() {
    Context context = this.getContext();
    // The monitors are only created here. They begin reporting when the view is attached and stop
    // when it is detached.
    this.cpuMonitor = new CpuMonitor(1000, this);
    this.batteryMonitor = new BatteryMonitor(context, 1000, this);
    this.memoryMonitor = new MemoryMonitor(1000, this);
    this.thermalMonitor = new ThermalMonitor(1000, this);
    this.drawerLayout = (LinearLayout) LayoutInflater.from(context)
        .inflate(R.layout.ffv_app_drawer, this, false);
    this.addView(this.drawerLayout,
        new FrameLayout.LayoutParams(drawerWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
    this.drawerLayout.setVisibility(INVISIBLE);
    this.brightnessSeekBar = this.findViewById(R.id.vsb_screen_brightness);
    this.cpuProgress = this.findViewById(R.id.arc_cpu);
    this.memoryProgress = this.findViewById(R.id.arc_memory);
    this.toggleButton = this.findViewById(R.id.iv_toggle);
    this.cpuTempView = this.findViewById(R.id.tv_cpu_temperature);
    this.temperatureIcon = this.findViewById(R.id.iv_temperature);
    this.temperatureView = this.findViewById(R.id.tv_temperature);
    this.appNameView = this.findViewById(R.id.view_functions_popup_tvTitle);
    this.editorLayout = this.findViewById(R.id.view_functions_popup_start_editor);
    this.guideLayout = this.findViewById(R.id.view_functions_popup_show_guide);
    this.gamepadLayout = this.findViewById(R.id.view_functions_popup_keymapping);
    this.adapterLayout = this.findViewById(R.id.view_functions_popup_start_adapter);
    this.pager = this.findViewById(R.id.functions_popup_vp);
    this.pagerIndicator = this.findViewById(R.id.functions_popup_vpi);
    this.brightnessSeekBar.setOnSeekBarChangeListener(this);
    this.toggleButton.setOnClickListener(this);
    this.editorLayout.setOnClickListener(this);
    this.guideLayout.setOnClickListener(this);
    this.gamepadLayout.setOnClickListener(this);
    this.adapterLayout.setOnClickListener(this);
    // Building the adapter creates both pages right away. This fills the page button fields that
    // onAttachedToWindow and onClick rely on.
    this.pager.setAdapter(new PagesAdapter());
    this.pagerIndicator.setViewPager(this.pager);
    // The open animation moves translationX from drawerWidth to 0. Because the drawer is that
    // wide, it starts fully off the edge and slides in.
    this.drawerAnimator = createTranslationAnimator(this.drawerLayout, 300L,
        drawerWidth, 0);
  }

  private void takeScreenshot(Action action) {
    // The runnable is posted, not run directly, so it runs after the current callback, by which
    // point hideDrawer has already made the drawer invisible.
    handler.post(screenshotRunnable);
  }

  private void openEditor(Action action) {
    // These handlers call actionListener without a null check, so setActionListener must have been
    // called before any deferred action runs.
    actionListener.onEditConfig();
  }

  private void testGamepad(Action action) {
    actionListener.onOpenTest();
  }

  private void startVideoRecord(Action action) {
    actionListener.onOpenCapture();
  }

  private void startAdapterScheme(Action action) {
    actionListener.onOpenConfigList();
  }

  private void startHangup(Action action) {
    actionListener.onShowRequested();
  }

  private void showGuide(Action action) {
    actionListener.onOpenGuide();
  }

  /**
   * Serves two fixed pages that are built in advance: index 0 is the action page and index 1 is
   * the status page. The pager adds and removes the same two View instances each time it pages
   * them in and out.
   */
  private class PagesAdapter extends PagerAdapter {
    private final View[] pageViews;

    public PagesAdapter() {
      // The array's runtime type is FrameLayout[], which both page classes extend.
      pageViews = new FrameLayout[2];
      this.pageViews[0] = new ActionPage(getContext());
      this.pageViews[1] = new StatusPage(getContext());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Each page serves as its own key, because instantiateItem returns the view itself.
      return view == object;
    }

    @Override
    public int getCount() {
      return pageViews.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View view = this.pageViews[position];
      container.addView(view);
      return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }
  }

  /**
   * Builds the first pager page. It binds the six slots of the shared page layout to the floating
   * window toggle, screenshot, scan, gamepad mode, performance and fan buttons and their labels.
   */
  private class ActionPage extends FrameLayout {
    public ActionPage(Context context) {
      super(context);

      LayoutInflater.from(context).inflate(R.layout.ffv_app_drawer_page, this, true);
      shortcutToggle = this.findViewById(R.id.iv_function_1);
      toggleLabel = this.findViewById(R.id.tv_function_1);
      screenshotButton = this.findViewById(R.id.iv_function_2);
      screenshotLabel = this.findViewById(R.id.tv_function_2);
      scanButton = this.findViewById(R.id.iv_function_3);
      scanLabel = this.findViewById(R.id.tv_function_3);
      modeButton = this.findViewById(R.id.iv_function_4);
      modeLabel = this.findViewById(R.id.tv_function_4);
      performanceButton = this.findViewById(R.id.iv_function_5);
      performanceLabel = this.findViewById(R.id.tv_function_5);
      fanButton = this.findViewById(R.id.iv_function_6);
      fanModeLabel = this.findViewById(R.id.tv_function_6);

      shortcutToggle.setImageResource(R.drawable.ic_floating_window);
      toggleLabel.setText(R.string.floating_window);

      Drawable drawable = getContext().getDrawable(R.drawable.ic_scan);
      DrawableCompat.setTint(DrawableCompat.wrap(drawable), Color.WHITE);
      scanButton.setImageDrawable(drawable);
      scanLabel.setText(R.string.scan);
      modeButton.setImageResource(R.drawable.ic_gamepad_mode);
      modeLabel.setText(R.string.keymapping_mode);
      performanceLabel.setText("Performance");
      fanModeLabel.setText("Fan Mode");

      drawable = getContext().getDrawable(R.drawable.ic_screenshot);
      DrawableCompat.setTint(DrawableCompat.wrap(drawable), Color.WHITE);
      screenshotButton.setImageDrawable(drawable);
      screenshotLabel.setText(R.string.screenshot);

      // All six buttons report to the drawer's onClick. The label views get no click listener.
      shortcutToggle.setOnClickListener(AppDrawerView.this);
      scanButton.setOnClickListener(AppDrawerView.this);
      modeButton.setOnClickListener(AppDrawerView.this);
      performanceButton.setOnClickListener(AppDrawerView.this);
      fanButton.setOnClickListener(AppDrawerView.this);
      screenshotButton.setOnClickListener(AppDrawerView.this);
    }
  }

  /**
   * Formats a status toast from a string resource and an argument. ScanTask uses it as its
   * callback.
   */
  private static void showToast(Context context, int messageResId, String arg) {
    ToastUtils.show(context
        .getString(R.string.message_format_description_and_status, context.getString(messageResId), arg));
  }

  /**
   * Used as the performance popup's callback. It refreshes both the performance view and the fan
   * view.
   */
  private void refreshAll() {
    refreshPerformanceView();
    this.refreshFanModeView();
  }

  /**
   * Starts the Streamlabs app if it is installed. Otherwise it opens the app's store listing, and
   * shows a toast if nothing can handle the market link.
   */
  private void launchStreamLabs() {
    Context context = this.getContext();
    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.streamlabs");
    if (null == launchIntent) {
      try {
        Uri uri = Uri.parse("market://details?id=com.streamlabs");
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that is
        // not an activity, such as this floating view.
        context.startActivity(
            new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (ActivityNotFoundException anfe) {
        ToastUtils.show(R.string.message_stream_labs_not_found);
      }
    } else {
      try {
        context.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (Exception e) {
        ToastUtils.show("Failed to launch com.streamlabs");
      }
    }
  }

  private void refreshFanModeView() {
    // Reads the fan mode stored for the foreground package. Example: a stored -1 with a global
    // default of 4 shows the sync-with-global label and the mode 4 icon tinted grey. A stored 6
    // sets a label, but getFanIcon returns null for it, so the old icon stays.
    int fanMode = AppSettingsStore.getInstance().getFanMode(ForegroundAppMonitorV4Service.getCurrentPackage());
    int fillColor = Color.WHITE;
    boolean enabled = true;
    switch (fanMode) {
      case 0:
        fanModeLabel.setText(this.getContext().getString(R.string.fan_mode_fixed_0_description));
        break;

      case 1:
        fanModeLabel.setText(this.getContext().getString(R.string.fan_mode_fixed_1_description));
        break;

      case 4:
        fanModeLabel.setText(this.getContext().getString(R.string.fan_mode_fixed_4_description));
        break;

      case 5:
        fanModeLabel.setText(this.getContext().getString(R.string.fan_mode_fixed_5_description));
        break;

      case 6:
        fanModeLabel.setText(this.getContext().getString(R.string.fan_mode_fixed_6_description));
        break;
      // No per-app mode: show the global mode with a greyed-out, disabled button
      case -1:
      case -2:
        enabled = false;

        fanMode = ControllerSettings.defaultFanMode.get();
        fanModeLabel.setText(this.getContext().getString(R.string.sync_with_global));
        break;
      default:
        fanModeLabel.setText(null);
    }
    Drawable icon = getFanIcon(fanMode);
    if (null != icon) {
      DrawableCompat.setTint(DrawableCompat.wrap(icon), enabled ? fillColor : Color.parseColor("#49556b"));
      fanButton.setImageDrawable(icon);
    }
    // A disabled view does not fire onClick, so the fan popup can't be opened from the greyed-out
    // button.
    fanButton.setEnabled(enabled);
  }

  /**
   * Called on attach and again on every ZEN_MODE change.
   */
  private void syncZenMode() {
    initBrightnessSlider(zenModeObserver, brightnessSeekBar, zenModeButton);
  }

  /**
   * Turning the floating window on is refused while conflictingOverlay is enabled. Turning it off
   * is always allowed.
   */
  private void toggleFloatingWindow() {
    Context context = this.getContext();
    // Works out the new state from the button's selected flag. The settings observer keeps that
    // flag in step with the stored setting.
    boolean enable = !shortcutToggle.isSelected();
    if (enable && ControllerSettings.conflictingOverlay.get()) {
      ToastUtils.show(context.getString(R.string.message_floating_window_conflict));
    } else {
      ControllerSettings.floatingWindow.set(enable);
      shortcutToggle.setSelected(enable);
      ToastUtils.show(context.getString(R.string.floating_window) + " "
          + context.getString(enable ? R.string.description_switch_on : R.string.description_switch_off));
    }
  }

  @SuppressLint("UseCompatLoadingForDrawables")
  public void refreshPerformanceView() {
    int performanceMode = AppSettingsStore.getInstance()
        .getPerformanceMode(ForegroundAppMonitorV4Service.getCurrentPackage());
    switch (performanceMode) {
      case 0:
        performanceLabel.setText(this.getContext().getString(R.string.performance_mode_low_description));
        break;

      case 1:
        performanceLabel.setText(this.getContext().getString(R.string.performance_mode_medium_description));
        break;

      case 2:
        performanceLabel.setText(this.getContext().getString(R.string.performance_mode_high_description));
        break;
      // No per-app mode: show the global mode
      case -1:
      case -2:
        performanceMode = ControllerSettings.performanceMode.get();
        performanceLabel.setText(this.getContext().getString(R.string.sync_with_global));
        break;
      default:
        performanceLabel.setText(null);
    }
    Drawable icon = getPerformanceIcon(performanceMode);
    if (null != icon) {
      DrawableCompat.setTint(DrawableCompat.wrap(icon), Color.WHITE);
      performanceButton.setImageDrawable(icon);
    }
  }

  @Override
  public void onGpuTemperatureChanged(float temp) {
    // Formats the reading with one decimal place and a degree sign in the default locale, so some
    // locales print a comma as the decimal separator.
    gpuTempView.setText(
        String.format(Locale.getDefault(), "%.1f\u00B0C", temp));
  }

  @Override
  public void onMemoryChanged(long availableMemory, long totalMemory) {
    // Gives the percentage of memory in use, truncated. Multiplying before dividing in long
    // arithmetic keeps precision for large byte counts. Example: 3 GB available out of 8 GB gives
    // (8 - 3) * 100 / 8 = 62.
    int ratio = (int) ((totalMemory - availableMemory) * 100 / totalMemory);
    memoryProgress.setValue(ratio);
  }

  @Override
  public void onCpuUsageChanged(int cpuRatio) {
    cpuProgress.setValue(cpuRatio);
  }

  @Override
  public void onBoardTemperatureChanged(float temp) {
    // At 70 degrees or more, the warning icon is set in the sixth status slot.
    if (temp >= 70.0F) {
      tempWarnIcon.setImageResource(R.drawable.ic_warn_temp);
    }
    // Builds the text from a format resource, filling in the board label and the raw float value.
    String text = getResources().getString(R.string.text_temperature_board_real, getResources()
        .getString(R.string.text_temperature_board), temp);
    tempWarnView.setText(text);
  }

  @Override
  public void onCpuTemperatureChanged(float temp) {
    cpuTempView.setText(String.format(Locale.getDefault(), "%.1f", temp));
  }

  @Override
  public View getLlAppDrawer() {
    // Returns the inner drawer layout, not this container.
    return this.drawerLayout;
  }

  @Override
  public void onBatteryTemperatureChanged(float temp) {
    // This icon switches back to the normal one when the reading falls below 70 degrees.
    temperatureIcon.setImageResource(temp >= 70.0F
        ? R.drawable.ic_warn_temp
        : R.drawable.ic_temperature);
    temperatureView.setText(String.format(Locale.getDefault(), "%.1f\u00B0C", temp));
  }

  /**
   * Slides the drawer out from a dragged offset. Example: with drawerWidth 300 and position 100,
   * translationX goes from 200 to 300.
   */
  @Override
  public void slideOut(float position) {
    drawerAnimator = createTranslationAnimator(drawerLayout, 300L,
        drawerWidth - position, drawerWidth);
    drawerAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        animation.removeListener(this);
        // Restores the standard open animator, so a later dismissAndRun still reverses from
        // drawerWidth to 0.
        drawerAnimator = createTranslationAnimator(drawerLayout, 300L,
            drawerWidth, 0);
        hideDrawer();
      }
    });
    drawerAnimator.start();
  }

  @Override
  public void slideIn(float position, boolean fast, AnimatorListenerAdapter listener) {
    Animator animator = ObjectAnimator.ofFloat(drawerLayout, "translationX",
        drawerWidth - position, 0).setDuration(fast
            ? 200L
            : 300L);
    animator.addListener(listener);
    animator.start();
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    Context context = getContext();
    ContentResolver resolver = context.getContentResolver();
    cpuMonitor.start();
    batteryMonitor.start();
    memoryMonitor.start();
    thermalMonitor.start();

    // Observes the global zen setting and its descendants for all users, then syncs once so the UI
    // is current before the first change arrives.
    resolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.ZEN_MODE), true, zenModeObserver, UserHandle.USER_ALL);
    syncZenMode();
    this.appNameView.setText(AppLabels.getAppLabel(context, ForegroundAppMonitorV4Service.getCurrentPackage()));
    // These initial states are read directly. The receivers and observers registered here keep
    // them current after that.
    this.shortcutToggle.setSelected(ControllerSettings.floatingWindow.get());
    context.registerReceiver(recordReceiver, new IntentFilter("com.retrostation.gameassistant.RECORD_STATUS"));
    this.currentAppReceiver.register(context);
    this.recordButton.setSelected(ScreenRecorder.isRecording());

    this.refreshPerformanceView();
    this.refreshFanModeView();
    // A new SettingsObserver is created on each attach, replacing the one that the last detach
    // unregistered.
    this.settingsObserver = new SettingsObserver(resolver, ControllerSettings.floatingWindow.getUri()) {
      @Override
      public void onChange() {
        shortcutToggle.setSelected(ControllerSettings.floatingWindow.get());
      }
    };
    this.settingsObserver.register();
  }

  @Override
  public void onClick(View view) {
    Context context = this.getContext();

    if (view == this.screenshotButton) {
      this.dismissAndRun(Action.TAKE_SCREENSHOT);
    } else if (view == this.editorLayout) {
      // The editor can only be opened while the floating window setting is on.
      if (ControllerSettings.floatingWindow.get()) {
        this.dismissAndRun(Action.OPEN_EDITOR);
      } else {
        ToastUtils.show(R.string.message_enter_editor_prerequisite);
      }
    } else if (view == this.scanButton) {
      // The scan starts immediately and the drawer closes at the same time, instead of the scan
      // waiting for the animation to end.
      new ScanTask(getContext(), (messageResId, arg) -> showToast(context, messageResId, arg))
          .execute();
      this.dismiss();
    } else if (view == this.gamepadLayout) {
      this.dismissAndRun(Action.GAMEPAD_TEST);
    } else if (view == this.recordButton) {
      this.dismissAndRun(Action.START_VIDEO_RECORD);
    } else if (view == this.adapterLayout) {
      this.dismissAndRun(Action.START_ADAPTER_SCHEME);
    } else if (view == this.shortcutToggle) {
      this.toggleFloatingWindow();
    } else if (view == this.zenModeButton) {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      boolean enable = !this.zenModeButton.isSelected();
      // Turning zen on asks for important-interruptions mode. The toast reads the resulting mode
      // back from the manager rather than assuming the request took effect.
      manager.setZenMode(enable ? Settings.Global.ZEN_MODE_IMPORTANT_INTERRUPTIONS : Settings.Global.ZEN_MODE_OFF, null,
          "AppDrawerView");
      ToastUtils.show(context.getString(R.string.do_not_disturb) + " " + context
          .getString(manager.getZenMode() != Settings.Global.ZEN_MODE_OFF ? R.string.description_switch_on : R.string.description_switch_off));
    } else if (view == this.guideLayout) {
      this.dismissAndRun(Action.GUIDE);
    } else if (view == this.streamButton) {
      this.launchStreamLabs();
      this.dismiss();
    } else if (view == this.toggleButton) {
      SettingsStore.Toggle toggle = SettingsToggles.QUICK_TOGGLE;
      // The toast reads toggle.get() after the set, so it shows the value actually stored.
      boolean enable = !toggle.get();
      toggle.set(enable);
      ToastUtils.show(context.getString(R.string.toggle_hint) + " " + context
          .getString(toggle.get() ? R.string.description_switch_on : R.string.description_switch_off));
    } else if (view == this.hangupButton) {
      this.dismissAndRun(Action.START_HANGUP);
    } else if (view == this.modeButton) {
      GamepadModeSetView popupView = new GamepadModeSetView(context, ForegroundAppMonitorV4Service.getCurrentPackage());
      // Stored so that the next dismissAndRun notifies this popup before the drawer closes.
      this.dismissListener = popupView;
      popupView.show();
    } else if (view == this.fanButton) {
      FanModeSetView popupView = new FanModeSetView(context, ForegroundAppMonitorV4Service.getCurrentPackage());
      // The fan popup's callback refreshes only the fan view, while the performance popup's
      // callback refreshes both views.
      popupView.setFanModeSetViewCallback(() -> refreshFanModeView());
      this.dismissListener = popupView;
      popupView.show();
    } else if (view == this.performanceButton) {
      PerformanceModeSetView popupView = new PerformanceModeSetView(context, ForegroundAppMonitorV4Service.getCurrentPackage());
      popupView.setPerformanceModeSetViewCallback(() -> refreshAll());
      this.dismissListener = popupView;
      popupView.show();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (ControllerSettings.floatingWindow.get()) {
      String packageName = ForegroundAppMonitorV4Service.getCurrentPackage();
      GamepadConfig config = AppSettingsStore.getInstance().findForPackage(packageName);
      if (config == null) {
        GamepadConfigStoreProvider.getConfigStore().applyConfig(new StandardGamepadConfig());
      } else {
        GamepadConfigStoreProvider.getConfigStore().applyConfig(config);
      }
    }
    Context context = this.getContext();
    ContentResolver resolver = context.getContentResolver();
    this.cpuMonitor.stop();
    this.batteryMonitor.stop();
    this.memoryMonitor.stop();
    this.thermalMonitor.stop();

    context.unregisterReceiver(this.recordReceiver);
    this.currentAppReceiver.unregister(context);
    this.settingsObserver.unregister();
    // Exactly one of the two runs: either the brightness controller is released and cleared, or
    // the zen observer is unregistered directly.
    if (this.brightnessController != null) {
      this.brightnessController.release();
      this.brightnessController = null;
    } else {
      resolver.unregisterContentObserver(this.zenModeObserver);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Logs the layout on every draw pass, and the same is done on every measure pass below.
    ViewHelper.logLayout(this);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    ViewHelper.logLayout(this);
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Brightness is applied live, with true as the second argument, only while the bar is pressed.
    // Progress changes made by code are ignored here.
    if (seekBar.isPressed()) {
      this.setBrightness(progress, true);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    // The final value is applied with false once the finger lifts.
    this.setBrightness(seekBar.getProgress(), false);
  }

  /**
   * The monitors report battery level and CPU frequency, but the drawer does not show them.
   */
  @Override
  public void onBatteryLevelChanged(float value) {
  }

  @Override
  public void onCpuFrequencyChanged(float value) {
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A touch inside the rectangle that starts at the drawer's screen origin and takes this view's
    // measured size is consumed. A touch anywhere else closes the drawer and returns false.
    // Example: with the drawer's left edge at 780 and a measured width of 1080, the rectangle
    // spans 780 to 1860, so only touches left of x 780 dismiss.
    int[] location = new int[2];
    drawerLayout.getLocationOnScreen(location);
    Rect rect = new Rect(location[0], location[1],
        location[0] + this.getMeasuredWidth(),
        location[1] + this.getMeasuredHeight());
    if (rect.contains((int) event.getRawX(), (int) event.getRawY())) {
      super.onTouchEvent(event);
      return true;
    }
    this.dismiss();
    return false;
  }

  /**
   * Builds the second pager page: the end game, Streamlabs, do-not-disturb and record buttons,
   * plus GPU and board temperature slots that appear only when the persist.sys.is.display.temp
   * system property is true.
   */
  private class StatusPage extends FrameLayout {
    public StatusPage(Context context) {
      super(context);
      LayoutInflater.from(context).inflate(R.layout.ffv_app_drawer_page, this, true);
      boolean display = SystemProperties.getBoolean("persist.sys.is.display.temp", false);
      hangupButton = this.findViewById(R.id.iv_function_1);
      hangupLabel = this.findViewById(R.id.tv_function_1);
      streamButton = this.findViewById(R.id.iv_function_2);
      streamLabel = this.findViewById(R.id.tv_function_2);
      zenModeButton = this.findViewById(R.id.iv_function_3);
      zenModeLabel = this.findViewById(R.id.tv_function_3);
      recordButton = this.findViewById(R.id.iv_function_4);
      recordLabel = this.findViewById(R.id.tv_function_4);
      ImageView gpuTempImage = this.findViewById(R.id.iv_function_5);
      gpuTempView = this.findViewById(R.id.tv_function_5);
      tempWarnIcon = this.findViewById(R.id.iv_function_6);
      tempWarnView = this.findViewById(R.id.tv_function_6);
      Drawable icon = getContext().getDrawable(R.drawable.ic_hangup);
      DrawableCompat.setTint(DrawableCompat.wrap(icon), Color.WHITE);
      hangupButton.setImageDrawable(icon);
      hangupLabel.setText(R.string.end_game);
      streamButton.setImageResource(R.drawable.ic_streamlabs);
      streamLabel.setText(R.string.streamlabs);
      tempWarnIcon.setImageResource(R.drawable.ic_temperature);
      zenModeButton.setImageResource(R.drawable.ic_vol_mute);
      zenModeLabel.setText(R.string.do_not_disturb);
      icon = getContext().getDrawable(R.drawable.ic_record);
      DrawableCompat.setTint(DrawableCompat.wrap(icon), Color.WHITE);
      recordButton.setImageDrawable(icon);
      recordLabel.setText(R.string.screenrecord);
      gpuTempImage.setImageResource(R.drawable.ios_cpu);
      // GONE, not INVISIBLE, is used so that hidden temperature slots take up no space in the
      // layout.
      int visibility = display ? VISIBLE : GONE;
      tempWarnIcon.setVisibility(visibility);
      tempWarnView.setVisibility(visibility);
      gpuTempImage.setVisibility(visibility);
      gpuTempView.setVisibility(visibility);
      // The temperature slots get no click listener, so they only display readings.
      hangupButton.setOnClickListener(AppDrawerView.this);
      streamButton.setOnClickListener(AppDrawerView.this);
      zenModeButton.setOnClickListener(AppDrawerView.this);
      recordButton.setOnClickListener(AppDrawerView.this);
    }
  }
}
