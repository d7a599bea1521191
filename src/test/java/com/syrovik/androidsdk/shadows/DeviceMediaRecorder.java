package com.syrovik.androidsdk.shadows;

import android.media.MediaRecorder;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Robolectric's MediaRecorder, taking the input surface that Robolectric's MediaCodec makes as a
 * device's recorder takes its persistent surface.
 */
@Implements(MediaRecorder.class)
public class DeviceMediaRecorder extends ShadowMediaRecorder {
    /**
     * Accepted and ignored, so handing the recorder a codec's input surface does not fail under
     * Robolectric.
     */
    @Implementation
    protected void setInputSurface(Surface surface) {
    }
}
