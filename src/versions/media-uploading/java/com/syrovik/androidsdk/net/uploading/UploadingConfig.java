/*
 * Holds the settings for media uploading: Wi-Fi-only mode, whether the uploader is turned off,
 * foreground start, the sync interval, the action to take on a lost connection, and a progress
 * callback. Instances come only from the nested Builder, because the constructor is private. Each
 * Builder call writes straight into one config object. After build, the setters can still change
 * that object. The four action constants are the values that the LostConnectionAction annotation
 * allows for the lost-connection setting.
 */
package com.syrovik.androidsdk.net.uploading;

import androidx.annotation.IntDef;

import com.syrovik.androidsdk.callbacks.IUploadingCallback;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

/**
 * Provide uploading configuration
 * <p>
 * Use {@link UploadingConfig.Builder} to create new instance
 * <p>
 * By default service syncInterval is 2 hours once in a 120 minutes
 */
public class UploadingConfig {

    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 milliseconds, which is the two hours named in the class
     * comment.
     */
    private static final long DEFAULT_SYNC_INTERVAL = 2L * 60L * 60L * 1000L;

    /**
     * SOURCE retention means only lint and the IDE check the allowed values.
     * setLostConnectionAction takes a plain int without the annotation, so nothing there limits it
     * to these constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({UPLOADING_ERROR_ACTION_CONTINUE_UPLOADING_MEDIA, UPLOADING_ERROR_ACTION_RELOAD_MEDIA, UPLOADING_ERROR_ACTION_ERROR_NOTIFICATION, UPLOADING_ERROR_ACTION_DELETE_MEDIA})
    public @interface LostConnectionAction {
    }

    public static final int UPLOADING_ERROR_ACTION_CONTINUE_UPLOADING_MEDIA = 551;
    public static final int UPLOADING_ERROR_ACTION_RELOAD_MEDIA = 552;
    public static final int UPLOADING_ERROR_ACTION_ERROR_NOTIFICATION = 553;
    public static final int UPLOADING_ERROR_ACTION_DELETE_MEDIA = 554;

    /**
     * The three booleans default to false until the Builder or a setter changes them.
     */
    private boolean shouldUseWifiOnly;
    private boolean shouldTurnOffUploader;
    /**
     * Stays null unless callback(...) or setCallback is called.
     */
    private IUploadingCallback callback;
    private boolean shouldStartAsForeground;
    private long syncInterval = DEFAULT_SYNC_INTERVAL;
    /**
     * Starts as CONTINUE_UPLOADING_MEDIA. The Builder maps -1 to a different constant, so leaving
     * the field unset and passing -1 give different results.
     */
    private int lostConnectionAction = UPLOADING_ERROR_ACTION_CONTINUE_UPLOADING_MEDIA;

    private UploadingConfig() {
    }

    public IUploadingCallback getCallback() {
        return callback;
    }

    public void setCallback(IUploadingCallback callback) {
        this.callback = callback;
    }

    public boolean getShouldStartAsForeground() {
        return shouldStartAsForeground;
    }

    public void setShouldStartAsForeground(boolean shouldStartAsForeground) {
        this.shouldStartAsForeground = shouldStartAsForeground;
    }

    public boolean getShouldUseWifiOnly() {
        return shouldUseWifiOnly;
    }

    public void setShouldUseWifiOnly(boolean shouldUseWifiOnly) {
        this.shouldUseWifiOnly = shouldUseWifiOnly;
    }

    /**
     * @param syncInterval syncInterval in milliseconds
     */
    public void setSyncInterval(long syncInterval) {
        this.syncInterval = syncInterval;
    }

    public long getSyncInterval() {
        return syncInterval;
    }

    public boolean getShouldTurnOffUploader() {
        return shouldTurnOffUploader;
    }

    public void setShouldTurnOffUploader(boolean shouldTurnOffUploader) {
        this.shouldTurnOffUploader = shouldTurnOffUploader;
    }

    public void setLostConnectionAction(int errorAction) {
        this.lostConnectionAction = errorAction;
    }

    public int getLostConnectionAction() {
        return lostConnectionAction;
    }

    /**
     * Builds a JSON-shaped string from four fields. The callback and the foreground flag are left
     * out, so two configs that differ only in those produce the same text.
     */
    public String stringValueConfig(){
        StringBuilder sb = new StringBuilder();
        sb.append("{\"shouldUseWifiOnly\": ").append(shouldUseWifiOnly)
                .append(",\"syncInterval\": ").append(syncInterval)
                .append(",\"shouldTurnOffUploader\": ").append(shouldTurnOffUploader)
                .append(",\"lostConnectionAction\": ").append(lostConnectionAction)
                .append("}");
        return sb.toString();
    }

    /**
     * Only the Wi-Fi flag and the sync interval take part in equality. Configs that differ in
     * callback, foreground, turn-off flag or lost-connection action still compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UploadingConfig that = (UploadingConfig) o;
        return shouldUseWifiOnly == that.shouldUseWifiOnly &&
                syncInterval == that.syncInterval;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal configs get equal hashes.
        return Arrays.hashCode(new Object[]{shouldUseWifiOnly, syncInterval});
    }

    public static class Builder {

        /**
         * Created once per Builder. Every call mutates this single instance, and build hands out
         * that same object.
         */
        private UploadingConfig config = new UploadingConfig();

        public Builder turnOffUploader(boolean shouldTurnOffUploader) {
            config.shouldTurnOffUploader = shouldTurnOffUploader;
            return this;
        }

        public Builder startAsForeground(boolean shouldStartAsForeground) {
            config.shouldStartAsForeground = shouldStartAsForeground;
            return this;
        }

        public Builder useWifiOnly(boolean shouldUseWifiOnly) {
            config.shouldUseWifiOnly = shouldUseWifiOnly;
            return this;
        }

        /**
         * A value of -1 restores the default interval
         *
         * @param syncInterval syncInterval in milliseconds
         */
        public Builder syncInterval(long syncInterval) {
            // Only -1 is treated as the sentinel. Zero, other negatives and any positive value are
            // stored unchanged.
            if (syncInterval == -1)
                syncInterval = DEFAULT_SYNC_INTERVAL;
            config.syncInterval = syncInterval;
            return this;
        }

        /**
         * Set action for lost connection. Default value is {@link UploadingConfig#UPLOADING_ERROR_ACTION_CONTINUE_UPLOADING_MEDIA}
         *
         * @param errorAction action for lost connection @{@link LostConnectionAction}
         */
        public Builder lostConnectionAction(@LostConnectionAction int errorAction) {
            // -1 maps to ERROR_NOTIFICATION, not to the CONTINUE_UPLOADING_MEDIA default. Any
            // other int is stored as given.
            if (errorAction == -1) {
                errorAction = UPLOADING_ERROR_ACTION_ERROR_NOTIFICATION;
            }
            config.lostConnectionAction = errorAction;
            return this;
        }

        /**
         * Notifies about uploading progress
         *
         * @param callback {@link IUploadingCallback}
         */
        public Builder callback(IUploadingCallback callback) {
            config.callback = callback;
            return this;
        }

        /**
         * Returns the Builder's own instance rather than a copy. Calling build twice gives the
         * same object, and Builder calls made after build still change the config already
         * returned.
         */
        public UploadingConfig build() {
            return config;
        }
    }
}
