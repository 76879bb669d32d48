/*
 * Shows one particle explosion at a time: explode replaces any running animator, onDraw lets the
 * current animator paint the particles, and onExplodeFinished drops it and redraws the view empty.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;

/**
 * Draws a running ParticleExplodeAnimator; the animator invalidates this view on each frame.
 */
public class ParticleView extends View {
    private ParticleExplodeAnimator animator;

    public ParticleView(Context context) {
        super(context);
    }

    /**
     * Bursts the bitmap into particles centred on the point. The bitmap is recycled.
     */
    public void explode(Bitmap bitmap, PointF center) {
        // The old animator is cancelled before the new one is assigned. If its finish callback
        // runs during cancel, it nulls only the old reference, not the new animator.
        if (animator != null) {
            animator.cancel();
        }
        animator = new ParticleExplodeAnimator(bitmap, center, this);
        animator.start();
    }

    /**
     * Called by the animator when it ends or is cancelled; the particles are cleared.
     */
    public void onExplodeFinished() {
        animator = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Between explosions the field is null and nothing beyond the base view is drawn.
        if (animator != null) {
            animator.draw(canvas);
        }
    }
}
