/*
 * Started service that runs screen recording in the foreground. Each start command posts the
 * foreground notification, then builds a MediaProjection from the resultCode and data extras and
 * hands it to the ScreenRecorder created in onCreate. shutdown stops the service, and onDestroy
 * releases the recorder.
 */
package com.ro.gameassistant.service;

import recorder.ScreenRecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.view.WindowManager;

import com.ro.gameassistant.R;

import java.util.Objects;

public class VideoRecordService extends Service {

    private WindowManager windowManager;
    private MediaProjectionManager projectionManager;
    private ScreenRecorder recorder;

    private void startForegroundNotification() {
        // The channel id is this number as a string, so every call reuses the same channel and
        // notification.
        int notificationId = 123456;
        String channelId = String.valueOf(notificationId);
        String channelName = getBaseContext().getString(R.string.record_notification_title);

        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("VideoRecordService");

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists does not add a second one; it only updates the
        // existing channel.
        notificationManager.createNotificationChannel(channel);

        Notification.Builder builder = new Notification.Builder(this, channelId)
                .setContentTitle(getBaseContext().getString(R.string.record_notification_title))
                .setContentText(getBaseContext().getString(R.string.record_notification_text))
                .setSmallIcon(R.drawable.ic_record_notification);
        // Promotes the service with the same id each time, so repeated starts replace one
        // notification rather than adding more.
        startForeground(notificationId, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager)
                Objects.requireNonNull(getSystemService(Context.WINDOW_SERVICE));
        projectionManager = (MediaProjectionManager)
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        recorder = new ScreenRecorder(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the field after release means a repeated call does nothing.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();
        // A null intent, as on a restart by the system, only posts the notification; a missing
        // resultCode reads as 0.
        if (intent != null) {
            int resultCode = intent.getIntExtra("resultCode", 0);
            Intent data = intent.getParcelableExtra("data");
            final MediaProjection projection = projectionManager.getMediaProjection(resultCode, data);
            startRecording(windowManager, projection);
        }
        // The start mode comes from the base Service implementation.
        return super.onStartCommand(intent, flags, startId);
    }

    public void startRecording(WindowManager windowManager, MediaProjection mediaProjection) {
        recorder.start(windowManager, mediaProjection);
    }

    public void shutdown() {
        // stopSelf leads to onDestroy, which releases the recorder.
        stopSelf();
    }
}
