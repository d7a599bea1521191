/*
 * Polls a MediaRecorder's peak amplitude on the main thread and reports a GOOD, MODERATE or BAD
 * microphone level to an optional callback. start handles the first poll at once, and each poll
 * schedules the next after Constants.UPDATE_DELAY, so polling runs until stop clears the queue.
 * volumeValue carries the last level from one poll to the next, which is how the quiet branch can
 * tell a first quiet poll from a repeated one.
 */
package com.syrovik.androidsdk.recorder;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.utils.Constants;

public class MicChecker {
    private static final int DEFAULT_AMPLITUDE = 50;
    private int volumeValue;

    private Handler checkHandler;


    public MicChecker(@Nullable final MediaRecorder recorder, @Nullable final Callback callback) {
        checkHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (recorder != null) {
                    // getMaxAmplitude gives the peak since its previous call, so each poll
                    // measures only the time since the last poll. Integer division by 100 means a
                    // raw peak of 5100 or more counts as loud (5100 / 100 = 51 > 50), while 5099
                    // gives 50 and is quiet.
                    int maxAmplitude = recorder.getMaxAmplitude() / 100;
                    if (maxAmplitude > DEFAULT_AMPLITUDE) {
                        volumeValue = Constants.HIGH_VOLUME;
                        if (callback != null) {
                            callback.microphoneHealth(MicSoundLevel.GOOD);
                        }
                    } else {
                        // One quiet poll reports MODERATE; the second in a row reports BAD, and
                        // BAD repeats while it stays quiet.
                        if (volumeValue == Constants.MIDLE_VOLUME || volumeValue == Constants.LOW_VOLUME) {
                            volumeValue = Constants.LOW_VOLUME;
                            if (callback != null) {
                                callback.microphoneHealth(MicSoundLevel.BAD);
                            }
                        } else {
                            volumeValue = Constants.MIDLE_VOLUME;
                            if (callback != null) {
                                callback.microphoneHealth(MicSoundLevel.MODERATE);
                            }
                        }
                    }
                }
                // Scheduled even when recorder is null, so the loop keeps running until stop and
                // only the level checks are skipped.
                sendEmptyMessageDelayed(0, Constants.UPDATE_DELAY);
            }
        };

    }

    public void start() {
        checkHandler.sendEmptyMessage(0);
    }

    public void stop() {
        checkHandler.removeCallbacksAndMessages(null);
    }

    public interface Callback {
        void microphoneHealth(@NonNull MicSoundLevel level);
    }
}
