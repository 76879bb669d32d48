/*
 * Turns ScreenRecorder's status broadcast into onRecordStarted or onRecordStopped, chosen by its
 * recording extra.
 */
package com.ro.gameassistant.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import recorder.ScreenRecorder;

/** Receives ScreenRecorder's RECORD_STATUS broadcast as start and stop calls. */
public abstract class RecordReceiver extends BroadcastReceiver {
    public abstract void onRecordStarted();

    public abstract void onRecordStopped();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A receiver registered for more actions ignores all but the status one.
        if (!ScreenRecorder.ACTION_RECORD_STATUS.equals(intent.getAction())) {
            return;
        }
        // A broadcast without the extra counts as stopped.
        if (intent.getBooleanExtra(ScreenRecorder.EXTRA_RECORDING, false)) {
            onRecordStarted();
        } else {
            onRecordStopped();
        }
    }
}
