/*
 * Draws a round record button in three layers on each draw: a full circle in the idle colour, a
 * progress ring that starts at twelve o'clock and sweeps clockwise, and an inner rounded square in
 * the fill colour. The three colours come from XML attributes. setPercentage turns a percentage
 * into degrees and redraws.
 */
package com.ro.gameassistant.view;

import com.ro.gameassistant.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class VideoRecordButton extends View {

    /**
     * Degrees of the progress ring, from 0 to 360 for percentages from 0 to 100.
     */
    private int sweepAngle = 0;
    private int strokeWidth = 0;
    private int progressColor = 0xffff0000;
    private int fillColor = 0xffff0000;
    private int idleColor = 0xffffffff;
    private final Context context;
    /**
     * Each prepare method replaces this paint, so each shape is drawn with the paint prepared just
     * before it.
     */
    private Paint paint;

    public VideoRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs);
    }

    private void prepareOuterFillPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setColor(idleColor);
    }

    private void prepareInnerFillPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setColor(fillColor);
    }

    private void prepareStrokePaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(progressColor);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.VideoRecordButton);
        // The fallbacks equal the field defaults.
        progressColor = array.getColor(R.styleable.VideoRecordButton_progress_bar_background, 0xffff0000);
        fillColor = array.getColor(R.styleable.VideoRecordButton_pause_key_background, 0xffff0000);
        idleColor = array.getColor(R.styleable.VideoRecordButton_myBackground, 0xffffffff);
        array.recycle();
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(); // Get view width
        int h = getHeight();// Get view height

        prepareOuterFillPaint();
        RectF outerRect = new RectF(0, 0, w, h); // Define rectangle
        // A 360-degree sweep without the centre still fills the whole oval, because the paint is
        // in FILL style.
        canvas.drawArc(outerRect, -90, 360, false, paint);

        // Set again on every draw, so the ring is always 15 px wide.
        strokeWidth = 15;
        prepareStrokePaint();
        // The ring is inset by half its width (7 px after integer division) so the stroke stays
        // inside the view; a 150x150 view gives a ring box from 7 to 143.
        RectF ringRect = new RectF(strokeWidth / 2, strokeWidth / 2, w - (strokeWidth / 2), h - (strokeWidth / 2)); // Define rectangle
        canvas.drawArc(ringRect, -90, sweepAngle, false, paint);

        // The square is inset by a third of the height on every side, including the horizontal
        // sides; a 150x150 view gives 50 to 100 on both axes.
        RectF squareRect = new RectF(h / 3, h / 3, w - (h / 3), h - (h / 3)); // Define rectangle
        prepareInnerFillPaint();
        canvas.drawRoundRect(squareRect, 10, 10, paint);

    }

    /**
     * Percentage value to show progress of video recording time
     * ex : 0 to 100
     */
    public void setPercentage(float percentage) {
        // 50 gives 180 degrees and 100 gives a full 360; the int cast drops any fraction of a
        // degree.
        sweepAngle = (int) (percentage * 3.6);
        invalidate();
    }

}
