/*
 * Runs motion detection on camera frames in a background thread backed by native methods. A caller
 * hands frames to analyzeThisFrame, which keeps at most one pending frame in nextFrame. run polls
 * that slot, clears it, tells the listener it is ready, runs jniDetect and reports either the
 * native motion mask or null. Zones from setZones are scaled and pushed to the native side through
 * a clear, add, set sequence. jniInit runs in the constructor, so the native state exists before
 * start or setZones is called.
 */
package com.rensazo.cloud.cam.md;

import android.util.Log;

import com.rensazo.cloud.cam.model.md.DetectorZone;

import java.util.List;

/**
 * <p/>
 * jni methods to search for movement in the captured video stream from the camera
 */

@SuppressWarnings({"FieldCanBeLocal", "JniMissingFunction"})
public class NativeMotionDetection extends Thread {

    private static final String TAG = NativeMotionDetection.class.getSimpleName();
    private static final int RESIZE_WIDTH = 352;
    private static final int RESIZE_HEIGHT = 288;

    public int debugStreamWidth = 0;
    public int debugStreamHight = 0;

    private byte[] dst = new byte[RESIZE_WIDTH * RESIZE_HEIGHT];

    private IMotionDetectorListener listener = null;
    private Object waitFrame = new Object();
    // Single-slot handoff between the caller's thread and run; null means no frame is pending.
    private AnalyzedMotionFrame nextFrame = null;

    public NativeMotionDetection(int w, int h) {
        jniInit(w, h);
    }

    public void setListener(IMotionDetectorListener listener) {
        this.listener = listener;
    }

    public void run() {
        Log.i(TAG, "motion detector thread start");

        // This is a timed poll. A frame set by analyzeThisFrame is picked up on the next pass, at
        // most about 50 ms later. An interrupt ends it.
        while (!isInterrupted()) {
            AnalyzedMotionFrame data = nextFrame;
            // A frame stays pending while no listener is set, and because analyzeThisFrame will
            // not replace it, later frames are dropped until a listener appears.
            if (data != null && listener != null) {
                // The slot is cleared before detection so analyzeThisFrame can queue the next
                // frame while this one is processed.
                nextFrame = null;
                listener.motionDetectorDidReady();
                boolean motionWasDetected = jniDetect(data.timestamp, data.frame, data.width, data.height, data.rotate, data.flip);
                if (motionWasDetected) {
                    listener.motionDetectionMaskWasChanged(jniGetMotionMask());
                } else {
                    listener.motionDetectionMaskWasChanged(null);
                }
            } else {
                synchronized (waitFrame) {
                    try {
                        waitFrame.wait(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Catching InterruptedException clears the interrupt flag; setting it
                        // again lets the loop condition see it and end the thread.
                        interrupt();
                    }
                }
            }
        }
    }

    public void analyzeThisFrame(byte[] src, int w, int h, int rotate, boolean flip) {
        // A frame arriving while another is still pending is dropped, and an empty array is
        // ignored. The array is kept by reference, so writes the caller makes to it before
        // detection runs are seen by jniDetect.
        if (nextFrame == null && src.length > 0) {
            // Milliseconds times 1000, so the native side receives microseconds: 1500 ms becomes
            // 1500000.
            long timestamp = System.currentTimeMillis() * 1000;
            nextFrame = new AnalyzedMotionFrame(src, w, h, rotate, flip, timestamp);
        }
    }

    private static class AnalyzedMotionFrame {
        public AnalyzedMotionFrame(byte[] src, int w, int h, int rotate, boolean flip, long ts) {
            this.rotate = rotate;
            frame = src;
            width = w;
            height = h;
            timestamp = ts;
            this.flip = flip;
        }

        public int rotate;
        public byte[] frame;
        public int width;
        public int height;
        public long timestamp;
        public boolean flip;
    }

    public void setZones(List<DetectorZone> detectorZones) {
        // A null list leaves the zones last pushed to the native side unchanged.
        if (detectorZones != null) {
            Log.i("setzones", "setzones");
            jniClearAddedZones();
            for (DetectorZone zone : detectorZones) {
                final double sensScale = 100.0;
                final double mapScale = 32.0;
                // Zone coordinates are divided by 100 and multiplied by 32, truncating. Example:
                // TopLeft X 25 and BotRight X 75 give x 8 and width |8 - 24| = 16; abs keeps the
                // size positive if the corners are swapped.
                int x = (int) ((zone.Area.TopLeft.X / sensScale) * mapScale);
                int y = (int) ((zone.Area.TopLeft.Y / sensScale) * mapScale);
                int w = Math.abs(x - (int) ((zone.Area.BotRight.X / sensScale) * mapScale));
                int h = Math.abs(y - (int) ((zone.Area.BotRight.Y / sensScale) * mapScale));
                // Sensitivity is inverted as 100 - Sensitivity with a floor of 1: 80 gives 20, and
                // 100 or more gives 1.
                jniAddDetectionZone(Math.max(1, 100 - zone.Sensitivity), x, y, w, h);
            }
            // Called once per setZones call, after every zone in the list has been added.
            jniSetDetectionZones();
        }
    }

    //! jni methods

    public native void jniInit(int width, int height);

    public native void jniAddDetectionZone(int sens, int x, int y, int width, int height);

    public native void jniClearAddedZones();

    public native void jniSetDetectionZones();

    public native boolean jniDetect(long time, byte[] imageData, int width, int height, int rotate, boolean flip);

    public native byte[] jniGetMotionMask();
}
