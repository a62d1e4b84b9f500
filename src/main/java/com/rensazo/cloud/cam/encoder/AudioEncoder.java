package com.rensazo.cloud.cam.encoder;

/**
 * Encodes 16-bit little-endian PCM to G.711 mu-law, one byte per sample.
 */
public class AudioEncoder {
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    public AudioEncoder() {
    }

    /**
     * Encodes length bytes of pcm from offset into out, which needs length / 2 bytes. An odd
     * last byte is ignored. Returns the number of bytes written.
     */
    public int encode(byte[] pcm, int offset, int length, byte[] out) {
        int samples = length / 2;
        for (int i = 0; i < samples; i++) {
            int lo = pcm[offset + 2 * i] & 0xFF;
            int hi = pcm[offset + 2 * i + 1];
            out[i] = linearToUlaw((hi << 8) | lo);
        }
        return samples;
    }

    private static byte linearToUlaw(int sample) {
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        if (sample > CLIP) {
            sample = CLIP;
        }
        sample += BIAS;
        // The segment is the position of the highest set bit above bit 7 (0..7).
        int exponent = 31 - Integer.numberOfLeadingZeros(sample) - 7;
        int mantissa = (sample >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
