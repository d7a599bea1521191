/*
 * Feeds microphone audio and encoded video both to a local RecordController and to an RTMP stream
 * through an FLV muxer. PCM from the microphone goes to the audio encoder, and the encoders call
 * back into getAacData and getVideoData. Those methods always pass data to the recorder, and pass
 * it to the muxer only while isStreaming is set. The call order is configure, then prepare (which
 * starts the encoders and microphone), then startStream or startRecording. Whichever of stream or
 * recording stops last also stops the encoders. The latest SPS and PPS are kept, so a stream
 * started or resumed later still receives them.
 */
package com.syrovik.androidsdk.livestreaming;

import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pedro.encoder.Frame;
import com.pedro.encoder.audio.AudioEncoder;
import com.pedro.encoder.audio.GetAacData;
import com.pedro.encoder.input.audio.GetMicrophoneData;
import com.pedro.encoder.input.audio.MicrophoneManager;
import com.pedro.encoder.video.FormatVideoEncoder;
import com.pedro.encoder.video.GetVideoData;
import com.pedro.encoder.video.VideoEncoder;
import com.syrovik.androidsdk.callbacks.ILiveStreamingCallback;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.recorder.RecordController;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.ossrs.rtmp.ConnectCheckerRtmp;
import net.ossrs.rtmp.SrsFlvMuxer;

public class LiveStreamer implements ILiveStreamer, GetMicrophoneData, GetAacData, GetVideoData {

    private VideoEncoder videoEncoder;
    private AudioEncoder audioEncoder;
    private SrsFlvMuxer srsFlvMuxer;
    private MicrophoneManager microphoneManager;
    private RecordController recordController;
    private FormatVideoEncoder formatVideoEncoder;
    /**
     * prepare() reads whatever Config is current, and this default one holds zero for every number
     * and false for both flags.
     */
    private Config config = new Config();

    @Nullable
    private ILiveStreamingCallback callback;

    private String streamUrl;
    /**
     * Gates muxer output in the data callbacks. startStream and resumeStream set it, and
     * stopStream and pauseStream clear it.
     */
    private boolean isStreaming;
    // The last parameter sets from the video encoder, given to the muxer whenever a stream starts.
    private ByteBuffer sps;
    private ByteBuffer pps;

    public LiveStreamer(@NonNull FormatVideoEncoder formatVideoEncoder, @Nullable ILiveStreamingCallback callback) {
        // The muxer's failure handler reads the callback field when it fires, so it sees the value
        // stored on the next line.
        this(formatVideoEncoder);
        this.callback = callback;
        this.formatVideoEncoder = formatVideoEncoder;
    }

    public LiveStreamer(@NonNull FormatVideoEncoder formatVideoEncoder) {
        // Only a connection failure reaches the callback, wrapped as an IOException carrying the
        // reason. The other events are only logged.
        srsFlvMuxer = new SrsFlvMuxer(new ConnectCheckerRtmp() {
            @Override
            public void onConnectionSuccessRtmp() {
                ZLog.d("onConnectionSuccessRtmp");
            }

            @Override
            public void onConnectionFailedRtmp(final String reason) {
                ZLog.e("onConnectionFailedRtmp:%s ", reason);
                if (callback != null) {
                    callback.error(new IOException(reason));
                }
            }

            @Override
            public void onDisconnectRtmp() {
                ZLog.d("onDisconnectRtmp");
            }

            @Override
            public void onAuthErrorRtmp() {
                ZLog.d("onAuthErrorRtmp");
            }

            @Override
            public void onAuthSuccessRtmp() {
                ZLog.d("onAuthSuccessRtmp");
            }
        });

        // Each component gets this object as its data sink, which links the callbacks below into
        // one pipeline.
        microphoneManager = new MicrophoneManager(this);
        audioEncoder = new AudioEncoder(this);
        videoEncoder = new VideoEncoder(this, formatVideoEncoder);
        recordController = new RecordController();
    }

    @Override
    public void configure(@NonNull Config config) {
        this.config = config;
    }

    @Override
    public boolean prepare() {

        try {
            // Audio is prepared first and && short-circuits, so video is not prepared if audio
            // fails. The encoders start only when both succeed, and false is returned on either
            // failure or an exception.
            if (prepareAudio() && prepareVideo()) {
                startEncoders();
                return true;
            }
        } catch (Exception e) {
            ZLog.e(e);
            if (callback != null) {
                callback.error(e);
            }
        }
        return false;
    }

    @Override
    public void startRecording(@NonNull String path) {
        try {

            // A failure to open the output file goes to the callback.
            recordController.startRecord(path, status -> ZLog.e("onStatusChange:%s", status));
        } catch (IOException e) {
            ZLog.e(e);
            if (callback != null) {
                callback.error(e);
            }
        }
    }

