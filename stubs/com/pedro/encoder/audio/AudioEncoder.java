package com.pedro.encoder.audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Stand-in for the encoder library's AAC encoder (not served here; the device's codec is not
 * rebuilt): it announces its format when started and hands each PCM buffer on as one sample.
 */
public class AudioEncoder {
    private final GetAacData getAacData;
    private int sampleRate;
    private boolean stereo;
    private boolean running;
    private long samplesWritten;

    public AudioEncoder(GetAacData getAacData) {
        this.getAacData = getAacData;
    }

    public boolean prepareAudioEncoder(int bitrate, int sampleRate, boolean stereo, int maxInputSize) {
        this.sampleRate = sampleRate;
        this.stereo = stereo;
        return sampleRate > 0;
    }

    public void start() {
        running = true;
        samplesWritten = 0;
        getAacData.onAudioFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, stereo ? 2 : 1));
    }

    public void stop() {
        running = false;
    }

    public void inputPCMData(byte[] buffer, int offset, int size) {
        if (!running) {
            return;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, size, samplesWritten * 1000000L / Math.max(1, sampleRate), 0);
        samplesWritten += size / (stereo ? 4 : 2);
        getAacData.getAacData(ByteBuffer.wrap(buffer, offset, size).slice(), info);
    }
}
