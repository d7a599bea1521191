package com.syrovik.androidsdk.recorder;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts down whole seconds on the main thread, telling its listeners the seconds left: the start
 * value at once, then one less each second down to 0.
 */
public class CountDownHandler {
    public interface Listener {
        void onTick(int secondsLeft);
    }

    private static final long ONE_SECOND = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void start(int seconds) {
        // Clears any earlier countdown first, so a restart never leaves two chains ticking.
        handler.removeCallbacksAndMessages(null);
        // Negative input is clamped, so start(-3) reports 0 once and stops.
        tick(Math.max(0, seconds));
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    private void tick(int secondsLeft) {
        for (Listener listener : listeners) {
            listener.onTick(secondsLeft);
        }
        // Nothing is posted after 0, so start(3) reports 3, 2, 1, 0 over three seconds.
        if (secondsLeft > 0) {
            handler.postDelayed(() -> tick(secondsLeft - 1), ONE_SECOND);
        }
    }
}
