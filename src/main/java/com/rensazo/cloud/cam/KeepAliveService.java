/*
 * Keeps the app running while it is in the background by running as a started service in the
 * foreground with an ongoing notification. onCreate fills the notification builder and posts the
 * notification. onStartCommand makes the service foreground with that builder's output, and
 * onDestroy cancels the notification. Tapping the notification or its open action sends
 * MAXIMIZE_ACTION to MainActivity, while the close action or clearing the notification sends
 * CLOSE_ACTION with the notification id.
 */
package com.rensazo.cloud.cam;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class KeepAliveService extends Service {
    /**
     * Set as the action on the intents the notification sends to MainActivity.
     */
    public static final String MAXIMIZE_ACTION = "maximize";
    public static final String CLOSE_ACTION = "close";

    /**
     * One id posts, promotes and cancels the notification and rides on the close intent, so the
     * calls must share it.
     */
    private static final int MOBILECAM_NOTIFICATION_ID = 111413;

    @Nullable
    private NotificationManager mNotificationManager = null;
    /**
     * Filled in setupNotifications during onCreate, which runs before onStartCommand builds from
     * it.
     */
    private final NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this);

    public KeepAliveService() {
        Log.d(getClass().getSimpleName(), "ctor");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setupNotifications();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(getClass().getSimpleName(), "Keepalive service started");
        // In the foreground, with its notification, the system leaves the service running while
        // the app is in the background.
        startForeground(MOBILECAM_NOTIFICATION_ID, mNotificationBuilder.build());
        // If the system kills the process, the service is not recreated until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mNotificationManager != null) {
            mNotificationManager.cancel(MOBILECAM_NOTIFICATION_ID);
        }

        stopSelf();
        Log.d(getClass().getSimpleName(), "Keepalive service destroyed");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(getClass().getSimpleName(), "Keepalive task removed");
        // Swiping the app's task away stops the service, which leads to onDestroy and the
        // notification's removal.
        stopSelf();
    }

    private void setupNotifications() {
        Log.d(getClass().getSimpleName(), "setupNotifications");

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        }

        // Both PendingIntents use request code 0 but have different actions, so the system keeps
        // them apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).setAction(MAXIMIZE_ACTION),
                0
        );

        Intent closeIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).setAction(CLOSE_ACTION);
        closeIntent.putExtra("NotificationId", MOBILECAM_NOTIFICATION_ID);
        PendingIntent pendingCloseIntent = PendingIntent.getActivity(this, 0, closeIntent, 0);

        mNotificationBuilder
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_recsignal)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.keepalive_service_hint))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .addAction(android.R.drawable.ic_media_play, getString(R.string.service_open), pendingIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.service_close), pendingCloseIntent)
                .setOngoing(true)
                .setDeleteIntent(pendingCloseIntent);

        // Shows the notification from creation on; startForeground later posts it again under the
        // same id.
        if (mNotificationManager != null) {
            mNotificationManager.notify(MOBILECAM_NOTIFICATION_ID, mNotificationBuilder.build());
        }
    }
}
