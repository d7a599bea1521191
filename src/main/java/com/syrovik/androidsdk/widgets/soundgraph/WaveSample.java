package com.syrovik.androidsdk.widgets.soundgraph;

/**
 * The loudness of the sound at one moment of a recording.
 */
public class WaveSample {
    private final long time;
    private final int amplitude;

    public WaveSample(long time, int amplitude) {
        this.time = time;
        this.amplitude = amplitude;
    }

    /**
     * GraphView scales its bars by this against 32767, capped at full height.
     */
    public int getAmplitude() {
        return amplitude;
    }
}
