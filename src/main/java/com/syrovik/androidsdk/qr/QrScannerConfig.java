/*
 * Holds two settings fixed at construction: the scanner callback, which may be null, and the
 * shouldCloseAfterSuccessfulScan flag, both returned exactly as given.
 */
package com.syrovik.androidsdk.qr;

import androidx.annotation.Nullable;

/**
 * How the QR scanner screen behaves and whom it tells.
 */
public class QrScannerConfig {
    @Nullable
    private final IQrScanner.Callback callback;
    private final boolean shouldCloseAfterSuccessfulScan;

    public QrScannerConfig(@Nullable IQrScanner.Callback callback, boolean shouldCloseAfterSuccessfulScan) {
        this.callback = callback;
        this.shouldCloseAfterSuccessfulScan = shouldCloseAfterSuccessfulScan;
    }

    @Nullable
    public IQrScanner.Callback getCallback() {
        return callback;
    }

    public boolean getShouldCloseAfterSuccessfulScan() {
        return shouldCloseAfterSuccessfulScan;
    }
}
