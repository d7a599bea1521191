package com.syrovik.androidsdk;

/**
 * The dialog that asks before a recording is stopped.
 */
public class StopRecordingConfirmationDialogConfig {
    public static final StopRecordingConfirmationDialogConfig DEFAULT_CONFIG = new StopRecordingConfirmationDialogConfig();
}
