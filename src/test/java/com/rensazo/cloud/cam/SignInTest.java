/*
 * Tests the login screen of a fresh phone: sign-in with email and password, the checks on empty
 * fields, the cloud's refusals and Google sign-in. Before each test the greeting welcome is marked
 * completed, so the start lands on LoginActivity, and the OK dialog is dismissed. The tests type
 * and tap through command strings and check CloudServer request counts before and after.
 */
package com.rensazo.cloud.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rensazo.cloud.cam.interfaces.AuthorizationType;
import com.rensazo.cloud.cam.stubs.CloudServer;
import com.rensazo.cloud.cam.stubs.Phone;
import com.rensazo.cloud.cam.utils.Preferences;
import com.rensazo.cloud.cam.welcome.GreetingWelcomeActivity;
import com.rensazo.cloud.cam.welcome.ViewInformationWelcomeActivity;
import com.stephentuso.welcome.WelcomeHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CloudServer cloud = CloudServer.shared();
    private Phone phone;

    @Before
    public void toSignIn() throws Exception {
        phone = Phone.boot();
        // Marking the greeting done is what lets the start reach LoginActivity directly.
        WelcomeHelper.setCompleted(app, GreetingWelcomeActivity.class, true);
        phone.start();
        phone.waitUntil(() -> phone.top() instanceof LoginActivity, 3000);
        phone.command("tap OK"); // no Google Play services
    }

    @After
    public void off() {
        phone.shutdown();
    }

    @Test
    public void signInWithPasswordIsRememberedAndTheNextStartSignsInByItself() throws Exception {
        // Set so that sign-in leads straight to MainActivity. The Google test leaves it unset and
        // ends on ViewInformationWelcomeActivity.
        Preferences.getInstance(app).setViewInformationShown(true);
        int authorized = cloud.requests("authorize");
        phone.command("type email camera@example.com");
        phone.command("type password secret");
        phone.command("tap sign_in_button");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity, 5000));
        assertEquals(AuthorizationType.EMAIL, Preferences.getInstance(app).getAuthorizationType());
        phone.shutdown();

        // The second boot has no signedInBefore, so it must sign in from what the first sign-in
        // saved. That makes two authorize requests in all, one typed and one automatic.
        phone = Phone.boot().start();
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity, 5000));
        assertEquals(authorized + 2, cloud.requests("authorize"));
    }

    @Test
    public void emptyFieldsAreMarkedUnsentAndTheCloudsRefusalsAreShown() throws Exception {
        // Empty fields are marked one at a time: the email first, then the password, which also
        // clears the email's error. The unchanged region/find count shows that nothing was sent.
        int regionFinds = cloud.requests("region/find");
        phone.command("tap sign_in_button");
        assertNotNull(((EditText) phone.find("email")).getError());
        phone.command("type email camera@example.com");
        phone.command("tap sign_in_button");
        assertNotNull(((EditText) phone.find("password")).getError());
        assertNull(((EditText) phone.find("email")).getError());
        assertEquals(regionFinds, cloud.requests("region/find"));

        TextView error = phone.top().findViewById(R.id.login_error);
        phone.command("type password wrong");
        phone.command("tap sign_in_button");
        // The cloud's refusal appears in the error text, not as a field error on the password.
        assertTrue(phone.waitUntil(() -> error.getText().toString().contains("Wrong login or password"), 5000));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertNull(((EditText) phone.find("password")).getError());

        phone.command("type email nobody@example.com");
        phone.command("tap sign_in_button");
        // An unregistered email is refused with its own message, and the login screen stays on
        // top.
        assertTrue(phone.waitUntil(() -> error.getText().toString().contains("nobody@example.com is not registered"), 5000));
        assertTrue(phone.top() instanceof LoginActivity);
    }

    @Test
    public void googleSignInExchangesTheIdTokenAndSignsInWithTheOauthKey() throws Exception {
        // Google sign-in must send one oauth/google exchange and then one authorize. It must also
        // save GOOGLE as the authorization type, with the stub's account as the login.
        int exchanges = cloud.requests("oauth/google");
        int authorized = cloud.requests("authorize");
        phone.command("tap google_sign_in_button");
        assertTrue(phone.waitUntil(() -> phone.top() instanceof ViewInformationWelcomeActivity, 5000));
        assertEquals(exchanges + 1, cloud.requests("oauth/google"));
        assertEquals(authorized + 1, cloud.requests("authorize"));
        Preferences preferences = Preferences.getInstance(app);
        assertEquals(AuthorizationType.GOOGLE, preferences.getAuthorizationType());
        assertEquals(Phone.GOOGLE_ACCOUNT, preferences.getLogin());
    }
}
