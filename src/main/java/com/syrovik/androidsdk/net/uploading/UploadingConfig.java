/*
 * Holds uploader settings: the network restriction, foreground start, an off switch, the action
 * taken on lost connection, the sync interval and a callback. Instances come only from the nested
 * Builder. The Builder fills one private instance and build returns that same object, so builder
 * calls made after build still change it. Plain setters also allow later changes.
 */
package com.syrovik.androidsdk.net.uploading;

import androidx.annotation.IntDef;

import com.syrovik.androidsdk.callbacks.IUploadingCallback;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class UploadingConfig {
    public static final int UPLOADING_ERROR_ACTION_CONTINUE_UPLOADING_VIDEO = 551;
    public static final int UPLOADING_ERROR_ACTION_RELOAD_VIDEO = 552;
    public static final int UPLOADING_ERROR_ACTION_ERROR_NOTIFICATION = 553;
    public static final int UPLOADING_ERROR_ACTION_DELETE_VIDEO = 554;
    // 2 hours
    private final static long DEFAULT_SYNC_INTERVAL = 2 * 60 * 60 * 1000;
    private boolean shouldUseWifiOnly;
    private boolean shouldStartAsForeground;
    private boolean shouldTurnOffUploader;
    /**
     * This default stays in place unless the Builder's lostConnectionAction or the setter is
     * called.
     */
    private int lostConnectionAction = UPLOADING_ERROR_ACTION_CONTINUE_UPLOADING_VIDEO;
    /**
     * The default is 2 * 60 * 60 * 1000 = 7,200,000. It is computed in int arithmetic, which fits,
     * and then widened to long.
     */
    private long syncInterval = DEFAULT_SYNC_INTERVAL;
    private IUploadingCallback callback;

    private UploadingConfig() {
    }

    public static class Builder {
        private UploadingConfig config = new UploadingConfig();

        public Builder turnOffUploader(boolean turnOffUploader) {
            config.shouldTurnOffUploader = turnOffUploader;
            return this;
        }

        public Builder startAsForeground(boolean startAsForeground) {
            config.shouldStartAsForeground = startAsForeground;
            return this;
        }

        public Builder useWifiOnly(boolean wifiOnly) {
            config.shouldUseWifiOnly = wifiOnly;
            return this;
        }

        public Builder syncInterval(long interval) {
            // -1 stands for the default, so syncInterval(-1) stores 7,200,000. Any other value,
            // including 0 or another negative, is stored unchanged, and setSyncInterval does no
            // such mapping.
            if (interval == -1) {
                interval = DEFAULT_SYNC_INTERVAL;
            }
            config.syncInterval = interval;
            return this;
        }

        public Builder lostConnectionAction(@LostConnectionAction int lostConnectionAction) {
            // -1 maps to ERROR_NOTIFICATION, not to the field's default CONTINUE_UPLOADING_VIDEO.
            // Passing -1 and never calling this method therefore give different actions.
            if (lostConnectionAction == -1) {
                lostConnectionAction = UPLOADING_ERROR_ACTION_ERROR_NOTIFICATION;
            }
            config.lostConnectionAction = lostConnectionAction;
            return this;
        }

        public Builder callback(IUploadingCallback callback) {
            config.callback = callback;
            return this;
        }

        public UploadingConfig build() {
            return config;
        }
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

    public void setLostConnectionAction(int lostConnectionAction) {
        this.lostConnectionAction = lostConnectionAction;
    }

    public int getLostConnectionAction() {
        return lostConnectionAction;
    }

    /**
     * Builds JSON-style text by hand from four fields and leaves out shouldStartAsForeground and
     * the callback. With defaults it gives {"shouldUseWifiOnly": false,"syncInterval":
     * 7200000,"shouldTurnOffUploader": false,"lostConnectionAction": 551}.
     */
    public String stringValueConfig() {
        StringBuilder config = new StringBuilder();
        config.append("{");
        config.append("\"shouldUseWifiOnly\": ").append(shouldUseWifiOnly).append(",");
        config.append("\"syncInterval\": ").append(syncInterval).append(",");
        config.append("\"shouldTurnOffUploader\": ").append(shouldTurnOffUploader).append(",");
        config.append("\"lostConnectionAction\": ").append(lostConnectionAction);
        config.append("}");
        return config.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UploadingConfig that = (UploadingConfig) o;
        // Only shouldUseWifiOnly and syncInterval are compared, so configs that differ in
        // foreground start, off switch, lost-connection action or callback are equal. hashCode
        // uses the same two fields, which keeps it consistent with equals.
        return shouldUseWifiOnly == that.shouldUseWifiOnly &&
                syncInterval == that.syncInterval;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{shouldUseWifiOnly, syncInterval});
    }

    /**
     * This IntDef has source retention, so lint checks the annotated parameter at build time but
     * nothing checks it at runtime. -1 is not among the listed values.
     */
    @IntDef(value = {
            UPLOADING_ERROR_ACTION_CONTINUE_UPLOADING_VIDEO,
            UPLOADING_ERROR_ACTION_RELOAD_VIDEO,
            UPLOADING_ERROR_ACTION_ERROR_NOTIFICATION,
            UPLOADING_ERROR_ACTION_DELETE_VIDEO
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface LostConnectionAction {
    }
}
