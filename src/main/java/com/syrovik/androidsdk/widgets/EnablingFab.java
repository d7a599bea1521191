/*
 * Ties the floating button's visibility to its enabled flag. setEnabled and show each check the
 * flag, so neither path can leave a disabled button on screen.
 */
package com.syrovik.androidsdk.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A floating button that shows only while it is enabled; disabling it hides it.
 */
public class EnablingFab extends FloatingActionButton {
    public EnablingFab(Context context) {
        super(context);
    }

    public EnablingFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnablingFab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling the button again does not show it; the caller still has to call show().
        if (!enabled) {
            hide();
        }
    }

    @Override
    public void show() {
        // The call is ignored while the button is disabled.
        if (isEnabled()) {
            super.show();
        }
    }
}
