/*
 * Each click advances a shared index over two parallel tables, one of flash modes and one of
 * matching icons. It updates the icon, then tells the listener the new mode.
 */
package com.syrovik.androidsdk.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.widgets.cameraview.BaseCameraView;

/**
 * A button that steps through the flash modes auto, on and off, showing the current one.
 */
public class FlashLightButton extends AppCompatImageView {
    public interface OnStateChangeListener {
        void onStateChanged(FlashLightButton button, @BaseCameraView.Flash int state);
    }

    /**
     * STATES and ICONS must keep the same order and length, because one index picks from both.
     */
    private static final int[] STATES = {BaseCameraView.FLASH_AUTO, BaseCameraView.FLASH_ON, BaseCameraView.FLASH_OFF};
    private static final int[] ICONS = {R.drawable.ic_flash_auto, R.drawable.ic_flash_on, R.drawable.ic_flash_off};

    /**
     * Starts at 0, the first entry of each table.
     */
    private int index;
    @Nullable
    private OnStateChangeListener listener;

    public FlashLightButton(Context context) {
        // Passes null attributes so the icon and click setup live in one constructor.
        this(context, null);
    }

    public FlashLightButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setImageResource(ICONS[index]);
        setOnClickListener(v -> {
            // Wraps from the last mode back to the first: index 2 plus one gives 0.
            index = (index + 1) % STATES.length;
            setImageResource(ICONS[index]);
            if (listener != null) {
                // The listener hears only about clicks, never about the starting mode.
                listener.onStateChanged(this, STATES[index]);
            }
        });
    }

    public void setOnStateChangeListener(@Nullable OnStateChangeListener listener) {
        this.listener = listener;
    }
}
