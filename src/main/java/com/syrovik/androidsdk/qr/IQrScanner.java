package com.syrovik.androidsdk.qr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syrovik.androidsdk.callbacks.IActionCallback;

/**
 * Looks for a QR code in camera frames.
 */
public interface IQrScanner {
    /**
     * Replaces any earlier callback; with null, codes found later are no longer reported.
     */
    void setCallback(@Nullable Callback callback);

    /**
     * Decodes one NV21 frame; a code found is reported with onDecoded.
     */
    void decode(@NonNull byte[] nv21, int width, int height);

    /**
     * Extends IActionCallback, so implementers also get its permission, device and error events.
     */
    interface Callback extends IActionCallback {
        /**
         * decoded is the text content of the code.
         */
        void onDecoded(@NonNull String decoded);

        /**
         * The scanner is ready for frames.
         */
        void loaded();
    }
}
