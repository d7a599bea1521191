package com.pedro.encoder;

/**
 * Stand-in for the encoder library's raw frame (not served here): the bytes of one camera frame
 * with how they are to be turned.
 */
public class Frame {
    private final byte[] buffer;
    private final int orientation;
    private final boolean flip;
    private final int format;

    public Frame(byte[] buffer, int orientation, boolean flip, int format) {
        this.buffer = buffer;
        this.orientation = orientation;
        this.flip = flip;
        this.format = format;
    }

    public byte[] getBuffer() {
        return buffer;
    }
}
