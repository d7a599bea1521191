/*
 * Contract for an encoder-backed streamer: configure, then prepare, then stream to a URL and/or
 * record to a path, each with pause and resume. Frames come in through the input surface or as raw
 * camera byte arrays.
 */
package com.syrovik.androidsdk.livestreaming;

import android.view.Surface;

import androidx.annotation.NonNull;

public interface ILiveStreamer {

    void configure(@NonNull LiveStreamer.Config config);

    boolean prepare();

    void startStream(@NonNull String url);

    void stopStream();

    void resumeStream();

    void pauseStream();

    void startRecording(@NonNull String path);

    void stopRecording();

    void pauseRecording();

    void resumeRecording();

    boolean isStreaming();

    boolean isRecording();

    Surface getInputSurface();

    void postCamera1Frame(byte[] frameData);
}
