/*
 * Checks what two custom views actually paint by drawing each onto a canvas that records drawArc,
 * drawRoundRect and drawText calls as short strings. The record button comes from a fully set-up
 * CaptureActivity so its layout attributes apply. The fan item is measured and laid out 400 pixels
 * wide before its seek bar is drawn, so the percentage label has room to draw.
 */
package com.ro.gameassistant.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.SeekBar;

import com.ro.gameassistant.R;
import com.ro.gameassistant.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProgressViewsTest {
    /**
     * Draw calls in the order made; cleared between the two views.
     */
    private final List<String> drawn = new ArrayList<>();

    @Test
    public void recordButtonDrawsItsLayoutColoursAndSeekBarItsPercentage() {
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class).setup();
        Activity activity = capture.get();
        VideoRecordButton button = activity.findViewById(R.id.capture_record_button);
        // 50 percent gives a 180 degree sweep out of the full 360 degree ring.
        button.setPercentage(50);
        draw(button);
        // Idle disc, progress ring half way round from 12 o'clock, inner square: colours from activity_capture.
        assertEquals(Arrays.asList("arc ffffffff -90 360", "arc ffff8a80 -90 180", "square ffe53935"), drawn);

        drawn.clear();
        FanModeSetItemView item = new FanModeSetItemView(activity, null);
        item.setRulerSliderVisibility(true);
        item.setRulerSliderProgress(35);
        // Measured at exactly 400 wide with unbounded height, then laid out at its own measured
        // height.
        item.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        item.layout(0, 0, 400, item.getMeasuredHeight());
        SeekBar seekBar = item.findViewById(R.id.fan_ruler_v);
        draw(seekBar);
        assertEquals(Arrays.asList("text 35%"), drawn);
        capture.pause().stop().destroy(); // CaptureStatus is static
    }

    private void draw(View view) {
        // Any other canvas call is not recorded, so only these three kinds of entry can appear.
        view.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                // Colours are logged as unpadded hex ARGB and angles are truncated to whole
                // degrees, so a start of -90 and a sweep of 180 become "-90 180".
                drawn.add(String.format("arc %x %d %d", paint.getColor(), (int) start, (int) sweep));
            }

            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                drawn.add(String.format("square %x", paint.getColor()));
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add("text " + text);
            }
        });
    }
}
