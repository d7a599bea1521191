package com.syrovik.androidsdk.shadows;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The device's screen capture, which Robolectric does not model: a granted consent gives a
 * projection, whose virtual display draws into the surface it is given.
 */
public final class DeviceMediaProjection {
    private DeviceMediaProjection() {
    }

    @Implements(MediaProjectionManager.class)
    public static class Manager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            // Only RESULT_OK counts as a granted consent; any other result code gets null, as a
            // refused consent would.
            return resultCode == Activity.RESULT_OK ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
                                                      VirtualDisplay.Callback callback, Handler handler) {
            // Each call gets a new shadow-backed display; the size, surface and callback are not
            // used here.
            return Shadow.newInstanceOf(VirtualDisplay.class);
        }

        /**
         * A no-op, so stopping the projection needs no device state.
         */
        @Implementation
        protected void stop() {
        }
    }

    @Implements(VirtualDisplay.class)
    public static class Display {
        @Implementation
        protected void release() {
        }
    }
}
