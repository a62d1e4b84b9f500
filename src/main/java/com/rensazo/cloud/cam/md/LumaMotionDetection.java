/*
 * Detects motion by comparing each luma frame with the one before it, kept in static fields that
 * every instance shares along with the zones, frame size and mask. detect copies the frame into an
 * instance buffer; the first frame only becomes the reference and yields false. Later frames are
 * compared either over the whole image with a percentage test or over enabled zones only with a
 * fixed count. Either comparison first clears a 32x32 mask, then counts changed pixels per cell.
 * After the comparison the frame is stored as the new reference.
 */
package com.rensazo.cloud.cam.md;

import com.rensazo.cloud.cam.model.md.DetectorZone;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LumaMotionDetection implements IMotionDetection {
    /**
     * A 32 by 32 grid; a pixel's row and column map to a cell by dividing by height/32 and
     * width/32.
     */
    static final int MOTION_MASK_SIZE = 32 * 32;
    /**
     * Least absolute luma difference for a pixel to count as changed.
     */
    private static final int mPixelThreshold = 15;
    /**
     * Whole-frame mode: motion when at least 5% of pixels changed, e.g. 5069 of 101376 for
     * 352x288.
     */
    private static final float mPercentThreshold = 0.05f;
    /**
     * Zone mode: motion when strictly more than this many pixels changed across enabled zones.
     */
    private static final int mThreshold = 3000;
    private static Object zoneFence = new Object();
    private static List<DetectorZone> zones = null;
    private static int[] mPrevious = null;
    private static int mPreviousWidth = 0;
    private static int mPreviousHeight = 0;
    /**
     * For a 352x288 frame each cell covers 11x9 = 99 pixels, so a whole-frame count fits in a
     * byte.
     */
    private static volatile byte[] mMotionMask = new byte[MOTION_MASK_SIZE];

    @Override
    public byte[] getMotionMask() {
        // Returns the shared array itself, which the next comparison clears and refills.
        return mMotionMask;
    }

    @Override
    public int[] getPrevious() {
        // A copy, so callers cannot alter the reference the next comparison uses.
        return mPrevious != null ? mPrevious.clone() : null;
    }

    int original[] = new int[352 * 288];

    @Override
    public boolean detect(int[] luma, int width, int height, int rotate_degrees) {
        if (luma == null)
            throw new NullPointerException();
        System.arraycopy(luma, 0, original, 0, luma.length);

        boolean result = false;

        // The very first frame across all instances is only stored, without any comparison.
        if (mPrevious == null) {
            // A copy, since original is overwritten by the next call.
            mPrevious = original.clone();
            mPreviousWidth = width;
            mPreviousHeight = height;
            return result;
        }

        // Zone mode is chosen once, under the lock, and holds for the rest of this call.
        boolean withZones;
        synchronized (zoneFence) {
            withZones = zones != null && !zones.isEmpty();
        }

        if (withZones) {
            result = isDifferentinZones(original, width, height, rotate_degrees);
        } else {
            result = isDifferent(original, width, height);
        }

        // Copying into the existing array keeps its length fixed; only the recorded width and
        // height follow the new frame.
        System.arraycopy(original, 0, mPrevious, 0, original.length);
        mPreviousWidth = width;
        mPreviousHeight = height;

        return result;
    }

    protected static boolean isDifferent(int[] first, int width, int height) {
        if (first == null)
            throw new NullPointerException();

        Arrays.fill(mMotionMask, (byte) 0);

        boolean result = true;

        // A change of frame size reports motion without comparing pixels, leaving the mask
        // cleared.
        if (mPrevious == null)
            result = false;
        else if (first.length != mPrevious.length)
            result = true;
        else if (mPreviousWidth != width || mPreviousHeight != height)
            result = true;
        else {
            int totDifferentPixels = 0;
            int totalPixels = 0;

            float h_step = height / 32.0f;
            float w_step = width / 32.0f;

            int ij = 0;
            for (int i = 0; i < height; ++i) {
                for (int j = 0; j < width; ++j) {
                    // Only the low 8 bits of each value are compared.
                    int pix = first[ij] & 0xFF;
                    int otherPix = mPrevious[ij] & 0xFF;

                    if (pix < 0) pix = 0;
                    if (pix > 255) pix = 255;
                    if (otherPix < 0) otherPix = 0;
                    if (otherPix > 255) otherPix = 255;

                    if (Math.abs(pix - otherPix) >= mPixelThreshold) {
                        ++totDifferentPixels;

                        // E.g. at 352x288, pixel (row 100, column 200) maps to cell row 11, column
                        // 18, index 370.
                        int is = (int) (i / h_step);
                        int js = (int) (j / w_step);
                        mMotionMask[is * 32 + js]++;
                    }
                    ++totalPixels;
                    ++ij;
                }
            }

            if (totDifferentPixels <= 0)
                totDifferentPixels = 1;

            result = (totDifferentPixels >= (totalPixels * mPercentThreshold));
        }

        return result;
    }

    /**
     * Zone corners are percentages of the frame, scaled by width/100 and height/100; changed
     * pixels are summed over every enabled zone.
     */
    protected static boolean isDifferentinZones(int[] first, int width, int height, int rotate_degrees) {
        if (first == null)
            throw new NullPointerException();

        Arrays.fill(mMotionMask, (byte) 0);

        boolean result = true;

        if (mPrevious == null)
            result = false;
        else if (first.length != mPrevious.length)
            result = true;
        else if (mPreviousWidth != width || mPreviousHeight != height)
            result = true;
        else {
            int totDifferentPixels = 0;

            float ratio_x = width / 100.0f;
            float ratio_y = height / 100.0f;
            float h_step = height / 32.0f;
            float w_step = width / 32.0f;

            synchronized (zoneFence) {
                // setZones(null) may have come after detect chose zone mode: then no zone counts.
                for (DetectorZone box : zones != null ? zones : Collections.<DetectorZone>emptyList()) {
                    // Zones with Enable equal to 0 contribute nothing.
                    if (box.Enable == 0)
                        continue;
                    // E.g. corners (10,20)-(50,60) on 352x288 give rows 57..171 and columns
                    // 35..175, the bottom and right edges excluded.
                    int ty = (int) (((float) (box.Area.TopLeft.Y)) * ratio_y);
                    int by = (int) (((float) (box.Area.BotRight.Y)) * ratio_y);

                    int rx = (int) (((float) (box.Area.BotRight.X)) * ratio_x);
                    int lx = (int) (((float) (box.Area.TopLeft.X)) * ratio_x);

                    for (int i = ty; i < by; ++i) {
                        for (int j = lx; j < rx; ++j) {
                            int pix = first[i * width + j] & 0xFF;
                            int otherPix = mPrevious[i * width + j] & 0xFF;

                            if (pix < 0) pix = 0;
                            if (pix > 255) pix = 255;
                            if (otherPix < 0) otherPix = 0;
                            if (otherPix > 255) otherPix = 255;

                            if (Math.abs(pix - otherPix) >= mPixelThreshold) {
                                ++totDifferentPixels;

                                int is = (int) (i / h_step);
                                int js = (int) (j / w_step);
                                mMotionMask[is * 32 + js]++;
                            }
                        }
                    }
                }
            }
            if (totDifferentPixels <= 0)
                totDifferentPixels = 1;

            result = (totDifferentPixels > mThreshold);

            // Below the threshold the mask is cleared, so callers see no motion cells; whole-frame
            // mode keeps its mask either way.
            if (!result)
                Arrays.fill(mMotionMask, (byte) 0);

        }

        return result;
    }

    /**
     * Replaces the list shared by all instances, keeping the given reference; a null or empty list
     * sends detect back to whole-frame mode.
     */
    @Override
    public void setZones(List<DetectorZone> zones) {
        synchronized (zoneFence) {
            LumaMotionDetection.zones = zones;
        }
    }
}
