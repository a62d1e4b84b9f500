/*
 * Installed as an uncaught exception handler, it logs the crash and adds one to the crash count
 * stored through Preferences. While isEnoughCrashes is false, it also sets a one-shot alarm about
 * a second ahead that opens restartActivity in a fresh task. It kills its own process in every
 * case.
 */
package com.rensazo.cloud.cam.handlers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.rensazo.cloud.cam.utils.Preferences;

/**
 * On an uncaught exception the crash is counted and, until there were too many crashes in a row,
 * the given activity is scheduled to start again. Then the process ends.
 */
public class RestartingExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Milliseconds added to the wall-clock time for the restart alarm: 1000 ms is one second.
     */
    private static final int RESTART_DELAY = 1000;

    private final Context context;
    private final Class<? extends Activity> restartActivity;

    public RestartingExceptionHandler(Activity activity, Class<? extends Activity> restartActivity) {
        // Keeps the application context, so the handler holds no reference to the activity passed
        // in.
        this.context = activity.getApplicationContext();
        this.restartActivity = restartActivity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(getClass().getSimpleName(), "Uncaught exception in " + thread.getName(), throwable);
        Preferences preferences = Preferences.getInstance(context);
        // Counting before the check makes the crash being handled count toward the limit.
        preferences.incrementCrashCount();
        if (!preferences.isEnoughCrashes()) {
            Intent intent = new Intent(context, restartActivity)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent restart = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_DELAY, restart);
        }
        // AlarmManager holds the pending restart outside this process, so it still fires after the
        // kill.
        Process.killProcess(Process.myPid());
    }
}
