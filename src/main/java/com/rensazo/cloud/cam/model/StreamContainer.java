/*
 * Pairs a StreamID with its encoder settings; Gson matches these field names directly.
 */
package com.rensazo.cloud.cam.model;

class StreamContainer {
    public String StreamID;
    public StreamConfig VideoStreamCfg;
}
