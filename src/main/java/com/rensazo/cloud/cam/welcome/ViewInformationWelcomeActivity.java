/*
 * A welcome screen of one ViewInformationPage. When it ends, it records in Preferences that it was
 * shown, opens MainActivity, and closes itself through completeWelcomeScreen.
 */
package com.rensazo.cloud.cam.welcome;

import android.content.Intent;

import com.rensazo.cloud.cam.MainActivity;
import com.rensazo.cloud.cam.fragments.welcome.ViewInformationPage;
import com.rensazo.cloud.cam.utils.Preferences;
import com.stephentuso.welcome.WelcomePage;

import java.util.LinkedList;
import java.util.List;

/**
 * Shown once after the first sign-in: where the camera can be watched.
 */
public class ViewInformationWelcomeActivity extends GenericWelcomeActivity {

    /**
     * Pages are handed over in the constructor, before the activity is created.
     */
    public ViewInformationWelcomeActivity() {
        List<WelcomePage> pages = new LinkedList<>();
        pages.add(new ViewInformationPage(this));
        initPages(pages);
    }

    @Override
    public void finishWelcome() {
        // The flag is stored before MainActivity is started.
        Preferences.getInstance(this).setViewInformationShown(true);
        startActivity(new Intent(this, MainActivity.class));
        completeWelcomeScreen();
    }
}
