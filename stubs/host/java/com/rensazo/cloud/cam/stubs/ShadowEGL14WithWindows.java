// Stands in for the EGL driver's tie between an EGL window surface and its native window, on top
// of Robolectric's ShadowEGL14 (whose window surfaces are all alike).
package com.rensazo.cloud.cam.stubs;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Remembers which Surface each EGL window surface draws into, so ShadowEGLExt can hand a frame
 * to the Surface's consumer.
 */
@Implements(EGL14.class)
public class ShadowEGL14WithWindows extends ShadowEGL14 {
    private static final Map<EGLSurface, Object> windows =
            Collections.synchronizedMap(new IdentityHashMap<>());

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config,
                                                       Object win, int[] attribList, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, win, attribList,
                offset);
        windows.put(surface, win);
        return surface;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        windows.remove(surface);
        return true;
    }

    /**
     * The Surface (or SurfaceTexture) an EGL window surface draws into, or null.
     */
    static Object windowOf(EGLSurface surface) {
        return windows.get(surface);
    }
}
