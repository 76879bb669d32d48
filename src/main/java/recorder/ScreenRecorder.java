/*
 * Drives one screen recording per recorder. start ends any earlier session, sizes an H.264
 * MediaRecorder to the display, mirrors the display into the recorder's surface through a virtual
 * display, and then publishes the running state. release frees the recorder, display and
 * projection in that order and is the single exit path, used by start's failure branch, by
 * callers, and by stopByItself. The flag and start time are static, so status queries need no
 * instance.
 */
package recorder;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ro.gameassistant.service.VideoRecordService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the screen, without sound, through a MediaProjection into an MP4 in the app's external
 * Movies dir. Start and stop are broadcast as ACTION_RECORD_STATUS with EXTRA_RECORDING. A
 * recording ends by itself after MAX_DURATION_MS or when the projection stops; the
 * VideoRecordService that runs it then shuts down.
 */
public class ScreenRecorder {
    public static final String ACTION_RECORD_STATUS = "com.retrostation.gameassistant.RECORD_STATUS";
    public static final String EXTRA_RECORDING = "recording";
    public static final int MAX_DURATION_MS = 10 * 60 * 1000;

    /**
     * Shared by every instance and read from any thread, hence volatile; it is set only after
     * mediaRecorder.start succeeds.
     */
    private static volatile boolean recording;
    private static volatile long startedAt;

    private final Context context;
    /**
     * The recorder-info and projection callbacks are posted through this main-looper handler, so
     * stopByItself runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private MediaProjection projection;
    private File file;

    public ScreenRecorder(Context context) {
        this.context = context;
    }

    public static boolean isRecording() {
        return recording;
    }

    /** How long the current recording has run, 0 when none runs. */
    public static long getRecordingDurationMs() {
        // elapsedRealtime keeps counting while the device sleeps, so the duration includes that
        // time.
        return recording ? SystemClock.elapsedRealtime() - startedAt : 0;
    }

    /**
     * Starts recording the default display, ending any recording this recorder runs. A null
     * projection (capture not granted) starts nothing.
     */
    public void start(WindowManager windowManager, MediaProjection mediaProjection) {
        // This runs even when the new projection is null, so a denied capture still ends a
        // previous recording.
        release();
        if (mediaProjection == null) {
            return;
        }
        projection = mediaProjection;
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        // Encoders want even sizes.
        int width = metrics.widthPixels & ~1;
        int height = metrics.heightPixels & ~1;
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        file = new File(dir, "record_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date()) + ".mp4");
        mediaRecorder = new MediaRecorder(context);
        try {
            if (dir != null) {
                dir.mkdirs();
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoSize(width, height);
            mediaRecorder.setVideoFrameRate(30);
            // About six bits per pixel per second: 1920×1080 gives 12,441,600 bit/s.
            mediaRecorder.setVideoEncodingBitRate(6 * width * height);
            mediaRecorder.setMaxDuration(MAX_DURATION_MS);
            mediaRecorder.setOutputFile(file);
            // The stop is posted to the main handler rather than run inside the recorder's own
            // callback.
            mediaRecorder.setOnInfoListener((recorder, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    handler.post(this::stopByItself);
                }
            });
            mediaRecorder.prepare();
            // The platform wants a callback registered before the virtual display is created.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    handler.post(ScreenRecorder.this::stopByItself);
                }
            }, handler);
            virtualDisplay = projection.createVirtualDisplay("ScreenRecorder", width, height,
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mediaRecorder.getSurface(), null, null);
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            release();
            return;
        }
        // Reached only after mediaRecorder.start returned, so the flag and broadcast never
        // announce a recording that did not begin.
        startedAt = SystemClock.elapsedRealtime();
        recording = true;
        sendStatus(true);
    }

    /** Stops and saves the recording, if any, and frees everything; may be called again. */
    public void release() {
        if (mediaRecorder != null) {
            // The field is cleared before stopping, so a second release call finds nothing to
            // stop.
            MediaRecorder recorder = mediaRecorder;
            mediaRecorder = null;
            try {
                // stop is called only on a recorder that was started; on a recorder that is only
                // prepared it would be an illegal state.
                if (recording) {
                    recorder.stop();
                }
            } catch (RuntimeException e) {
                // Nothing was recorded: the file holds no playable video.
                file.delete();
            }
            recorder.release();
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (projection != null) {
            // The field is cleared before stop(), so when a stopByItself posted from the onStop
            // callback runs, release finds nothing left to free.
            MediaProjection stopping = projection;
            projection = null;
            stopping.stop();
        }
        // The end is broadcast only if a start was announced, so repeated or failed releases send
        // nothing.
        if (recording) {
            recording = false;
            sendStatus(false);
        }
    }

    /**
     * Ends the session from within: it frees everything, then shuts the service down when this
     * recorder was built with that service as its context.
     */
    private void stopByItself() {
        release();
        if (context instanceof VideoRecordService) {
            ((VideoRecordService) context).shutdown();
        }
    }

    private void sendStatus(boolean started) {
        // setPackage limits delivery to receivers inside this app.
        context.sendBroadcast(new Intent(ACTION_RECORD_STATUS)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_RECORDING, started));
    }
}
