/*
 * Holds one stream's encoder settings as parsed by Gson: resolution text, frame rate, I-frame
 * interval and bit rate.
 */
package com.rensazo.cloud.cam.model;

import com.google.gson.annotations.SerializedName;

public class StreamConfig {

    @SerializedName("Resolution")
    public String resolution;

    @SerializedName("FrameRate")
    public int framerate;

    @SerializedName("IInterval")
    public int sync_interval;

    @SerializedName("BitRate")
    public int bitrate;
}
