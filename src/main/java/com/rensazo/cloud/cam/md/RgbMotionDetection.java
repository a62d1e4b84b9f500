/*
 * Flags motion by comparing each frame with the one before it, kept in static fields so every
 * instance shares one previous frame. detect stores a clone of each incoming frame and, from the
 * second call on, asks isDifferent to count pixels whose lowest 8 bits changed by at least 50.
 * More than 10000 such pixels counts as motion, and a change in size counts as motion outright.
 */
package com.rensazo.cloud.cam.md;

import com.rensazo.cloud.cam.model.md.DetectorZone;

import java.util.List;

/**
 * Class that is responsible for processing the camera
 * video stream for the presence of movement
 */
public class RgbMotionDetection implements IMotionDetection {
	private static final int mPixelThreshold = 50;
	private static final int mThreshold = 10000;
	private static int[] mPrevious = null;
	private static int mPreviousWidth = 0;
	private static int mPreviousHeight = 0;

	@Override
	public int[] getPrevious() {
		return (mPrevious != null) ? mPrevious.clone() : null;
	}

	/*
     * Compare 2 images using a threshold-based algorithm
	 */
	protected static boolean isDifferent(int[] rgb, int w, int h) {
		if (rgb == null)
			throw new NullPointerException();
		if (mPrevious == null) {
			return false;
		} else if (rgb.length != mPrevious.length || mPreviousWidth != w || mPreviousHeight != h) {
			// Frames of different size are treated as different
			return true;
		} else {
			int totDifferentPixels = 0;
			int index = 0;
			for (int y = 0; y < h; ++y) {
				// index walks both arrays row by row, so rgb must hold w*h values in row-major
				// order.
				for (int x = 0; x < w; ++x, ++index) {
					int pix = (0xff & rgb[index]);
					int otherPix = (0xff & mPrevious[index]);

					if (pix < 0) {
						pix = 0;
					}
					if (pix > 0xff) {
						pix = 0xff;
					}
					if (otherPix < 0) {
						otherPix = 0;
					}
					if (otherPix > 0xff) {
						otherPix = 0xff;
					}

					final int delta = Math.abs(pix - otherPix);

					// The actual comparison
					if (delta >= mPixelThreshold) {
						++totDifferentPixels;
						// Changed pixels in the caller's array are painted opaque red
						// (0xFFFF0000); mPrevious is unaffected because detect stored an unpainted
						// clone.
						rgb[index] = (0xff << 24) | (0xff << 16) | (0x00 << 8) | 0x00; //argb
					}
				}
			}

			if (totDifferentPixels <= 0) {
				totDifferentPixels = 1;
			}

			// Image is moving
			return totDifferentPixels > mThreshold;
		}
	}

	@Override
	public boolean detect(int[] data, int w, int h, int ts) {
		if (data == null)
			throw new NullPointerException();
		int[] original = data.clone();
		boolean isMD = false;
		// The first frame only becomes the reference and reports no motion.
		if (mPrevious == null) {
			mPrevious = original;
			mPreviousWidth = w;
			mPreviousHeight = h;
		} else {
			isMD = isDifferent(data, w, h);
			mPrevious = original;
			mPreviousWidth = w;
			mPreviousHeight = h;
		}
		return isMD;
	}

	@Override
	public void setZones(List<DetectorZone> zones) {

	}

	@Override
	public byte[] getMotionMask() {
		return new byte[0];
	}
}
