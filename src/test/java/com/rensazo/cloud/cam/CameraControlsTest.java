/*
 * Drives the main camera screen through the Phone test stub and checks the results on the opened
 * camera's parameters, on views, on threads and on sensor listeners. startMain boots a phone
 * already signed in, waits for MainActivity and then for an opened camera, and pauses briefly.
 * tearDown shuts down whatever phone the test left in the shared field. camera() reads the
 * parameters of the camera the shadow reports as opened, so it can be polled inside waitUntil.
 * Checks that depend on background threads poll with timeouts rather than asserting at once.
 */
package com.rensazo.cloud.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageButton;

import com.rensazo.cloud.cam.gles.RenderThread;
import com.rensazo.cloud.cam.handlers.VideoFragmetHandler;
import com.rensazo.cloud.cam.md.NativeMotionDetection;
import com.rensazo.cloud.cam.stubs.Phone;
import com.rensazo.cloud.cam.stubs.ShadowPhoneCamera;
import com.rensazo.cloud.cam.utils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {
    /**
     * Shared between each test and tearDown; every test must assign it, either through startMain
     * or directly, before tearDown runs.
     */
    private Phone phone;

    /**
     * The order matters: the camera is only polled for once MainActivity is on top, and each wait
     * gets up to ten seconds.
     */
    private void startMain() {
        phone = Phone.boot().signedInBefore("camera@example.com", "secret");
        phone.start();
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity, 10000));
        assertTrue(phone.waitUntil(() -> ShadowPhoneCamera.opened() != null, 10000));
        phone.waitFor(500);
    }

    @After
    public void tearDown() {
        phone.shutdown();
    }

    /**
     * Gives false while no camera is open, so a poll waits for the camera instead of failing. The
     * parameters are read again on every call, so a poll sees changes made after it began.
     */
    private boolean camera(Predicate<Camera.Parameters> test) {
        Camera camera = ShadowPhoneCamera.opened();
        return camera != null && test.test(camera.getParameters());
    }

    /**
     * Only ImageButton children are checked; other children are skipped, so a group with no
     * ImageButton passes. A delta of 0 demands an exact match, e.g. 270 must be exactly 270.0f.
     */
    private static void assertButtonsTurned(View buttons, int degrees) {
        ViewGroup group = (ViewGroup) buttons;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ImageButton) {
                assertEquals(degrees, group.getChildAt(i).getRotation(), 0);
            }
        }
    }

    /**
     * Counts the live threads that are NativeMotionDetection instances. Comparing the count before
     * and after a camera switch shows whether the old detector was replaced or left running beside
     * the new one.
     */
    private static long motionDetectors() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NativeMotionDetection).count();
    }

    @Test
    public void torchFocusOrientationAndCameraSwitch() {
        startMain();
        Activity main = phone.top();
        View light = phone.find("light_button");
        assertTrue(light.isEnabled());
        // Two taps toggle the torch on and then off, and each state is polled from the flash mode.
        phone.tap("light_button");
        assertTrue(phone.waitUntil(() -> camera(p -> "torch".equals(p.getFlashMode())), 5000));
        phone.tap("light_button");
        assertTrue(phone.waitUntil(() -> camera(p -> "off".equals(p.getFlashMode())), 5000));

        View autofocus = main.findViewById(R.id.afButton);
        // A touch on the preview sets focus areas and auto focus and shows the autofocus button.
        // Tapping that button returns to continuous-video with no areas and hides it again.
        phone.touch(100, 300);
        assertTrue(phone.waitUntil(() -> camera(p -> p.getFocusAreas() != null && "auto".equals(p.getFocusMode())), 5000));
        assertEquals(View.VISIBLE, autofocus.getVisibility());
        phone.tap("afButton");
        assertTrue(phone.waitUntil(() -> camera(p -> p.getFocusAreas() == null
                && "continuous-video".equals(p.getFocusMode())), 5000));
        assertEquals(View.GONE, autofocus.getVisibility());

        // The render thread comes from a private field of the video fragment. Its size is captured
        // before the turn, so a 90 degree turn must swap it, e.g. 1280x720 becomes 720x1280, while
        // the buttons turn by 270 degrees.
        RenderThread thread = ReflectionHelpers.getField(phone.video(), "mRenderThread");
        int width = thread.getStreamingWidth();
        int height = thread.getStreamingHeight();
        phone.rotate(90);
        assertTrue(phone.waitUntil(() -> thread.getStreamingWidth() == height && thread.getStreamingHeight() == width, 5000));
        assertButtonsTurned(main.findViewById(R.id.top_buttons), 270);
        assertButtonsTurned(main.findViewById(R.id.bottom_buttons), 270);

        // After the two earlier taps the torch is off, so this third tap turns it on. The front
        // camera must then show it unchecked and disabled.
        phone.tap("light_button");
        long detectors = motionDetectors();
        phone.tap("Switch camera");
        // Camera id 1 must be the one opened last, which is the camera after the switch.
        assertTrue(phone.waitUntil(() -> ShadowPhoneCamera.opened() != null && ShadowCamera.getLastOpenedCameraId() == 1, 5000));
        // The new camera's motion detector takes the place of the old one's.
        phone.waitFor(1000);
        assertEquals(detectors, motionDetectors());
        // The switch is saved as front facing in the preferences.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, Preferences.getInstance().getCameraFacing());
        phone.waitFor(300);
        assertFalse(((Checkable) light).isChecked());
        assertFalse(light.isEnabled());
        // The front camera focuses only by itself: a tap sets no focus area.
        phone.touch(100, 300);
        phone.waitFor(300);
        assertTrue(camera(p -> p.getFocusAreas() == null));
        assertEquals(View.GONE, autofocus.getVisibility());

        // The screen goes off and the app pauses (no background work) before the orientation
        // listener's restart is due: back on screen, only the new listener listens.
        Preferences.getInstance().setBackgroundWork(false);
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        phone.away(() -> phone.waitFor(1000));
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        // Exactly one listener is left on the sensor manager.
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void withoutCameraPermissionItIsAskedAndTheCameraOpensOnceGranted() {
        phone = Phone.boot().signedInBefore("camera@example.com", "secret");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        phone.start();
        assertTrue(phone.waitUntil(() -> phone.top() instanceof MainActivity, 10000));
        phone.waitFor(1000);
        Activity main = phone.top();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        assertNull(ShadowPhoneCamera.opened());
        // The surface came without a camera: the render thread goes on.
        assertTrue(ReflectionHelpers.<RenderThread>getField(phone.video(), "mRenderThread").isAlive());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(phone.waitUntil(() -> ShadowPhoneCamera.opened() != null, 5000));
    }

    @Test
    public void microphoneMuteSavedPermissionAskedAndErrorShown() {
        startMain();
        Activity main = phone.top();
        Checkable mic = (Checkable) phone.find("microphone_button");
        assertTrue(Preferences.getInstance().isMuted());
        phone.tap("microphone_button");
        assertFalse(Preferences.getInstance().isMuted());
        phone.tap("microphone_button");
        assertTrue(Preferences.getInstance().isMuted());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        phone.tap("microphone_button");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        main.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(mic.isChecked());
        assertTrue(Preferences.getInstance().isMuted());

        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        phone.tap("microphone_button");
        phone.waitFor(300);
        assertTrue(mic.isChecked());
        phone.tap("Grant");
        assertTrue(shadowOf(main).getLastRequestedPermission() != request);

        // The recorder fails: the render thread tells the fragment through its handler.
        ReflectionHelpers.<VideoFragmetHandler>getField(phone.video(), "mHandler").sendMicrophoneError();
        phone.waitFor(500);
        assertFalse(mic.isChecked());
        phone.find(main.getString(R.string.microphone_unavailable));
    }
}
