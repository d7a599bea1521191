package com.syrovik.androidsdk.callbacks;

/**
 * The host app's view of the video player.
 */
public interface IPlayerCallback extends IActionCallback {
}
