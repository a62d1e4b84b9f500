package com.rensazo.cloud.cam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.rensazo.cloud.cam.encoder.AudioEncoder;

import org.junit.Test;

public class AudioEncoderTest {
    @Test
    public void encodesLittleEndianPcmToMuLaw() {
        // Samples 0, 1000 and -32768, little-endian, after one byte of offset and with an odd byte at the end.
        byte[] pcm = {9, 0, 0, (byte) 0xE8, 0x03, 0x00, (byte) 0x80, 7};
        byte[] out = new byte[3];
        assertEquals(3, new AudioEncoder().encode(pcm, 1, 7, out));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xCE, 0x00}, out);
    }
}
