package com.pedro.encoder.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Stand-in for the encoder library's video output listener (not served here).
 */
public interface GetVideoData {
    void onSpsPps(ByteBuffer sps, ByteBuffer pps);

    void onSpsPpsVps(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps);

    void getVideoData(ByteBuffer h264Buffer, MediaCodec.BufferInfo info);

    void onVideoFormat(MediaFormat mediaFormat);
}
