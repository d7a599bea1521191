/*
 * Builds a crash report whose fields Gson writes under the keys message, lineno, colno, time and
 * source; the nested Builder fills one instance step by step and hands that same instance back
 * from build().
 */
package com.syrovik.androidsdk.net.models.crashtracking;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.syrovik.androidsdk.net.models.BaseApiModel;

public class CrashInfo extends BaseApiModel {
    @SerializedName("message")
    private String message;

    @SerializedName("lineno")
    private int line;

    @SerializedName("colno")
    private int column;

    @SerializedName("time")
    private long timeStamp;

    @SerializedName("source")
    private String source;

    @Override
    public String toString() {
        return "Message: " + message + "\nLine:" + line +
                "\nColumn:" + column + "\nTimestamp:" + timeStamp + "\nSource:" + source;
    }

    public static class Builder {
        private CrashInfo crashInfo = new CrashInfo();

        public Builder() {
            // Defaults the time to whole Unix seconds, since integer division drops the
            // milliseconds: 5,999 ms becomes 5.
            crashInfo.timeStamp = System.currentTimeMillis() / 1000;
        }

        public Builder message(@Nullable String message) {
            crashInfo.message = message;

            return this;
        }

        public Builder line(int line) {
            crashInfo.line = line;

            return this;
        }

        public Builder column(int column) {
            crashInfo.column = column;

            return this;
        }

        /**
         * Replaces the constructor default, so pass seconds to keep the same unit.
         */
        public Builder timeStamp(long epochTime) {
            crashInfo.timeStamp = epochTime;

            return this;
        }

        public Builder source(@Nullable String source) {
            crashInfo.source = source;

            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so setters called afterwards still
         * change it.
         */
        public CrashInfo build() {
            return crashInfo;
        }
    }
}
