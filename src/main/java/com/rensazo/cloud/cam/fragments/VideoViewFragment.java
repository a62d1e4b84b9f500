/*
 * Drives the camera screen: it owns a RenderThread, sends it user actions, surface events and
 * remote settings through its RenderHandler, and controls native streaming through the jni
 * methods. onResume builds a new render thread, waits for it to be ready, passes the active IP to
 * jniStartRtspServer, gives it any surface that already exists and starts the orientation
 * listener. onPause either shuts the thread down or, with workInBackground set, only pauses it and
 * holds a partial wake lock. Any thread still running is shut down in onDestroy. The fragment also
 * draws a 32x32 motion mask on a transparent overlay surface and plays incoming voice data through
 * an AudioTrack.
 */
package com.rensazo.cloud.cam.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rensazo.cloud.cam.R;
import com.rensazo.cloud.cam.gles.RenderThread;
import com.rensazo.cloud.cam.handlers.RenderHandler;
import com.rensazo.cloud.cam.handlers.VideoFragmetHandler;
import com.rensazo.cloud.cam.interfaces.TextureEncoderCallback;
import com.rensazo.cloud.cam.interfaces.UiButtonCallbacks;
import com.rensazo.cloud.cam.model.RemoteVideoSettings;
import com.rensazo.cloud.cam.utils.NetworkUtils;
import com.rensazo.cloud.cam.utils.PermissionSolver;
import com.rensazo.cloud.cam.utils.Preferences;
import com.rensazo.cloud.cam.widget.AspectFrameLayout;
import com.rensazo.cloud.cam.widget.FocusRectView;
import com.rensazo.cloud.cam.widget.ToggleImageButton;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * Управление камерой телефона.
 */
