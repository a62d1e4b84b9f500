/*
 * Runs a looper thread that owns the EGL context and an Android camera, shows the camera preview
 * on a window surface, feeds the same frames to a video encoder while streaming is on, and runs
 * motion detection and microphone capture beside it. run() creates the handler, signals
 * waitUntilReady(), builds the EGL core, opens the camera and then loops, so other threads must
 * wait for readiness before using getHandler(). Camera frames arrive through onFrameAvailable, are
 * forwarded to the handler and processed in frameAvailable(), which updates the texture, drives
 * the start/stop state of the encoder and draws. Preview callback buffers go to a native motion
 * detector, whose mask is attached to encoded frames. A separate MicrophoneInput thread encodes
 * audio and pushes it to native code only while streaming is on and the encoder is recording.
 */
package com.rensazo.cloud.cam.gles;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.rensazo.cloud.cam.encoder.AudioEncoder;
import com.rensazo.cloud.cam.encoder.TextureMovieEncoder;
import com.rensazo.cloud.cam.handlers.RenderHandler;
import com.rensazo.cloud.cam.handlers.VideoFragmetHandler;
import com.rensazo.cloud.cam.interfaces.OnEncoderStopCallback;
import com.rensazo.cloud.cam.md.IMotionDetectorListener;
import com.rensazo.cloud.cam.md.NativeMotionDetection;
import com.rensazo.cloud.cam.model.md.DetectorZone;
import com.rensazo.cloud.cam.utils.CameraUtils;
import com.rensazo.cloud.cam.utils.PermissionSolver;
import com.rensazo.cloud.cam.utils.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the camera texture's frame listener, the encoder's stop callback and the motion
 * detector's listener, so all three report back into this one object.
 */
