/*
 * Holds camera details under camera_ JSON names; AddCameraParams copies them one to one into its
 * device_ fields, and cameraIp becomes the IP entry in its settings list.
 */
package com.rensazo.cloud.cam.model;

import com.google.gson.annotations.SerializedName;

public class CameraResponse {

    @SerializedName("camera_id")
    public String cameraId;

    @SerializedName("camera_ip")
    public String cameraIp;

    @SerializedName("camera_coordinates")
    public String coordinates;

    @SerializedName("camera_vendor")
    public String cameraVendor;

    @SerializedName("camera_timezone")
    public String cameraTimezone;

    @SerializedName("camera_model")
    public String cameraModel;

    @SerializedName("camera_video_channel_count")
    public int cameraChannels;
}
