// Stands in for the screen's surfaces behind SurfaceViews: Robolectric's fake holder returns no
// canvas, so here a surface is a bitmap of the view's size that lockCanvas draws into and
// unlockCanvasAndPost shows (Phone puts it into screenshots). GL drawing stays a no-op.
package com.rensazo.cloud.cam.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowPhoneSurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final PhoneSurface surface = new PhoneSurface();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return surface;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return surface;
    }

    /**
     * What was last posted to the surface, or null.
     */
    public Bitmap posted() {
        return surface.posted;
    }

    private class PhoneSurface extends FakeSurfaceHolder {
        private Bitmap drawing;
        private volatile Bitmap posted;

        @Override
        public Canvas lockCanvas() {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                return null;
            }
            drawing = posted == null ? Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)
                    : posted.copy(Bitmap.Config.ARGB_8888, true);
            return new Canvas(drawing);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted = drawing;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }
    }
}
