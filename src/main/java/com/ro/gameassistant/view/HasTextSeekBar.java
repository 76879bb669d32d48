/*
 * Draws the current progress as a whole-number percentage in the centre of the seek bar, on top of
 * the normal bar drawing.
 */
package com.ro.gameassistant.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.ro.gameassistant.R;

public class HasTextSeekBar extends SeekBar {
    private Paint textPaint;

    public HasTextSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint=new Paint();
        textPaint.setColor(getContext().getColor(R.color.controller_tint_color));
        textPaint.setTextSize(40);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
        // Centres the text vertically; top is negative, so with a height of 100, top -38 and
        // bottom 10 the baseline is (100 - 10 + 38) / 2 = 64.
        int baseline = (getHeight() - fontMetricsInt.bottom - fontMetricsInt.top) / 2;
        int progress = getProgress();
        int max = getMax();
        // Integer division truncates, so 37 of 50 shows 74% and 1 of 3 shows 33%.
        int percent = progress*100 / max;
        canvas.drawText(percent+"%",getWidth()/2,baseline, textPaint);
    }
}
