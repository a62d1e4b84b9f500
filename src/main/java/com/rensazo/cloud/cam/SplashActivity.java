package com.rensazo.cloud.cam;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.rensazo.cloud.cam.welcome.GreetingWelcomeActivity;
import com.stephentuso.welcome.WelcomeHelper;

/**
 * The launcher. After a short splash it shows the greeting welcome until that was completed, and
 * the sign-in screen after it.
 */
public class SplashActivity extends AppCompatActivity {
    private static final int SPLASH_DELAY = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!new WelcomeHelper(SplashActivity.this, GreetingWelcomeActivity.class).show()) {
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                }
                finish();
            }
        }, SPLASH_DELAY);
    }
}
