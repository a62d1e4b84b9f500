// Stands in for EGL's EGL_ANDROID_presentation_time extension (native, so a no-op returning false
// under Robolectric).
package com.rensazo.cloud.cam.stubs;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * An encoder sets the time stamp once per frame, just before swapping it into the codec's input
 * surface: that frame is handed to the codec stand-in reading the surface.
 */
@Implements(EGLExt.class)
public class ShadowEGLExt {

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface,
                                                        long nsecs) {
        ShadowEncoderMediaCodec codec =
                ShadowEncoderMediaCodec.forInputSurface(ShadowEGL14WithWindows.windowOf(surface));
        if (codec != null) {
            codec.frameDrawn(nsecs / 1000);
        }
        return true;
    }
}
