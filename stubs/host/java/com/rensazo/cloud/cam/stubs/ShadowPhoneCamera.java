// Stands in for the phone's camera hardware: Robolectric's ShadowCamera plus the preview texture the
// camera draws into and the camera the app holds open, so that Phone can deliver frames to both.
package com.rensazo.cloud.cam.stubs;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
    private static volatile Camera opened;

    @RealObject
    private Camera camera;
    private volatile SurfaceTexture previewTexture;

    @Implementation
    protected static Camera open(int cameraId) {
        opened = ShadowCamera.open(cameraId);
        return opened;
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        previewTexture = texture;
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        if (opened == camera) {
            opened = null;
        }
    }

    /**
     * The camera the app holds open, or null.
     */
    public static Camera opened() {
        return opened;
    }

    public static ShadowPhoneCamera of(Camera camera) {
        return (ShadowPhoneCamera) Shadow.extract(camera);
    }

    public SurfaceTexture previewTexture() {
        return previewTexture;
    }
}
