/*
 * Stand-in for the welcome-screen library com.stephentuso.welcome, which no registry serves: a page
 * of a welcome screen.
 */
package com.stephentuso.welcome;

import android.support.v4.app.Fragment;

public abstract class WelcomePage<T extends WelcomePage> {

    public abstract Fragment fragment();

    /**
     * Called once the configuration holding this page is built.
     */
    public void setup(WelcomeConfiguration config) {
    }
}
