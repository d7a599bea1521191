/*
 * A single TextView shows each remaining second reported by a CountDownHandler. At zero the dialog
 * dismisses itself and then calls the listener. The count starts when the view is created and
 * stops when the view is destroyed.
 */
package com.syrovik.androidsdk.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.recorder.CountDownHandler;

/**
 * Counts down the seconds in ARG_SECONDS (3 by default) before a recording starts, then closes
 * and tells its listener.
 */
public class CountDownDialog extends DialogFragment {
    public static final String ARG_SECONDS = "ARG_SECONDS";
    private static final int DEFAULT_SECONDS = 3;

    public interface Listener {
        void onFinished();
    }

    /**
     * Optional; when it is unset, reaching zero only closes the dialog.
     */
    @Nullable
    private Listener listener;
    /**
     * One handler per dialog instance, started in onCreateView and stopped in onDestroyView.
     */
    private final CountDownHandler countDown = new CountDownHandler();

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView tvCountDown = (TextView) inflater.inflate(R.layout.dialog_count_down, container, false);
        // Back presses and outside taps cannot close it, so only reaching zero or losing the view
        // ends the count.
        setCancelable(false);
        // Falls back to 3 when there are no arguments or no ARG_SECONDS key.
        int seconds = getArguments() == null ? DEFAULT_SECONDS : getArguments().getInt(ARG_SECONDS, DEFAULT_SECONDS);
        countDown.addListener(secondsLeft -> {
            tvCountDown.setText(String.valueOf(secondsLeft));
            if (secondsLeft == 0) {
                // dismissAllowingStateLoss lets the dismiss go through even after state has been
                // saved; the listener is told after the dismiss.
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onFinished();
                }
            }
        });
        countDown.start(seconds);
        return tvCountDown;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the ticks so the listener is not called for a dialog whose view is gone.
        countDown.stop();
    }
}
