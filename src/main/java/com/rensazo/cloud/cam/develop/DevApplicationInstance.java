/*
 * Keeps the application context in a static field from process start, so classes without a Context
 * can reach the default preferences.
 */
package com.rensazo.cloud.cam.develop;

import android.app.Application;
import android.content.Context;

public class DevApplicationInstance extends Application {

    public static Context contextForAll;

    @Override
    public void onCreate() {
        super.onCreate();
        contextForAll = getApplicationContext();
    }
}
