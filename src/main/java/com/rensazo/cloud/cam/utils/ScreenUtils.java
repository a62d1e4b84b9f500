/*
 * Classifies the device as TABLET or PHONE for layout decisions. A device with the Android TV
 * feature counts as TABLET, and so does an extra-large screen at one of three standard densities.
 * Everything else is PHONE, so getResolvedDeviceBehavior never returns AUTO.
 */
package com.rensazo.cloud.cam.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

public class ScreenUtils {

    public enum DeviceBehavior {
        AUTO,
        TABLET,
        PHONE
    }

    public static boolean isAndroidTV(Context context) {
        return context.getPackageManager().hasSystemFeature(
                "android.hardware.type.television");
    }

    public static DeviceBehavior getResolvedDeviceBehavior(Activity activity){
        if(isAndroidTV(activity.getBaseContext())) return DeviceBehavior.TABLET;
        boolean isTabletDensity = isTabletDensity(activity);
        if(isTabletDensity) return DeviceBehavior.TABLET;
        return DeviceBehavior.PHONE;
    }

    private static boolean isTabletDensity(Activity activity){
        boolean isTablet = false;
        boolean isXLarge = isXLargeScreen(activity.getBaseContext());
        if(isXLarge){
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Only exactly 160, 240 or 320 dpi count, so an xlarge screen at, say, 213 or 480 dpi
            // is treated as a phone.
            if((dm.densityDpi == DisplayMetrics.DENSITY_DEFAULT) ||
                    (dm.densityDpi == DisplayMetrics.DENSITY_HIGH) ||
                    (dm.densityDpi == DisplayMetrics.DENSITY_XHIGH))
                isTablet = true;
        }
        return isTablet;
    }


    // tablets with known orientation
    private static boolean isTabletDefaultOrientation(Activity activity) {
        WindowManager windowManager = (WindowManager) activity.getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        Configuration config = activity.getBaseContext().getResources().getConfiguration();
        int rot = windowManager.getDefaultDisplay().getRotation();

        // A landscape configuration at rotation 0 or 180, or a portrait one at 90 or 270, means
        // the display's natural orientation is landscape.
        if(((rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||

                ((rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270) &&
                        config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return  true;
        }else {
            return false;
        }

    }



    @TargetApi(9)
    private static boolean isXLargeScreen(Context context) {
        // Masks out the size bits of screenLayout and compares them with XLARGE, so a merely large
        // screen does not match.
        return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }
}
