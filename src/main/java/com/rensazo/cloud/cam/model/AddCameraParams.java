/*
 * Builds the request body for adding a camera, copying fields from a found camera and serializing
 * them under the device_ names in the Gson annotations. name comes from its initializer: the fixed
 * prefix followed by the phone's manufacturer and model.
 */
package com.rensazo.cloud.cam.model;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AddCameraParams {

    public AddCameraParams(final CameraResponse camera) {
        guid = camera.cameraId;
        coordinates = camera.coordinates;
        vendor = camera.cameraVendor;
        timezone = camera.cameraTimezone;
        model = camera.cameraModel;
        channelsCount = camera.cameraChannels;
        // An empty group name is sent instead of null, which Gson would omit by default.
        group_name = "";
        // settings is a list of two-element key and value lists: the camera IP, login admin, and
        // an empty password.
        settings = new ArrayList<ArrayList<String>>() {{
            add(new ArrayList<String>() {{
                add(KEY_IP);
                add(camera.cameraIp);
            }});
            add(new ArrayList<String>() {{
                add(KEY_LOGIN);
                add("admin");
            }});
            add(new ArrayList<String>() {{
                add(KEY_PASSWORD);
                add("");
            }});
        }};
    }

    private static final String DEFAULT_CAMERA_NAME = "Android";

    @SerializedName("device_name")
    public String name = DEFAULT_CAMERA_NAME + " " + Build.MANUFACTURER + " " + Build.MODEL;

    @SerializedName("device_guid")
    public String guid;

    @SerializedName("device_coordinates")
    public String coordinates;

    @SerializedName("device_vendor")
    public String vendor;

    @SerializedName("device_timezone")
    public String timezone;

    @SerializedName("device_model")
    public String model;

    @SerializedName("device_video_channel_count")
    public int channelsCount;

    @SerializedName("device_group_name")
    public String group_name;

    @SerializedName("device_settings")
    public ArrayList<ArrayList<String>> settings;

    private static final String KEY_IP = "dev_ip_address";
    private static final String KEY_LOGIN = "dev_login";
    private static final String KEY_PASSWORD = "dev_password";
}
