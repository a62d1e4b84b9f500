/*
 * Stand-in for the Crashlytics crash reporter, which no registry serves: the exception is logged
 * instead of reported.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
