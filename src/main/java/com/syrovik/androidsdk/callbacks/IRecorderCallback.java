package com.syrovik.androidsdk.callbacks;

/**
 * The host app's view of the recorder screens, set in RecorderConfig.
 */
public interface IRecorderCallback {
}
