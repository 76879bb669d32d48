/*
 * Drives ParticleView's explosion frame by frame while the Choreographer is paused. A 120x60
 * two-colour bitmap is exploded at a point, and the view is drawn onto a canvas that records each
 * drawCircle instead of painting. The recorded colours, radii and centre sums show how the bitmap
 * was cut into particles and when the animation stops.
 */
package app.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class ParticleViewTest {
    private ParticleView view;
    private Bitmap bitmap;
    /**
     * The paint colour of each circle drawn, in draw order.
     */
    private final List<Integer> colors = new ArrayList<>();
    /**
     * A set, so a single entry means every particle had the same radius.
     */
    private final HashSet<Float> radii = new HashSet<>();
    /**
     * Running sums of circle centres; divided by the circle count they give the mean particle
     * position.
     */
    private float sumX;
    private float sumY;

    @Before
    public void showView() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        view = new ParticleView(activity);
        activity.setContentView(view);
        // Runs the pending attach and layout work before frames are paused.
        shadowOf(Looper.getMainLooper()).idle();
        // Frames then come only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        // 120x60: red left half, blue right half.
        int[] pixels = new int[120 * 60];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = i % 120 < 60 ? Color.RED : Color.BLUE;
        }
        // Pixel i takes its colour from its column, i % 120: columns 0-59 are red and 60-119 are
        // blue.
        bitmap = Bitmap.createBitmap(pixels, 120, 60, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void bitmapBurstsIntoParticlesDrawnUntilTheAnimationEnds() {
        view.explode(bitmap, new PointF(100, 100));
        // explode recycles the bitmap before returning, so the particles must already hold its
        // colours.
        assertTrue(bitmap.isRecycled());
        run(20); // the first frame starts the animation
        run(250);
        drawFrame();
        // A sixth of the short side per cell: 6 rows by 12 columns, each the colour of its cell.
        assertEquals(72, colors.size());
        // The red half is 6 columns of 10 px by 6 rows, giving 36 cells; the blue half is the
        // same.
        assertEquals(36, Collections.frequency(colors, Color.RED));
        assertEquals(36, Collections.frequency(colors, Color.BLUE));
        assertEquals(1, radii.size());
        float radius = radii.iterator().next();
        assertTrue(radius > 0 && radius < 10);
        // Cells start at 40..150 x 70..120 around (100, 100), each scattered by a few pixels.
        assertEquals(95, sumX / 72, 3);
        assertEquals(95, sumY / 72, 3);
        // With 570 ms gone since the first frame, the animation has ended, so the next draw
        // records nothing.
        run(300);
        // Only the colours are cleared; the radii and sums are not checked again.
        colors.clear();
        drawFrame();
        assertEquals(0, colors.size());
    }

    @Test
    public void aHiddenViewEndsTheAnimation() {
        view.explode(bitmap, new PointF(100, 100));
        // Hiding the view before any frame runs must end the animation, so nothing is drawn.
        view.setVisibility(View.INVISIBLE);
        run(50);
        drawFrame();
        assertEquals(0, colors.size());
    }

    private void run(long ms) {
        // Advances the main looper clock; with the Choreographer paused, frames due in that span
        // run only now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void drawFrame() {
        // An anonymous Canvas subclass captures the arguments of every drawCircle call.
        view.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                colors.add(paint.getColor());
                radii.add(radius);
                sumX += cx;
                sumY += cy;
            }
        });
    }
}
