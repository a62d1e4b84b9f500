/*
 * Robolectric tests that drive the app through the Phone stub. One checks that a boot broadcast
 * brings MainActivity to the top only after start-on-boot is enabled. The other feeds the
 * installed RestartingExceptionHandler thirty crashes, then checks the stored crash count, the
 * scheduled restart alarms, and the reset of the count on a clean shutdown. The @After method
 * shuts down whichever phone a test left running and restores the default handler.
 */
package com.rensazo.cloud.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rensazo.cloud.cam.handlers.RestartingExceptionHandler;
import com.rensazo.cloud.cam.stubs.Phone;
import com.rensazo.cloud.cam.utils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BootAndCrashTest {
    private static final String BOOT = "broadcast android.intent.action.BOOT_COMPLETED";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is made, before the app installs its own handler, so off can put
     * the earlier one back.
     */
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    private Phone phone;

    @After
    public void off() {
        phone.shutdown();
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @Test
    public void bootCompletedReachesTheMainScreenOnlyWithStartOnBoot() throws Exception {
        phone = Phone.boot().signedInBefore("camera@example.com", "secret");
        phone.command(BOOT);
        // After 2 seconds no activity may be on top: without start-on-boot, the broadcast opens
        // nothing.
        phone.waitFor(2000);
        assertNull(phone.top());

        // With start-on-boot enabled and the phone booted again, the same broadcast must bring
        // MainActivity to the top within 6 seconds.
        Preferences.getInstance(app).setStartOnBoot(true);
        phone.shutdown();
        phone = Phone.boot();
        phone.command(BOOT);
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity, 6000));
    }

    @Test
    public void crashesAreCountedAndRestartSignInUntilTheThirtiethAndACleanExitResetsTheCount() throws Exception {
        phone = Phone.boot().signedInBefore("camera@example.com", "secret").start();
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity, 5000));
        // The app installed its handler as the default while starting; the test calls it directly
        // instead of throwing.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof RestartingExceptionHandler);
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // The first crash must store 1 under crash_count in the default preferences and schedule
        // an alarm whose intent opens LoginActivity.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        assertEquals(1, stored.getInt("crash_count", 0));
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        assertNotNull(restart);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
        // Crashes 2 through 29 must each still schedule a restart; getNextScheduledAlarm takes
        // each alarm off the list.
        for (int crash = 2; crash < 30; crash++) {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
            assertNotNull(alarms.getNextScheduledAlarm());
        }
        // The thirtieth crash is counted but leaves no new alarm, so restarts stop at a count of
        // 30.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        assertEquals(30, stored.getInt("crash_count", 0));
        assertNull(alarms.getNextScheduledAlarm());

        // A clean shutdown must reset the count to 0; the default of -1 tells a missing key apart
        // from a reset.
        phone.shutdown();
        assertEquals(0, stored.getInt("crash_count", -1));
    }
}
