/*
 * Stand-in for the welcome-screen library com.stephentuso.welcome, which no registry serves: only
 * the members this app calls. It shows the pages of configuration() in a plain ViewPager.
 */
package com.stephentuso.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import java.util.List;

public abstract class WelcomeActivity extends AppCompatActivity {

    /**
     * A plain ViewPager: subclasses reach its non-public members.
     */
    protected ViewPager viewPager;
    private WelcomeConfiguration configuration;

    protected abstract WelcomeConfiguration configuration();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configuration = configuration();
        setContentView(R.layout.wel_activity_welcome);
        final List<WelcomePage> pages = configuration.getPages();
        viewPager = (ViewPager) findViewById(R.id.wel_view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position).fragment();
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Leaving the welcome with back is skipping it.
        if (configuration.getCanSkip()) {
            super.onBackPressed();
        }
    }

    /**
     * Records that this activity's welcome was completed, so WelcomeHelper shows it no more.
     */
    protected void completeWelcomeScreen() {
        WelcomeHelper.setCompleted(this, getClass(), true);
        finish();
    }
}
