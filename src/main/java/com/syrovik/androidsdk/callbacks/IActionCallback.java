package com.syrovik.androidsdk.callbacks;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * What every screen tells the host app: its permissions, the devices it found, errors, and that
 * the user left it.
 */
public interface IActionCallback {
    /**
     * The counterpart of accessForbidden, which lists the refused permissions.
     */
    void accessGranted();

    /**
     * The permissions the user refused.
     */
    void accessForbidden(@NonNull List<String> permissions);

    /**
     * Each hardware check is reported through one of a has/no pair.
     */
    void hasCamera();

    void noCamera();

    void hasMicrophone();

    void noMicrophone();

    void error(@NonNull Throwable throwable);

    void canceledByUser();
}
