/*
 * Zone rectangle as two corner points, which setZones scales and turns into position and size.
 */
package com.rensazo.cloud.cam.model.md;

import com.google.gson.annotations.SerializedName;

public class Area {
    @SerializedName("TopLeft")
    public BoxPoint TopLeft;
    @SerializedName("BotRight")
    public BoxPoint BotRight;
}
