/*
 * Extends MediaRecorder to remember the input surface and output file it was given, and supplies a
 * Builder that configures and prepares a recorder in one call. For VIDEO, build records from a
 * Camera when one is set and from a surface otherwise. It applies any profile audio values, then
 * MPEG-4 output with H.264 and AAC at 30 fps, plus the bitrate and frame size. For AUDIO it sets
 * only the microphone, 3GP output and AAC. Both paths then apply non-zero audio overrides, the max
 * duration and logging listeners before prepare, and hand back a prepared recorder.
 */
package com.syrovik.androidsdk.recorder;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.widgets.cameraview.Size;

import java.io.File;
import java.io.IOException;

public class ZRecorder extends MediaRecorder {
    private Surface surface;
    private File outputFile;

    /**
     * Private, so instances come only from Builder.build.
     */
    private ZRecorder() {
        super();
    }

    @Override
    public Surface getSurface() {
        // Returns the surface passed to setInputSurface when there is one; otherwise asks
        // MediaRecorder for its own.
        if (surface != null) {
            return surface;
        }
        return super.getSurface();
    }

    @Override
    public void setInputSurface(@NonNull Surface surface) {
        // The superclass call runs first, so the field is set only if MediaRecorder accepts the
        // surface.
        super.setInputSurface(surface);
        this.surface = surface;
    }

    public File getOutputFile() {
        return outputFile;
    }

    @Override
    public void setOutputFile(File file) {
        // The superclass call runs first, so outputFile changes only when MediaRecorder accepts
        // the file.
        super.setOutputFile(file);
        outputFile = file;
    }

    @Override
    public void setOutputFile(String path) throws IllegalStateException {
        super.setOutputFile(path);
        // Keeps a File for the same path, so getOutputFile gives a result for either overload.
        outputFile = new File(path);
    }

    public enum Type {
        VIDEO, AUDIO
    }

    public static class Builder {
        private Type type;
        private String outputPath;
        private CamcorderProfile profile;
        private int videoBitrate;
        private int audioBitrate;
        private int audioSampleRate;
        private Size videoSize;
        private MediaRecorder.OnInfoListener onInfoListener;
        private MediaRecorder.OnErrorListener onErrorListener;
        private Camera camera;
        private int orientationHint;
        private int maxDurationMillis;

        /**
         * With no argument, the type is VIDEO.
         */
        public Builder() {
            type = Type.VIDEO;
        }

        public Builder(Type type) {
            this.type = type;
        }

        public ZRecorder build() throws IOException {
            ZRecorder mediaRecorder = new ZRecorder();
            if (type == Type.VIDEO) {
                // MediaRecorder needs setCamera and the sources before setOutputFormat, and the
                // format before the encoders and the size. Reordering these calls makes
                // MediaRecorder throw IllegalStateException.
                if (camera != null) {
                    mediaRecorder.setCamera(camera);
                    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

                } else {
                    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                    // setInputSurface and createPersistentInputSurface exist from API 23. Below
                    // that, no surface is attached, and getSurface falls back to MediaRecorder's
                    // own.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mediaRecorder.setInputSurface(MediaCodec.createPersistentInputSurface());
                    }
                }
                // Profile audio values are set first, so a non-zero audioBitrate or
                // audioSampleRate applied later in build overrides them.
                if (profile != null) {
                    mediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
                    mediaRecorder.setAudioChannels(profile.audioChannels);
                    mediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
                }

                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setOutputFile(outputPath);

                // Zero takes the profile's bitrate, or without a profile the encoder's default.
                if (videoBitrate != 0) {
                    mediaRecorder.setVideoEncodingBitRate(videoBitrate);
                } else if (profile != null) {
                    mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
                }

                mediaRecorder.setVideoFrameRate(30);
                mediaRecorder.setOrientationHint(orientationHint);
                // videoSize is read here without a null check, so setVideoSize must be called
                // before build for VIDEO.
                mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                mediaRecorder.setOrientationHint(orientationHint);
            } else if (type == Type.AUDIO) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                // The audio-only path sets no video source, size or encoder, and ignores the
                // profile and videoBitrate.
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setOutputFile(outputPath);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }

            // Applies to both types after any profile values. A non-zero value wins, and zero
            // keeps the profile's or encoder's value.
            if (audioBitrate != 0) {
                mediaRecorder.setAudioEncodingBitRate(audioBitrate);
            }
            if (audioSampleRate != 0) {
                mediaRecorder.setAudioSamplingRate(audioSampleRate);
            }
            // Zero or a negative value means no limit for MediaRecorder. When a limit is reached,
            // the info listener receives the max-duration event.
            mediaRecorder.setMaxDuration(maxDurationMillis);

            // Every info event is logged, even with no caller listener. The lambda reads
            // onInfoListener from the Builder when the event arrives, so a listener set after
            // build still takes effect.
            mediaRecorder.setOnInfoListener((mr, what, extra) -> {
                ZLog.d("onInfo. mr:" + mr.toString() + " \nWhat:" + what + "\nExtra:" + extra);
                if (onInfoListener != null) {
                    onInfoListener.onInfo(mr, what, extra);
                }
            });

            // Errors are logged first and then forwarded. As with info, the caller's listener is
            // read from the Builder at event time.
            mediaRecorder.setOnErrorListener((mr, what, extra) -> {
                ZLog.e("onError. mr:" + mr.toString() + " \nWhat:" + what + "\nExtra:" + extra);

                if (onErrorListener != null) {
                    onErrorListener.onError(mr, what, extra);
                }
            });

            // Can throw IOException, for example when the output path cannot be opened; the
            // recorder is then released before the exception goes on.
            try {
                mediaRecorder.prepare();
            } catch (IOException e) {
                mediaRecorder.release();
                throw e;
            }
            return mediaRecorder;
        }


        public Builder setCamcorderProfile(@Nullable CamcorderProfile camcorderProfile) {
            profile = camcorderProfile;
            return this;
        }

        /**
         * Passed unchanged to MediaRecorder.setMaxDuration in build; the default is zero.
         */
        public Builder setMaxDurationMillis(int maxDuration) {
            maxDurationMillis = maxDuration;
            return this;
        }

        /**
         * Zero keeps the profile's bitrate when a profile is set.
         */
        public Builder setVideoBitrate(int bitrate) {
            videoBitrate = bitrate;
            return this;
        }

        public Builder setAudioBitrate(int bitrate) {
            audioBitrate = bitrate;
            return this;
        }

        public Builder setAudioSampleRate(int sampleRate) {
            audioSampleRate = sampleRate;
            return this;
        }

        public Builder setOutputPath(String path) {
            outputPath = path;
            return this;
        }

        public Builder setVideoSize(Size size) {
            videoSize = size;
            return this;
        }

        public Builder setOnInfoListener(MediaRecorder.OnInfoListener onInfoListener) {
            this.onInfoListener = onInfoListener;
            return this;
        }

        public Builder setOnErrorListener(MediaRecorder.OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        /**
         * With a camera, video comes from it. Null makes build use a surface source instead.
         */
        public Builder setCamera(@Nullable Camera camera) {
            this.camera = camera;
            return this;
        }

        public Builder setOrientationHint(int orientationHint) {
            this.orientationHint = orientationHint;
            return this;
        }
    }
}
