package com.rensazo.cloud.cam.encoder;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.rensazo.cloud.cam.gles.Drawable2d;
import com.rensazo.cloud.cam.gles.EglCore;
import com.rensazo.cloud.cam.gles.Sprite2d;
import com.rensazo.cloud.cam.gles.Texture2dProgram;
import com.rensazo.cloud.cam.gles.WindowSurface;
import com.rensazo.cloud.cam.interfaces.OnEncoderStopCallback;
import com.rensazo.cloud.cam.interfaces.TextureEncoderCallback;
import com.rensazo.cloud.cam.utils.Preferences;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes the camera texture to H.264 on a thread of its own and pushes every encoded buffer to
 * the native library. The encoder's EGL context is shared with the render thread's, so it draws
 * the same camera texture into the codec's input surface.
 * <p>
 * The public methods are called from the render thread. Each recording runs one encoder thread:
 * startRecording starts it, stopRecording ends it.
 */
public class TextureMovieEncoder implements Runnable {
    private static final String TAG = TextureMovieEncoder.class.getSimpleName();

    private static final String MIME_TYPE = "video/avc";
    private static final long TIMEOUT_USEC = 10000;
    // How many empty waits drainEncoder makes for the end of stream before giving up.
    private static final int EOS_MAX_WAITS = 100;

    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_UPDATE_SHARED_CONTEXT = 3;

    // Encoder thread state.
    private EglCore mEglCore;
    private Surface mInputSurface;
    private WindowSurface mInputWindowSurface;
    private Texture2dProgram mProgram;
    private Sprite2d mRect;
    private final float[] mProjectionMatrix = new float[16];
    private MediaCodec mEncoder;
    private MediaCodec.BufferInfo mBufferInfo;
    private byte[] mFrame = new byte[0];
    private int mWidth;
    private int mHeight;
    private boolean mFirstFrameDrawn;

    // Kept across recordings; set from the render thread.
    private volatile int mTextureId = -1;

    // Guards mReady, mRunning and mHandler.
    private final Object mReadyFence = new Object();
    private boolean mReady;
    private boolean mRunning;
    private Handler mHandler;

    private final TextureEncoderCallback mCallback;
    private OnEncoderStopCallback mStopCallback;

    /**
     * What a recording needs. The output file is unused: the stream goes to the native library.
     */
    public static class EncoderConfig {
        final int mWidth;
        final int mHeight;
        final int mBitRate;
        final EGLContext mEglContext;

        public EncoderConfig(File outputFile, int width, int height, int bitRate,
                             EGLContext sharedEglContext) {
            mWidth = width;
            mHeight = height;
            mBitRate = bitRate;
            mEglContext = sharedEglContext;
        }
    }

    /**
     * Does no work: it may run before the activity is created.
     */
    public TextureMovieEncoder(TextureEncoderCallback callback) {
        mCallback = callback;
    }

    public void setOnEncoderStopCallback(OnEncoderStopCallback callback) {
        mStopCallback = callback;
    }

