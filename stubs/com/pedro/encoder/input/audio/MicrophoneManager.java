package com.pedro.encoder.input.audio;

/**
 * Stand-in for the encoder library's microphone reader (not served here; the device is not
 * rebuilt): it keeps its settings and delivers no sound.
 */
public class MicrophoneManager {
    private static final int BUFFER_SIZE = 4096;

    private final GetMicrophoneData getMicrophoneData;
    private boolean running;

    public MicrophoneManager(GetMicrophoneData getMicrophoneData) {
        this.getMicrophoneData = getMicrophoneData;
    }

    public void createMicrophone(int sampleRate, boolean isStereo, boolean echoCanceler, boolean noiseSuppressor) {
    }

    public int getMaxInputSize() {
        return BUFFER_SIZE;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }
}
