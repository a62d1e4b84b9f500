/*
 * Single-page welcome flow that shows a greeting and, when finished, opens the login screen.
 */
package com.rensazo.cloud.cam.welcome;

import android.content.Intent;

import com.stephentuso.welcome.WelcomePage;
import com.rensazo.cloud.cam.LoginActivity;
import com.rensazo.cloud.cam.fragments.welcome.GreetingPage;

import java.util.LinkedList;
import java.util.List;

public class GreetingWelcomeActivity extends GenericWelcomeActivity {

    public GreetingWelcomeActivity() {
        // Pages are registered in the constructor so they are ready when the base class builds its
        // configuration.
        List<WelcomePage> pages = new LinkedList<>();
        pages.add(new GreetingPage(this));
        initPages(pages);
    }

    @Override
    public void finishWelcome() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        completeWelcomeScreen();
    }
}
