/*
 * Supplies a TextureMovieEncoder to callers and receives a notice on the first add request.
 */
package com.rensazo.cloud.cam.interfaces;

import com.rensazo.cloud.cam.encoder.TextureMovieEncoder;

public interface TextureEncoderCallback {

    public TextureMovieEncoder getEncoder();
    public void onFirstAddRequest();

}
