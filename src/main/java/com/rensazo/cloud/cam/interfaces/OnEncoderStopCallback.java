/*
 * Declares a single no-argument callback, onStop, for implementers to react to.
 */
package com.rensazo.cloud.cam.interfaces;

public interface OnEncoderStopCallback {
    void onStop();
}
