package com.pedro.encoder.input.audio;

/**
 * Stand-in for the encoder library's microphone listener (not served here).
 */
public interface GetMicrophoneData {
    void inputPCMData(byte[] buffer, int offset, int size);
}
