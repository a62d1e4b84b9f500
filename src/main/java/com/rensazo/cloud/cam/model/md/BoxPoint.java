/*
 * A corner point; setZones divides X and Y by 100 and multiplies by 32.
 */
package com.rensazo.cloud.cam.model.md;

import com.google.gson.annotations.SerializedName;

public class BoxPoint {
    @SerializedName("X")
    public double X;
    @SerializedName("Y")
    public double Y;
}