public class RenderThread extends Thread
        implements SurfaceTexture.OnFrameAvailableListener,
        OnEncoderStopCallback,
        IMotionDetectorListener {

    private final static String TAG = RenderThread.class.getSimpleName();

    /**
     * Receives every streamed frame, and MicrophoneInput checks isRecording() on it before pushing
     * audio.
     */
    private TextureMovieEncoder mVideoEncoder;
    /**
     * Guards mReady; run() sets mReady only after renderHandler is assigned, so a caller released
     * from waitUntilReady() sees a handler.
     */
    private Object mStartLock;
    private boolean mReady;
    private EglCore mEglCore;
    /**
     * Volatile because other threads read it through getHandler() and onFrameAvailable(); it is
     * null before run() creates it and again after the loop ends.
     */
    private volatile RenderHandler renderHandler;
    /**
     * Stays -1 until setCameraDisplayOrientation() has run; the preview callback skips motion
     * analysis while it is -1.
     */
    public int cameraRotation = -1;
    private VideoFragmetHandler videoFragmetHandler;

    public RenderThread(VideoFragmetHandler videoFragmetHandler, TextureMovieEncoder streamEncoder, boolean landscapeIsNatural) {
        mStartLock = new Object();
        mReady = false;
        this.videoFragmetHandler = videoFragmetHandler;
        this.mVideoEncoder = streamEncoder;
        // onStop() resets the streaming status, which lets frameAvailable() restart the encoder
        // after a stop.
        this.mVideoEncoder.setOnEncoderStopCallback(this);
        this.mLandscapeIsNatural = landscapeIsNatural;
        this.ignoreMotionDetection = false;
    }

    /**
     * Camera preview size clamped to the desired stream size in openCamera(); used for the
     * on-screen aspect ratio and for the motion detector's size.
     */
    private int mCameraPreviewWidth, mCameraPreviewHeight;
    /**
     * The size of the camera's preview frames, which the stored preview size above may undercut.
     */
    private Camera.Size mFrameSize;

    /**
     * Centre of the drawn rectangle in projection coordinates; finishSurfaceSetup() centres it and
     * setPosition() moves it.
     */
    private float mPosX, mPosY;

    private float[] mDisplayProjectionMatrix = new float[16];
    private Texture2dProgram mTexProgram;
    private final Drawable2d mRectDrawable = new Drawable2d(Drawable2d.Prefab.RECTANGLE);
    private final Sprite2d mRect = new Sprite2d(mRectDrawable);
    private SurfaceTexture mCameraTexture;
    private int mTextureId;
    private volatile WindowSurface mWindowSurface;
    private int mWindowSurfaceWidth;
    private int mWindowSurfaceHeight;
    /**
     * Set once the encoder accepts the camera texture id; until then frameAvailable() retries on
     * every frame.
     */
    private boolean mTextureSetted;
    private int mStreamingWidth;
    private int mStreamingHeight;
    /**
     * Set by setCameraStreamingSize(); while recording it makes frameAvailable() stop the encoder,
     * and after onStop() returns the status to RECORDING_OFF, the next frame starts recording
     * again with the new size.
     */
    private boolean mStreamingSizeUpdated;
    /**
     * Encoder state machine driven by frameAvailable(): RECORDING_OFF, RECORDING_ON or
     * RECORDING_RESUMED.
     */
    private int mStreamingStatus;
    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    private static final int RECORDING_RESUMED = 2;
    /**
     * When true, frameAvailable() still updates the texture and feeds the encoder but does not
     * draw; it also lets frames be processed with no window surface.
     */
    private volatile boolean mInBackround = false;
    /**
     * Set by surfaceAvailable() and cleared by surfaceDestroyed(); draw() does nothing while it is
     * false.
     */
    public boolean mRun = false;
    private NativeMotionDetection detector = null;
    private int mCameraRotate = -1;
    /**
     * Single buffer handed to the camera for preview callbacks; it is queued again only when the
     * detector reports ready, so each analysed frame waits for the previous analysis.
     */
    private byte[] mCameraCallbackBuffer;
    private int mCameraID;
    private Camera mCamera;
    private byte[] mMotionMask;
    private AudioRecord audioRecorder;
    /**
     * Three times AudioRecord's minimum buffer size; set as a side effect of getRecorderInstance()
     * and then used as MicrophoneInput's read size.
     */
    private int audioBufferSize;
    private Thread audioThread;
    private static final int DEFAULT_SAMPLE_RATE = 8000;
    private static final int DEFAULT_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int DEFAULT_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    /**
     * Rotation after the landscape-natural offset of setRotateDegrees(); passed with each frame to
     * the encoder and consulted by setCameraStreamingSize().
     */
    private volatile int mRotateDegrees;
    /**
     * Set when the rotation changes by 90 or 270 degrees; consumed by swapStreamDimensions().
     */
    private boolean shouldSwapWidthHeight;
    private boolean mStreamingEnabled;
    private boolean mLandscapeIsNatural;
    /**
     * True only when a camera with the requested facing was opened and that facing is front.
     */
    private boolean mFacingCam;
    private boolean ignoreMotionDetection;

    @Override
    public void motionDetectionMaskWasChanged(byte[] currMotionMask) {
        // Called by the detector; the mask is stored as a copy and the UI is notified.
        setCurrentMotionMask(currMotionMask);
    }

    @Override
    public void motionDetectorDidReady() {
        // With setPreviewCallbackWithBuffer the camera delivers a frame only into a queued buffer,
        // so returning the buffer here is what lets the next preview frame reach the detector.
        if (mCamera != null)
            mCamera.addCallbackBuffer(mCameraCallbackBuffer);
    }

    @Override
    public void run() {
        // The handler needs a looper on this thread, so prepare() must come before the handler is
        // created.
        Looper.prepare();
        renderHandler = new RenderHandler(this);
        synchronized (mStartLock) {
            mReady = true;
            mStartLock.notify();    // signal waitUntilReady()
        }
        // The core is created before the camera is opened and is released last, after the GL
        // objects that depend on it.
        mEglCore = new EglCore(null, 0);

        // The camera is opened on this thread, so the legacy Camera API delivers its preview and
        // autofocus callbacks through this thread's looper.
        Preferences prefs = Preferences.getInstance();
        try {
            openCamera(
                    prefs.getCameraFacing(),
                    prefs.getMainStreamWidth(),
                    prefs.getMainStreamHeight(),
                    prefs.getMainStreamFramerate());
        } catch (RuntimeException re) {
            // The thread ends here without looping, so of the release steps after the loop only
            // the EGL core's is needed.
            videoFragmetHandler.sendCameraError(re.getMessage());
            mEglCore.release();
            return;
        }

        // Blocks here, handling messages, until the looper quits.
        Looper.loop();

        Log.d(TAG, "looper quit");
        // Once the loop has exited, pending messages are dropped and the handler is cleared so
        // that getHandler() returns null; then the camera is released, followed by the GL objects
        // while the EGL core still exists.
        renderHandler.removeCallbacksAndMessages(null);
        renderHandler = null;
        releaseCamera();
        releaseGl();
        mEglCore.release();

        synchronized (mStartLock) {
            mReady = false;
        }
    }

    /**
     * Called by the thread that started this one; it blocks until run() has created the handler.
     * Interrupts are ignored and the wait resumes.
     */
    public void waitUntilReady() {
        synchronized (mStartLock) {
            while (!mReady) {
                try {
                    mStartLock.wait();
                } catch (InterruptedException ie) {
                    /* not expected */
                }
            }
        }
    }

    /**
     * Stops audio capture and streaming and quits the render thread's looper.
     */
    public void shutdown() {
        Log.i(TAG, "shutdown");
        // Setting background mode first means that any frame handled before the quit does not
        // draw.
        mInBackround = true;
        if (audioThread != null)
            audioThread.interrupt();

        // MicrophoneInput reads audioRecorder on each pass and leaves its loop when it finds null.
        audioThread = null;

        if (audioRecorder != null)
            audioRecorder.release();

        audioRecorder = null;
        mVideoEncoder.stopRecording();
        mStreamingEnabled = false;
        Log.i(TAG, "shutdown and looper quit");
        // Quits the looper of the calling thread, so this must run on the render thread (for
        // example through its handler) for run() to exit.
        Looper.myLooper().quit();
    }

    public int getCameraRotation() {
        return cameraRotation;
    }

    public int getStreamingWidth() {
        return mStreamingWidth;
    }

    public int getStreamingHeight() {
        return mStreamingHeight;
    }

    /**
     * Snaps the requested size to a supported preview size, or uses the current preview size if
     * none fits, and then orients it by rotation. Without a camera the request is stored
     * unchanged. In every case mStreamingSizeUpdated is set, so a running recording restarts.
     */
    public void setCameraStreamingSize(int streamingWidth, int streamingHeight) {
        int re_streamingWidth = streamingWidth;
        int re_streamingHeight = streamingHeight;
        Log.d(TAG, "will setCameraStreamingSize(" + streamingWidth + ", " + streamingHeight + ")");
        if (mCamera != null) {
            Camera.Parameters parms = mCamera.getParameters();
            Camera.Size s = CameraUtils.choosePreviewSize(parms, streamingWidth, streamingHeight);
            if (s != null) {
                streamingWidth = s.width;
                streamingHeight = s.height;
            } else {
                streamingWidth = parms.getPreviewSize().width;
                streamingHeight = parms.getPreviewSize().height;
            }
            // Example: a chosen size of 1280x720 at a rotation of 0 or 180 is stored as 720x1280,
            // while at 90 or 270 it stays 1280x720.
            if (mRotateDegrees % 180 == 0) {
                //Если исхоадное изображение повернуто на 90 или 270, то сохраним его пропорции, но изменим его направление!
                re_streamingHeight = streamingWidth;
                re_streamingWidth = streamingHeight;
            } else {
                re_streamingHeight = streamingHeight;
                re_streamingWidth = streamingWidth;
            }
        }
        mStreamingWidth = re_streamingWidth;
        mStreamingHeight = re_streamingHeight;
        Log.d(TAG, "did setCameraStreamingSize(" + mStreamingWidth + ", " + mStreamingHeight + ")");
        mStreamingSizeUpdated = true;
    }

    public void unpauseRender() {
        // Lets frameAvailable() draw again; it does not recreate any surface.
        mInBackround = false;
    }

    public void changeStreamState(boolean state) {
        // Read by frameAvailable() on the next frame to start or stop the encoder, and by
        // MicrophoneInput to decide whether audio is pushed.
        mStreamingEnabled = state;
    }

    /**
     * Returns the render thread's Handler.  This may be called from any thread.
     */
    @Nullable
    public RenderHandler getHandler() {
        return renderHandler;
    }

    /**
     * Stores a copy so that later changes to the detector's array do not alter the stored mask;
     * null clears the mask. The UI is told in both cases.
     */
    private void setCurrentMotionMask(byte[] mask) {
        if (mask != null) {
            mMotionMask = Arrays.copyOf(mask, mask.length);
        } else {
            mMotionMask = null;
        }
        videoFragmetHandler.sendMotionDetectMessage();
    }

    public byte[] getCurrentMotionMask() {
        return mMotionMask;
    }

    /**
     * Creates the window surface and, if needed, the camera texture for the given holder.
     */
    public void surfaceAvailable(SurfaceHolder holder, boolean newSurface, boolean landscapeIsNatural) {
        // makeCurrent() binds the EGL context to the calling thread, so this belongs on the render
        // thread, where updateTexImage() and draw() later use that context.
        Surface surface = holder.getSurface();
        mInBackround = false;
        mLandscapeIsNatural = landscapeIsNatural;
        mWindowSurface = new WindowSurface(mEglCore, surface, false);
        mWindowSurface.makeCurrent();
        // With background work enabled, an existing camera texture and program are kept, so the
        // encoder's texture survives a new window. Otherwise both are rebuilt and the old
        // SurfaceTexture is released before it is replaced.
        if (!Preferences.getInstance().workInBackground() || mCameraTexture == null) {
            // Create and configure the SurfaceTexture, which will receive frames from the
            // camera.  We set the textured rect's program to render from it.
            mTexProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT);
            mTextureId = mTexProgram.createTextureObject();
            if (mCameraTexture != null)
                mCameraTexture.release();
            mCameraTexture = new SurfaceTexture(mTextureId);
            mRect.setTexture(mTextureId);
        }
        // mCameraTexture is non-null at this point in both branches above, so the size is read and
        // the setup, which starts the preview, runs on each call.
        if (!newSurface || mCameraTexture != null) {
            mWindowSurfaceWidth = mWindowSurface.getWidth();
            mWindowSurfaceHeight = mWindowSurface.getHeight();

            // Default position is center of screen.
            finishSurfaceSetup();
        }

        // Frames start arriving only after the listener is set, once the surface and geometry are
        // ready.
        mCameraTexture.setOnFrameAvailableListener(this);
        mRun = true;
    }

    /**
     * The window surface is always released. In background mode the texture program is kept and
     * the context is not detached, so frameAvailable() can keep updating the texture and feeding
     * the encoder with no window.
     */
    private void releaseGl() {
        GlUtil.checkGlError("releaseGl start");

        if (mWindowSurface != null) {
            mWindowSurface.release();
            mWindowSurface = null;
        }
        if (!Preferences.getInstance().workInBackground()) {
            if (mTexProgram != null) {
                mTexProgram.release();
                mTexProgram = null;
            }
            mEglCore.makeNothingCurrent();
        }
        GlUtil.checkGlError("releaseGl done");
    }

    /**
     * Handles EGL surface resize.
     */
    public void surfaceChanged(int width, int height) {
        Log.d(TAG, "RenderThread surfaceChanged " + width + "x" + height);
        // Stores the new size and repeats the setup, which also restarts the camera preview.
        mWindowSurfaceWidth = width;
        mWindowSurfaceHeight = height;

        finishSurfaceSetup();
    }

    public void surfaceDestroyed() {
        Log.d(TAG, "RenderThread surfaceDestroyed");
        // Cleared before the GL release so that draw() stops using the surface.
        mRun = false;
        releaseGl();
    }

    /**
     * Sets up the viewport and projection for the window size and starts the camera preview.
     */
    public void finishSurfaceSetup() {

        int width = mWindowSurfaceWidth;
        int height = mWindowSurfaceHeight;

        Log.d(TAG, "finishSurfaceSetup size=" + width + "x" + height +
                " camera=" + mCameraPreviewWidth + "x" + mCameraPreviewHeight);

        // Returning before a zero-sized viewport keeps the projection and geometry unchanged until
        // a real size arrives.
        if (width == 0 || height == 0)
            return;


        GLES20.glViewport(0, 0, width, height);

        // orthoM takes left, right, bottom, top: both cases run x from width at the left to 0 at
        // the right. The back camera also puts height at the bottom, while the front keeps 0 at
        // the bottom, so the two differ by a vertical flip.
        if (Preferences.getInstance().getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_BACK)
            //задняя камера
            Matrix.orthoM(mDisplayProjectionMatrix, 0, width, 0, height, 0, -1, 1);
        else
            //передняя камера
            Matrix.orthoM(mDisplayProjectionMatrix, 0, width, 0, 0, height, -1, 1);

        mPosX = width / 2.0f;
        mPosY = height / 2.0f;
        updateGeometry();
        // Without a camera (no permission yet, or it failed to open) there is no preview to start.
        if (mCamera == null)
            return;
        Log.d(TAG, "starting camera preview");
        try {
            // Wraps the checked IOException so that failures surface as RuntimeException, the same
            // type openCamera() callers already catch.
            mCamera.setPreviewTexture(mCameraTexture);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        // Runs on every setup, including resizes and camera switches, after the texture is
        // attached.
        mCamera.startPreview();
    }

    /**
     * Scales the rectangle to 1.0395 times the window's smaller side, keeping the preview aspect.
     * Example: a 1080x1920 window and a 1280x720 preview give scale 1122.66, width round(1122.66 ×
     * 1.7778) = 1996 and height 1123; the rectangle is rotated 90 degrees. With no camera both
     * preview sizes are 0, so the aspect is NaN and the width rounds to 0.
     */
    private void updateGeometry() {
        int width = mWindowSurfaceWidth;
        int height = mWindowSurfaceHeight;

        int smallDim = Math.min(width, height);
        final float scaleFactor = 1.05f;
        final float camXprop = 0.99f;
        // Max scale is a bit larger than the screen, so we can show over-size.
        float scale = smallDim * scaleFactor * camXprop;
        float cameraAspect = (float) mCameraPreviewWidth / mCameraPreviewHeight;
        int newWidth = Math.round(scale * cameraAspect);
        int newHeight = Math.round(scale);

        // Zoom proportion and rotation are both fixed at 0 here, so the UI always receives a 0x0
        // zoom area and 0 degrees.
        float zoomedAreaProp = 0;

        int rotDeg = Math.round(0 * 360);
        mRect.setScale(newWidth, newHeight);
        mRect.setPosition(mPosX, mPosY);
        mRect.setRotation(90);
        videoFragmetHandler.sendRectSize(newWidth, newHeight);
        videoFragmetHandler.sendZoomArea(Math.round(mCameraPreviewWidth * zoomedAreaProp),
                Math.round(mCameraPreviewHeight * zoomedAreaProp));
        videoFragmetHandler.sendRotateDeg(rotDeg);
    }

    //Определяем и создаем аудиорекордер перед стартом записи потока
    private AudioRecord getRecorderInstance() {
        // Returns null, after telling the UI about the microphone error, when construction throws
        // or the recorder is left uninitialized; a half-built recorder is released first.
        AudioRecord ar = null;
        try {
            int buf_size = AudioRecord.getMinBufferSize(DEFAULT_SAMPLE_RATE, DEFAULT_CHANNEL, DEFAULT_AUDIO_FORMAT);
            audioBufferSize = buf_size * 3;
            ar = new AudioRecord(
                    MediaRecorder.AudioSource.CAMCORDER,
                    DEFAULT_SAMPLE_RATE,
                    DEFAULT_CHANNEL,
                    DEFAULT_AUDIO_FORMAT,
                    audioBufferSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ar != null)
            if (ar.getState() == AudioRecord.STATE_UNINITIALIZED) {
                ar.release();
                ar = null;
            }
        if (ar == null) {
            videoFragmetHandler.sendMicrophoneError();
        }
        return ar;
    }

    /**
     * Records audio in the background and passes it to the AudioEncoder.
     */
    public class MicrophoneInput implements Runnable {
        /**
         * Size of each read and of the encoded output buffer; startAudioRecordThread() passes
         * audioBufferSize.
         */
        int buffer_size;

        public MicrophoneInput(int buffer_size) {
            this.buffer_size = buffer_size;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            byte[] buffer20ms = new byte[buffer_size];
            byte[] outBuffer = new byte[buffer_size];

            audioRecorder.startRecording();
            AudioEncoder audioFrameEncoder = new AudioEncoder();

            int bytes_read;
            int bytes_encoded;
            // Reads continue even when audio is not sent, so the recorder keeps draining. A block
            // is encoded and pushed only when the read returned data, streaming is on, sound is
            // not muted, the recorder is not stopped and the encoder is recording.
            while (!Thread.currentThread().isInterrupted()) {
                // Microsecond timestamp, taken before the blocking read returns.
                long timestamp = System.nanoTime() / 1000;
                // audioRecorder is checked on every pass, so shutdown clearing it ends the loop.
                AudioRecord recorder = audioRecorder;
                if (recorder == null)
                    break;

                bytes_read = recorder.read(buffer20ms, 0, buffer20ms.length);
                if (bytes_read > 0 && mStreamingEnabled && !Preferences.getInstance().isMuted()) {
                    int state = recorder.getRecordingState();
                    if (state != AudioRecord.RECORDSTATE_STOPPED)
                        if (mVideoEncoder != null && mVideoEncoder.isRecording()) {
                            if (!aok) {
                                Log.e("TIMESTAMP", "Audio first ts = " + timestamp);
                                aok = true;
                            }
                            bytes_encoded = audioFrameEncoder.encode(buffer20ms, 0, bytes_read, outBuffer);
                            jniPushAudioFrame(outBuffer, bytes_encoded, timestamp);
                        }
                }
            }
        }

        private native int jniPushAudioFrame(byte[] frame, int len, long timestamp);

    }

    /**
     * Static, so the first-timestamp log appears once per class load across all instances.
     */
    static boolean aok = false;

    /**
     * Handles camera frame notifications.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Forward the new camera frame to the render thread.
        renderHandler.sendFrameAvailable();
    }

    /**
     * Handles incoming frame of data from the camera.
     */
    public void frameAvailable() {
        // Runs only when a window exists or background mode is on. While not muted and no recorder
        // exists, audio start is tried again on every frame, so capture begins as soon as
        // permission is granted.
        if (mInBackround || mWindowSurface != null) {
            mCameraTexture.updateTexImage();
            if (!Preferences.getInstance().isMuted()) {
                if (audioRecorder == null)
                    startAudioRecordThread();
            }
            if (mStreamingEnabled) {
                // Example: when streaming is turned on, RECORDING_OFF starts the encoder with the
                // current streaming size, bitrate and the current EGL context, then moves to
                // RECORDING_ON. A later size change stops the encoder, and onStop() sets
                // RECORDING_OFF so the next frame restarts it.
                switch (mStreamingStatus) {
                    case RECORDING_OFF:
                        mVideoEncoder.startRecording(new TextureMovieEncoder.EncoderConfig(
                                null,
                                mStreamingWidth,
                                mStreamingHeight,
                                Preferences.getInstance().getMainStreamBitrate(),
                                EGL14.eglGetCurrentContext()));
                        mStreamingSizeUpdated = false;
                        mStreamingStatus = RECORDING_ON;
                        break;
                    case RECORDING_ON:
                        if (mStreamingSizeUpdated) {
                            mVideoEncoder.stopRecording();
                            mStreamingSizeUpdated = false;
                        }
                        break;
                    case RECORDING_RESUMED:
                        mVideoEncoder.updateSharedContext(EGL14.eglGetCurrentContext());
                        mStreamingStatus = RECORDING_ON;
                        break;
                    default:
                        throw new RuntimeException("unknown status " + mStreamingStatus);
                }
            } else {
                // When streaming is off, any active state stops the encoder and returns to
                // RECORDING_OFF.
                switch (mStreamingStatus) {
                    case RECORDING_ON:
                    case RECORDING_RESUMED:
                        // stop recording
                        Log.d(TAG, "STOP recording");
                        mVideoEncoder.stopRecording();
                        mStreamingStatus = RECORDING_OFF;
                        break;
                    case RECORDING_OFF:
                        break;
                    default:
                        throw new RuntimeException("unknown status " + mStreamingStatus);
                }
            }

            if (!mTextureSetted) {
                mTextureSetted = mVideoEncoder.setTextureId(mTextureId);
            }

            if (mStreamingEnabled) {
                // Each streamed frame carries the current rotation and the latest motion mask,
                // which may be null.
                mVideoEncoder.frameAvailable(mCameraTexture, mRotateDegrees, mMotionMask);
            }

            if (!mInBackround) {
                draw();

            }
        }
    }

    public void draw() {
        GlUtil.checkGlError("draw start");

        // Skips drawing with no window or after surfaceDestroyed(). The window surface is made
        // current again before drawing, and swapBuffers() presents the frame.
        if (mWindowSurface == null || !mRun) {
            return;
        }
        mWindowSurface.makeCurrent();
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mRect.draw(mTexProgram, mDisplayProjectionMatrix);
        mWindowSurface.swapBuffers();

        GlUtil.checkGlError("draw done");

    }

    /**
     * The argument is ignored; only the geometry and the values sent to the UI are recomputed.
     */
    public void setZoom(int i) {
        updateGeometry();
    }

    /**
     * Same as setZoom: the argument is unused.
     */
    public void setSize(int i) {
        updateGeometry();
    }

    /**
     * Same as setZoom: the argument is unused.
     */
    public void setRotate(int i) {
        updateGeometry();
    }

    public void setPosition(int x, int y) {
        mPosX = x;
        // Stores y measured from the bottom edge: with a height of 1920, y = 200 gives 1720.
        mPosY = mWindowSurfaceHeight - y;
        updateGeometry();
    }

    /**
     * Created lazily, on the first analysed preview frame or zone update, sized to the clamped
     * preview and loaded with the saved zones. openCamera() clears it so that a new camera gets a
     * new detector.
     */
    public void ensureMotionDetector() {
        if (detector == null) {
            detector = new NativeMotionDetection(mCameraPreviewWidth, mCameraPreviewHeight);
            detector.setZones(Preferences.getInstance().getDetectorZones());
            detector.setListener(this);
            detector.start();
        }
    }

    public void setMdZones(List<DetectorZone> zones) {
        ensureMotionDetector();
        detector.setZones(zones);
    }

    /**
     * Runs on the render thread's looper. It does not return the buffer to the camera; the
     * detector's ready callback does that. The frame is analysed at the camera's real frame size,
     * not at the clamped preview size.
     */
    private Camera.PreviewCallback mCameraCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            int orientation = cameraRotation;
            if (orientation != -1) {
                ensureMotionDetector();
                detector.debugStreamHight = mStreamingHeight;
                detector.debugStreamWidth = mStreamingWidth;
                detector.analyzeThisFrame(data, mFrameSize.width, mFrameSize.height, orientation, mFacingCam);
            }
        }
    };


    /**
     * Facing is read for mCameraID, not taken from the argument. Examples: a front camera gives
     * false; supported modes [off] give false; [off, torch] give true; no current mode, or a null
     * or empty list, gives false.
     */
    private boolean flashAvailable(Camera camera) {
        if (camera == null) {
            return false;
        }
        boolean result;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraID, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = false;
        } else {
            Camera.Parameters cParams = camera.getParameters();
            if (cParams.getFlashMode() != null) {
                // check for what kind of flash modes are supported
                List<String> supportedFlashModes = cParams.getSupportedFlashModes();
                if (supportedFlashModes == null) {
                    return false;
                }
                if (!supportedFlashModes.isEmpty()) {
                    result = supportedFlashModes.size() != 1 || !supportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF);//Only off - no flash
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    
    /**
     * On API 23 and later, if camera permission is missing, permission is requested and the method
     * returns with mCamera still null. run() then loops with no camera, and finishSurfaceSetup()
     * skips the preview.
     */
    private void openCamera(int desiredFacing, int desiredWidth, int desiredHeight, int desiredFps) throws RuntimeException {
        if (mCamera != null) {
            throw new RuntimeException("camera already initialized");
        }

        FragmentActivity activity = videoFragmetHandler.getFragment().getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            //Требуем дополнительное разъяснение
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.CAMERA)) {
                PermissionSolver.requestCameraPermissionWithExplanation(activity);
            } else {
                //Дадим пользователю шанс
                PermissionSolver.requestCameraPermission(activity);
            }
            return;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        mFacingCam = false;
        // Try to find a camera with the desired facing.
        int numCameras = Camera.getNumberOfCameras();
        // The first camera with the desired facing is opened; an exception from one camera is
        // printed and the search goes on.
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            try {
                if (info.facing == desiredFacing) {
                    mCamera = Camera.open(i);
                    mFacingCam = desiredFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                    mCameraID = i;
                    break;
                }
                if (mCamera != null)
                    break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mCamera == null) {
            try {
                // Camera.open() with no index opens the first back-facing camera, or returns null
                // if there is none.
                mCamera = Camera.open();    //если все обламались, то попробуем взять хоть что то..
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mCamera == null) {
            throw new RuntimeException("Unable to open camera");
        }

        videoFragmetHandler.sendFlashAvailability(flashAvailable(mCamera));
        // The torch is reported off for the newly opened camera.
        videoFragmetHandler.sendFlashToggle(false);

        Camera.Parameters parms = mCamera.getParameters();

        Camera.Size nativeResolution = CameraUtils.choosePreviewSize(parms, desiredWidth, desiredHeight);
        if (nativeResolution != null)
            parms.setPreviewSize(nativeResolution.width, nativeResolution.height);

        // The camera API expresses frame rates multiplied by 1000, so 30 fps is passed as 30000
        // and divided back for the UI.
        int chosenFps = CameraUtils.chooseFixedPreviewFps(parms, desiredFps * 1000);
        parms.setRecordingHint(true);

        List<String> modes = parms.getSupportedFocusModes();
        videoFragmetHandler.sendAvailableFocusModes(modes);

        // Continuous video focus is chosen only if the camera lists it; the supported modes are
        // sent to the UI either way.
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parms.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            mCamera.cancelAutoFocus();
        }
        try {
            mCamera.setParameters(parms);
        } catch (Exception e) {
            e.printStackTrace();
            // Rejected: what is read below is what the camera kept.
            parms = mCamera.getParameters();
        }
        int[] fpsRange = new int[2];
        Camera.Size previewSize = parms.getPreviewSize();
        mFrameSize = previewSize;
        parms.getPreviewFpsRange(fpsRange);
        String previewFacts = previewSize.width + "x" + previewSize.height;
        if (nativeResolution != null) {
            previewFacts += " @choosen" + nativeResolution.width + "x" + nativeResolution.height;
        }
        if (fpsRange[0] == fpsRange[1]) {
            previewFacts += " @" + (fpsRange[0] / 1000.0) + "fps";
        } else {
            previewFacts += " @[" + (fpsRange[0] / 1000.0) + " - " + (fpsRange[1] / 1000.0) + "] fps";
        }
        mCameraPreviewWidth = previewSize.width;
        mCameraPreviewHeight = previewSize.height;

        //соотношение потока
        boolean streamHorisontalOrientation = mCameraPreviewWidth > mCameraPreviewHeight;
        boolean prefHorisontalOrientation = desiredWidth > desiredHeight;
        if (streamHorisontalOrientation && prefHorisontalOrientation) {
            mCameraPreviewWidth = Math.min(mCameraPreviewWidth, desiredWidth);
            mCameraPreviewHeight = Math.min(mCameraPreviewHeight, desiredHeight);
        } else {
            if (streamHorisontalOrientation != prefHorisontalOrientation) {
                //Ориентация разная
                mCameraPreviewWidth = Math.min(mCameraPreviewWidth, desiredHeight);
                mCameraPreviewHeight = Math.min(mCameraPreviewHeight, desiredWidth);
            }
        }

        videoFragmetHandler.sendCameraParams(mCameraPreviewWidth, mCameraPreviewHeight, chosenFps / 1000.0f);

        Log.i(TAG, "Camera config: " + previewFacts);
        // The stored rotation is passed back through setRotateDegrees(), then used to orient the
        // new camera before the streaming size is snapped to it.
        setRotateDegrees(mRotateDegrees);
        setCameraDisplayOrientation(mRotateDegrees);
        setCameraStreamingSize(desiredWidth, desiredHeight);
        // Cleared so that the next analysed frame builds a detector for this camera's preview
        // size.
        detector = null;
        // Large enough for a 1920x1080 NV21 frame
        mCameraCallbackBuffer = new byte[3110400];
        mCamera.addCallbackBuffer(mCameraCallbackBuffer);
        mCamera.setPreviewCallbackWithBuffer(mCameraCallback);
    }

    private byte[] dst = new byte[RESIZE_WIDTH * RESIZE_HEIGHT];
    private final static int RESIZE_WIDTH = 352;
    private final static int RESIZE_HEIGHT = 288;
    private static final int CAMERA_MIC_PERMISSION_REQUEST_CODE = 0;
    private int previous_md_state = -1;

    /**
     * The camera is released (its detector interrupted), the saved facing is flipped, and the
     * other camera is opened. finishSurfaceSetup() then reattaches the texture and starts the
     * preview, provided the window size is known.
     */
    public void switchCamera() {
        releaseCamera();
        Preferences prefs = Preferences.getInstance();
        int newFacing = (prefs.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_BACK) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        prefs.setCameraFacing(newFacing);
        try {
            openCamera(
                    prefs.getCameraFacing(),
                    prefs.getMainStreamWidth(),
                    prefs.getMainStreamHeight(),
                    prefs.getMainStreamFramerate());
        } catch (RuntimeException re) {
            videoFragmetHandler.sendCameraError(re.getMessage());
        }
        finishSurfaceSetup();
    }

    /**
     * Needs an open camera. Any mode other than torch becomes torch, torch becomes off, and a
     * camera with no flash mode is left alone.
     */
    public void switchLight() {
        Camera.Parameters params = mCamera.getParameters();
        String current_light = params.getFlashMode();
        if (current_light != null) {
            params.setFlashMode(current_light.equals(Camera.Parameters.FLASH_MODE_TORCH)
                    ? Camera.Parameters.FLASH_MODE_OFF
                    : Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(params);
        }
    }

    /**
     * Snaps the swapped size again only after a 90 or 270 degree change; the flag is cleared in
     * either case.
     */
    public void swapStreamDimensions() {
        if (shouldSwapWidthHeight) {
            setCameraStreamingSize(mStreamingHeight, mStreamingWidth);
        }
        shouldSwapWidthHeight = false;
    }

    /**
     * Example: with landscape-natural devices 90 becomes 0 ((90 + 270) % 360). Going from 0 to 90
     * gives -90 % 180 ≠ 0 and sets the swap flag; going from 0 to 180 gives 0 and does not.
     */
    public void setRotateDegrees(int rotate) {
        if (mLandscapeIsNatural) {
            rotate = (rotate + 270) % 360;
        }
        if (mRotateDegrees != rotate) {
            if ((mRotateDegrees - rotate) % 180 != 0) {
                shouldSwapWidthHeight = true;
            }
        }
        mRotateDegrees = rotate;
    }

    public void setCameraDisplayOrientation(int rotation) {
        // Without a camera there is nothing to turn; openCamera turns the next one.
        if (mCamera == null)
            return;
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraID, info);
        int result;
        // Front: orientation 270 and rotation 0 give 270, then (360 - 270) % 360 = 90 to undo the
        // mirror. Back: orientation 90 and rotation 0 give 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + rotation) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - rotation + 360) % 360;
        }
        // The on-screen orientation is fixed at 90. The computed result is used only for the
        // motion detector's orientation and the camera's JPEG rotation parameter.
        mCamera.setDisplayOrientation(90);
        Log.d(TAG, "setCameraDisplayOrientation info " + info.orientation + " - " + rotation + " = " + result);
        Camera.Parameters parameters = mCamera.getParameters();
        cameraRotation = result;
        parameters.setRotation(result);
        mCamera.setParameters(parameters);
    }

    private void releaseCamera() {
        // The camera's motion detector thread ends with it; the next camera gets its own.
        if (detector != null)
            detector.interrupt();
        if (mCamera != null) {
            Camera c = mCamera;
            // mCamera is cleared before the release calls, so other code finds no camera while it
            // is being torn down.
            mCamera = null;
            c.setPreviewCallbackWithBuffer(null);
            c.stopPreview();
            c.release();
            Log.d(TAG, "releaseCamera -- done");
        }
    }

    @Override
    public void onStop() {
        // Encoder stop callback: returning to RECORDING_OFF makes the next frame with streaming on
        // start a new recording.
        mStreamingStatus = RECORDING_OFF;
    }

    /**
     * Opens the camera from the saved preferences and sends failures to the UI. Unlike
     * switchCamera(), it does not start the preview.
     */
    public void openCamera() {
        Preferences prefs = Preferences.getInstance();
        try {
            openCamera(
                    prefs.getCameraFacing(),
                    prefs.getMainStreamWidth(),
                    prefs.getMainStreamHeight(),
                    prefs.getMainStreamFramerate());
        } catch (RuntimeException re) {
            videoFragmetHandler.sendCameraError(re.getMessage());
        }
    }

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // A successful focus run is cancelled; after a failure it is left as it is.
            if (success) {
                mCamera.cancelAutoFocus();
            }
        }
    };

    /**
     * Maps a rectangle in view pixels to the camera's -1000..1000 area space with integer
     * arithmetic. Example: with a width of 1080, left 540 gives 540 × 2000 / 1080 - 1000 = 0. The
     * same area, at the maximum weight of 1000, drives both focus and metering.
     */
    public void focusCamera(Rect obj) {
        Rect targetFocusRect = new Rect(
                obj.left * 2000 / mWindowSurfaceWidth - 1000,
                obj.top * 2000 / mWindowSurfaceHeight - 1000,
                obj.right * 2000 / mWindowSurfaceWidth - 1000,
                obj.bottom * 2000 / mWindowSurfaceHeight - 1000);

        try {
            List<Camera.Area> focusList = new ArrayList<Camera.Area>();
            Camera.Area focusArea = new Camera.Area(targetFocusRect, 1000);
            focusList.add(focusArea);

            Camera.Parameters p = mCamera.getParameters();
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            p.setFocusAreas(focusList);
            p.setMeteringAreas(focusList);
            mCamera.setParameters(p);

            mCamera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Unable to autofocus");
        }
    }

    /**
     * Returns silently without RECORD_AUDIO permission. If the recorder cannot be built,
     * audioRecorder stays null, so the next unmuted frame tries again and reports the microphone
     * error again.
     */
    public void startAudioRecordThread() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(
                videoFragmetHandler.getFragment().getActivity(),
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (audioRecorder == null) {
            audioRecorder = getRecorderInstance();
            if (audioRecorder != null) {
                Log.i(TAG, "AUDIO: Start recording thread!");
                audioThread = new Thread(new MicrophoneInput(audioBufferSize));
                audioThread.start();
            }
        }
    }

    public void enableAutofocus() {
        // autoFocus(null) is called before the switch to continuous video focus; the null areas
        // let the camera pick focus and metering areas itself.
        mCamera.autoFocus(null);
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        parameters.setMeteringAreas(null);
        parameters.setFocusAreas(null);
        mCamera.setParameters(parameters);
        mCamera.cancelAutoFocus();
    }

    public void setInBackground() {
        // Frames keep being updated and encoded, but frameAvailable() stops drawing until
        // unpauseRender() or surfaceAvailable() clears the flag.
        mInBackround = true;
    }
}
