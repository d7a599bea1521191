package com.pedro.encoder.video;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.pedro.encoder.Frame;

import java.nio.ByteBuffer;

/**
 * Stand-in for the encoder library's H.264 encoder (not served here; the device's codec is not
 * rebuilt): it offers an input surface, announces its format and parameter sets when started and
 * hands each frame given to it on as one sample, the first of every second a key frame.
 */
public class VideoEncoder {
    private final GetVideoData getVideoData;
    private int width;
    private int height;
    private int fps;
    private int rotation;
    private boolean running;
    private long frames;
    private Surface inputSurface;

    public VideoEncoder(GetVideoData getVideoData, FormatVideoEncoder formatVideoEncoder) {
        this.getVideoData = getVideoData;
    }

    public boolean prepareVideoEncoder(int width, int height, int fps, int bitRate, int rotation, boolean hardwareRotation) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.rotation = rotation;
        inputSurface = new Surface(new SurfaceTexture(0));
        return width > 0 && height > 0;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public void start() {
        running = true;
        frames = 0;
        getVideoData.onVideoFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height));
        // NAL unit types 7 (sequence parameter set) and 8 (picture parameter set).
        getVideoData.onSpsPps(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67}), ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68}));
    }

    public void stop() {
        running = false;
    }

    public void inputYUVData(Frame frame) {
        if (!running) {
            return;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, frame.getBuffer().length, frames * 1000000L / Math.max(1, fps),
                frames++ % Math.max(1, fps) == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        getVideoData.getVideoData(ByteBuffer.wrap(frame.getBuffer()), info);
    }

    public int getRotation() {
        return rotation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
