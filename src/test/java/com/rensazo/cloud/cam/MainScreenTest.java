/*
 * Checks the main screen's life cycle through the Phone stub and the shared CloudServer: camera
 * registration, the native tube seen through NativeProbe, the snackbar retry, the About view, back
 * handling, the ongoing notification and reaction to network changes. Each test boots its own
 * phone, which tearDown shuts down. notifications() lists everything posted through the shadowed
 * NotificationManager, so tests can check that the keep-alive notification appears and goes away.
 */
package com.rensazo.cloud.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.rensazo.cloud.cam.network.Connection;
import com.rensazo.cloud.cam.utils.Preferences;
import com.rensazo.cloud.cam.stubs.CloudServer;
import com.rensazo.cloud.cam.stubs.NativeProbe;
import com.rensazo.cloud.cam.stubs.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final CloudServer cloud = CloudServer.shared();
    private Phone phone;

    private void startMain() {
        phone = Phone.boot().signedInBefore("camera@example.com", "secret");
        phone.start();
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity, 10000));
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void mainScreenRunsTubeAndAddsCameraOnce() throws Exception {
        // Background work is turned off before start, so leaving the screen must stop the tube.
        phone = Phone.boot().signedInBefore("camera@example.com", "secret");
        Preferences.getInstance().setBackgroundWork(false);
        phone.start();
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity, 10000));
        String id = Connection.getInstance(phone.top()).getID();
        assertTrue(phone.waitUntil(() -> cloud.isBound(id), 10000));
        assertTrue(NativeProbe.tubeRunning());
        // Without background mode, leaving the screen stops the tube; coming back starts it again.
        phone.away(() -> assertFalse(NativeProbe.tubeRunning()));
        assertTrue(phone.waitUntil(NativeProbe::tubeRunning, 10000));
        // The first phone is shut down mid-test and startMain assigns a new one, which tearDown
        // then shuts down.
        phone.shutdown();

        // The counts are taken after the first run has bound the camera. The second start must
        // search again but send no further camera/add.
        int searches = cloud.requests("camera/search");
        int adds = cloud.requests("camera/add");
        startMain();
        assertTrue(phone.waitUntil(() -> cloud.requests("camera/search") > searches, 10000));
        phone.waitFor(500);
        assertEquals(adds, cloud.requests("camera/add"));
    }

    @Test
    public void failedCameraAddShowsSnackbarWhoseRetryAddsIt() {
        cloud.failNext("camera/add");
        startMain();
        String id = Connection.getInstance(phone.top()).getID();
        // The catch treats an IllegalArgumentException from find as the snackbar not being shown
        // yet, so polling continues.
        assertTrue(phone.waitUntil(() -> {
            try {
                return phone.find("RETRY") != null;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }, 10000));
        // The forced camera/add failure leaves the camera unbound until RETRY is tapped.
        assertFalse(cloud.isBound(id));
        assertTrue(((TextView) phone.find("snackbar_text")).getText().length() > 0);
        phone.tap("RETRY");
        assertTrue(phone.waitUntil(() -> cloud.isBound(id), 10000));
    }

    @Test
    public void aboutShowsVersion() {
        startMain();
        phone.tap("About");
        phone.waitFor(300);
        assertEquals("1.0", ((TextView) phone.find("version_num")).getText().toString());
    }

    /**
     * Back first closes settings without a toast, and the next press shows the exit toast. The
     * wait then runs past the two-second window, so the third press only starts a new window and
     * the fourth, within it, finishes the activity.
     */
    @Test
    public void backClosesSettingsThenTwoPressesWithinTwoSecondsLeave() {
        startMain();
        Activity main = phone.top();
        phone.tap("Settings");
        phone.waitFor(300);
        phone.back();
        assertEquals(View.GONE, main.findViewById(R.id.settings_content).getVisibility());
        assertEquals(null, ShadowToast.getLatestToast());

        phone.back();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        long first = System.currentTimeMillis();
        // Waiting 2100 ms leaves 100 ms of margin past the two-second window.
        phone.waitUntil(() -> System.currentTimeMillis() > first + 2100, 60000);
        phone.back();
        assertFalse(main.isFinishing());
        phone.back();
        assertTrue(main.isFinishing());
        phone.waitFor(300);
        // Leaving stops the keep-alive service, which takes its notification away, and lets go
        // of the wake lock taken when the screen paused.
        assertTrue(notifications().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void notificationCloseCancelsItAndEndsMainScreen() throws Exception {
        startMain();
        Activity main = phone.top();
        // Exactly one notification is posted, flagged ongoing and foreground. Its actions must be
        // Open at index 0 and Close at index 1.
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);
        assertEquals("Open", notification.actions[0].title.toString());
        assertEquals("Close", notification.actions[1].title.toString());
        // Sending Close must finish the activity and remove the notification.
        phone.command("notification Close");
        assertTrue(main.isFinishing());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void networkChangeRestartsTube() throws Exception {
        startMain();
        assertTrue(phone.waitUntil(NativeProbe::tubeRunning, 10000));
        int starts = NativeProbe.tubeStarts();
        // Losing the network leaves the tube alone; a connected network restarts it.
        ConnectivityManager connectivity = (ConnectivityManager) phone.top().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so that it can be restored after the loss.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        phone.command("broadcast android.net.conn.CONNECTIVITY_CHANGE");
        // Checked right after the broadcast, with no wait: the loss must not restart the tube.
        assertEquals(starts, NativeProbe.tubeStarts());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        phone.command("broadcast android.net.conn.CONNECTIVITY_CHANGE");
        // After polling for one restart, a further half second and an exact check catch a second,
        // duplicate restart.
        assertTrue(phone.waitUntil(() -> NativeProbe.tubeStarts() == starts + 1, 5000));
        phone.waitFor(500);
        assertEquals(starts + 1, NativeProbe.tubeStarts());
        assertTrue(NativeProbe.tubeRunning());
    }
}
