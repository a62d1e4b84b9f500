/*
 * A view that outlines the area of the last tap to focus with a white 3-pixel stroke. Callers set
 * the area through setHaveTouch and must invalidate the view themselves. clear removes the outline
 * and requests a redraw at once.
 */
package com.rensazo.cloud.cam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the rectangle of the last tap to focus over the preview until it is cleared.
 */
public class FocusRectView extends View {
    private final Paint paint = new Paint();
    private boolean haveTouch = false;
    private Rect touchArea;

    public FocusRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
    }

    /**
     * Does not invalidate, so the new rectangle shows only at the next redraw. touchArea must be
     * non-null whenever haveTouch is true, since onDraw draws it.
     */
    public void setHaveTouch(boolean haveTouch, Rect touchArea) {
        this.haveTouch = haveTouch;
        this.touchArea = touchArea;
    }

    public boolean haveTouch() {
        return haveTouch;
    }

    public void clear() {
        setHaveTouch(false, null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while haveTouch is false, which clear sets together with the null
        // rectangle.
        if (haveTouch) {
            canvas.drawRect(touchArea, paint);
        }
    }
}
