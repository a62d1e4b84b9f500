/*
 * Tests the settings panel opened from the main screen. Before each test a signed-in phone is
 * booted, MainActivity is awaited and Settings is tapped. panel() finds the
 * PreferenceFragmentCompat in the settings container, and switches() reads the checked state of
 * the three switch keys. Tests compare that state with Preferences, with the panel summaries, the
 * clipboard and toasts, and with the shared CloudServer's sessions and bindings.
 */
package com.rensazo.cloud.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.TwoStatePreference;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rensazo.cloud.cam.network.Connection;
import com.rensazo.cloud.cam.network.ConnectionInfo;
import com.rensazo.cloud.cam.stubs.CloudServer;
import com.rensazo.cloud.cam.stubs.Phone;
import com.rensazo.cloud.cam.utils.NetworkUtils;
import com.rensazo.cloud.cam.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The order matches the three taps and the three Preferences getters in the first test, index
     * by index.
     */
    private static final String[] SWITCHES = {"background_mode", "start_on_boot", "show_motion_mask"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final CloudServer cloud = CloudServer.shared();
    private Phone phone;

    @Before
    public void toSettings() throws Exception {
        phone = Phone.boot().signedInBefore("camera@example.com", "secret").start();
        phone.waitUntil(() -> phone.top() instanceof MainActivity, 5000);
        phone.command("tap Settings");
    }

    @After
    public void off() {
        phone.shutdown();
    }

    /**
     * Looked up on every call rather than cached, so a read after settings are closed and reopened
     * uses the fragment then in the container.
     */
    private PreferenceFragmentCompat panel() {
        return (PreferenceFragmentCompat) ((MainActivity) phone.top()).getSupportFragmentManager()
                .findFragmentById(R.id.settings_content);
    }

    /**
     * Entry i holds the checked state of the preference named by SWITCHES[i].
     */
    private boolean[] switches() {
        boolean[] on = new boolean[SWITCHES.length];
        for (int i = 0; i < on.length; i++) {
            on[i] = ((TwoStatePreference) panel().findPreference(SWITCHES[i])).isChecked();
        }
        return on;
    }

    @Test
    public void switchesAreSavedAndShownAgainBackClosesAndLogoutEndsTheSession() throws Exception {
        Preferences preferences = Preferences.getInstance(app);
        boolean[] before = switches();
        // One tap on each switch inverts it, and Preferences must hold the inverted value at once.
        phone.command("tap Work in background");
        phone.command("tap Start on boot");
        phone.command("tap Show motion mask");
        assertEquals(!before[0], preferences.workInBackground());
        assertEquals(!before[1], preferences.startOnBoot());
        assertEquals(!before[2], preferences.showMotionMask());
        phone.back();
        View settings = phone.top().findViewById(R.id.settings_content);
        assertEquals(View.GONE, settings.getVisibility());
        assertTrue(phone.top() instanceof MainActivity);
        // Reopening settings must show the inverted states, which shows that they were saved and
        // not just kept in the closed view.
        phone.command("tap Settings");
        boolean[] after = switches();
        for (int i = 0; i < after.length; i++) {
            assertEquals(SWITCHES[i], !before[i], after[i]);
        }

        // The sid comes from the Connection's private connectionInfo field. Logging out must end
        // that session on the cloud within three seconds.
        String sid = session().getSid();
        assertTrue(cloud.hasSession(sid));
        phone.command("tap Log out");
        assertTrue(phone.top() instanceof LoginActivity);
        // Log out keeps the email filled in but empties the password.
        assertEquals("camera@example.com", ((EditText) phone.find("email")).getText().toString());
        assertEquals("", ((EditText) phone.find("password")).getText().toString());
        assertTrue(phone.waitUntil(() -> !cloud.hasSession(sid), 3000));
    }

    /**
     * Forget me, unlike log out, clears the email, unbinds the camera on the cloud and removes the
     * stored email and view_information_shown keys.
     */
    @Test
    public void forgetMeDeletesTheCameraAndClearsEverything() throws Exception {
        String id = Connection.getInstance(app).getID();
        assertTrue(phone.waitUntil(() -> cloud.isBound(id), 5000));
        phone.command("tap Forget me");
        assertTrue(phone.top() instanceof LoginActivity);
        assertEquals("", ((EditText) phone.find("email")).getText().toString());
        assertTrue(phone.waitUntil(() -> !cloud.isBound(id), 3000));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("email"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("view_information_shown"));
    }

    @Test
    public void developerSettingsShowAndCopyIdAndIpAndTheNodeOverrideIsUsedAtSignIn() throws Exception {
        String id = Connection.getInstance(app).getID();
        String ip = NetworkUtils.getActiveIp(app);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The ID and IP summaries are compared with values read directly from Connection and
        // NetworkUtils.
        assertEquals(id, panel().findPreference("preference_id").getSummary().toString());
        assertEquals(ip, panel().findPreference("preference_ip").getSummary().toString());
        phone.command("tap Device ID");
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("DeviceID was copied to clipboard", ShadowToast.getTextOfLatestToast());
        phone.command("tap Device IP");
        assertEquals(ip, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("DeviceIP was copied to clipboard", ShadowToast.getTextOfLatestToast());

        phone.command("tap z11 node");
        // Confirming an empty edit shows the summary "default".
        phone.command("type edit");
        phone.command("tap OK");
        assertEquals("default", panel().findPreference("preference_z11").getSummary().toString());
        phone.command("tap z10 node");
        // The z10 override is stored in the default shared preferences under its preference key.
        phone.command("type edit 127.0.0.1:1");
        phone.command("tap OK");
        assertEquals("127.0.0.1:1", panel().findPreference("preference_z10").getSummary().toString());
        assertEquals("127.0.0.1:1", PreferenceManager.getDefaultSharedPreferences(app).getString("preference_z10", ""));

        // After log out only the password is typed, since the email stays filled in.
        int authorized = cloud.requests("authorize");
        phone.command("tap Log out");
        phone.command("type password secret");
        phone.command("tap sign_in_button");
        TextView error = phone.top().findViewById(R.id.login_error);
        assertTrue(phone.waitUntil(() -> error.getVisibility() == View.VISIBLE, 5000));
        // Signing in with the overridden node fails with ConnectException, and the shared cloud's
        // authorize count must not move.
        assertTrue(error.getText().toString(), error.getText().toString().contains("ConnectException"));
        assertEquals(authorized, cloud.requests("authorize"));
    }

    /**
     * Reads the private connectionInfo field by reflection, since the test needs the session's
     * sid.
     */
    private ConnectionInfo session() {
        return ReflectionHelpers.getField(Connection.getInstance(app), "connectionInfo");
    }
}
