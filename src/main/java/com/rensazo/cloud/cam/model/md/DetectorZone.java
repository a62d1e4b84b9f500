/*
 * One motion zone as parsed by Gson; NativeMotionDetection.setZones sends its Area, scaled, and
 * 100 minus Sensitivity, at least 1.
 */
package com.rensazo.cloud.cam.model.md;

import com.google.gson.annotations.SerializedName;

public class DetectorZone {
    @SerializedName("Sensitivity")
    public int Sensitivity;

    @SerializedName("AreaID")
    public int AreaID;

    @SerializedName("Enable")
    public int Enable;

    @SerializedName("Area")
    public Area Area;
}
