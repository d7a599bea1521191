package com.syrovik.androidsdk.db;

import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;

import io.reactivex.Completable;
import io.reactivex.Observable;

/**
 * The stored recordings, each call working off the main thread.
 */
public interface IRecordingInfoDao {
    /**
     * Nothing runs until the result is subscribed.
     */
    Completable add(RecordingInfo info);

    Observable<RecordingInfo> getAll();

    Completable deleteAll();
}
