/*
 * Scans camera frames for QR codes with ZXing. decode wraps the frame's luminance plane as a
 * full-size, unmirrored source, binarizes it with HybridBinarizer and asks the reader. A hit posts
 * the text to the main thread, and a miss is dropped silently. setCallback calls loaded at once,
 * on the caller's thread.
 */
package com.syrovik.androidsdk.qr;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Decodes QR codes from the luma of NV21 frames with ZXing, and reports each code found on the
 * main thread.
 */
public class QrScanner implements IQrScanner {
    private final QRCodeReader reader = new QRCodeReader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    @Nullable
    private Callback callback;

    @Override
    public void setCallback(@Nullable Callback callback) {
        this.callback = callback;
        if (callback != null) {
            callback.loaded();
        }
    }

    @Override
    public void decode(@NonNull byte[] nv21, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // The field is read once, so clearing the callback after this point does not null out
            // the posted lambda.
            Callback target = callback;
            if (target != null) {
                mainHandler.post(() -> target.onDecoded(result.getText()));
            }
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // Clears the reader's state after every frame, whether or not a code was found.
            reader.reset();
        }
    }
}
