/*
 * Holds the settings for a recording session: capture mode flags, video and audio encoding values,
 * timing, overlay resources, the stop confirmation dialog and a callback. Instances are made only
 * through Builder or getDefault. The Builder writes straight into one config object, and build
 * hands back that same object, which the public setters can still change afterwards. Some inputs
 * fall back to defaults: a zero audio bitrate or sample rate in the setters, and a zero face
 * outline resource or a null dialog config in the Builder. stringValueConfig renders a subset of
 * the fields as a JSON-like string.
 */
package com.syrovik.androidsdk.recorder;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.BaseConfig;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.StopRecordingConfirmationDialogConfig;
import com.syrovik.androidsdk.callbacks.IRecorderCallback;
import com.syrovik.androidsdk.ui.theming.CameraRecorderStyle;
import com.syrovik.androidsdk.widgets.cameraview.Size;

import io.reactivex.functions.BiFunction;

import java.util.HashMap;

public class RecorderConfig extends BaseConfig {

    /**
     * 65536 is 64 × 1024. The field starts with this value, and setAudioBitrate restores it when
     * given zero.
     */
    public static final int DEFAULT_AUDIO_BITRATE = 65536;
    /**
     * The field starts with 48000, and setAudioSampleRate restores it when given zero.
     */
    public static final int DEFAULT_AUDIO_SAMPLE_RATE = 48000;
    private static final int DEFAULT_START_DELAY = 3;
    /**
     * Stays null unless a formatter is set; no default is supplied here.
     */
    private BiFunction<Long, Long, String> timeFormatFunction;
    private boolean shouldShowFaceOutline;
    @DrawableRes
    private int faceOutlineDrawable = R.drawable.face_outline;
    private boolean isLiveStreaming;
    private boolean shouldAutoStartRecording = false;
    private boolean isImageOnlyMode = false;
    /**
     * Starts true, while the other mode flags here start false.
     */
    private boolean isPausedMode = true;
    private int startDelay = DEFAULT_START_DELAY;
    private boolean shouldSendImmediately = false;
    private boolean shouldDisableCameraSwitch = false;
    private int videoQuality;
    private int videoBitrate;
    private int audioBitrate = DEFAULT_AUDIO_BITRATE;
    private int audioSampleRate = DEFAULT_AUDIO_SAMPLE_RATE;
    private int facing;
    private boolean blurMode;
    private Size resolution;
    /**
     * Starts with a style built from an empty style Builder. The Builder's style method can
     * replace it with null.
     */
    private CameraRecorderStyle style = new CameraRecorderStyle.Builder().build();
    private IRecorderCallback callback;
    private long maxDuration;
    private boolean shouldEnableCoverShot = false;
    private boolean shouldConfirmStopRecording = false;
    @DrawableRes
    private int drawableForStoppedCameraOverlay;
    @ColorInt
    private int colorForStoppedCameraOverlay;

    /**
     * Starts at the shared DEFAULT_CONFIG. The Builder turns null back into it, but the plain
     * setter below stores whatever it gets.
     */
    private StopRecordingConfirmationDialogConfig stopRecordingConfirmationDialogConfig =
            StopRecordingConfirmationDialogConfig.DEFAULT_CONFIG;

    public boolean getShouldConfirmStopRecording() {
        return shouldConfirmStopRecording;
    }

    public void setShouldConfirmStopRecording(boolean stopRecordingConfirmation) {
        shouldConfirmStopRecording = stopRecordingConfirmation;
    }

    public boolean getShouldEnableCoverShot() {
        return shouldEnableCoverShot;
    }

    public void setShouldEnableCoverShot(boolean shouldEnableCoverShot) {
        this.shouldEnableCoverShot = shouldEnableCoverShot;
    }

    public boolean getShouldDisableCameraSwitch() {
        return shouldDisableCameraSwitch;
    }

    public void setShouldDisableCameraSwitch(boolean shouldDisableCameraSwitch) {
        this.shouldDisableCameraSwitch = shouldDisableCameraSwitch;
    }

