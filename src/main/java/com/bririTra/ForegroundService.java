package com.bririTra;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the meeting alive in the background with an ongoing notification on the channel that
 * NotificationHelper creates. DyteHelperModule starts and stops it by class.
 */
public class ForegroundService extends Service {
    /**
     * Must not be 0, because startForeground rejects a zero id.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String TITLE = "Meeting in progress";
    private static final String TEXT = "Tap to return to the meeting";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Posts on CHANNEL_ID, so the channel must already exist; the tests create it through
        // createNotificationChannel first.
        final Notification notification = new Notification.Builder(this, NotificationHelper.CHANNEL_ID)
                .setContentTitle(TITLE)
                .setContentText(TEXT)
                .setSmallIcon(getApplicationInfo().icon)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // Not recreated after the process is killed unless a start request is pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
