/*
 * Holds shared string keys and numeric values. Each ARG_ key's value equals its own name, except
 * for three short token words. The rest are a JSON field name, an update delay of 1000, a -1
 * marker and three volume levels.
 */
package com.syrovik.androidsdk.utils;

public class Constants {
    public final static String ARG_MAX_VIDEO_DURATION = "ARG_MAX_VIDEO_DURATION";
    public final static String ARG_PATH = "ARG_PATH";
    public final static String ARG_EXTRA_ARGS = "ARG_EXTRA_ARGS";

    // string args for configs
    public final static String ARG_COLOR_FOR_STOPPED_CAMERA_OVERLAY = "ARG_COLOR_FOR_STOPPED_CAMERA_OVERLAY";
    public final static String ARG_DRAWABLE_FOR_STOPPED_CAMERA_OVERLAY = "ARG_DRAWABLE_FOR_STOPPED_CAMERA_OVERLAY";
    public final static String ARG_SEND_IMMEDIATELY = "ARG_SEND_IMMEDIATELY";
    public final static String ARG_TURN_OFF_CAMERA_WHILE_UPLOADING = "ARG_TURN_OFF_CAMERA_WHILE_UPLOADING";
    public final static String ARG_DISABLE_CAMERA_SWITCHING = "ARG_DISABLE_CAMERA_SWITCHING";
    public final static String ARG_VIDEO_QUALITY = "ARG_VIDEO_QUALITY";
    public final static String ARG_PREFERRED_CAMERA_ID = "ARG_PREFERRED_CAMERA_ID";
    public final static String ARG_SHOW_COVER_SHOT_SELECTION_POPUP = "ARG_SHOW_COVER_SHOT_SELECTION_POPUP";
    public final static String ARG_STOP_RECORDING_CONFIRM_DIALOG_CONFIG = "ARG_STOP_RECORDING_CONFIRM_DIALOG_CONFIG";
    public final static String ARG_AUTOSTART_AFTER = "ARG_AUTOSTART_AFTER";

    /**
     * Unlike the other ARG_ keys, these three have short lowercase values rather than their own
     * names.
     */
    public final static String ARG_TOKEN_VIDEO = "video";
    public final static String ARG_TOKEN_STREAM = "stream";
    public final static String ARG_TOKEN_APP = "app_token";

    public final static String JSON_TOKEN = "token";
    public final static long UPDATE_DELAY = 1000;
    /**
     * This is an int marker of -1, not Java null, so it can only stand in for numeric values.
     */
    public final static int NULL = -1;

    /**
     * The levels run backwards: a smaller number means a louder volume.
     */
    public final static int HIGH_VOLUME = 1;
    public final static int MIDLE_VOLUME = 2;
    public final static int LOW_VOLUME = 3;

}
