/*
 * Declares a motion detector that judges a luma frame, exposes its motion mask and previous frame,
 * and takes detection zones.
 */
package com.rensazo.cloud.cam.md;

import com.rensazo.cloud.cam.model.md.DetectorZone;

import java.util.List;

public interface IMotionDetection {
    abstract boolean detect(int[] luma, int width, int height, int rotate_degrees);

    abstract byte[] getMotionMask();

    abstract int[] getPrevious();

    abstract void setZones(List<DetectorZone> zones);
}
