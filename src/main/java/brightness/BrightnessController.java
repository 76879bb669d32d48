/*
 * Bridges a gamma-space slider of 0..65535 and the linear 0..255 SCREEN_BRIGHTNESS setting,
 * through BrightnessUtils in both directions. The constructor registers a content observer on that
 * setting. From then on, every change, including this class's own writes in apply, is converted to
 * the slider scale and passed to the consumer on the main thread. release must be called to
 * unregister the observer.
 */
package brightness;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.android.internal.display.BrightnessUtils;

import java.util.function.IntConsumer;

/**
 * Screen brightness on the 0..65535 slider scale of supported devices. The slider is in gamma
 * space, as the system brightness slider is; it maps to the linear Settings.System
 * SCREEN_BRIGHTNESS 0..255. Changes of the setting, from anywhere, are reported to the consumer
 * on the slider scale until release().
 */
public class BrightnessController {
    private static final int SLIDER_MAX = 65535;
    private static final int SETTING_MAX = 255;

    private final ContentResolver resolver;
    private final IntConsumer listener;
    /**
     * Bound to the main looper, so the consumer is always called on the main thread whatever
     * thread wrote the setting.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            listener.accept(getBrightness());
        }
    };

    public BrightnessController(Context context, IntConsumer listener) {
        this.resolver = context.getContentResolver();
        this.listener = listener;
        // notifyForDescendants is false, so only SCREEN_BRIGHTNESS itself triggers the observer;
        // registering here means every instance needs a matching release.
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
                false, observer);
    }

    /** The current brightness on the slider scale. */
    public int getBrightness() {
        // A missing setting reads as SETTING_MAX, so the slider then reports its full gamma value.
        int setting = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, SETTING_MAX);
        // Out-of-range values are clamped before normalising, so 300 reads as 255 → 1.0 and 128
        // gives 128/255 ≈ 0.502.
        float linear = Math.max(0, Math.min(SETTING_MAX, setting)) / (float) SETTING_MAX;
        return Math.round(BrightnessUtils.convertLinearToGamma(linear) * SLIDER_MAX);
    }

    /**
     * Writes the brightness mode (automatic when autoBrightness) and the value, given on the
     * slider scale.
     */
    public void apply(boolean autoBrightness, int value) {
        // The mode is written before the value, and the value is written even when automatic mode
        // is chosen.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                autoBrightness ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                        : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // The slider value is clamped to 0..65535, so -5 becomes 0.0 and 70000 becomes 1.0 before
        // the gamma-to-linear conversion. Rounding to 256 steps means a value written here can
        // read back as a slightly different slider value.
        float gamma = Math.max(0, Math.min(SLIDER_MAX, value)) / (float) SLIDER_MAX;
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS,
                Math.round(BrightnessUtils.convertGammaToLinear(gamma) * SETTING_MAX));
    }

    /** Stops reporting setting changes. */
    public void release() {
        resolver.unregisterContentObserver(observer);
    }
}
