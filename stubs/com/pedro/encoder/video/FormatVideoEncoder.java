package com.pedro.encoder.video;

/**
 * Stand-in for the encoder library's input formats (not served here).
 */
public enum FormatVideoEncoder {
    SURFACE
}