    @Override
    public void stopRecording() {
        recordController.stopRecord();
        // The encoders stop with the recording unless a stream still takes their output.
        if (!isStreaming) {
            stopEncoders();
        }
    }

    @Override
    public void pauseRecording() {
        recordController.pauseRecord();
    }

    @Override
    public void resumeRecording() {
        recordController.resumeRecord();
    }

    @Override
    public boolean isRecording() {
        return recordController.isRecording();
    }

    @Override
    public void startStream(@NonNull String url) {
        ZLog.d("startStream. url:%s", url);
        // The URL is kept so resumeStream can reconnect to the same address.
        streamUrl = url;
        // No encoders are started here, so prepare() must have succeeded for any data to flow.
        startStreamRtp(url);

        isStreaming = true;

        if (callback != null) {
            callback.streamingStarted();
        }
    }

    @Override
    public void stopStream() {
        ZLog.d("stopStream");
        stopStreamRtp();
        // The encoders are stopped as well, unless a recording still takes their output, so
        // prepare() must run again before streaming or recording anew.
        if (!isRecording()) {
            stopEncoders();
        }

        isStreaming = false;
        if (callback != null) {
            callback.streamingStopped();
        }
    }

    @Override
    public void pauseStream() {
        ZLog.d("pauseStream");
        // Only the muxer is paused. The encoders keep running and recording continues, so frames
        // still reach the recorder but not the stream.
        pauseStreamRtp();
        isStreaming = false;

        if (callback != null) {
            callback.streamingPaused();
        }
    }

    @Override
    public void resumeStream() {
        ZLog.d("resumeStream. url:%s", streamUrl);
        isStreaming = true;

        // startStreamRtp resets the resolution and resends the stored parameter sets on reconnect.
        startStreamRtp(streamUrl);

        if (callback != null) {
            callback.streamingResumed();
        }
    }

    @Override
    public boolean isStreaming() {
        return isStreaming;
    }

    @Override
    public Surface getInputSurface() {
        // Frames drawn to this surface are encoded; postCamera1Frame is the alternative byte-array
        // path.
        return videoEncoder.getInputSurface();
    }

    @Override
    public void postCamera1Frame(byte[] data) {
        // Each byte array is treated as an NV21 image with the configured orientation.
        videoEncoder.inputYUVData(new Frame(data, config.orientation, false, ImageFormat.NV21));
    }

    /**
     * Start video and audio encoder
     */
    public void startEncoders() {
        ZLog.d("startEncoders");
        videoEncoder.start();
        audioEncoder.start();
        // The microphone starts last and stops first, so PCM only arrives while the audio encoder
        // is running.
        microphoneManager.start();
    }

    /**
     * Stop video and audio encoder
     */
    public void stopEncoders() {
        ZLog.d("stopEncoders");
        microphoneManager.stop();
        videoEncoder.stop();
        audioEncoder.stop();
    }

    public void startStreamRtp(String url) {
        ZLog.d("startStreamRtp:%s", url);
        // A rotation of 90 or 270 swaps the dimensions. For example, a 1280x720 encoder at 90
        // gives the muxer 720x1280.
        if (videoEncoder.getRotation() == 90 || videoEncoder.getRotation() == 270) {
            srsFlvMuxer.setVideoResolution(videoEncoder.getHeight(), videoEncoder.getWidth());
        } else {
            srsFlvMuxer.setVideoResolution(videoEncoder.getWidth(), videoEncoder.getHeight());
        }
        srsFlvMuxer.start(url);
        // Parameter sets that came before the stream started are given to the muxer now.
        if (sps != null) {
            // Duplicates give the muxer its own buffer positions, so the stored buffers stay
            // intact and can be resent on every start or resume.
            srsFlvMuxer.setSpsPPs(sps.duplicate(), pps.duplicate());
        }
    }

    public void stopStreamRtp() {
        ZLog.d("stopStreamRtp");
        srsFlvMuxer.stop();
    }

    public void pauseStreamRtp() {
        ZLog.d("pauseStreamRtp");
        srsFlvMuxer.pause();
    }

    public boolean prepareVideo() {
        return videoEncoder.prepareVideoEncoder(config.width, config.height, config.fps, config.videoBitrate, config.orientation, false);
    }

    public boolean prepareAudio() {
        // Stereo is fixed to true, and the same sample rate is given to the microphone, the muxer
        // and the encoder so all three agree.
        microphoneManager.createMicrophone(config.sampleRate, true, config.echoCanceler, config.noiseSuppressor);
        prepareAudioRtp(true, config.sampleRate);
        // The encoder's input size is taken from the microphone's maximum read size, so the
        // microphone must be created first.
        return audioEncoder.prepareAudioEncoder(config.audioBitrate, config.sampleRate, true, microphoneManager.getMaxInputSize());
    }

