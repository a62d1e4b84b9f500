/*
 * Opens SplashActivity from a background intent, then passes that intent to
 * AutostartReceiver.completeWakefulIntent to signal that the work is done.
 */
package com.rensazo.cloud.cam.background;

import android.app.IntentService;
import android.content.Intent;

import com.rensazo.cloud.cam.SplashActivity;

public class VideoWorkerStarterService extends IntentService {

    public VideoWorkerStarterService() {
        super("VideoWorkerStarterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent i = new Intent(this, SplashActivity.class);
        // Needed because the activity is started from a service context rather than from an
        // activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        AutostartReceiver.completeWakefulIntent(intent);
    }
}
