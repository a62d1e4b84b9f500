package com.rensazo.cloud.cam.background;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.rensazo.cloud.cam.utils.Preferences;

/**
 * Starts the camera after the phone booted, when start on boot is set. The wake lock it takes is
 * released by VideoWorkerStarterService once the start is handed off.
 */
public class AutostartReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && Preferences.getInstance(context).startOnBoot()) {
            startWakefulService(context, new Intent(context, VideoWorkerStarterService.class));
        }
    }
}
