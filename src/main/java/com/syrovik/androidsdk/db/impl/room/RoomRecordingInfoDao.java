/*
 * Adapts the synchronous Room DAO to IRecordingInfoDao. Each method wraps a DAO call in a cold Rx
 * source subscribed on the io scheduler. Nothing runs until subscription, and the query stays off
 * the subscriber's thread.
 */
package com.syrovik.androidsdk.db.impl.room;

import androidx.annotation.NonNull;

import com.syrovik.androidsdk.db.IRecordingInfoDao;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * IRecordingInfoDao over Room's DAO, run on the io scheduler.
 */
public class RoomRecordingInfoDao implements IRecordingInfoDao {
    private final IRoomRecordingInfoDao dao;

    public RoomRecordingInfoDao(@NonNull IRoomRecordingInfoDao dao) {
        this.dao = dao;
    }

    @Override
    public Completable add(RecordingInfo info) {
        return Completable.fromAction(() -> dao.add(info)).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<RecordingInfo> getAll() {
        // Loads the whole table in one query, then emits the rows one by one. An empty table
        // completes with no items.
        return Observable.fromCallable(dao::getAll).flatMapIterable(list -> list).subscribeOn(Schedulers.io());
    }

    @Override
    public Completable deleteAll() {
        return Completable.fromAction(dao::deleteAll).subscribeOn(Schedulers.io());
    }
}
