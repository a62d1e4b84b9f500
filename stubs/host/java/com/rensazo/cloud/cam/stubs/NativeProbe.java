// Stand-in helper: reads the state of the native stand-in librtsp_server.so (stubs/native/rtsp_server.c)
// for tests and the phone harness. It is not part of the app.
package com.rensazo.cloud.cam.stubs;

public final class NativeProbe {
    static {
        // Same library as MainActivity; a second load in the same class loader is a no-op.
        System.loadLibrary("rtsp_server");
    }

    private NativeProbe() {
    }

    /** Frames taken by TextureMovieEncoder.jniPushVideoFrame / MicrophoneInput.jniPushAudioFrame. */
    public static native int videoFrames();

    public static native int audioFrames();

    public static native long lastVideoTimestamp();

    public static native long lastAudioTimestamp();

    /** Address the RTSP server was started on, or null when stopped / never started. */
    public static native String rtspAddress();

    /** Last value given to jniNewGopSetted. */
    public static native int gop();

    /** Tubes that read their config and reported onTubeAvailable. */
    public static native int tubeStarts();

    /** True while a tube is inside nativeTubeStart (started and not yet finished). */
    public static native boolean tubeRunning();
}
