package com.rensazo.cloud.cam.utils;

import android.content.Context;
import android.util.TypedValue;

public class ImageUtils {

    /**
     * Converts density-independent pixels to pixels for the context's display, e.g. 180 dp at
     * density 2.0 gives 360 px.
     */
    public static int dp2px(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