public class VideoViewFragment extends ImmersiveModeFragment
        implements SurfaceHolder.Callback, UiButtonCallbacks, View.OnTouchListener {
    private static final String TAG = VideoViewFragment.class.getSimpleName();

    /**
     * Delay in milliseconds between a screen-off broadcast and the restart of the orientation
     * listener.
     */
    private static final int SCREEN_OFF_RECEIVER_DELAY = 500;
    private static final int DEFAULT_ZOOM_PERCENT = 0;
    private static final int DEFAULT_ROTATE_PERCENT = 0;
    private static final int DEFAULT_SIZE_PERCENT = 100;

    /**
     * Основной поток рендера.
     */
    private RenderThread mRenderThread;

    // Вью с реальным видео стримом (рендэринг через OpenGl в surface).
    private static SurfaceHolder sSurfaceHolder;

    /**
     * Экземпляр потока-обработчика сообщений для RenderThread.
     */
    private VideoFragmetHandler mHandler;

    /**
     * Блокировка сна на время работы в фоне.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * The host activity, cast in onAttach. Each new RenderThread takes its encoder from here.
     */
    private TextureEncoderCallback encoderCallback;

    /**
     * Set in onResume when the device's natural orientation is landscape. It is passed to the
     * render thread and decides how device angles map to button rotations.
     */
    private boolean landscapeIsNatural;

    /**
     * Containers whose direct ImageButton children are turned by rotateButtonsTo. Views of other
     * types are left alone.
     */
    private ViewGroup topButtons;

    private ViewGroup bottomButtons;

    private ToggleImageButton lightButton;

    private ToggleImageButton micButton;

    /**
     * Shown while the recording toggle is checked, but only when the fragment is not paused.
     */
    private View recImage;

    private Switch toggleButton;

    private TextView osdInfoText;

    /**
     * Frame rate reported by the camera side. It is multiplied by the stream sync interval to get
     * the value given to jniNewGopSetted, and it stays 0 until setRealCameraMaxFps runs.
     */
    private float realCameraMaxFps;

    /**
     * Cached copy of the showMotionMask preference. updateInfo compares it with the stored value
     * so that it can draw once more when the setting is switched off.
     */
    private boolean showOsdAndMotionMask = false;

    /**
     * Created by onStartVoiceComm, released and set to null by onFinishVoiceComm.
     * onReceiveVoiceComm ignores data while it is null.
     */
    private AudioTrack track = null;
    private OrientationEventListener orientationListener;
    /**
     * Built lazily in updateInfo, because they need the context's resources. paint draws ordinary
     * mask cells and zonePaint draws cells marked 7.
     */
    private Paint paint = null;
    private Paint zonePaint = null;
    /**
     * Overlay surface above the preview. updateInfo locks its canvas to draw the motion mask.
     */
    private SurfaceView motionSurfaceView = null;
    private SurfaceHolder motionSurfaceHolder = null;

    /**
     * Orientations in degrees. ROTATION_UNKNOWN (-1) is the starting state, and rotateButtonsTo
     * ignores it.
     */
    public enum Orientation {
        ROTATION_0(0),
        ROTATION_90(90),
        ROTATION_180(180),
        ROTATION_270(270),
        ROTATION_360(360),
        ROTATION_MINUS_90(-90),
        ROTATION_UNKNOWN(-1);

        private final int degree;

        Orientation(int degree) {
            this.degree = degree;
        }

        public int getDegree() {
            return degree;
        }
    }

    /**
     * Receives the sync interval multiplied by realCameraMaxFps and truncated to int; for example,
     * an interval of 2 at 30 fps sends 60.
     */
    private native void jniNewGopSetted(int sz);

    private native void jniStartRtspServer(String localIp);

    private native void jniStopAllServers();

    private native void jniMotionActivityDidChanged();

    private native void jniAudioBufferClear();

    /**
     * currentDeviceDegree is the quantized sensor angle sent to the render thread.
     * currentInterfaceDegree is that angle mapped for landscapeIsNatural and is used only for
     * button rotation.
     */
    private Orientation currentDeviceDegree = Orientation.ROTATION_UNKNOWN; // В начале поставим, что это неизвестный угол
    private Orientation currentInterfaceDegree = Orientation.ROTATION_UNKNOWN;

    /**
     * Set false at the start of onResume and true at the end of onPause. While it is true,
     * updateInfo draws nothing and the toggle listener leaves recImage alone.
     */
    private boolean isPaused;

    /**
     * Sets every ImageButton in both bars to the given angle. The current rotation is compared
     * after truncation to int, so a view is written only when its angle differs. postInvalidate
     * makes it safe to call from a non-UI thread.
     */
    private void rotateButtonsTo(Orientation angle) {
        if (angle == Orientation.ROTATION_UNKNOWN) {
            return;
        }

        // Если угол поворота определен верно. То если он не совпадает с предыдущим - устанавливаем это значение
        for (int i = 0; i < topButtons.getChildCount(); i++) {
            View v = topButtons.getChildAt(i);
            if (v instanceof ImageButton) {
                int oldRotate = (int) v.getRotation();
                if (oldRotate != angle.getDegree()) {
                    v.setRotation(angle.getDegree());
                }
            }
        }
        topButtons.postInvalidate();

        for (int i = 0; i < bottomButtons.getChildCount(); i++) {
            View v = bottomButtons.getChildAt(i);
            if (v instanceof ImageButton) {
                int oldRotate = (int) v.getRotation();
                if (oldRotate != angle.getDegree()) {
                    v.setRotation(angle.getDegree());
                }
            }
        }
        bottomButtons.postInvalidate();
    }

    /**
     * Binds the views, sets up the listeners, creates mHandler for the render threads that
     * onResume creates, and registers the screen-off receiver that onDestroy unregisters. No
     * render thread exists yet at this point.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Самое основное - получаем ссылки на интерфейсные элементы
        View v = inflater.inflate(R.layout.fragment_video_view, container, false);
        // Touches on the root view go to onTouch for tap-to-focus.
        v.setOnTouchListener(this);

        AspectFrameLayout afl = v.findViewById(R.id.surface_container);

        SurfaceView sv = afl.findViewById(R.id.cameraPreview_surfaceView);
        SurfaceHolder sh = sv.getHolder();
        // The preview surface's lifecycle is routed to surfaceCreated, surfaceChanged and
        // surfaceDestroyed below.
        sh.addCallback(this);
        osdInfoText = v.findViewById(R.id.osd_info);

        focusView = v.findViewById(R.id.focus_view);
        afButton = v.findViewById(R.id.afButton);
        // Returns the camera to autofocus through the render handler and hides the button. onTouch
        // shows it again on the next touch when continuous-video is supported.
        afButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RenderHandler rh = mRenderThread.getHandler();
                if (rh != null) {
                    rh.sendEnableAutoFocus();
                }
                view.setVisibility(View.GONE);
            }
        });

        // Прозрачный слой поверх превью для отрисовки маски движения
        motionSurfaceView = v.findViewById(R.id.motionPreview_surfaceView);
        motionSurfaceHolder = motionSurfaceView.getHolder();
        // A transparent format lets the preview show through wherever updateInfo has cleared the
        // overlay.
        motionSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);

        topButtons = v.findViewById(R.id.top_buttons);
        bottomButtons = v.findViewById(R.id.bottom_buttons);

        lightButton = topButtons.findViewById(R.id.light_button);

        micButton = bottomButtons.findViewById(R.id.microphone_button);

        // The mic button starts checked when the stored preference says the mic is not muted.
        micButton.setChecked(!Preferences.getInstance(getContext()).isMuted());

        mHandler = new VideoFragmetHandler(this);
        recImage = v.findViewById(R.id.rec_image);
        toggleButton = v.findViewById(R.id.toggle_button);
        // The new state goes to the render thread, and is saved as lastStreamState, only while a
        // live thread exists. Unchecking from shutdownRenderThread happens after mRenderThread is
        // set to null, so the saved state survives and onResume can restore it.
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isPaused) {
                    recImage.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
                if (mRenderThread != null && mRenderThread.isAlive()) {
                    RenderHandler rh = mRenderThread.getHandler();
                    if (rh != null) {
                        rh.changeRecordingState(isChecked);
                    }
                    Preferences.getInstance().setLastStreamState(isChecked);
                }
            }
        });

        Context context = getContext();
        // Devices without a microphone feature get a disabled, hidden mic button.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            micButton.setEnabled(false);
            micButton.setVisibility(View.GONE);
        }

        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        getContext().registerReceiver(mReceiver, screenOffFilter);

        return v;
    }

    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive(" + intent + ")");
            // The orientation listener is restarted SCREEN_OFF_RECEIVER_DELAY ms after the screen
            // goes off, if the render thread it was created with in onResume still runs.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Runnable executing.");
                        // shutdownRenderThread disabled the listener for good.
                        if (mRenderThread != null) {
                            orientationListener.disable();
                            orientationListener.enable();
                        }
                    }
                };

                new Handler().postDelayed(r, SCREEN_OFF_RECEIVER_DELAY);
            }
        }
    };

    /**
     * Stores the camera fps and recomputes the native GOP value from the current sync interval.
     */
    public void setRealCameraMaxFps(float _fps) {
        realCameraMaxFps = _fps;
        jniNewGopSetted((int) (Preferences.getInstance().getMainStreamSyncInterval() * realCameraMaxFps));
    }

    @Override
    public void onDestroy() {
        Context context = getContext();
        if (context != null) {
            context.unregisterReceiver(mReceiver);
        }
        // In background mode the render thread outlives onPause, so it is shut down here, and
        // the wake lock onPause took is let go.
        if (mRenderThread != null) {
            RenderHandler rh = mRenderThread.getHandler();
            shutdownRenderThread(rh);
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        super.onDestroy();
    }

    /**
     * The host must implement TextureEncoderCallback. A failed cast is thrown again with the
     * host's name in the message.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            encoderCallback = (TextureEncoderCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TextureEncoderCallback");
        }
    }

    /**
     * Rebuilds the render thread and the orientation listener. In background mode the thread kept
     * alive through onPause is shut down first. If the preference does not change between its two
     * reads, the creation block runs on every resume.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume BEGIN");
        super.onResume();

        // Rotation 0 or 180 with a landscape configuration, or rotation 90 or 270 with a portrait
        // configuration, means that landscape is natural. For example, a tablet at ROTATION_0 that
        // reports landscape sets this to true.
        landscapeIsNatural = false;
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Configuration config = getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            landscapeIsNatural = true;
        }

        // The partial wake lock is created once and is held only while paused in background mode,
        // so it is released on return.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OrientationWakeLock");
        }
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        isPaused = false;

        Preferences preferences = Preferences.getInstance(getContext());
        if (preferences.workInBackground() && mRenderThread != null) {
            RenderHandler rh = mRenderThread.getHandler();
            shutdownRenderThread(rh);
            mRenderThread = null;
        }

        if (mRenderThread == null || !preferences.workInBackground()) {
            // Start up the render thread.
            mRenderThread = new RenderThread(mHandler, encoderCallback.getEncoder(), landscapeIsNatural);
            mRenderThread.setName("Camera Render");
            mRenderThread.start();
            mRenderThread.waitUntilReady();

            startRtspServer();

            // If the surface already exists, hand it to the new render thread.
            if (sSurfaceHolder != null) {
                Log.d(TAG, "Sending previous surface");
                RenderHandler rh = mRenderThread.getHandler();
                // The static holder stays set from an earlier surfaceCreated. That call passes
                // true as the last argument; this one passes false.
                rh.sendSurfaceAvailable(sSurfaceHolder, landscapeIsNatural, false);
            } else {
                Log.d(TAG, "No previous surface");
            }

            RenderHandler rh = mRenderThread.getHandler();
            // Recording is resumed on the new thread if it was on when the fragment last stopped.
            if (rh != null && preferences.lastStreamState()) {
                rh.changeRecordingState(true);
            }

            // Each sensor reading is quantized by rotateUIByDeviceOrientationDegree.
            orientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_UI) {
                @Override
                public void onOrientationChanged(int i) {
                    rotateUIByDeviceOrientationDegree(i);
                }
            };
            // The listener is fed the current display rotation by hand so that the buttons get
            // their angle before the first sensor event. For example, ROTATION_90 feeds 90, which
            // falls in the 55–125 band and gives ROTATION_90.
            Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int screenoriantation = display.getRotation();
            switch (screenoriantation) {
                case Surface.ROTATION_90:
                    orientationListener.onOrientationChanged(90);
                    break;

                case Surface.ROTATION_180:
                    orientationListener.onOrientationChanged(180);
                    break;

                case Surface.ROTATION_270:
                    orientationListener.onOrientationChanged(270);
                    break;

                default:
                    orientationListener.onOrientationChanged(0);
            }
            orientationListener.enable();
        }

        // sendUnpause is also sent to a thread that was just created.
        if (mRenderThread != null) {
            RenderHandler rh = mRenderThread.getHandler();
            rh.sendUnpause();
        }

        // If the toggle was unchecked by shutdownRenderThread, checking it fires the listener
        // again. That sends changeRecordingState(true) once more and saves the state, now that a
        // live thread exists.
        if (preferences.lastStreamState()) {
            toggleButton.setChecked(true);
        }

        Log.d(TAG, "onResume END");
    }

    /**
     * In foreground mode the render thread is stopped. In background mode it is only paused, and
     * the wake lock keeps the CPU running until onResume or onDestroy releases it. isPaused is set
     * after the shutdown, so the toggle unchecking there still hides recImage.
     */
    @Override
    public void onPause() {
        Log.i(TAG, "onPause BEGIN");
        super.onPause();

        RenderHandler rh = mRenderThread.getHandler();
        if (!Preferences.getInstance().workInBackground()) {
            shutdownRenderThread(rh);
        } else {
            rh.sendPause();
            mWakeLock.acquire();
        }

        isPaused = true;

        Log.i(TAG, "onPause END");
    }

    /**
     * Sends shutdown, stops recording (any exception is only printed), then blocks until the
     * thread ends. After that it disables the orientation listener, clears mRenderThread, unchecks
     * the toggle in foreground mode and stops the native servers.
     */
    private void shutdownRenderThread(RenderHandler rh) {
        rh.sendShutdown();
        try {
            rh.changeRecordingState(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // join blocks the calling thread until the render thread has ended. An interruption is
            // rethrown unchecked.
            mRenderThread.join();
        } catch (InterruptedException ie) {
            // not expected
            throw new RuntimeException("join was interrupted", ie);
        }

        orientationListener.disable();

        mRenderThread = null;

        if (!Preferences.getInstance().workInBackground()) {
            toggleButton.setChecked(false);
        }

        jniStopAllServers();
    }

    /**
     * Replaced by setSupportedFocusModes. While it is empty, onTouch does nothing.
     */
    private List<String> cameraFocusModes = new ArrayList();
    private FocusRectView focusView;
    private ImageButton afButton;

    /**
     * Touches are ignored when continuous-video is the only mode. When auto is supported,
     * ACTION_DOWN sends a 200x200 px rectangle centred on the touch, in view coordinates; a touch
     * at (300, 400) gives Rect(200, 300, 400, 500). It returns false, so the event is not
     * consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (cameraFocusModes.size() == 1 && cameraFocusModes.contains("continuous-video")) {
        } else if (cameraFocusModes.contains("auto")) {
            // покажем кнопку возврата в автофокус.
            if (cameraFocusModes.contains("continuous-video")) {
                afButton.setVisibility(View.VISIBLE);
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                float x = event.getX();
                float y = event.getY();
                int rect = 100;
                final Rect touchRect =
                        new Rect((int) (x - rect), (int) (y - rect), (int) (x + rect), (int) (y + rect));
                RenderHandler renderHandler = mRenderThread.getHandler();
                if (renderHandler != null) {
                    renderHandler.sendUserFocusTo(touchRect);
                }
                focusView.setHaveTouch(true, touchRect);
                focusView.invalidate();
                // The focus rectangle is cleared 1000 ms later on this (UI) thread's looper.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        focusView.clear();
                    }
                }, 1000);
            }
        }
        return false;
    }

    /**
     * The static holder must be empty: a second create without a destroy in between throws. The
     * stored holder lets onResume give the surface to a render thread started later.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated holder=" + holder + " (static=" + sSurfaceHolder + ")");
        if (sSurfaceHolder != null) {
            throw new RuntimeException("sSurfaceHolder is already set");
        }

        sSurfaceHolder = holder;

        if (mRenderThread != null) {
            // Normal case -- render thread is running, tell it about the new surface.
            RenderHandler rh = mRenderThread.getHandler();
            rh.sendSurfaceAvailable(holder, landscapeIsNatural, true);
            // Posting to the view queue runs the OSD and mask drawing after the current UI work.
            osdInfoText.post(new Runnable() {
                @Override
                public void run() {
                    updateInfo();
                }
            });
        } else {
            Log.d(TAG, "render thread not running");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Size changes are forwarded only while a render thread exists; otherwise they are dropped.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged fmt=" + format + " size=" + width + "x" + height + " holder=" + holder);

        if (mRenderThread != null) {
            // Normal case -- render thread is running, tell it about the new surface.
            RenderHandler rh = mRenderThread.getHandler();
            rh.sendSurfaceChanged(format, width, height);
        } else {
            Log.d(TAG, "Ignoring surfaceChanged");
            return;
        }
    }

    /**
     * The render thread is told first. The static holder is then cleared so that the next
     * surfaceCreated passes its check.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mRenderThread != null) {
            RenderHandler rh = mRenderThread.getHandler();
            rh.sendSurfaceDestroyed();
        }
        Log.d(TAG, "surfaceDestroyed holder=" + holder);

        sSurfaceHolder = null;
    }

    /**
     * Sends the device angle, not the interface angle. With no thread or handler yet, it only
     * logs.
     */
    private void sendOrientationMessage() {
        if (mRenderThread == null) {
            Log.d(TAG, "sendOrientationMessage failed renderThread is null");
            return;
        }
        RenderHandler rh = mRenderThread.getHandler();
        if (rh == null) {
            Log.d(TAG, "sendOrientationMessage failed renderHandler is null");
            return;
        }
        rh.sendOrientationChanged(currentDeviceDegree);
    }

    /**
     * lightButton is null before onCreateView, so calls made before that are ignored.
     */
    public void setLightButtonState(boolean isEnabled) {
        if (lightButton != null) {
            lightButton.setEnabled(isEnabled);
        }
    }

    public void setLightButtonChecked(boolean isChecked) {
        if (lightButton != null) {
            lightButton.setChecked(isChecked);
        }
    }

    public void didChangedMotionActivity() {
        jniMotionActivityDidChanged();
    }

    /**
     * Показывает диалог об ошибке камеры и по нажатию закрывает активность.
     */
    public void onCameraError(String err) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.camera_error).setMessage(R.string.camera_is_busy).setNeutralButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows a snackbar and unchecks the mic. It is called from onMicrophoneButtonPressed when no
     * render handler exists.
     */
    @UiThread
    public void onMicError() {
        Snackbar.make(getView(), R.string.microphone_unavailable, Snackbar.LENGTH_LONG).show();
        micButton.setChecked(false);
    }

    /**
     * Keeps the given list itself, which onTouch reads.
     */
    public void setSupportedFocusModes(List<String> obj) {
        cameraFocusModes = obj;
    }

    /**
     * A SocketException is printed and leaves the IP null. A null or empty IP means
     * jniStartRtspServer is not called.
     */
    private void startRtspServer() {
        String currentIP = null;
        try {
            currentIP = NetworkUtils.getActiveIp(getActivity().getApplicationContext());
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (currentIP == null || currentIP.length() <= 0) {
            return;
        }
        jniStartRtspServer(currentIP);
    }

    /**
     * Tells the fragment to switch camera.
     */
    private void switchCamera() {
        // Hides the return-to-autofocus button. If a thread exists, the light button is also
        // unchecked when the switch is sent.
        afButton.setVisibility(View.GONE);

        if (mRenderThread != null) {
            RenderHandler rh = mRenderThread.getHandler();
            rh.sendSwitchCamera();
            lightButton.setChecked(false);
        }
    }

    /**
     * Called after the camera permission is granted.
     */
    private void reopenCamera() {
        if (mRenderThread != null) {
            RenderHandler rh = mRenderThread.getHandler();
            rh.sendReopenCamera();
        }
    }

    private void switchLight() {
        if (mRenderThread != null) {
            RenderHandler rh = mRenderThread.getHandler();
            rh.sendSwitchLight();
        }
    }

    /**
     * Quantizes the sensor angle. The bands 55–125, 145–215 and 235–305 select 90, 180 and 270.
     * Angles below 35 or above 325, including the listener's -1 for unknown, select 0. Angles in
     * the gaps keep the previous value. For example, 20 while at 90 gives 0, and 130 leaves it
     * unchanged. With natural portrait the interface angles for device angles 0/90/180/270 are
     * 0/270/180/90; with natural landscape they are 90/0/270/180.
     */
    private void rotateUIByDeviceOrientationDegree(int deviceOrientationDegree) {
        if ((deviceOrientationDegree >= 35 && deviceOrientationDegree <= 325) || currentDeviceDegree == Orientation.ROTATION_0) {
            // Если угол с акселерометра между 145 и 215 градусами, разворачиваем интерфейс телефона
            // на 180 градусов. Перевернуть можно только если это значение еще не установлено.
            if (deviceOrientationDegree > 145 && deviceOrientationDegree < 215 && currentDeviceDegree != Orientation.ROTATION_180) {
                currentDeviceDegree = Orientation.ROTATION_180;
                currentInterfaceDegree = landscapeIsNatural ? Orientation.ROTATION_270 : currentDeviceDegree;
                sendOrientationMessage();
            } else if (deviceOrientationDegree > 55 && deviceOrientationDegree < 125 && currentDeviceDegree != Orientation.ROTATION_90) {
                currentDeviceDegree = Orientation.ROTATION_90;
                currentInterfaceDegree = landscapeIsNatural ? Orientation.ROTATION_0 : Orientation.ROTATION_270;
                sendOrientationMessage();
            } else if (deviceOrientationDegree > 235 && deviceOrientationDegree < 305 && currentDeviceDegree != Orientation.ROTATION_270) {
                currentDeviceDegree = Orientation.ROTATION_270;
                currentInterfaceDegree = landscapeIsNatural ? Orientation.ROTATION_180 : Orientation.ROTATION_90;
                sendOrientationMessage();
            }
        } else {
            currentDeviceDegree = Orientation.ROTATION_0;
            currentInterfaceDegree = landscapeIsNatural ? Orientation.ROTATION_90 : currentDeviceDegree;
            sendOrientationMessage();
        }

        // Runs on every reading. rotateButtonsTo only writes views whose angle differs.
        rotateButtonsTo(currentInterfaceDegree);
    }

    public void onNewSettings(final String j_settings) {
        // The settings are parsed and applied off the UI thread. The render handler is read from
        // mRenderThread at run time; without a render thread the stored settings are taken up by
        // the next one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Gson parser = new Gson();
                // Gson throws JsonSyntaxException on malformed JSON, which ends this worker thread
                // before anything is stored.
                RemoteVideoSettings settings = parser.fromJson(j_settings, RemoteVideoSettings.class);
                Preferences prefs = Preferences.getInstance(getContext());
                prefs.setVideoSettings(settings);
                // mRenderThread is read once into a local, so the null check and the use see the
                // same thread even if onPause clears the field meanwhile.
                RenderThread renderThread = mRenderThread;
                RenderHandler rh = renderThread != null ? renderThread.getHandler() : null;
                if (rh != null) {
                    rh.sendVideoSizeChanged(prefs.getMainStreamWidth(), prefs.getMainStreamHeight());
                    // Only angles 0 and 180 are resent. 90 % 180 is 90, and UNKNOWN gives -1 % 180
                    // = -1, so both are skipped.
                    if (currentDeviceDegree.getDegree() % 180 == 0) {
                        rh.sendOrientationChanged(currentDeviceDegree);
                    }
                }
                // The GOP value is recomputed with the new sync interval. It is 0 if
                // setRealCameraMaxFps has not run yet.
                jniNewGopSetted((int) (prefs.getMainStreamSyncInterval() * realCameraMaxFps));
            }
        }).start();
    }


    public void onMDZoneSetup(final String j_zones) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onMDZoneSetup: " + "zones");
                Preferences.getInstance(getContext()).setDetectorZones(j_zones);
                // The field is copied to a local so that the check and the call use the same
                // thread.
                RenderThread renderThread = mRenderThread;
                RenderHandler rh = renderThread != null ? renderThread.getHandler() : null;
                // The value sent is the one read back from Preferences after storing, not the raw
                // argument. Without a render thread the next one's detector reads them from there.
                if (rh != null)
                    rh.sendMdZonesUpdate(Preferences.getInstance().getDetectorZones());
            }
        }).start();
    }

    /**
     * Replaces any existing track with one set up for mono, 16-bit PCM at 8000 Hz, using the
     * minimum buffer size. The track is not started here; onReceiveVoiceComm starts it.
     */
    public void onStartVoiceComm() {
        Log.d(TAG, "onStartVoiceComm");
        int channels = 1;
        int format = 1;
        int channel_config = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int audio_format = format == 0 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int samplerate = 8000;
        int bufSize = AudioTrack.getMinBufferSize(samplerate, channel_config, audio_format);
        if (track != null) {
            track.stop();
            track.release();
        }
        track = new AudioTrack(AudioManager.STREAM_MUSIC,
                samplerate,
                channel_config,
                audio_format,
                bufSize,
                AudioTrack.MODE_STREAM);
    }

    /**
     * Splits each sample into two bytes, low byte first, and zeroes the input array. For example,
     * 0x1234 becomes 0x34 then 0x12, and -2 becomes 0xFE then 0xFF.
     */
    private byte[] short2byte(short[] sData) {
        byte[] bytes;
        int shortArrsize = sData.length;
        bytes = new byte[shortArrsize * 2];
        for (int i = 0; i < shortArrsize; i++) {
            bytes[i * 2] = (byte) (sData[i] & 0x00FF);
            bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
            sData[i] = 0;
        }
        return bytes;
    }

    /**
     * A chunk that arrives while an initialized track is not playing only starts playback and is
     * not written. Chunks that arrive while it plays are written. Any exception is printed and
     * swallowed.
     */
    public void onReceiveVoiceComm(byte[] data, int bytes) {
        try {
            Log.d(TAG, "onReceiveVoiceComm " + bytes);
            boolean needPlay = false;
            if (track != null && track.getState() != AudioTrack.STATE_UNINITIALIZED && track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                needPlay = true;
            }
            if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                // AudioTrack.write returns the number of bytes written or a negative error code.
                int result = track.write(data, 0, bytes);
                if (result != 0 && result != bytes) { // если не получилось записать
                    needPlay = false;
                }
            }
            if (needPlay) {
                track.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting the field to null makes onReceiveVoiceComm ignore data until the next
     * onStartVoiceComm.
     */
    public void onFinishVoiceComm() {
        Log.d(TAG, "onFinishVoiceComm");
        if (track != null) {
            track.stop();
            track.release();
        }
        track = null;
    }

    /**
     * Shows an about dialog with the app's versionName. The finally block sets the text either
     * way, so "N/A" appears if the package lookup fails.
     */
    @Override
    public void onInfoButtonPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater factory = getLayoutInflater(null);
        final View aboutView = factory.inflate(R.layout.about_layout, null);
        String versionName = "N/A";

        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } finally {
            ((TextView) aboutView.findViewById(R.id.version_num)).setText(versionName);
        }
        AlertDialog dlg = builder.setView(aboutView).create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
    }

    @Override
    public void onStartStreamButtonPressed() {
    }

    /**
     * Each branch requires exactly one result, and it must be granted. A refused camera permission
     * closes the activity; a refused microphone permission unchecks the mic button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PermissionSolver.REQUEST_CAMERA: // При успехе переоткрыть камеру, иначе закрыть активность
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    reopenCamera();
                } else {
                    getActivity().finish();
                }
                break;

            case PermissionSolver.REQUEST_MICROPHONE: // При успехе переключить микрофон, иначе снять отметку с кнопки
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toggleMic();
                } else {
                    micButton.setChecked(false);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each press first calls jniAudioBufferClear. An unchecked button only flips the muted flag. A
     * checked button starts audio recording on the render thread, or reports a mic error. It then
     * flips the flag directly if RECORD_AUDIO is held, or asks for it. After a grant,
     * onRequestPermissionsResult does the flip.
     */
    @Override
    public void onMicrophoneButtonPressed() {
        jniAudioBufferClear();
        if (!micButton.isChecked()) {
            toggleMic();
        } else {
            RenderHandler handler = mRenderThread.getHandler();
            if (handler != null) {
                handler.sendStartAudioRecord();
            } else {
                onMicError();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                        Snackbar.make(getView(), R.string.permission_explanation_mic, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.grant, new View.OnClickListener() {
                                    @TargetApi(Build.VERSION_CODES.M) // Вызов через иф!!
                                    @Override
                                    public void onClick(View view) {
                                        PermissionSolver.requestMicPermission(getActivity());
                                    }
                                }).show();
                    } else {
                        PermissionSolver.requestMicPermission(getActivity());
                    }
                } else {
                    toggleMic();
                }
            } else {
                toggleMic();
            }
        }
    }

    /**
     * Flips the stored muted flag rather than setting it, so each call reverses the previous
     * state.
     */
    private void toggleMic() {
        Preferences.getInstance(getContext()).setMuted(!Preferences.getInstance(getContext()).isMuted());
    }

    @Override
    public void onSettingsButtonPressed() {
    }

    @Override
    public void onBandwithButtonPressed() {
    }

    @Override
    public void onCameraSwitchButtonPressed() {
        switchCamera();
    }

    @Override
    public void onLightButtonPressed() {
        switchLight();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns early when the mask is off and was already off, or when paused. When the setting has
     * just been switched off, it runs once more with empty text and a null mask, which clears the
     * OSD and the overlay.
     */
    public void updateInfo() {
        if (showOsdAndMotionMask != Preferences.getInstance().showMotionMask()) {
            showOsdAndMotionMask = Preferences.getInstance().showMotionMask();
        } else if (!showOsdAndMotionMask) {
            return;
        }

        if (isPaused) {
            return;
        }

        int camRotation = 0;
        String st = "";
        if (showOsdAndMotionMask) {
            // The OSD text is the streaming size followed by a newline, for example "1280x720\n".
            // It is empty without a thread.
            st = (mRenderThread == null ? "" : mRenderThread.getStreamingWidth() + "x" + mRenderThread.getStreamingHeight() + "\n");
            try {
                camRotation = mRenderThread == null ? 0 : mRenderThread.getCameraRotation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        byte[] motionMask = null;
        if (mRenderThread != null && showOsdAndMotionMask) {
            motionMask = mRenderThread.getCurrentMotionMask();
        }
        osdInfoText.setText(st);
        osdInfoText.postInvalidate();

        // setColor also sets alpha, so setAlpha(40) must come after it to make ordinary cells
        // faint.
        if (paint == null) {
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getContext().getResources().getColor(R.color.colorMainError));
            paint.setStrokeWidth(1.4f);
            paint.setAlpha(40);
        }

        if (zonePaint == null) {
            zonePaint = new Paint();
            zonePaint.setStyle(Paint.Style.STROKE);
            zonePaint.setColor(getContext().getResources().getColor(R.color.primary_light));
            zonePaint.setStrokeWidth(1.4f);
        }

        Canvas canvas = null;
        try {
            if (motionSurfaceHolder != null) {
                // lockCanvas gives null when the surface cannot be drawn on, and then nothing is
                // drawn.
                canvas = motionSurfaceHolder.lockCanvas();
                if (canvas != null) {
                    synchronized (motionSurfaceHolder) {
                        // Clears the previous frame's mask to full transparency before new cells
                        // are drawn.
                        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                        if (motionMask != null) {
                            Rect r = new Rect(0, 0, 0, 0);
                            // Cell size is the canvas size divided by 32. A 640x480 canvas gives
                            // 20x15 cells, so cell (x=2, y=3) covers (40, 45)–(60, 60). Any
                            // remainder pixels at the right or bottom edge are never drawn.
                            final int w = canvas.getWidth() / 32;
                            final int h = canvas.getHeight() / 32;

                            // Маска 32x32, индекс пересчитывается с учетом поворота камеры
                            for (int y = 0; y != 32; ++y) {
                                for (int x = 0; x != 32; ++x) {
                                    // Camera rotation 180 reads (31-x)*32+y, 270 reads
                                    // (31-y)*32+(31-x), and 0 reads x*32+(31-y); any other value
                                    // reads the row-major index. For example, at rotation 0, cell
                                    // (0, 0) reads entry 31.
                                    int mmindex = y * 32 + x;
                                    if (camRotation == 180) {
                                        mmindex = (31 - x) * 32 + y;
                                    }
                                    if (camRotation == 270) {
                                        mmindex = (31 - y) * 32 + (31 - x);
                                    }
                                    if (camRotation == 0) {
                                        mmindex = x * 32 + (31 - y);
                                    }

                                    // Entries past the end of a mask shorter than 1024 bytes are
                                    // skipped.
                                    if (mmindex >= motionMask.length) {
                                        continue;
                                    }
                                    if (motionMask[mmindex] == 0) {
                                        continue;
                                    }
                                    r.left = x * w;
                                    r.right = x * w + w;
                                    r.top = y * h;
                                    r.bottom = y * h + h;
                                    // Value 7 is drawn with zonePaint; any other non-zero value is
                                    // drawn with the faint paint.
                                    canvas.drawRect(r, motionMask[mmindex] == 7 ? zonePaint : paint);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // The canvas is posted in finally, so a locked canvas is released even if drawing
            // throws.
            if (canvas != null) {
                motionSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }


    }
}