    public void prepareAudioRtp(boolean isStereo, int sampleRate) {
        srsFlvMuxer.setIsStereo(isStereo);
        srsFlvMuxer.setSampleRate(sampleRate);
    }

    public void getH264DataRtp(ByteBuffer h264Buffer, MediaCodec.BufferInfo info) {
        srsFlvMuxer.sendVideo(h264Buffer, info);
    }

    public void onSpsPpsVpsRtp(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {
        // The FLV muxer takes only SPS and PPS, so vps is dropped.
        srsFlvMuxer.setSpsPPs(sps, pps);
    }

    public void getAacDataRtp(ByteBuffer aacBuffer, MediaCodec.BufferInfo info) {
        srsFlvMuxer.sendAudio(aacBuffer, info);
    }

    //GetAacData methods
    @Override
    public void getAacData(ByteBuffer aacBuffer, MediaCodec.BufferInfo info) {
        // Audio goes to the recorder even when not streaming.
        recordController.recordAudio(aacBuffer, info);
        if (isStreaming) {
            getAacDataRtp(aacBuffer, info);
        }
    }

    //GetVideoData methods
    @Override
    public void onSpsPps(ByteBuffer sps, ByteBuffer pps) {
        ZLog.d("onSpsPps");
        // Parameter sets produced while not streaming are kept and sent when a stream starts.
        this.sps = sps.duplicate();
        this.pps = pps.duplicate();
        if (isStreaming) {
            // The original buffers go to the muxer, while the stored copies keep their own
            // positions.
            onSpsPpsVpsRtp(sps, pps, null);
        }
    }

    @Override
    public void onSpsPpsVps(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {
        ZLog.d("onSpsPpsVps");
        // Same handling as onSpsPps. The vps buffer is neither stored nor sent.
        this.sps = sps.duplicate();
        this.pps = pps.duplicate();
        if (isStreaming) {
            onSpsPpsVpsRtp(sps, pps, vps);
        }
    }

    @Override
    public void getVideoData(ByteBuffer h264Buffer, MediaCodec.BufferInfo info) {
        ZLog.d("getVideoData");
        recordController.recordVideo(h264Buffer, info);
        if (isStreaming) {
            getH264DataRtp(h264Buffer, info);
        }
    }

    //GetMicrophoneData
    @Override
    public void inputPCMData(byte[] buffer, int offset, int size) {
        ZLog.d("inputPCMData. bufferSize:%s offset:%s size:%s", buffer, offset, size);
        audioEncoder.inputPCMData(buffer, offset, size);
    }

    @Override
    public void onVideoFormat(MediaFormat mediaFormat) {
        // Encoder output formats go only to the recorder. The muxer is set up from resolution and
        // audio settings instead.
        recordController.setVideoFormat(mediaFormat);
    }

    @Override
    public void onAudioFormat(MediaFormat mediaFormat) {
        recordController.setAudioFormat(mediaFormat);
    }

    /**
     * Immutable settings read by prepareVideo and prepareAudio. All fields are final, so changing
     * settings means passing a new Config to configure().
     */
    public static class Config {

        public final int width;
        public final int height;
        public final int fps;
        public final int videoBitrate;
        public final int orientation;

        public final int audioBitrate;
        public final int sampleRate;
        public final boolean echoCanceler;
        public final boolean noiseSuppressor;

        public Config() {
            this.width = 0;
            this.height = 0;
            this.fps = 0;
            this.videoBitrate = 0;
            this.orientation = 0;
            this.audioBitrate = 0;
            this.sampleRate = 0;
            this.echoCanceler = false;
            this.noiseSuppressor = false;
        }

        public Config(
                int width,
                int height,
                int fps,
                int videoBitrate,
                int orientation,
                boolean hardwareRotation,
                int audioBitrate,
                int sampleRate,
                boolean echoCanceler,
                boolean noiseSuppressor
        ) {
            // hardwareRotation is only logged here and is not stored in any field.
            ZLog.d("configure LiveStreamer.\nwidth:%s \nheight:%s \nfps:%s \nvideoBitrate:%s \norientation:%s \nhardwareRotation:%s \naudioBitrate:%s \nsampleRate:%s \nechoCanceler:%s \nnoiseSuppressor:%s",
                    width,
                    height,
                    fps,
                    videoBitrate,
                    orientation,
                    hardwareRotation,
                    audioBitrate,
                    sampleRate,
                    echoCanceler,
                    noiseSuppressor
            );
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.videoBitrate = videoBitrate;
            this.orientation = orientation;
            this.audioBitrate = audioBitrate;
            this.sampleRate = sampleRate;
            this.echoCanceler = echoCanceler;
            this.noiseSuppressor = noiseSuppressor;
        }
    }
}
