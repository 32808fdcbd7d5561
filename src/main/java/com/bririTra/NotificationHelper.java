/*
 * Keeps one process-wide helper, built lazily under a lock from the first context passed in. The
 * helper registers the low-importance channel that ForegroundService posts on and reports the
 * outcome to a JavaScript promise.
 */
package com.bririTra;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.facebook.react.bridge.Promise;

/**
 * Process-wide holder of the notification channel that ForegroundService posts on.
 */
public class NotificationHelper {
    public static final String CHANNEL_ID = "dytesdk:foreground";
    private static final String CHANNEL_NAME = "Ongoing meeting";

    private static NotificationHelper instance;
    private final Context context;

    private NotificationHelper(Context context) {
        // Holding the application context keeps the long-lived singleton from keeping an activity
        // alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized NotificationHelper getInstance(Context context) {
        // Later calls ignore their context argument and return the first instance.
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    public void createNotificationChannel(final Promise promise) {
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            promise.reject("ERROR_NOTIFICATION_CHANNEL", "DyteForegroundService: Notification channel is not created");
            return;
        }
        // Android allows an existing channel ID to be registered again, so repeated calls resolve
        // again without error.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW));
        promise.resolve(null);
    }
}
