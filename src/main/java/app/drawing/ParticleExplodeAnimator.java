/*
 * Runs a 500 ms animation from 0 to 1 that breaks a bitmap into a grid of colored circles centered
 * on a point, which drift randomly and shrink to nothing. The constructor samples the bitmap into
 * particles and then recycles it, so the bitmap is unusable afterwards. The ParticleView is held
 * weakly and invalidated on each update, and draw(Canvas) paints every particle at the current
 * value. Once the view is gone or hidden the animation cancels itself; cancel also ends it, so a
 * view still reachable gets onExplodeFinished.
 */
package app.drawing;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * 粒子动画
 */
public class ParticleExplodeAnimator extends ValueAnimator {

    private Particle[][] particles;
    /**
     * Weak so a running animation does not keep a detached view alive.
     */
    private WeakReference<ParticleView> viewRef;

    public ParticleExplodeAnimator(Bitmap bitmap, PointF center, ParticleView particleView) {
        viewRef = new WeakReference<>(particleView);
        setFloatValues(0, 1);
        setDuration(500);
        particles = createParticles(bitmap,center);
        addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ParticleView view = viewRef.get();
                // Stops as soon as the view is collected or not shown, rather than drawing frames
                // nobody sees.
                if (view != null && view.isShown()) {
                    view.invalidate();
                }else {
                    cancel();
                }
            }
        });
        addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ParticleView view = viewRef.get();
                if (view != null) {
                    view.onExplodeFinished();
                }
            }
        });
    }

    /**
     * 生成粒子集合（二维数组）
     * @return 粒子集合（二维数组）
     */
    private Particle[][] createParticles(Bitmap bitmap, PointF center) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float x = center.x;
        float y = center.y;
        float min = Math.min(width, height);
        // Cells are a sixth of the shorter side: a 120x60 bitmap gives size 10, so 6 rows by 12
        // columns.
        float size = min / 6;
        // Offsets place the bitmap's middle on center.
        float offsetX = x - bitmap.getWidth() / 2.0F;
        float offsetY = y - bitmap.getHeight() / 2.0F;
        Particle[][] particles = new Particle[(int) (height / size)][(int) (width / size)];
        for (int row = 0; row < particles.length; row++) {
            for (int col = 0; col < particles[row].length; col++) {
                Particle particle = new Particle();
                float posX = col * size;
                float posY = row * size;
                // Each particle takes the color of its cell's top-left pixel.
                particle.color = bitmap.getPixel((int) posX, (int) posY);
                particle.x = posX + offsetX;
                particle.y = posY + offsetY;
                particle.size = size;
                // The larger bitmap side bounds the random drift in Particle.draw.
                particle.maxRange = Math.max(width, height);
                particles[row][col] = particle;
            }
        }
        //回收图片
        bitmap.recycle();
        return particles;
    }

    public void draw(Canvas canvas){
        for (int row = 0; row < particles.length; row++) {
            for (int col = 0; col < particles[row].length; col++) {
                Particle particle = particles[row][col];
                particle.draw((float) getAnimatedValue(),canvas);
            }
        }
    }

    /**
     * 粒子
     */
    private class Particle {

        int color;
        float x;
        float y;
        float size;
        int maxRange;
        Paint paint;
        Random random;

        public Particle() {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            random = new Random();
        }

        public void draw(float animatedValue,Canvas canvas) {
            paint.setColor(color);
            // Drift adds up across frames because x and y are changed in place; with maxRange 120
            // each step moves less than 0.1 * 119 * 0.5, about 6 pixels.
            x+= random.nextInt(maxRange) * 0.1f * (random.nextFloat() - 0.5f);
            y+= random.nextInt(maxRange) * 0.1f * (random.nextFloat() - 0.5f);
            // The radius falls linearly from size at value 0 to zero at value 1.
            canvas.drawCircle(x,y,size - (size * animatedValue),paint);
        }

    }

}