    /**
     * Each call builds a new instance that holds every field default.
     */
    public static RecorderConfig getDefault(@NonNull Context context) {
        return new RecorderConfig.Builder(context).build();
    }

    /**
     * Private, so outside code gets instances only through Builder or getDefault.
     */
    private RecorderConfig(@NonNull Context context) {
        super(context);
    }

    public boolean getShouldSendImmediately() {
        return shouldSendImmediately;
    }

    public void setShouldSendImmediately(boolean shouldSendImmediately) {
        this.shouldSendImmediately = shouldSendImmediately;
    }

    public boolean isImageOnlyMode() {
        return isImageOnlyMode;
    }

    public void setImageOnlyMode(boolean imageOnlyMode) {
        isImageOnlyMode = imageOnlyMode;
    }

    public boolean isPausedMode() {
        return isPausedMode;
    }

    public void setIsPausedMode(boolean pausedMode) {
        isPausedMode = pausedMode;
    }

    public boolean isLiveStreaming() {
        return isLiveStreaming;
    }

    public void setLiveStreaming(boolean liveStreaming) {
        isLiveStreaming = liveStreaming;
    }

    public boolean getShouldAutoStartRecording() {
        return shouldAutoStartRecording;
    }

    public void setShouldAutoStartRecording(boolean shouldAutoStartRecording) {
        this.shouldAutoStartRecording = shouldAutoStartRecording;
    }


    public boolean getShouldShowFaceOutline() {
        return shouldShowFaceOutline;
    }

    public void setShouldShowFaceOutline(boolean shouldShowFaceOutline) {
        this.shouldShowFaceOutline = shouldShowFaceOutline;
    }


    @NonNull
    public StopRecordingConfirmationDialogConfig getStopRecordingConfirmationDialogConfig() {
        return stopRecordingConfirmationDialogConfig;
    }

    /**
     * Stores the argument as given, without the null fallback that
     * configureStopRecordingConfirmationDialog applies.
     */
    public void setStopRecordingConfirmationDialogConfig(
            StopRecordingConfirmationDialogConfig stopRecordingConfirmationDialogConfig) {
        this.stopRecordingConfirmationDialogConfig =
                stopRecordingConfirmationDialogConfig;
    }

    /**
     * Returns null unless a formatter was set through the setter or the Builder.
     */
    public BiFunction<Long, Long, String> getTimeFormatFunction() {
        return timeFormatFunction;
    }

    public void setTimeFormatFunction(
            BiFunction<Long, Long, String> timeFormatFunction) {
        this.timeFormatFunction = timeFormatFunction;
    }

    public int getDrawableForStoppedCameraOverlay() {
        return drawableForStoppedCameraOverlay;
    }

    public void setDrawableForStoppedCameraOverlay(int drawableForStoppedCameraOverlay) {
        this.drawableForStoppedCameraOverlay = drawableForStoppedCameraOverlay;
    }

    public int getColorForStoppedCameraOverlay() {

        return colorForStoppedCameraOverlay;
    }

    public void setColorForStoppedCameraOverlay(int colorForStopredCameraOverlay) {
        this.colorForStoppedCameraOverlay = colorForStopredCameraOverlay;
    }

