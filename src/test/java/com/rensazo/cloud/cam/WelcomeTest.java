/*
 * Robolectric tests of the welcome screens around sign-in. They cover three things: the first-run
 * path from the splash through the greeting to login, the basic page fragment with its clickable
 * description, and the information page shown once after the first sign-in. Whole-app runs go
 * through a booted phone. Recreated or bare activities and fragments are built directly with
 * Robolectric. What one boot stores, such as completed welcomes and the saved sign-in, is expected
 * to decide where the next boot lands.
 */
package com.rensazo.cloud.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensazo.cloud.cam.fragments.welcome.RensazoBasicPage;
import com.rensazo.cloud.cam.stubs.Phone;
import com.rensazo.cloud.cam.utils.Preferences;
import com.rensazo.cloud.cam.welcome.GenericWelcomeActivity;
import com.rensazo.cloud.cam.welcome.GreetingWelcomeActivity;
import com.rensazo.cloud.cam.welcome.ViewInformationWelcomeActivity;
import com.stephentuso.welcome.WelcomeHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private Phone phone;

    @After
    public void off() {
        // Shuts down the phone assigned last; a test that shuts down midway boots a new phone
        // before it ends.
        phone.shutdown();
    }

    @Test
    public void firstRunShowsSplashThenGreetingWhoseButtonOpensSignInAndLaterRunsSkipIt() throws Exception {
        phone = Phone.boot().start();
        // The splash is on top right after start, and the greeting must follow within 3000.
        assertTrue(phone.top() instanceof SplashActivity);
        assertTrue(phone.waitUntil(() -> phone.top() instanceof GreetingWelcomeActivity, 3000));
        // The tap opens LoginActivity at once, so no wait is used.
        phone.command("tap cloud_sign_in_button");
        assertTrue(phone.top() instanceof LoginActivity);
        phone.shutdown();
        // A page the system recreates, after a rotation say, still ends the welcome.
        assertEquals(LoginActivity.class.getName(), nextAfterRecreatedTap(GreetingWelcomeActivity.class, R.id.cloud_sign_in_button));
        assertEquals(MainActivity.class.getName(), nextAfterRecreatedTap(ViewInformationWelcomeActivity.class, R.id.begin_work_button));

        phone = Phone.boot().start();
        // A new boot goes to login without the greeting, so the greeting's completion from the
        // first run must persist.
        assertTrue(phone.waitUntil(() -> phone.top() instanceof LoginActivity, 3000));
    }

    @Test
    public void basicPageShowsImageTitleClickableDescriptionAndBackground() throws Exception {
        // The phone is booted but not started; the page is shown in a plain FragmentActivity
        // instead.
        phone = Phone.boot();
        // The description is made the way GenericWelcomeActivity makes it: "[link]" becomes a
        // clickable "link".
        Method spannable = GenericWelcomeActivity.class.getDeclaredMethod("getSpannableString", String.class,
                ClickableSpan.class);
        // The method is private, so it is made accessible and called on a GreetingWelcomeActivity
        // that Robolectric never created; it must work without the activity's lifecycle.
        spannable.setAccessible(true);
        // A one-element array lets the anonymous span record the click, since captured locals must
        // be effectively final.
        boolean[] clicked = {false};
        CharSequence description = (CharSequence) spannable.invoke(new GreetingWelcomeActivity(),
                "Open the [link] now", new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        clicked[0] = true;
                    }
                });
        RensazoBasicPage page = new RensazoBasicPage(R.drawable.ic_info, "Title", description, R.drawable.ardown);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its views can be found on the lines that
        // follow.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page.fragment()).commitNow();

        assertNotNull(((ImageView) host.findViewById(R.id.wel_image)).getDrawable());
        assertEquals("Title", ((TextView) host.findViewById(R.id.wel_title)).getText().toString());
        TextView text = host.findViewById(R.id.wel_description);
        // The brackets are dropped: Open the [link] now is shown as Open the link now, with one
        // span covering exactly link.
        assertEquals("Open the link now", text.getText().toString());
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals("link", spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString());
        spans[0].onClick(text);
        assertTrue(clicked[0]);
        // LinkMovementMethod lets taps on the text reach the span.
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        assertNotNull(((View) text.getParent()).getBackground());
    }

    @Test
    public void viewInformationShowsOnceAfterFirstSignInWithHintsThatOpenAndClose() throws Exception {
        phone = Phone.boot();
        // Marking the greeting completed makes the start skip it and land on login.
        WelcomeHelper.setCompleted(RuntimeEnvironment.getApplication(), GreetingWelcomeActivity.class, true);
        phone.start();
        // The result of the wait is not asserted; the taps that follow fail if login is not
        // reached.
        phone.waitUntil(() -> phone.top() instanceof LoginActivity, 3000);
        phone.command("tap OK");
        phone.command("tap remember_me"); // off: the next start does not sign in by itself
        phone.command("type email camera@example.com");
        phone.command("type password secret");
        phone.command("tap sign_in_button");
        // The first sign-in on this phone leads to the information page instead of MainActivity.
        assertTrue(phone.waitUntil(() -> phone.top() instanceof ViewInformationWelcomeActivity, 5000));

        // Each pair is a button id and the id of the container its hint fills.
        String[][] hints = {{"android_information", "android_information_scene"},
                {"ios_information", "ios_information_scene"}, {"pc_mac_information", "pc_mac_information_scene"}};
        for (String[] hint : hints) {
            ViewGroup scene = (ViewGroup) phone.find(hint[1]);
            assertFalse(hasText(scene));
            // Each button toggles its hint: the first tap fills the scene with text and the second
            // empties it; the button id is the assertion message.
            phone.command("tap " + hint[0]);
            assertTrue(hint[0], hasText(scene));
            phone.command("tap " + hint[0]);
            assertFalse(hint[0], hasText(scene));
        }
        phone.command("tap begin_work_button");
        assertTrue(phone.top() instanceof MainActivity);
        // Reaching MainActivity stores that the page was shown, and the next boot relies on that.
        assertTrue(Preferences.getInstance(RuntimeEnvironment.getApplication()).getViewInformationShown());
        phone.shutdown();

        phone = Phone.boot().start();
        phone.waitUntil(() -> phone.top() instanceof LoginActivity, 3000);
        phone.command("tap OK");
        // Only the password is typed, so the email must be kept from the previous sign-in, while
        // remember_me being off still requires a manual sign-in.
        phone.command("type password secret");
        phone.command("tap sign_in_button");
        // This time sign-in goes straight to MainActivity, so the information page does not show
        // twice.
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity, 5000));
    }

    private static String nextAfterRecreatedTap(Class<? extends FragmentActivity> welcome, int button) {
        // setup runs create, start and resume; recreate then destroys and rebuilds the activity as
        // on a configuration change.
        ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(welcome).setup().recreate();
        controller.get().findViewById(button).performClick();
        // This is the first activity the tap started; Robolectric gives null if none started,
        // which makes this line throw.
        String next = shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName();
        // The recreated activity is taken down so it does not outlive the call.
        controller.pause().stop().destroy();
        return next;
    }

    private static boolean hasText(ViewGroup scene) {
        // Only direct children are checked; a TextView nested deeper does not count.
        for (int i = 0; i < scene.getChildCount(); i++) {
            View child = scene.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().length() > 0) {
                return true;
            }
        }
        return false;
    }
}
