// Stands in for the phone that runs the app, and for its user. Robolectric is the host; this class
// plays the device: it starts the cloud replacement and points the app's cloud setting at it, has a
// back camera with a flash and a front camera, an accelerometer, the screen's surfaces, camera
// frames (NV21 with a moving block) and Google Play services' sign-in, follows every activity and
// service the app starts, and plays the tube's far side (remote settings, motion zones, talk-back).
// The screen's surfaces, camera, encoder and EGL are the shadows in robolectric.properties.
// It takes typed commands; after each it prints the screen and saves a screenshot:
//   mvn -q test -Dtest=Phone -Dphone="wait; tap cloud_sign_in_button"
package com.rensazo.cloud.cam.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensazo.cloud.cam.SplashActivity;
import com.rensazo.cloud.cam.fragments.VideoViewFragment;
import com.rensazo.cloud.cam.interfaces.AuthorizationType;
import com.rensazo.cloud.cam.network.Connection;
import com.rensazo.cloud.cam.utils.Preferences;
import com.rensazo.cloud.cam.welcome.GreetingWelcomeActivity;
import com.stephentuso.welcome.WelcomeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    public static final String GOOGLE_ACCOUNT = "google.user@example.com";
    private static final long TICK = 50;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** While the user is away, the screen shows no surface. */
    private boolean away;
    private final List<SurfaceHolder> surfaces = new ArrayList<>();
    private int frame = 0;
    private int step = 0;

    /**
     * The command line run: mvn -q test -Dtest=Phone -Dphone="cmd; cmd; ...".
     */
    @Test
    public void run() throws Exception {
        Phone phone = Phone.boot();
        phone.start();
        phone.show("start");
        for (String command : System.getProperty("phone", "").split(";")) {
            if (!command.trim().isEmpty()) {
                phone.command(command.trim());
                phone.show(command.trim());
            }
        }
        phone.shutdown();
    }

    /**
     * A phone that was just switched on: a new app process, nothing started yet.
     */
    public static Phone boot() {
        Phone phone = new Phone();
        phone.newProcess();
        Application app = phone.app;
        app.getSharedPreferences(Connection.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(Connection.PREFERENCE_CLOUD_SERVER, CloudServer.shared().url()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, true);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, false);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // A quiet room, heard in real time at the 8 kHz 16-bit mono the app records: each
                // read answers with at most 20 ms of sound.
                int bytes = Math.min(sizeInBytes, 320);
                try {
                    Thread.sleep(bytes * 1000L / 16000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return bytes;
            }
        });
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return phone;
    }

    /**
     * The user signed in on this phone before, with remember me, and saw the welcome pages: the
     * app signs in by itself when it starts.
     */
    public Phone signedInBefore(String email, String password) {
        WelcomeHelper.setCompleted(app, GreetingWelcomeActivity.class, true);
        Preferences preferences = Preferences.getInstance(app);
        preferences.setLogin(email);
        preferences.setPassword(password);
        preferences.setRememberMe(true);
        preferences.setAuthorizationType(AuthorizationType.EMAIL);
        preferences.setViewInformationShown(true);
        return this;
    }

    /**
     * Robolectric keeps the app's classes loaded across runs (the native library binds to their
     * class loader), so a new process means clearing the app's process-wide state.
     */
    private void newProcess() {
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.setStaticField(Preferences.class, "instance", null);
        ReflectionHelpers.setStaticField(Connection.class, "instance", null);
        ReflectionHelpers.setStaticField(VideoViewFragment.class, "sSurfaceHolder", null);
    }

    private static void addCamera(int id, int facing, int orientation, boolean flash) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowPhoneCamera.addCameraInfo(id, info);
        // The parameters of a camera id stay across opens: set them up once.
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        if (flash) {
            shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                    Camera.Parameters.FLASH_MODE_TORCH);
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else {
            shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        camera.setParameters(parameters);
        camera.release();
    }

    /**
     * Taps the launcher icon.
     */
    public Phone start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        launch(launcher);
        waitFor(100);
        return this;
    }

    /**
     * The activity on top, or null.
     */
    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /**
     * Lets the phone run for a while: the main thread's messages and timers, the app's own
     * threads, camera frames, started activities and services.
     */
    public void waitFor(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        do {
            feedCamera();
            try {
                Thread.sleep(TICK / 5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK));
            follow();
        } while (SystemClock.uptimeMillis() < end);
    }

    /**
     * Lets the phone run until the condition holds; false if it did not within the time.
     */
    public boolean waitUntil(BooleanSupplier condition, long maxMillis) {
        long end = SystemClock.uptimeMillis() + maxMillis;
        while (!condition.getAsBoolean()) {
            if (SystemClock.uptimeMillis() >= end) {
                return false;
            }
            waitFor(TICK);
        }
        return true;
    }

    /**
     * Runs one typed command.
     */
    public void command(String line) throws IOException {
        String[] words = line.split("\\s+", 3);
        String argument = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        switch (words[0]) {
            case "tap":
                tap(argument);
                break;
            case "type":
                type(words[1], words.length > 2 ? words[2] : "");
                break;
            case "touch":
                touch(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                break;
            case "back":
                back();
                break;
            case "launch":
                start();
                break;
            case "wait":
                waitFor(argument.isEmpty() ? 1000 : Long.parseLong(argument));
                return;
            case "broadcast":
                app.sendBroadcast(new Intent(argument));
                break;
            case "rotate":
                rotate(Integer.parseInt(argument));
                break;
            case "notification":
                notificationAction(argument);
                break;
            case "settings":
                video().onNewSettings(argument);
                break;
            case "zones":
                video().onMDZoneSetup(argument);
                break;
            case "talk":
                talk(argument);
                break;
            case "shot":
                shot(new File(argument));
                return;
            default:
                throw new IllegalArgumentException("unknown command: " + line);
        }
        waitFor(500);
    }

    private void launch(Intent intent) {
        Class<? extends Activity> target = classOf(intent).asSubclass(Activity.class);
        Activity top = top();
        if (isSingleTop(top, target, intent)) {
            activities.get(activities.size() - 1).newIntent(intent);
            return;
        }
        if (top != null && !top.isFinishing()) {
            activities.get(activities.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(target, intent).setup();
        if (top != null && !top.isFinishing()) {
            hideSurfaces(top);
            activities.get(activities.size() - 1).stop();
        }
        activities.add(controller);
    }

    private boolean isSingleTop(Activity top, Class<?> target, Intent intent) {
        if (top == null || top.getClass() != target || top.isFinishing()) {
            return false;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            return true;
        }
        try {
            return app.getPackageManager().getActivityInfo(top.getComponentName(), 0).launchMode
                    == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts what the app asked for, answers the requests meant for other apps, and ends what
     * finished.
     */
    private void follow() {
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                changed = true;
                if (PlayServices.isSignInRequest(intent)) {
                    shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, PlayServices.signInResult(GOOGLE_ACCOUNT));
                } else if (intent.getComponent() != null
                        && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                    launch(intent);
                } else {
                    System.out.println("(the phone has no app for " + intent + ")");
                }
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                changed = true;
                startService(intent);
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                changed = true;
                ServiceController<? extends Service> service = services.remove(intent.getComponent() == null
                        ? null : classOf(intent));
                if (service != null) {
                    service.destroy();
                }
            }
            for (int i = activities.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = activities.get(i);
                if (controller.get().isFinishing()) {
                    changed = true;
                    boolean wasTop = i == activities.size() - 1;
                    hideSurfaces(controller.get());
                    activities.remove(i);
                    if (wasTop) {
                        controller.pause();
                    }
                    controller.stop().destroy();
                    if (wasTop && !activities.isEmpty()) {
                        activities.get(activities.size() - 1).restart().resume();
                    }
                }
            }
            if (top() != null && !away) {
                showSurfaces(top());
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void startService(Intent intent) {
        Class<? extends Service> type = classOf(intent).asSubclass(Service.class);
        ServiceController<? extends Service> service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type, intent).create();
            services.put(type, service);
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The screen hands each SurfaceView of the activity on top its surface, once laid out.
     */
    private void showSurfaces(Activity activity) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof SurfaceView && view.isShown() && view.getWidth() > 0) {
                ShadowSurfaceView.FakeSurfaceHolder holder =
                        shadowOf((SurfaceView) view).getFakeSurfaceHolder();
                if (!surfaces.contains(holder)) {
                    surfaces.add(holder);
                    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                        callback.surfaceCreated(holder);
                    }
                    holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
            }
        }
    }

    private void hideSurfaces(Activity activity) {
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof SurfaceView) {
                ShadowSurfaceView.FakeSurfaceHolder holder =
                        shadowOf((SurfaceView) view).getFakeSurfaceHolder();
                if (surfaces.remove(holder)) {
                    for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                        callback.surfaceDestroyed(holder);
                    }
                }
            }
        }
    }

    /**
     * The open camera draws a frame: a preview callback with an NV21 picture of a block that
     * moves by its width each frame, and a new frame on the preview texture.
     */
    private void feedCamera() {
        Camera camera = ShadowPhoneCamera.opened();
        if (camera == null || !shadowOf(camera).isPreviewing()) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        byte[] nv21 = new byte[width * height * 3 / 2];
        int left = (frame++ % 4) * width / 4;
        for (int y = height * 3 / 8; y < height * 5 / 8; y++) {
            for (int x = left; x < left + width / 4; x++) {
                nv21[y * width + x] = (byte) 235;
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        SurfaceTexture texture = ShadowPhoneCamera.of(camera).previewTexture();
        if (texture != null) {
            // What the camera's native side calls when it has drawn into the texture.
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
    }

    /**
     * Turns the phone: the accelerometer reports gravity for that angle.
     */
    public void rotate(int degrees) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        double angle = Math.toRadians(degrees);
        float g = SensorManager.GRAVITY_EARTH;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{(float) (-Math.sin(angle) * g), (float) (Math.cos(angle) * g), 0})
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .build());
    }

    /**
     * The video fragment, which the tube calls from the cloud's viewers.
     */
    public VideoViewFragment video() {
        android.support.v4.app.FragmentActivity activity = (android.support.v4.app.FragmentActivity) top();
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof VideoViewFragment) {
                return (VideoViewFragment) fragment;
            }
        }
        throw new IllegalStateException("no video screen on top");
    }

    /**
     * Talk-back from a viewer: "start", "stop", or a number of milliseconds of 8 kHz PCM tone.
     */
    private void talk(String what) {
        if ("start".equals(what)) {
            video().onStartVoiceComm();
        } else if ("stop".equals(what)) {
            video().onFinishVoiceComm();
        } else {
            byte[] pcm = new byte[Integer.parseInt(what) * 16];
            for (int i = 0; i < pcm.length / 2; i++) {
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
                pcm[2 * i] = (byte) sample;
                pcm[2 * i + 1] = (byte) (sample >> 8);
            }
            video().onReceiveVoiceComm(pcm, pcm.length);
        }
    }

    /**
     * Taps the action of the app's notification that has this title ("Open", "Close").
     */
    private void notificationAction(String title) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            for (Notification.Action action : notification.actions) {
                if (action.title.toString().equalsIgnoreCase(title)) {
                    try {
                        action.actionIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        throw new IllegalStateException(e);
                    }
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no notification action " + title);
    }

    /**
     * Taps the view with this id name, text or description, on the dialog if one shows, else on
     * the activity.
     */
    public void tap(String what) {
        View view = find(what);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view.isEnabled()) {
            view.performClick();
        }
    }

    /**
     * Back closes a dialog that shows, else goes to the activity on top.
     */
    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
    }

    public void type(String id, String text) {
        ((EditText) find(id)).setText(text);
    }

    /**
     * A finger touches the screen at this point of the activity's content and lifts.
     */
    public void touch(float x, float y) {
        View content = top().findViewById(android.R.id.content);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            content.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    public View find(String what) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> roots = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        for (View root : roots) {
            for (View view : views(root)) {
                if (view.isShown() && (what.equals(idName(view)) || what.equals(String.valueOf(view.getContentDescription()))
                        || view instanceof TextView && what.contentEquals(((TextView) view).getText()))) {
                    return view;
                }
            }
        }
        throw new IllegalArgumentException("nothing to tap: " + what);
    }

    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    all.add(group.getChildAt(j));
                }
            }
        }
        return all;
    }

    private static String idName(View view) {
        try {
            return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The screen as text: the activity, then each visible text, field, switch and button.
     */
    public String screen() {
        StringBuilder out = new StringBuilder("[" + (top() == null ? "home screen" : top().getClass().getSimpleName()) + "]\n");
        if (top() != null) {
            describe(top().getWindow().getDecorView(), out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("[dialog]\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void describe(View root, StringBuilder out) {
        for (View view : views(root)) {
            if (!view.isShown()) {
                continue;
            }
            String state = view instanceof Checkable ? (((Checkable) view).isChecked() ? "[x] " : "[ ] ") : "";
            if (!view.isEnabled()) {
                state += "(disabled) ";
            }
            if (view instanceof EditText) {
                EditText field = (EditText) view;
                out.append("  ").append(idName(field)).append(": ").append(field.getText())
                        .append(field.getError() != null ? "  ! " + field.getError() : "").append('\n');
            } else if (view instanceof CompoundButton && ((TextView) view).getText().length() == 0) {
                out.append("  ").append(state).append("<switch>\n");
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append("  ").append(view instanceof CompoundButton || view.isClickable() ? state + "<" : "")
                        .append(((TextView) view).getText()).append(view.isClickable() ? ">" : "").append('\n');
            } else if (view instanceof ImageView && view.getContentDescription() != null) {
                out.append("  ").append(state).append(view.isClickable() ? "<" : "(")
                        .append(view.getContentDescription()).append(view.isClickable() ? ">" : ")").append('\n');
            }
        }
    }

    /**
     * Draws the activity, and a dialog over it, into a PNG file.
     */
    public void shot(File file) throws IOException {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // The SurfaceViews' surfaces: under Robolectric the window punches no holes for them, so
        // they are laid over it (GL surfaces stay empty; the motion overlay is mostly clear).
        for (View view : views(decor)) {
            Bitmap surface = view instanceof SurfaceView && view.isShown()
                    ? ((ShadowPhoneSurfaceView) Shadow.extract(view)).posted() : null;
            if (surface != null) {
                int[] at = new int[2];
                view.getLocationInWindow(at);
                canvas.drawBitmap(surface, at[0], at[1], null);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f,
                    (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private void show(String command) throws IOException {
        File file = new File("target/phone/" + String.format("%02d", step++) + ".png");
        System.out.println("> " + command);
        System.out.print(top() == null ? "[home screen]\n" : screen());
        System.out.println("[native library] tube " + (NativeProbe.tubeRunning() ? "up" : "down")
                + ", RTSP server " + NativeProbe.rtspAddress() + ", video frames " + NativeProbe.videoFrames()
                + ", audio frames " + NativeProbe.audioFrames());
        if (top() != null) {
            shot(file);
            System.out.println("  (screenshot " + file + ")");
        }
    }

    /**
     * The user goes to the home screen and, once whileAway has run, comes back: the activity on
     * top pauses and stops (its surfaces go), then restarts and resumes.
     */
    public void away(Runnable whileAway) {
        ActivityController<? extends Activity> controller = activities.get(activities.size() - 1);
        hideSurfaces(controller.get());
        controller.pause().stop();
        away = true;
        whileAway.run();
        away = false;
        controller.restart().resume();
        waitFor(500);
    }

    /**
     * Ends every activity and service, as when the phone switches off.
     */
    public void shutdown() {
        while (!activities.isEmpty()) {
            ActivityController<? extends Activity> controller = activities.remove(activities.size() - 1);
            hideSurfaces(controller.get());
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        // The app's own threads (motion detector, network) end what they were doing.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
