/*
 * Implements IQrScanner.Callback with empty bodies for the decode and load events and for the
 * inherited permission, camera, microphone, error and cancel events. A caller subclasses it and
 * overrides only the events it needs.
 */
package com.syrovik.androidsdk.qr;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * An IQrScanner.Callback that does nothing; override the events you need.
 */
public class QrScannerCallback implements IQrScanner.Callback {
    @Override
    public void onDecoded(@NonNull String decoded) {
    }

    @Override
    public void loaded() {
    }

    @Override
    public void accessGranted() {
    }

    @Override
    public void accessForbidden(@NonNull List<String> permissions) {
    }

    @Override
    public void hasCamera() {
    }

    @Override
    public void noCamera() {
    }

    @Override
    public void hasMicrophone() {
    }

    @Override
    public void noMicrophone() {
    }

    @Override
    public void error(@NonNull Throwable t) {
    }

    @Override
    public void canceledByUser() {
    }
}
