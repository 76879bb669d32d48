/*
 * The record screen drives VideoRecordService and shows its progress. A tap either stops the
 * service or asks MediaProjectionManager for capture permission. onActivityResult then starts the
 * service in the foreground with the granted result. refresh reads the static ScreenRecorder state
 * to set the ring and hint. While recording, it reposts itself every PROGRESS_INTERVAL_MS, and
 * status broadcasts also refresh the screen at the moment recording starts or stops. Between
 * onStart and onStop, the screen holds CaptureStatus active and the receiver registered.
 */
package com.ro.gameassistant.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import capture.CaptureStatus;
import recorder.ScreenRecorder;

import com.ro.gameassistant.R;
import com.ro.gameassistant.receiver.RecordReceiver;
import com.ro.gameassistant.service.VideoRecordService;
import com.ro.gameassistant.view.VideoRecordButton;

/**
 * The screen-record screen. A tap on the record control asks for screen capture and, once it is
 * granted, starts VideoRecordService; a tap while recording stops it. The control's ring shows
 * how much of the longest recording (ScreenRecorder.MAX_DURATION_MS) has run.
 */
public class CaptureActivity extends Activity {
    /**
     * The request code that onActivityResult matches on to tell the capture permission result
     * apart.
     */
    private static final int REQUEST_CAPTURE = 1;
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can find and cancel the pending progress post.
     */
    private final Runnable progressUpdate = this::refresh;
    /**
     * Either status broadcast just refreshes, so the ring resets as soon as recording ends rather
     * than at the next timer tick.
     */
    private final RecordReceiver recordReceiver = new RecordReceiver() {
        @Override
        public void onRecordStarted() {
            refresh();
        }

        @Override
        public void onRecordStopped() {
            refresh();
        }
    };
    private VideoRecordButton recordButton;
    private TextView hintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        recordButton = findViewById(R.id.capture_record_button);
        hintView = findViewById(R.id.capture_hint);
        recordButton.setOnClickListener(view -> onRecordClicked());
    }

    @Override
    protected void onStart() {
        super.onStart();
        CaptureStatus.setActive(true);
        // Not exported, so only broadcasts from this app reach the receiver.
        registerReceiver(recordReceiver, new IntentFilter(ScreenRecorder.ACTION_RECORD_STATUS),
                RECEIVER_NOT_EXPORTED);
        // A recording that started or ended while the screen was stopped is picked up here.
        refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();
        CaptureStatus.setActive(false);
        unregisterReceiver(recordReceiver);
        // Stops the periodic refresh while the screen is not visible; onStart's refresh restarts
        // it.
        handler.removeCallbacks(progressUpdate);
    }

    private void onRecordClicked() {
        if (ScreenRecorder.isRecording()) {
            // Its onDestroy releases the recorder, which broadcasts the stop.
            stopService(new Intent(this, VideoRecordService.class));
        } else {
            MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
            // A denied request returns a result other than RESULT_OK, and onActivityResult then
            // starts nothing.
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            // The permission's result code and data intent travel to the service as the
            // "resultCode" and "data" extras.
            startForegroundService(new Intent(this, VideoRecordService.class)
                    .putExtra("resultCode", resultCode)
                    .putExtra("data", data));
        }
    }

    /** Shows the recording state; while recording, again every PROGRESS_INTERVAL_MS. */
    private void refresh() {
        // Removing first means a refresh from the receiver and one from the timer never leave two
        // updates pending.
        handler.removeCallbacks(progressUpdate);
        boolean recording = ScreenRecorder.isRecording();
        // The percentage is elapsed over maximum: with a 60000 ms maximum, 30000 ms gives 50. It
        // is capped at 100, and 0 is used when not recording.
        recordButton.setPercentage(recording
                ? Math.min(100f, ScreenRecorder.getRecordingDurationMs() * 100f / ScreenRecorder.MAX_DURATION_MS)
                : 0);
        hintView.setText(recording ? R.string.capture_tap_to_stop : R.string.capture_tap_to_record);
        if (recording) {
            handler.postDelayed(progressUpdate, PROGRESS_INTERVAL_MS);
        }
    }
}
