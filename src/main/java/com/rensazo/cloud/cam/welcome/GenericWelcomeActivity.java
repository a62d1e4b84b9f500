/*
 * Base for onboarding screens built on the welcome library. A subclass constructor hands its pages
 * to initPages, and configuration() later builds a setup with no skipping, no swipe-to-dismiss, no
 * navigation buttons and only the page indicator at the bottom. onCreate then hides that bottom
 * frame entirely and locks phones to portrait. scrollToPage jumps between pages by calling the
 * pager's private scroll method through reflection.
 */
package com.rensazo.cloud.cam.welcome;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import com.stephentuso.welcome.WelcomeActivity;
import com.stephentuso.welcome.WelcomeConfiguration;
import com.stephentuso.welcome.WelcomePage;
import com.rensazo.cloud.cam.R;
import com.rensazo.cloud.cam.interfaces.ScrollableWelcome;
import com.rensazo.cloud.cam.utils.ScreenUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public abstract class GenericWelcomeActivity extends WelcomeActivity implements ScrollableWelcome {

    private List<WelcomePage> pages;

    /**
     * Must run before configuration() is called, normally from the subclass constructor; a null
     * list would make the page loop throw.
     */
    void initPages(List<WelcomePage> pages) {
        this.pages = pages;
    }

    @Override
    protected WelcomeConfiguration configuration() {
        WelcomeConfiguration.Builder builder = new WelcomeConfiguration.Builder(this)
                .canSkip(false)
                .defaultHeaderTypefacePath("Montserrat-Bold.ttf")
                .swipeToDismiss(false)
                .showNextButton(false)
                .showPrevButton(false)
                .showActionBarBackButton(false)
                .useCustomDoneButton(true)
                .bottomLayout(WelcomeConfiguration.BottomLayout.INDICATOR_ONLY);
        for (WelcomePage wp : pages) {
            builder = builder.page(wp);
        }
        return builder.build();
    }

    @Override
    public void scrollToPage(int position) {
        if(viewPager != null) {
            try {
                // getDeclaredMethod searches only the pager's runtime class. Any lookup or invoke
                // failure is printed and swallowed, so the current page stays put.
                Method method = viewPager.getClass().getDeclaredMethod("scrollToItem", int.class, boolean.class, int.class, boolean.class);
                method.setAccessible(true);
                method.invoke(viewPager, position, true, 10, false);
            } catch (NoSuchMethodException | java.lang.reflect.InvocationTargetException | IllegalAccessException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Super runs first so the welcome layout, including the bottom frame hidden next, is in
        // place before findViewById.
        super.onCreate(savedInstanceState);
        //remove bottom layout
        findViewById(R.id.wel_bottom_frame).setVisibility(View.GONE);
        //portrait mode if necessary
        if(ScreenUtils.getResolvedDeviceBehavior(this) == ScreenUtils.DeviceBehavior.PHONE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static String welcomeKey(){
        return "Initial welcome screen";
    }

    private SpannableString getSpannableString(String text, ClickableSpan span){
        // Expects one '[' before one ']'. For "a [bc] d" the indices are 2 and 5, and removing
        // both brackets shifts the closing one left by one, so the span covers 2 to 4, "bc". A
        // missing bracket gives -1, which setSpan rejects.
        int indexFirst = text.indexOf('[');
        int indexLast = text.indexOf(']');
        text = text.replace("[", "");
        text = text.replace("]", "");
        SpannableString spanString = new SpannableString(text);
        spanString.setSpan(span, indexFirst, indexLast - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }
}
