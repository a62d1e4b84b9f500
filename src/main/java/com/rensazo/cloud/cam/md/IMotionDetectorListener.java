/*
 * Callbacks for a motion detector becoming ready and for a changed motion mask.
 */
package com.rensazo.cloud.cam.md;

public interface IMotionDetectorListener {
    abstract void motionDetectorDidReady();

    abstract void motionDetectionMaskWasChanged(byte[] mask);
}
