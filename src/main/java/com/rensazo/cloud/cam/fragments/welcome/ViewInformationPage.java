/*
 * Welcome page whose fragment shows a begin button and three expandable hints, for Android, iOS
 * and PC/Mac. Each hint is a button with its own scene root. Clicking the button switches the root
 * between that platform's layout and a shared minimized layout through a transition. The same
 * click swaps the button's right arrow drawable and resizes its compound drawables. The fragment
 * gets its ScrollableWelcome from the page or, when recreated, from its activity.
 */
package com.rensazo.cloud.cam.fragments.welcome;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Scene;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;

import com.stephentuso.welcome.WelcomePage;
import com.rensazo.cloud.cam.R;
import com.rensazo.cloud.cam.interfaces.ScrollableWelcome;

public class ViewInformationPage extends WelcomePage<ViewInformationPage> {

    /**
     * The welcome controller that each created fragment receives.
     */
    private ScrollableWelcome scrollable;

    public ViewInformationPage(ScrollableWelcome scrollable) {

        this.scrollable = scrollable;
    }

    @Override
    public Fragment fragment() {
        ViewInformationFragment fragment = new ViewInformationFragment();
        fragment.setupControl(scrollable);
        return fragment;
    }

    public static class ViewInformationFragment extends Fragment {

        private ScrollableWelcome scrollable;

        void setupControl(ScrollableWelcome scrollable) {
            this.scrollable = scrollable;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View parentView = inflater.inflate(R.layout.view_information_screen, container, false);
            // A fragment the system recreates got no setupControl call; its activity is the
            // ScrollableWelcome.
            if (scrollable == null)
                scrollable = (ScrollableWelcome) getActivity();

            // The begin button ends the welcome flow.
            Button nextButton = parentView.findViewById(R.id.begin_work_button);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollable.finishWelcome();
                }
            });

            {
                // The scene root's contents are replaced on each toggle, while the trigger button
                // sits outside it and stays.
                ViewGroup sceneRoot = parentView.findViewById(R.id.android_information_scene);

                Button buttonTrigger = parentView.findViewById(R.id.android_information);

                buttonTrigger.setOnClickListener(getHintShowingClickListener(buttonTrigger, sceneRoot, getContext(),
                        R.layout.view_information_android, R.layout.view_information_minimized));

                // A null drawable keeps the right drawable from the layout XML and only fixes its
                // size before the first click.
                resizeButtonDrawbles(getContext(), buttonTrigger, null);
            }
            {
                ViewGroup sceneRoot = parentView.findViewById(R.id.ios_information_scene);

                Button buttonTrigger = parentView.findViewById(R.id.ios_information);

                buttonTrigger.setOnClickListener(getHintShowingClickListener(buttonTrigger, sceneRoot, getContext(),
                        R.layout.view_information_ios, R.layout.view_information_minimized));

                resizeButtonDrawbles(getContext(), buttonTrigger, null);
            }
            {
                ViewGroup sceneRoot = parentView.findViewById(R.id.pc_mac_information_scene);

                Button buttonTrigger = parentView.findViewById(R.id.pc_mac_information);

                buttonTrigger.setOnClickListener(getHintShowingClickListener(buttonTrigger, sceneRoot, getContext(),
                        R.layout.view_information_pc_mac, R.layout.view_information_minimized));

                resizeButtonDrawbles(getContext(), buttonTrigger, null);
            }

            return parentView;
        }

        /**
         * Returns a listener that carries its own state, so each hint button expands and collapses
         * on its own.
         */
        public static View.OnClickListener getHintShowingClickListener(Button buttonAttached, ViewGroup sceneRoot, final Context context,
                                                                       final int sceneIdOnEnabled, final int sceneIdOnDisabled) {
            return new View.OnClickListener() {
                // false means collapsed; a view that is rebuilt gets a new listener, so it starts
                // collapsed again.
                boolean clicked = false;

                @Override
                public void onClick(View v) {
                    if (!clicked) {
                        TransitionSet set = getDefaultInTransitionSet();
                        Scene transitionTo = Scene.getSceneForLayout(sceneRoot, sceneIdOnEnabled, context);
                        // Replaces the scene root's children with the platform layout and animates
                        // bounds changes as it grows.
                        TransitionManager.go(transitionTo, set);

                        // A down arrow marks the hint as expanded; it is resized like the
                        // original, because setCompoundDrawables uses bounds as given.
                        resizeButtonDrawbles(context, buttonAttached, context.getResources().getDrawable(R.drawable
                                .ardown));
                    } else {
                        TransitionSet set = getDefaultOutTransitionSet();
                        Scene transitionTo = Scene.getSceneForLayout(sceneRoot, sceneIdOnDisabled, context);
                        TransitionManager.go(transitionTo, set);
                        // A left arrow marks it collapsed again.
                        resizeButtonDrawbles(context, buttonAttached, context.getResources().getDrawable(R.drawable
                                .arleft));
                    }
                    // Flipped after either branch, so clicks alternate between expand and
                    // collapse.
                    clicked = !clicked;
                }
            };
        }

        /**
         * ChangeBounds animates size and position changes of the views as the expanded scene comes
         * in, over 250 ms.
         */
        public static TransitionSet getDefaultInTransitionSet() {
            TransitionSet set = new TransitionSet();
            set.addTransition(new ChangeBounds());
            set.setOrdering(TransitionSet.ORDERING_TOGETHER);
            set.setDuration(250);
            set.setInterpolator(new AccelerateInterpolator());
            return set;
        }

        public static void resizeButtonDrawbles(Context context, Button button, @Nullable Drawable replaceRightDrawble) {
            // Sizes drawables from a 50dp button height: at density 2.0 that is 100 px, giving an
            // 80 px logo and a 40 px arrow; at 1.5 it is 75, 60 and 30.
            int pxButtonHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
            int logoHeight = (int) (0.8 * pxButtonHeight);
            int arrowHeight = (int) (0.4 * pxButtonHeight);
            // The array is ordered left, top, right, bottom, and the button must have left and
            // right drawables or setBounds throws on null.
            Drawable[] drawables = button.getCompoundDrawables();

            if (replaceRightDrawble != null) drawables[2] = replaceRightDrawble;

            // Explicit bounds are required, because setCompoundDrawables draws with each
            // drawable's current bounds rather than its intrinsic size.
            drawables[0].setBounds(0, 0, logoHeight, logoHeight);
            drawables[2].setBounds(0, 0, arrowHeight, arrowHeight);

            button.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
        }

        /**
         * Collapsing uses only a fade, with the same 250 ms duration and interpolator as
         * expanding.
         */
        public static TransitionSet getDefaultOutTransitionSet() {
            TransitionSet set = new TransitionSet();
            set.addTransition(new Fade());
            set.setOrdering(TransitionSet.ORDERING_TOGETHER);
            set.setDuration(250);
            set.setInterpolator(new AccelerateInterpolator());
            return set;
        }


    }
}
