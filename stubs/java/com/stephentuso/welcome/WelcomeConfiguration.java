/*
 * Stand-in for the welcome-screen library com.stephentuso.welcome, which no registry serves: the
 * options this app sets. The pages draw their own done button; the options the app turns off
 * (swipe to dismiss, next and previous buttons, action bar back button) have nothing to show.
 */
package com.stephentuso.welcome;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WelcomeConfiguration {

    public enum BottomLayout {
        INDICATOR_ONLY
    }

    private final Builder builder;

    private WelcomeConfiguration(Builder builder) {
        this.builder = builder;
        for (WelcomePage page : builder.pages) {
            page.setup(this);
        }
    }

    public String getDefaultHeaderTypefacePath() {
        return builder.headerTypefacePath;
    }

    public String getDefaultDescriptionTypefacePath() {
        return builder.descriptionTypefacePath;
    }

    boolean getCanSkip() {
        return builder.canSkip;
    }

    List<WelcomePage> getPages() {
        return builder.pages;
    }

    public static class Builder {
        private final List<WelcomePage> pages = new ArrayList<>();
        private boolean canSkip = true;
        private String headerTypefacePath;
        private String descriptionTypefacePath;

        public Builder(Context context) {
        }

        public Builder canSkip(boolean canSkip) {
            this.canSkip = canSkip;
            return this;
        }

        public Builder defaultHeaderTypefacePath(String typefacePath) {
            headerTypefacePath = typefacePath;
            return this;
        }

        public Builder swipeToDismiss(boolean swipeToDismiss) {
            return this;
        }

        public Builder showNextButton(boolean showNextButton) {
            return this;
        }

        public Builder showPrevButton(boolean showPrevButton) {
            return this;
        }

        public Builder showActionBarBackButton(boolean showBackButton) {
            return this;
        }

        public Builder useCustomDoneButton(boolean useCustomDoneButton) {
            return this;
        }

        /**
         * The layout is ignored in this stub, unlike the library, where it chooses what the
         * welcome screen's bottom bar shows; INDICATOR_ONLY is the only value offered here.
         */
        public Builder bottomLayout(BottomLayout bottomLayout) {
            return this;
        }

        public Builder page(WelcomePage page) {
            pages.add(page);
            return this;
        }

        public WelcomeConfiguration build() {
            return new WelcomeConfiguration(this);
        }
    }
}