    /**
     * Starts the encoder thread and returns once it can take frames. Ignored while a recording
     * runs.
     */
    public void startRecording(EncoderConfig config) {
        Log.d(TAG, "startRecording " + config.mWidth + "x" + config.mHeight);
        synchronized (mReadyFence) {
            if (mRunning) {
                Log.w(TAG, "Encoder thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, "TextureMovieEncoder").start();
            while (!mReady && mRunning) {
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    // keep waiting
                }
            }
            if (mReady) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECORDING, config));
            }
        }
    }

    /**
     * Ends the stream, waits until the encoder thread has released the codec and EGL, then calls
     * the stop callback. Harmless when nothing records.
     */
    public void stopRecording() {
        boolean interrupted = false;
        boolean sent = false;
        synchronized (mReadyFence) {
            while (mRunning) {
                // A thread still starting gets the message once it is ready.
                if (mReady && !sent) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_RECORDING));
                    sent = true;
                }
                try {
                    mReadyFence.wait();
                } catch (InterruptedException ie) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (mStopCallback != null) {
            mStopCallback.onStop();
        }
    }

    /**
     * True from startRecording until stopRecording, or until a failed start ends the thread.
     */
    public boolean isRecording() {
        synchronized (mReadyFence) {
            return mRunning;
        }
    }

    /**
     * Makes the encoder share textures with a new EGL context, e.g. after the render thread
     * re-created its own.
     */
    public void updateSharedContext(EGLContext sharedContext) {
        synchronized (mReadyFence) {
            if (mReady) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_SHARED_CONTEXT,
                        sharedContext));
            }
        }
    }

    /**
     * Keeps the camera texture id for drawing. Returns true when a running encoder has taken it,
     * false while no encoder thread runs.
     */
    public boolean setTextureId(int id) {
        mTextureId = id;
        synchronized (mReadyFence) {
            return mReady;
        }
    }

    /**
     * Hands a new camera frame to the encoder thread. Called after updateTexImage on the render
     * thread. The motion mask is not drawn into the stream.
     */
    public void frameAvailable(SurfaceTexture st, int rotateDegrees, byte[] motionMask) {
        long timestamp = st.getTimestamp();
        if (timestamp == 0) {
            // No time stamp from the camera; the encoder still needs increasing times.
            timestamp = System.nanoTime();
        }
        synchronized (mReadyFence) {
            if (!mReady) {
                return;
            }
            mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME_AVAILABLE, rotateDegrees, 0,
                    timestamp));
        }
    }

    /**
     * The encoder thread: a looper that handles the messages until stop.
     */
    @Override
    public void run() {
        Looper.prepare();
        synchronized (mReadyFence) {
            mHandler = new EncoderHandler(Looper.myLooper());
            mReady = true;
            mReadyFence.notifyAll();
        }
        try {
            Looper.loop();
        } finally {
            // Also after a crash on this thread, so stopRecording never waits forever.
            Log.d(TAG, "Encoder thread exiting");
            synchronized (mReadyFence) {
                mReady = false;
                mRunning = false;
                mHandler = null;
                mReadyFence.notifyAll();
            }
        }
    }

    private class EncoderHandler extends Handler {
        EncoderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_RECORDING:
                    handleStartRecording((EncoderConfig) msg.obj);
                    break;
                case MSG_STOP_RECORDING:
                    handleStopRecording();
                    break;
                case MSG_FRAME_AVAILABLE:
                    handleFrameAvailable(msg.arg1, (Long) msg.obj);
                    break;
                case MSG_UPDATE_SHARED_CONTEXT:
                    handleUpdateSharedContext((EGLContext) msg.obj);
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + msg.what);
            }
        }
    }

    /**
     * Sets up the codec and its input surface. On failure the thread ends and frames are dropped.
     */
    private void handleStartRecording(EncoderConfig config) {
        try {
            prepareEncoder(config);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unable to start the encoder", e);
            releaseEncoder();
            Looper.myLooper().quit();
        }
    }

    private void handleStopRecording() {
        Log.d(TAG, "handleStopRecording");
        if (mEncoder != null) {
            drainEncoder(true);
        }
        releaseEncoder();
        Looper.myLooper().quit();
    }

    /**
     * Sends what the codec has produced so far, then draws the camera texture into the codec's
     * input surface, turned by rotateDegrees, with the given time stamp.
     */
    private void handleFrameAvailable(int rotateDegrees, long timestampNanos) {
        if (mEncoder == null) {
            return;
        }
        drainEncoder(false);

        // The preview's projections (RenderThread.finishSurfaceSetup) and its rotation of 90
        // give the frame at device angle 0; the device angle turns it back upright. The front
        // projection mirrors, which turns the rotation the other way.
        boolean front = Preferences.getInstance().getCameraFacing()
                == Camera.CameraInfo.CAMERA_FACING_FRONT;
        int angle = ((front ? 90 + rotateDegrees : 90 - rotateDegrees) % 360 + 360) % 360;
        if (front) {
            Matrix.orthoM(mProjectionMatrix, 0, mWidth, 0, 0, mHeight, -1, 1);
        } else {
            Matrix.orthoM(mProjectionMatrix, 0, mWidth, 0, mHeight, 0, -1, 1);
        }
        // A quarter turn swaps the sides that must cover the frame.
        if (angle % 180 == 0) {
            mRect.setScale(mWidth, mHeight);
        } else {
            mRect.setScale(mHeight, mWidth);
        }
        mRect.setPosition(mWidth / 2.0f, mHeight / 2.0f);
        mRect.setRotation(angle);
        mRect.setTexture(mTextureId);

        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        mRect.draw(mProgram, mProjectionMatrix);
        mInputWindowSurface.setPresentationTime(timestampNanos);
        mInputWindowSurface.swapBuffers();

        if (!mFirstFrameDrawn) {
            mFirstFrameDrawn = true;
            if (mCallback != null) {
                mCallback.onFirstAddRequest();
            }
        }
    }

    /**
     * Rebuilds the EGL context, shared with the new one, around the same codec input surface.
     */
    private void handleUpdateSharedContext(EGLContext newSharedContext) {
        Log.d(TAG, "handleUpdateSharedContext " + newSharedContext);
        if (mEncoder == null) {
            return;
        }
        mProgram.release();
        mEglCore.makeNothingCurrent();
        mInputWindowSurface.release();
        mEglCore.release();

        mEglCore = new EglCore(newSharedContext, EglCore.FLAG_RECORDABLE);
        mInputWindowSurface = new WindowSurface(mEglCore, mInputSurface, false);
        mInputWindowSurface.makeCurrent();
        mProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT);
    }

    private void prepareEncoder(EncoderConfig config) throws IOException {
        mWidth = config.mWidth;
        mHeight = config.mHeight;
        mBufferInfo = new MediaCodec.BufferInfo();

        Preferences prefs = Preferences.getInstance();
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, prefs.getMainStreamFramerate());
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, prefs.getMainStreamSyncInterval());
        Log.d(TAG, "format: " + format);

        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();

        mEglCore = new EglCore(config.mEglContext, EglCore.FLAG_RECORDABLE);
        // The codec owns the surface; releaseEncoder releases it.
        mInputWindowSurface = new WindowSurface(mEglCore, mInputSurface, false);
        mInputWindowSurface.makeCurrent();
        mProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT);
        mRect = new Sprite2d(new Drawable2d(Drawable2d.Prefab.RECTANGLE));
    }

    /**
     * Releases the codec, its surface and EGL. Safe after a partial prepareEncoder.
     */
    private void releaseEncoder() {
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (IllegalStateException e) {
                // not started
            }
            mEncoder.release();
            mEncoder = null;
        }
        if (mProgram != null) {
            mProgram.release();
            mProgram = null;
        }
        if (mInputWindowSurface != null) {
            mInputWindowSurface.release();
            mInputWindowSurface = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }

    /**
     * Pushes every output buffer the codec has ready to the native library, codec config
     * included. With endOfStream it first ends the input and waits for the last buffer.
     */
    private void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            mEncoder.signalEndOfInputStream();
        }
        int waits = 0;
        while (true) {
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                }
                if (++waits > EOS_MAX_WAITS) {
                    Log.w(TAG, "no end of stream from the encoder");
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Log.d(TAG, "encoder output format changed: " + mEncoder.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer data = mEncoder.getOutputBuffer(index);
                int size = mBufferInfo.size;
                if (data != null && size > 0) {
                    if (mFrame.length < size) {
                        mFrame = new byte[size];
                    }
                    data.limit(mBufferInfo.offset + size);
                    data.position(mBufferInfo.offset);
                    data.get(mFrame, 0, size);
                    jniPushVideoFrame(mFrame, size, mBufferInfo.presentationTimeUs);
                }
                mEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
            // Other negative values (output buffers changed) need nothing with getOutputBuffer.
        }
    }

    private native int jniPushVideoFrame(byte[] frame, int len, long timestamp);
}
