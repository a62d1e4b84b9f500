/*
 * Declares one no-argument handler per on-screen button, seven in all; implementers receive each
 * press and decide the action.
 */
package com.rensazo.cloud.cam.interfaces;

public interface UiButtonCallbacks {

    public void onInfoButtonPressed();

    public void onSettingsButtonPressed();

    public void onMicrophoneButtonPressed();

    public void onCameraSwitchButtonPressed();

    public void onLightButtonPressed();

    public void onBandwithButtonPressed();

    public void onStartStreamButtonPressed();
}
