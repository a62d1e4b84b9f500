/*
 * Configuration for a welcome page: an image, a title, a CharSequence description that may carry
 * spans, an optional background drawable, a parallax flag and typeface paths. The fluent setters
 * return this, so calls can be chained after construction. setup fills any typeface still null
 * from the WelcomeConfiguration defaults. fragment() then passes every value to the seven-argument
 * WelcomeSpannableBasicFragment.newInstance, which keeps the description's spans and the
 * background id.
 */
package com.rensazo.cloud.cam.fragments.welcome;

import android.support.annotation.DrawableRes;
import android.support.v4.app.Fragment;

import com.stephentuso.welcome.WelcomeConfiguration;
import com.stephentuso.welcome.WelcomePage;

public class RensazoBasicPage extends WelcomePage<RensazoBasicPage> {
    /**
     * backgroundId stays 0 with the three-argument constructor, and the fragment applies a
     * background only when the id is above 0.
     */
    private @DrawableRes int drawableResId, backgroundId;
    private String title, headerTypefacePath, descriptionTypefacePath;
    private CharSequence description;
    private boolean showParallax;

    public RensazoBasicPage(@DrawableRes int
                                  drawableResId, String title, CharSequence description) {
        showParallax = true;
        headerTypefacePath = descriptionTypefacePath = null;
        this.drawableResId = drawableResId;
        this.title = title;
        this.description = description;
    }

    public RensazoBasicPage(@DrawableRes int drawableResId, String title, CharSequence description, @DrawableRes int
            background) {
        // Chains to the three-argument constructor, so parallax defaults to true and the typefaces
        // to null before the background is set.
        this(drawableResId, title, description);
        backgroundId = background;
    }

    public RensazoBasicPage parallax(boolean showParallax) {
        this.showParallax = showParallax;
        return this;
    }

    public RensazoBasicPage headerTypeface(String typefacePath) {
        this.headerTypefacePath = typefacePath;
        return this;
    }

    public RensazoBasicPage descriptionTypeface(String typefacePath) {
        this.descriptionTypefacePath = typefacePath;
        return this;
    }

    int getDrawableResId() {
        return drawableResId;
    }

    String getTitle() {
        return title;
    }

    CharSequence getDescription() {
        return description;
    }

    boolean getShowParallax() {
        return showParallax;
    }

    String getHeaderTypefacePath() {
        return headerTypefacePath;
    }

    String getDescriptionTypefacePath() {
        return descriptionTypefacePath;
    }

    @Override
    public void setup(WelcomeConfiguration config) {
        super.setup(config);

        // Only null paths take the defaults, so a typeface set earlier through the fluent setters
        // is kept.
        if (this.headerTypefacePath == null) headerTypeface(config.getDefaultHeaderTypefacePath());
        if (this.descriptionTypefacePath == null) descriptionTypeface(config.getDefaultDescriptionTypefacePath()
        );
    }

    @Override
    public Fragment fragment() {
        // Passing a CharSequence description together with the background id selects the overload
        // that stores spans and background.
        return WelcomeSpannableBasicFragment.newInstance(drawableResId, title, description, showParallax, headerTypefacePath
                , descriptionTypefacePath, backgroundId);
    }
}
