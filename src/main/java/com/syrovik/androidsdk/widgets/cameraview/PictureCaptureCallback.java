/*
 * Feeds every partial and total capture result into one state machine, so whichever result first
 * shows the needed focus or exposure state moves it on. The owner arms it with setState, for
 * example STATE_LOCKING after asking for a focus lock, and acts on the two hooks.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;

import androidx.annotation.NonNull;

/**
 * Follows the focus and exposure of the preview until a still picture can be taken: states 0
 * preview, 1 locking focus, 2 focus locked, 3 precapture, 4 waiting for exposure.
 */
abstract class PictureCaptureCallback extends CameraCaptureSession.CaptureCallback {
    static final int STATE_PREVIEW = 0;
    static final int STATE_LOCKING = 1;
    static final int STATE_LOCKED = 2;
    static final int STATE_PRECAPTURE = 3;
    static final int STATE_WAITING = 4;

    private int state;

    void setState(int state) {
        this.state = state;
    }

    @Override
    public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                    @NonNull CaptureResult partialResult) {
        process(partialResult);
    }

    @Override
    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                   @NonNull TotalCaptureResult result) {
        process(result);
    }

    private void process(@NonNull CaptureResult result) {
        // Read once, because both the locking and the exposure states need it.
        Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
        switch (state) {
            case STATE_LOCKING: {
                Integer af = result.get(CaptureResult.CONTROL_AF_STATE);
                // No focus state yet, so wait for the next result.
                if (af == null) {
                    break;
                }
                // Both locked states count, so a scene that cannot be focused still goes on to
                // capture.
                if (af == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || af == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                    // A missing exposure state is treated as converged.
                    if (ae == null || ae == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        setState(STATE_LOCKED);
                        onReady();
                    } else {
                        // Nothing in this class enters STATE_PRECAPTURE. The owner must set it
                        // after starting the precapture sequence for the next steps to run.
                        setState(STATE_LOCKED);
                        onPrecaptureRequired();
                    }
                }
                break;
            }
            case STATE_PRECAPTURE:
                // Any of these states shows that the precapture sequence has started or already
                // finished.
                if (ae == null || ae == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                        || ae == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED || ae == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                    setState(STATE_WAITING);
                }
                break;
            case STATE_WAITING:
                if (ae == null || ae != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    // Returns to preview before calling the hook, so results still in flight
                    // cannot call onReady again.
                    setState(STATE_PREVIEW);
                    onReady();
                }
                break;
            // STATE_PREVIEW and STATE_LOCKED ignore results.
            default:
                break;
        }
    }

    /**
     * Focus and exposure are settled: take the picture.
     */
    abstract void onReady();

    /**
     * Focus is locked but exposure needs the precapture sequence first.
     */
    abstract void onPrecaptureRequired();
}
