/*
 * Camera helpers that pick preview settings with the legacy android.hardware.Camera API.
 * choosePreviewSize sorts the supported preview sizes largest-first and looks for an exact match
 * in either orientation. Failing that, it takes the largest size not much wider than the requested
 * long side, and finally falls back to the camera's preferred video size. chooseFixedPreviewFps
 * looks for a fixed frame-rate range and, only when it finds one, writes it into the parameters it
 * was given.
 */
package com.rensazo.cloud.cam.utils;

import android.hardware.Camera;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraUtils {

    private static final String TAG = "CameraUtils";

    public enum Quality {
        SD_LQ, SD_HQ, HD, FULL_HD
    }

    /**
     * Values are in kbit/s, since Preferences multiplies the stored value by 1000. Any quality not
     * listed gets the SD_LQ rate.
     */
    public static int getRecommendedBitrate(Quality recommendation) {
        switch (recommendation) {
            case FULL_HD: return 1000;
            case HD: return 2000;
            case SD_HQ: return 512;
            case SD_LQ:
            default:
                return 384;
        }
    }

    /**
     * Accepts 720x1280 for a 1280x720 request, so the caller's orientation does not matter.
     */
    private static boolean sizeFitRegardlessOrientation(Camera.Size size, int width, int height) {
        return ((size.width == width && size.height == height) || (size.width == height && size.height == width));
    }

    public static Camera.Size choosePreviewSize(Camera.Parameters parms, int width, int height) {
        Camera.Size ppsfv = parms.getPreferredPreviewSizeForVideo();
        if (ppsfv != null) {
            Log.d(TAG, "Camera preferred preview size for video is " +
                    ppsfv.width + "x" + ppsfv.height);
        }

        List<Camera.Size> supported = parms.getSupportedPreviewSizes();

        // Sorts in place the list the parameters returned. The largest-first order makes each
        // later search pick the biggest size that qualifies.
        Collections.sort(supported, new CameraSizeComparator());
        for(Camera.Size s : supported) {
            Log.i(TAG, "supported: " + s.width + "x" + s.height);
        }
        for(Camera.Size size : supported) {
            if (sizeFitRegardlessOrientation(size, width, height)) {
                return size;
            }
        }

        if (supported != null) {
            int w = Math.max(width, height);
            for (int i = 0; i != supported.size(); i++) {
                Camera.Size s = supported.get(i);
                // Allows up to 8% above the long side. For 1280x720 with no exact match, w is 1280
                // and the limit is 1382.4, so 1440x1080 is skipped and 1280x960 would be returned.
                if (s.width < w + w * 0.08f) {
                    Log.w(TAG, "Unable 4 to set preview size to " + width + "x" + height + " found " + s.width + "x" + s.height);
                    return s;
                }
            }
        }

        // Reached only when no size met the width limit. With no preferred video size, the
        // repeated search below fails for the same reason, and the largest supported size, first
        // after sorting, is returned.
        if (ppsfv == null) {
            Camera.Size supportedSize = supported == null ?  parms.getPreviewSize() : supported.get(0);
            if (supported != null) {
                int w = Math.max(width, height);
                boolean found = false;
                for (int i = 0; i != supported.size(); i++) {
                    Camera.Size s = supported.get(i);
                    if (s.width < w + w * 0.08f) {
                        found = true;
                        supportedSize = s;
                        Log.w(TAG, "Unable 1 to set preview size to " + width + "x" + height + " found " + s.width + "x" + s.height);
                        break;
                    }
                }
                if (!found) {
                    Log.w(TAG, "Unable 2 to set preview size to " + width + "x" + height);
                }
            } else {
                Log.w(TAG, "Unable 0 to set preview size to " + width + "x" + height + " will be " +
                        parms.getPreviewSize().width + "x" +
                        parms.getPreviewSize().height);
            }

            return supportedSize ;
        } else {
            Log.w(TAG, "Unable to set preview size to " + width + "x" + height + " will be " +
                    ppsfv.width + "x" + ppsfv.height);
            return ppsfv;
        }
    }

    /**
     * desiredThousandFps uses the Camera API's scale of frames per second times 1000, so 30 fps is
     * 30000. A range matches only when both its minimum and its maximum equal that value.
     */
    public static int chooseFixedPreviewFps(Camera.Parameters parms, int desiredThousandFps) {
        List<int[]> supported = parms.getSupportedPreviewFpsRange();

        for (int[] entry : supported) {
            if ((entry[0] == entry[1]) && (entry[0] == desiredThousandFps)) {
                parms.setPreviewFpsRange(entry[0], entry[1]);
                return entry[0];
            }
        }

        // The fallback leaves the parameters untouched and reports the current range. It returns
        // the fixed value when min equals max, otherwise the maximum, e.g. 30000 for a 15000–30000
        // range.
        int[] tmp = new int[2];
        parms.getPreviewFpsRange(tmp);
        int guess;
        if (tmp[0] == tmp[1]) {
            guess = tmp[0];
        } else {
            guess = tmp[1];
        }
        Log.d(TAG, "Couldn't find match for " + desiredThousandFps + ", using " + guess);
        return guess;
    }


    /**
     * Compares width first, so 1280x960 sorts ahead of 1280x720, and equal sizes compare as 0.
     */
    public static class CameraSizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            if (lhs.width == rhs.width && lhs.height == rhs.height) {
                return 0;
            }
            // Larger sizes first: by width, then by height.
            return lhs.width != rhs.width ? rhs.width - lhs.width : rhs.height - lhs.height;
        }
    }
}