    public long getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
    }

    public boolean getBlurMode() {
        return blurMode;
    }

    public void setBlurMode(boolean blurMode) {
        this.blurMode = blurMode;
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public int getStartDelay() {
        return startDelay;
    }

    public void setStartDelay(int startDelay) {
        this.startDelay = startDelay;
    }

    public int getFaceOutlineDrawable() {
        return faceOutlineDrawable;
    }

    public void setFaceOutlineDrawable(@DrawableRes int faceOutlineDrawable) {
        this.faceOutlineDrawable = faceOutlineDrawable;
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
    }

    public CameraRecorderStyle getStyle() {
        return style;
    }

    public void setStyle(CameraRecorderStyle style) {
        this.style = style;
    }

    public IRecorderCallback getCallback() {
        return callback;
    }

    public void setCallback(IRecorderCallback callback) {
        this.callback = callback;
    }

    public Size getResolution() {
        return resolution;
    }

    public void setResolution(Size resolution) {
        this.resolution = resolution;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(int audioBitrate) {
        // Zero counts as unset and restores DEFAULT_AUDIO_BITRATE. Any other value, negative
        // included, is stored unchanged.
        if (audioBitrate == 0) {
            this.audioBitrate = DEFAULT_AUDIO_BITRATE;
        } else {
            this.audioBitrate = audioBitrate;
        }
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public void setAudioSampleRate(int audioSampleRate) {
        // Zero restores DEFAULT_AUDIO_SAMPLE_RATE, so setAudioSampleRate(0) leaves 48000. Any
        // other value is stored unchanged.
        if (audioSampleRate == 0) {
            this.audioSampleRate = DEFAULT_AUDIO_SAMPLE_RATE;
        } else {
            this.audioSampleRate = audioSampleRate;
        }
    }

    /**
     * Builds the text by plain concatenation with no escaping. extraArgs is printed through its
     * toString, so a HashMap holding a→b shows as {a=b} and a null map as null. Resolution,
     * bitrates, sample rate, style, callback, the time formatter and the overlay fields are not
     * included.
     */
    public String stringValueConfig() {
        return "{\"shouldShowFaceOutline\": " + shouldShowFaceOutline + "," +
                "\"isLiveStreaming\": " + isLiveStreaming + "," +
                "\"shouldAutoStartRecording\": " + shouldAutoStartRecording + "," +
                "\"startDelay\": " + startDelay + "," +
                "\"blurMode\": " + blurMode + "," +
                "\"shouldSendImmediately\": " + shouldSendImmediately + "," +
                "\"shouldDisableCameraSwitch\": " + shouldDisableCameraSwitch + "," +
                "\"videoQuality\": " + videoQuality + "," +
                "\"facing\": " + facing + "," +
                "\"maxDuration\": " + maxDuration + "," +
                "\"shouldEnableCoverShot\": " + shouldEnableCoverShot + "," +
                "\"shouldConfirmStopRecording\": " + shouldConfirmStopRecording + "," +
                "\"extraArgs\": " + extraArgs + "," +
                "\"isPausedMode\": " + isPausedMode + "}";
    }

    /**
     * Each method writes directly into the config it holds and returns this for chaining, so
     * values set later win over earlier ones.
     */
    public static class Builder {
        RecorderConfig recorderConfig;

        /**
         * Wraps an existing config, so the methods below change the caller's instance rather than
         * a copy.
         */
        public Builder(@NonNull RecorderConfig recorderConfig) {
            this.recorderConfig = recorderConfig;
        }

        /**
         * Starts from a new config that holds all field defaults.
         */
        public Builder(@NonNull Context context) {
            this.recorderConfig = new RecorderConfig(context);
        }

        /**
         * Accepts null, which replaces the default style rather than keeping it.
         */
        public Builder style(@Nullable CameraRecorderStyle style) {
            this.recorderConfig.style = style;
            return this;
        }

        /**
         * Stores the map reference itself, so later changes to the map show up in the config.
         */
        public Builder extraArgs(@Nullable HashMap<String, String> extraArgs) {
            this.recorderConfig.extraArgs = extraArgs;
            return this;
        }

        public Builder callback(@Nullable IRecorderCallback callback) {
            this.recorderConfig.callback = callback;
            return this;
        }

        public Builder shouldShowFaceOutline(boolean shouldShowFaceOutline) {
            this.recorderConfig.shouldShowFaceOutline = shouldShowFaceOutline;
            return this;
        }

        /**
         * Zero is not a valid resource id, so it restores the bundled face outline instead of
         * being stored.
         */
        public Builder faceOutlineDrawable(@DrawableRes int faceOutlineDrawable) {
            if (faceOutlineDrawable == 0) {
                this.recorderConfig.faceOutlineDrawable = R.drawable.face_outline;
            } else {
                this.recorderConfig.faceOutlineDrawable = faceOutlineDrawable;
            }
            return this;
        }

        public Builder shouldAutoStartRecording(boolean shouldAutoStartRecording) {
            this.recorderConfig.shouldAutoStartRecording = shouldAutoStartRecording;
            return this;
        }

        /**
         * Stored without a range check; the default is DEFAULT_START_DELAY.
         */
        public Builder startDelay(int startDelay) {
            this.recorderConfig.startDelay = startDelay;
            return this;
        }

        public Builder shouldSendImmediately(boolean shouldSendImmediately) {
            this.recorderConfig.shouldSendImmediately = shouldSendImmediately;
            return this;
        }

        public Builder shouldDisableCameraSwitch(boolean shouldDisableCameraSwitch) {
            this.recorderConfig.shouldDisableCameraSwitch = shouldDisableCameraSwitch;
            return this;
        }

        public Builder quality(int videoQuality) {
            this.recorderConfig.videoQuality = videoQuality;
            return this;
        }

        public Builder blurMode(boolean blurMode) {
            this.recorderConfig.blurMode = blurMode;
            return this;
        }

        public Builder resolution(@Nullable Size resolution) {
            this.recorderConfig.resolution = resolution;
            return this;
        }

        public Builder videoBitrate(int videoBitrate) {
            this.recorderConfig.videoBitrate = videoBitrate;
            return this;
        }

        /**
         * Unlike setAudioBitrate, stores zero as given rather than restoring
         * DEFAULT_AUDIO_BITRATE.
         */
        public Builder audioBitrate(int audioBitrate) {
            this.recorderConfig.audioBitrate = audioBitrate;
            return this;
        }

        /**
         * Unlike setAudioSampleRate, stores zero as given rather than restoring
         * DEFAULT_AUDIO_SAMPLE_RATE.
         */
        public Builder audioSampleRate(int audioSampleRate) {
            this.recorderConfig.audioSampleRate = audioSampleRate;
            return this;
        }

        public Builder facing(int facing) {
            this.recorderConfig.facing = facing;
            return this;
        }

        public Builder maxDuration(long maxDuration) {
            this.recorderConfig.maxDuration = maxDuration;
            return this;
        }

        public Builder shouldEnableCoverShot(boolean shouldEnableCoverShot) {
            this.recorderConfig.shouldEnableCoverShot = shouldEnableCoverShot;
            return this;
        }

        public Builder isLiveStreaming(boolean isLiveStreaming) {
            this.recorderConfig.isLiveStreaming = isLiveStreaming;
            return this;
        }

        public Builder colorForStoppedOverlay(@ColorInt int color) {
            this.recorderConfig.colorForStoppedCameraOverlay = color;
            return this;
        }

        public Builder drawableForStoppedOverlay(@DrawableRes int res) {
            this.recorderConfig.drawableForStoppedCameraOverlay = res;
            return this;
        }

        public Builder shouldConfirmStopRecording(boolean stopRecordingConfirmation) {
            this.recorderConfig.shouldConfirmStopRecording = stopRecordingConfirmation;
            return this;
        }

        /**
         * Null restores the shared DEFAULT_CONFIG, which keeps
         * getStopRecordingConfirmationDialogConfig non-null for configs built this way.
         */
        public Builder configureStopRecordingConfirmationDialog(
                @Nullable StopRecordingConfirmationDialogConfig config) {
            if (config == null) {
                this.recorderConfig.stopRecordingConfirmationDialogConfig =
                        StopRecordingConfirmationDialogConfig.DEFAULT_CONFIG;
            } else {
                this.recorderConfig.stopRecordingConfirmationDialogConfig = config;
            }

            return this;
        }


        /**
         * Null leaves the config without a formatter, the same as never calling this method.
         */
        public Builder timeFormatFunction(@Nullable BiFunction<Long, Long, String> func) {
            this.recorderConfig.timeFormatFunction = func;
            return this;
        }

        /**
         * Returns the held instance itself, so calling build twice gives the same object and later
         * Builder calls still change it.
         */
        public RecorderConfig build() {
            return recorderConfig;
        }
    }
}
