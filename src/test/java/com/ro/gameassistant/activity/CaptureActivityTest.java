/*
 * Follows a screen recording from CaptureActivity, through the system's capture consent, to
 * VideoRecordService and back. answer plays the consent step: it taps record, returns a result
 * carrying a local binder that implements IMediaProjection, and builds whichever service that
 * result started. The tests then check the foreground notification, the recorder and its virtual
 * display, the progress ring, and the drawer's record button in FloatingViewService. They also
 * check that stopping from the activity, or ending the projection from the system side, tears all
 * of it down.
 */
package com.ro.gameassistant.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ro.gameassistant.Host;
import com.ro.gameassistant.R;
import com.ro.gameassistant.service.FloatingViewService;
import com.ro.gameassistant.service.VideoRecordService;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import capture.CaptureStatus;

import recorder.ScreenRecorder;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    /**
     * One binder per test; answer attaches the projection interface to it on each call.
     */
    private final Binder projection = new Binder();
    /**
     * The callback the app passed to start; calling onStop on it plays the system ending the
     * projection.
     */
    private IMediaProjectionCallback systemSide;
    private boolean projectionStopped;

    /** Taps record and answers the capture request as the system would; returns the service started. */
    private ServiceController<VideoRecordService> answer(CaptureActivity activity, int result) {
        // Attaching the interface under the IMediaProjection descriptor makes a local lookup on
        // this binder return this object, so the app's calls arrive here directly.
        projection.attachInterface(new IMediaProjection.Default() {
            @Override
            public void start(IMediaProjectionCallback callback) {
                systemSide = callback;
            }

            @Override
            public void stop() {
                projectionStopped = true;
            }
        }, IMediaProjection.Stub.DESCRIPTOR);
        activity.findViewById(R.id.capture_record_button).performClick();
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection);
        // Cleared so that the service read below is the one started by this result and nothing
        // older.
        shadowOf(Host.app()).clearStartedServices();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result,
                new Intent().putExtras(extras));
        Intent start = shadowOf(Host.app()).getNextStartedService();
        // Null when the result starts no service, as for a refused capture.
        if (start == null) {
            return null;
        }
        ServiceController<VideoRecordService> service = Robolectric.buildService(VideoRecordService.class, start);
        service.create().startCommand(0, 1);
        Host.idle();
        return service;
    }

    /** Whether the recorder's virtual display is there beside the screen. */
    private static boolean mirrored() {
        // The default display counts as one, so a second display means the recorder's mirror is
        // there.
        return Host.app().getSystemService(DisplayManager.class).getDisplays().length > 1;
    }

    private static View drawerRecordButton(FloatingViewService service) {
        // A swipe ending with these values opens the drawer panel, and the second of idling lets
        // its animation finish.
        service.onSwipeStart();
        service.onSwipeEnd(300, 1, 0, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewGroup pages = Host.panels().get(0).findViewById(R.id.functions_popup_vp);
        // Function 4 on the drawer's second page is the record action.
        return pages.getChildAt(1).findViewById(R.id.iv_function_4);
    }

    @Test
    public void drawerRecordActionRecordsTheScreenUntilStopped() {
        // The capture state is static and may be left over from another test, so it is reset
        // first.
        CaptureStatus.setActive(false);
        Host.standInKeyguard();
        FloatingViewService floating = Host.start(FloatingViewService.class);
        drawerRecordButton(floating).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent opened = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), opened.getComponent().getClassName());
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, opened).setup().get();
        TextView hint = activity.findViewById(R.id.capture_hint);

        ServiceController<VideoRecordService> service = answer(activity, Activity.RESULT_OK);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(ScreenRecorder.isRecording() && mirrored());
        assertEquals(activity.getString(R.string.capture_tap_to_stop), hint.getText().toString());

        // A minute of the ten-minute maximum: a tenth of the ring, in the layout's progress colour.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        Canvas canvas = new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        activity.findViewById(R.id.capture_record_button).draw(canvas);
        // Arc 1 is the progress arc: 60 s of 600 s is a tenth of 360°, a 36° sweep.
        assertEquals(36, shadowOf(canvas).getDrawnArc(1).sweepAngle, 1);
        assertEquals(0xFFFF8A80, shadowOf(canvas).getDrawnArc(1).paint.getColor());

        // The drawer is opened again so its button reflects the running recording.
        View drawerRecord = drawerRecordButton(floating);
        assertTrue(drawerRecord.isSelected());
        activity.findViewById(R.id.capture_record_button).performClick();
        // Robolectric only records the stop, so the service is destroyed by hand next.
        assertEquals(VideoRecordService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        Host.idle();
        // Destroying the service ends the recorder, removes its display and calls the projection's
        // stop.
        assertFalse(ScreenRecorder.isRecording() || mirrored());
        assertTrue(projectionStopped);
        assertFalse(drawerRecord.isSelected());
        assertEquals(activity.getString(R.string.capture_tap_to_record), hint.getText().toString());
    }

    @Test
    public void refusedCaptureStartsNothingAndAnEndedProjectionEndsTheRecordingAndService() throws Exception {
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // A cancelled result starts no service.
        assertNull(answer(activity, Activity.RESULT_CANCELED));
        ServiceController<VideoRecordService> service = answer(activity, Activity.RESULT_OK);
        assertTrue(ScreenRecorder.isRecording());
        // The system ends the projection through the callback the app gave to start.
        systemSide.onStop();
        Host.idle();
        assertFalse(ScreenRecorder.isRecording() || mirrored());
        // In answer, the service called stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // No notification is left once the service is gone.
        assertEquals(0, shadowOf(Host.app().getSystemService(NotificationManager.class)).size());
        assertEquals(activity.getString(R.string.capture_tap_to_record),
                ((TextView) activity.findViewById(R.id.capture_hint)).getText().toString());
    }
}
