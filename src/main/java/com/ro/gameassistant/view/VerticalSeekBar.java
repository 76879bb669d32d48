/*
 * A vertical SeekBar that reuses the horizontal one. Measurement and size changes are passed to
 * the base class with width and height swapped, so it lays out a bar as long as this view is tall.
 * onDraw rotates the canvas to match. Touches are handled here, not by the base class: the y of
 * each event is turned into progress, and start and stop tracking are sent through the stored
 * listener.
 */
package com.ro.gameassistant.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged bottom to top: the horizontal bar is measured and laid out with
 * width and height swapped, then drawn rotated by -90 degrees. The listener gets the usual calls,
 * and the bar is pressed while it is being dragged.
 */
public class VerticalSeekBar extends SeekBar {
    /**
     * Kept so onTouchEvent can send the start and stop tracking calls itself.
     */
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base class measures as if the height were the width. Swapping its result back gives,
        // in a 48 × 300 space, a 300-long bar whose measured size is 48 wide and 300 tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class lays out its track along this view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The rotated bar's start (its left padding) is at the bottom of this view.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * The base class places the thumb by the unswapped width; laying it out again with the
     * swapped size puts it where the rotated track is.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        if (getWidth() > 0) {
            // The old sizes passed are 0; a view not yet laid out (width 0) is skipped, since
            // there is no size to use.
            onSizeChanged(getWidth(), getHeight(), 0, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar does not consume touches, so they reach the views behind it.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setProgressFromY(event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressFromY(event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only an up moves the progress. A cancel just ends the drag, leaving the last
                // moved value.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    setProgressFromY(event.getY());
                }
                setPressed(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            default:
                break;
        }
        // Every event is consumed while enabled, so the moves and up of a drag keep arriving here.
        return true;
    }

    /**
     * The track runs from the bottom, less the left padding (min), to the top, less the right
     * padding (max).
     */
    private void setProgressFromY(float y) {
        float track = getHeight() - getPaddingLeft() - getPaddingRight();
        // With height 300 and padding 20 at each end, the track is 260. y = 280 gives 0 (min), y =
        // 20 gives 1 (max), and y = 150 gives 0.5. A track of zero or less gives 0.
        float fraction = track > 0 ? (getHeight() - getPaddingLeft() - y) / track : 0;
        // Touches in the padding or outside the view clamp to the ends.
        fraction = Math.max(0, Math.min(1, fraction));
        // This calls the overriding setProgress, so the thumb is laid out again for each touch.
        setProgress(getMin() + Math.round(fraction * (getMax() - getMin())));
    }
}
