/*
 * Wraps video encoder settings parsed by Gson, a list of stream containers keyed by StreamID, and
 * picks the config of the main or sub stream from it.
 */
package com.rensazo.cloud.cam.model;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RemoteVideoSettings {
    static final String MAIN = "main";
    static final String SUB = "sub";

    @SerializedName("StreamNum")
    int stream_count;

    @Nullable
    public StreamConfig getMainStreamConfig() {
        return getConfigByStreamType(MAIN);
    }

    @Nullable
    public StreamConfig getSubStreamConfig() {
        return getConfigByStreamType(SUB);
    }

    @Nullable
    private StreamConfig getConfigByStreamType(final String type) {
        for (final StreamContainer s : config) {
            // Returns the first container whose StreamID matches; a null StreamID never matches,
            // and no match gives null.
            if (type.equals(s.StreamID))
                return s.VideoStreamCfg;
        }
        return null;
    }

    @SerializedName("VideoEncoderCfg")
    List<StreamContainer> config;
}
