// Stands in for the phone's hardware H.264 encoder with a Surface input (MediaCodec
// createInputSurface), which Robolectric's ShadowMediaCodec leaves returning null.
package com.rensazo.cloud.cam.stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A MediaCodec whose input Surface yields encoded output: after start a codec-config buffer
 * (SPS and PPS), then one buffer per frame presented on the surface (ShadowEGLExt tells it),
 * then an end-of-stream buffer after signalEndOfInputStream. The bytes are synthetic H.264:
 * Annex B start codes and real NAL types (IDR every I-frame interval), not decodable pictures.
 * Codecs without an input surface behave as Robolectric's ShadowMediaCodec.
 */
@Implements(MediaCodec.class)
public class ShadowEncoderMediaCodec extends ShadowMediaCodec {
    private static final String TAG = "ShadowEncoderMediaCodec";

    private static final byte[] CODEC_CONFIG = {
            0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0xda, 0x01, 0x40, 0x16, (byte) 0xe8,
            0, 0, 0, 1, 0x68, (byte) 0xce, 0x0f, (byte) 0xc8
    };
    private static final int KEY_FRAME_SIZE = 256;
    private static final int FRAME_SIZE = 64;

    private static final Map<Surface, ShadowEncoderMediaCodec> inputs =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private Surface inputSurface;
    private int keyInterval;
    private int frames;
    private long lastPtsUs;

    @Implementation
    protected Surface createInputSurface() {
        inputSurface = new Surface(new SurfaceTexture(0));
        inputs.put(inputSurface, this);
        return inputSurface;
    }

    @Implementation
    protected void native_start() {
        super.native_start();
        if (inputSurface != null) {
            MediaFormat format = getInputFormat();
            keyInterval = Math.max(1, intOf(format, MediaFormat.KEY_FRAME_RATE, 30)
                    * intOf(format, MediaFormat.KEY_I_FRAME_INTERVAL, 1));
            frames = 0;
            queue(CODEC_CONFIG, CODEC_CONFIG.length, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        }
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(new byte[0], 0, lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Implementation
    protected void native_release() {
        if (inputSurface != null) {
            inputs.remove(inputSurface);
        }
    }

    /**
     * The codec reading the given Surface, or null.
     */
    static ShadowEncoderMediaCodec forInputSurface(Object surface) {
        return surface == null ? null : inputs.get(surface);
    }

    /**
     * A frame was drawn into the input surface: encode it.
     */
    void frameDrawn(long ptsUs) {
        boolean key = frames % keyInterval == 0;
        byte[] frame = new byte[key ? KEY_FRAME_SIZE : FRAME_SIZE];
        frame[3] = 1;
        frame[4] = (byte) (key ? 0x65 : 0x41);
        frame[5] = (byte) 0x88;
        frame[6] = (byte) (frames >> 8);
        frame[7] = (byte) frames;
        frames++;
        lastPtsUs = ptsUs;
        queue(frame, frame.length, ptsUs, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    /**
     * Feeds bytes through the parent's buffer queues, so they come out of dequeueOutputBuffer.
     */
    private synchronized void queue(byte[] data, int size, long ptsUs, int flags) {
        int index = native_dequeueInputBuffer(0);
        if (index < 0) {
            Log.w(TAG, "no free buffer, output dropped");
            return;
        }
        ByteBuffer in = getBuffer(true, index);
        in.clear();
        in.put(data, 0, size);
        native_queueInputBuffer(index, 0, size, ptsUs, flags);
    }

    private static int intOf(MediaFormat format, String key, int fallback) {
        return format.containsKey(key) ? format.getInteger(key) : fallback;
    }
}
