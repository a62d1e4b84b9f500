/*
 * Declares one no-argument callback, onTubeStarted, for implementers to receive.
 */
package com.rensazo.cloud.cam.interfaces;

public interface TubeCallbacks {
    void onTubeStarted();
}
