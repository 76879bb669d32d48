/*
 * Shows one fan setting as a row, inflated from fan_mode_item_view, with a tinted fan icon, a
 * selection mark, a label and a slider whose range comes from FanSpeedUtils. Every slider progress
 * change is passed to a FanSpeedListener together with the AppSettingsStore instance. The setters
 * let the owning view pick the icon, text, mark and slider state for each row.
 */
package com.ro.gameassistant.view;

import data.AppSettingsStore;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ro.gameassistant.R;

import androidx.core.graphics.drawable.DrawableCompat;
import fan.FanSpeedUtils;

public class FanModeSetItemView extends FrameLayout {
    private ImageView fanIcon;
    private ImageView fanSelectIcon;
    private TextView fanText;
    private SeekBar rulerSlider;

    /**
     * Optional; while it is null, slider changes are not forwarded.
     */
    private FanSpeedListener fanListener;


    public FanModeSetItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FanModeSetItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.fan_mode_item_view, this);
        fanIcon = findViewById(R.id.fan_icon);
        fanSelectIcon = findViewById(R.id.fan_select);
        fanText = findViewById(R.id.fan_text);
        rulerSlider = findViewById(R.id.fan_ruler_v);
        rulerSlider.setMax(FanSpeedUtils.getMax());
        rulerSlider.setMin(FanSpeedUtils.getMin());
        // The slider starts at the lowest fan speed until setRulerSliderProgress sets a stored
        // value.
        rulerSlider.setProgress(FanSpeedUtils.getMin());
        // Taken once when the row is built and handed to the listener on each change.
        AppSettingsStore settings = AppSettingsStore.getInstance();

        rulerSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so calls to setRulerSliderProgress reach the listener
                // just as user drags do.
                if (fanListener != null) {
                    fanListener.onSpeedChanged(settings, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public void setFanIconRes(@DrawableRes int resId) {
        Drawable iconDrawable = getContext().getDrawable(resId);
        iconDrawable = DrawableCompat.wrap(iconDrawable);
        // Tints the icon with controller_color so it matches the other controller icons.
        DrawableCompat.setTint(iconDrawable, getContext().getColor(R.color.controller_color));
        fanIcon.setImageDrawable(iconDrawable);
    }

    public void setFanSelectIconVisibility(boolean visibility) {
        // INVISIBLE rather than GONE keeps the mark's space, so the row layout does not shift when
        // the selection changes.
        fanSelectIcon.setVisibility(visibility ? VISIBLE : INVISIBLE);
    }

    public void setFanText(String text) {
        fanText.setText(text);
    }

    public void setRulerSliderVisibility(boolean visibility) {
        // As with the selection mark, the slider keeps its space while hidden.
        rulerSlider.setVisibility(visibility ? VISIBLE : INVISIBLE);
    }

    public void setRulerSliderProgress(int progress) {
        rulerSlider.setProgress(progress);
    }


    public void setFanModeSetItemViewListener(FanSpeedListener listener) {
        fanListener = listener;
    }

    /**
     * The listener receives the settings store and the new slider progress.
     */
    interface FanSpeedListener{
        void onSpeedChanged(AppSettingsStore settingsStore, int speed);
    }

}
