/*
 * Call startRecord first; the encoder then feeds the formats and samples in any order. The muxer
 * starts on whichever comes last of startRecord and the second format call. Status goes STARTED,
 * then RECORDING on a key frame, then between PAUSED and RESUMED, and back to STOPPED on
 * stopRecord. The listener hears every change, and samples reach the muxer only while isRecording
 * is true and tracks exist.
 */
package com.syrovik.androidsdk.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the encoded video and audio of a live stream to a local MP4 file. The file starts once
 * both formats are known, with the first video key frame; while paused, samples are dropped and
 * the time spent paused is taken out of later timestamps.
 */
public class RecordController {
    public enum Status {
        STARTED, RECORDING, PAUSED, RESUMED, STOPPED
    }

    public interface Listener {
        void onStatusChange(@NonNull Status status);
    }

    private MediaMuxer muxer;
    @Nullable
    private Listener listener;
    /**
     * Starts STOPPED, so samples arriving before startRecord are dropped by write.
     */
    private Status status = Status.STOPPED;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    /**
     * Both tracks stay -1 until the muxer starts, and write skips negative tracks.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    /**
     * pausedAtUs and pausedTotalUs are microseconds from System.nanoTime, used only to measure
     * pauses.
     */
    private long pausedAtUs;
    private long pausedTotalUs;

    public void startRecord(@NonNull String path, @Nullable Listener listener) throws IOException {
        this.listener = listener;
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // The pause total is reset per recording, but the formats are kept, so a new recording
        // with the same encoders can start its muxer right here.
        pausedTotalUs = 0;
        setStatus(Status.STARTED);
        startMuxerIfReady();
    }

    public void stopRecord() {
        if (muxer != null) {
            // MediaMuxer.stop is valid only after start, so a recording that never got both
            // formats is only released.
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
        }
        muxerStarted = false;
        videoTrack = -1;
        audioTrack = -1;
        setStatus(Status.STOPPED);
    }

    public void pauseRecord() {
        // Pausing is accepted only while recording; in STARTED, still waiting for a key frame, it
        // is ignored.
        if (isRecording()) {
            pausedAtUs = System.nanoTime() / 1000;
            setStatus(Status.PAUSED);
        }
    }

    public void resumeRecord() {
        if (status == Status.PAUSED) {
            // Example: a pause at 10 s and a resume at 13 s add 3000000 µs, so a later sample
            // stamped 15000000 is written at 12000000.
            pausedTotalUs += System.nanoTime() / 1000 - pausedAtUs;
            setStatus(Status.RESUMED);
        }
    }

    public boolean isRecording() {
        return status == Status.RECORDING || status == Status.RESUMED;
    }

    public void setVideoFormat(@NonNull MediaFormat format) {
        videoFormat = format;
        startMuxerIfReady();
    }

    public void setAudioFormat(@NonNull MediaFormat format) {
        audioFormat = format;
        startMuxerIfReady();
    }

    public void recordVideo(@NonNull ByteBuffer buffer, @NonNull MediaCodec.BufferInfo info) {
        // The first key frame after the muxer starts opens the file, so video and audio arriving
        // before it are dropped.
        if (status == Status.STARTED && muxerStarted && (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
            setStatus(Status.RECORDING);
        }
        write(videoTrack, buffer, info);
    }

    public void recordAudio(@NonNull ByteBuffer buffer, @NonNull MediaCodec.BufferInfo info) {
        write(audioTrack, buffer, info);
    }

    private synchronized void write(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (isRecording() && track >= 0) {
            MediaCodec.BufferInfo shifted = new MediaCodec.BufferInfo();
            // The clamp keeps a sample stamped earlier than the paused total from getting a
            // negative time.
            shifted.set(info.offset, info.size, Math.max(0, info.presentationTimeUs - pausedTotalUs), info.flags);
            muxer.writeSampleData(track, buffer, shifted);
        }
    }

    private synchronized void startMuxerIfReady() {
        if (muxer != null && !muxerStarted && videoFormat != null && audioFormat != null) {
            videoTrack = muxer.addTrack(videoFormat);
            audioTrack = muxer.addTrack(audioFormat);
            // Tracks must be added before start, because a started muxer takes no new tracks.
            muxer.start();
            muxerStarted = true;
        }
    }

    private void setStatus(Status status) {
        this.status = status;
        if (listener != null) {
            listener.onStatusChange(status);
        }
    }
}
