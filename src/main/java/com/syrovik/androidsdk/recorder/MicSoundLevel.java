/*
 * Levels MicChecker reports, GOOD when loud, BAD when quiet longest.
 */
package com.syrovik.androidsdk.recorder;

public enum MicSoundLevel {
    GOOD, MODERATE, BAD
}
