/*
 * Gives the SDK's access object for its stored recording records.
 */
package com.syrovik.androidsdk.db;

import androidx.annotation.NonNull;

public interface IDatabase {
    @NonNull
    IRecordingInfoDao recordingInfoDao();
}
