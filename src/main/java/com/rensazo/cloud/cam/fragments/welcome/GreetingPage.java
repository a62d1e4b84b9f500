/*
 * Welcome-flow page whose fragment inflates the greeting layout and ends the welcome when its
 * sign-in button is pressed. The page keeps the ScrollableWelcome from its constructor and hands
 * it to each fragment that fragment() creates.
 */
package com.rensazo.cloud.cam.fragments.welcome;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.stephentuso.welcome.WelcomePage;
import com.rensazo.cloud.cam.R;
import com.rensazo.cloud.cam.interfaces.ScrollableWelcome;

public class GreetingPage extends WelcomePage<GreetingPage> {

    /**
     * The welcome controller that each created fragment receives.
     */
    private ScrollableWelcome scrollable;

    public GreetingPage(ScrollableWelcome scrollable) {

        this.scrollable = scrollable;
    }

    @Override
    public Fragment fragment() {
        GreetingFragment fragment = new GreetingFragment();
        fragment.setupControl(scrollable);
        return fragment;
    }

    /**
     * Holds its own reference to the controller, so the button can reach it after the view is
     * built.
     */
    public static class GreetingFragment extends Fragment {

        private ScrollableWelcome scrollable;

        /**
         * Hands in the page's ScrollableWelcome. A fragment the system recreates gets none, and
         * uses its activity instead.
         */
        void setupControl(ScrollableWelcome scrollable) {
            this.scrollable = scrollable;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.greeting_screen, container, false);
            if (scrollable == null)
                scrollable = (ScrollableWelcome) getActivity();

            // The sign-in button ends the whole welcome flow instead of moving to a next page.
            Button nextButton = view.findViewById(R.id.cloud_sign_in_button);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollable.finishWelcome();
                }
            });
            return view;
        }


    }
}
