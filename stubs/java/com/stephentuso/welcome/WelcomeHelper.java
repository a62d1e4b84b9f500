/*
 * Stand-in for the welcome-screen library com.stephentuso.welcome, which no registry serves: starts
 * a welcome activity until it was completed. The completion is kept in shared preferences under the
 * activity's static welcomeKey().
 */
package com.stephentuso.welcome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WelcomeHelper {
    private static final String PREFERENCES = "com.stephentuso.welcome";

    private final Activity activity;
    private final Class<? extends WelcomeActivity> welcomeClass;

    public WelcomeHelper(Activity activity, Class<? extends WelcomeActivity> welcomeClass) {
        this.activity = activity;
        this.welcomeClass = welcomeClass;
    }

    /**
     * Starts the welcome activity unless it was completed; returns whether it was started.
     */
    public boolean show() {
        if (isCompleted(activity, welcomeClass)) {
            return false;
        }
        activity.startActivity(new Intent(activity, welcomeClass));
        return true;
    }

    static boolean isCompleted(Context context, Class<?> welcomeClass) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(welcomeKey(welcomeClass), false);
    }

    public static void setCompleted(Context context, Class<?> welcomeClass, boolean completed) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(welcomeKey(welcomeClass), completed).apply();
    }

    private static String welcomeKey(Class<?> welcomeClass) {
        try {
            return (String) welcomeClass.getMethod("welcomeKey").invoke(null);
        } catch (ReflectiveOperationException e) {
            return welcomeClass.getName();
        }
    }
}
