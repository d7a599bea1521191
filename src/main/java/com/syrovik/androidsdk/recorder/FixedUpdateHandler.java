/*
 * Runs a repeating one-second tick on a Handler and passes the elapsed time in milliseconds to
 * every registered listener. The counter is shared by start, seekTo and each tick. pause and stop
 * clear queued ticks, and resume queues one again without touching the count.
 */
package com.syrovik.androidsdk.recorder;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class FixedUpdateHandler {
    private static final long ONE_SECOND = 1000;
    private boolean started;
    private List<UpdateListener> listeners = new ArrayList<>();
    private long timeSinceStart = 0;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The counter advances once per tick, and every listener sees the same value.
            timeSinceStart += ONE_SECOND;
            for (UpdateListener listener : listeners) {
                listener.update(timeSinceStart);
            }
            // Re-queues itself, so ticks go on until pause or stop removes the pending message.
            handler.sendEmptyMessageDelayed(0, ONE_SECOND);
        }
    };

    public void addListener(UpdateListener updateListener) {
        listeners.add(updateListener);
    }

    public void start() {
        // Only the first start after construction or after stop zeroes the count; a later start
        // keeps it.
        if (!started) {
            timeSinceStart = 0;
            started = true;
        }
        handler.sendEmptyMessageDelayed(0, ONE_SECOND);
    }

    public void resume() {
        handler.sendEmptyMessageDelayed(0, ONE_SECOND);
    }

    public void seekTo(int seconds) {
        timeSinceStart = seconds;
    }

    public void pause() {
        handler.removeCallbacksAndMessages(null);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        started = false;
    }

    public interface UpdateListener {
        void update(long milliseconds);
    }
}
