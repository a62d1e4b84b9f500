/*
 * Welcome fragment built on the library's basic fragment, adding a description that may contain
 * spans and tappable links, a fixed 180dp image and an optional background drawable. The factory
 * methods pack their values into an argument Bundle. onCreateView lets the superclass build the
 * view, then overrides the description text, the image layout and the background from those
 * arguments.
 */
package com.rensazo.cloud.cam.fragments.welcome;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.stephentuso.welcome.WelcomeBasicFragment;
import com.rensazo.cloud.cam.R;
import com.rensazo.cloud.cam.utils.ImageUtils;

public class WelcomeSpannableBasicFragment extends WelcomeBasicFragment {
    /**
     * Bundle keys used only by this subclass, alongside the plain string keys both factories
     * write.
     */
    public static final String KEY_BACKGROUND_ID = "key_background_id";
    public static final String KEY_CHAR_DESCRIPTION = "key_char_desc";

    /**
     * This overload stores the description as a String under "description" and writes no
     * background or char-sequence key. As a result, onCreateView keeps the superclass text and
     * sets no background.
     */
    public static WelcomeBasicFragment newInstance(@DrawableRes int drawableId, String title, String description,
                                                   boolean showParallaxAnim, String headerTypefacePath, String
                                                           descriptionTypefacePath) {
        Bundle args = new Bundle();
        args.putInt("drawable_id", drawableId);
        args.putString("title", title);
        args.putString("description", description);
        args.putBoolean("show_anim", showParallaxAnim);
        args.putString("header_typeface", headerTypefacePath);
        args.putString("description_typeface", descriptionTypefacePath);

        WelcomeSpannableBasicFragment fragment = new WelcomeSpannableBasicFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Stores the description with putCharSequence under KEY_CHAR_DESCRIPTION so spans survive;
     * "description" itself is not written here.
     */
    public static WelcomeBasicFragment newInstance(@DrawableRes int drawableId, String title, CharSequence
            description,
                                                   boolean showParallaxAnim, String headerTypefacePath, String
                                                           descriptionTypefacePath, @DrawableRes int backgroundId) {
        Bundle args = new Bundle();
        args.putInt("drawable_id", drawableId);
        args.putString("title", title);
        args.putCharSequence(KEY_CHAR_DESCRIPTION, description);
        args.putBoolean("show_anim", showParallaxAnim);
        args.putString("header_typeface", headerTypefacePath);
        args.putString("description_typeface", descriptionTypefacePath);
        args.putInt(KEY_BACKGROUND_ID, backgroundId);

        WelcomeSpannableBasicFragment fragment = new WelcomeSpannableBasicFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        TextView tv = v.findViewById(R.id.wel_description);
        CharSequence spanText = getArguments().getCharSequence(KEY_CHAR_DESCRIPTION);
        // Overrides the superclass text only when a CharSequence was supplied, as the
        // seven-argument factory does.
        if (spanText != null) {
            tv.setText(spanText);
        }
        // Without LinkMovementMethod, clickable spans in the description would not respond to
        // taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView imageView = v.findViewById(R.id.wel_image);
        // The image gets a square 180dp size, weight 1 and centering, in place of the size the
        // superclass layout gave it.
        int px = ImageUtils.dp2px(getContext(), 180f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, px, 1f);
        params.gravity = Gravity.CENTER;
        imageView.setLayoutParams(params);

        // -1 is returned when the key is absent, and the check above 0 also skips the 0 that
        // RensazoBasicPage passes when no background was given.
        int backgroundId = getArguments().getInt(KEY_BACKGROUND_ID, -1);
        if (backgroundId > 0) {
            Drawable drawable = getResources().getDrawable(backgroundId);
            v.setBackground(drawable);
        }

        return v;
    }
}
