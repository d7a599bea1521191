/*
 * Room database with the single recordings_info entity, at version 1, with no exported schema and
 * RoomConverters registered. create opens syrovik.db in the app's database folder.
 * recordingInfoDao wraps roomDao in the Rx adapter.
 */
package com.syrovik.androidsdk.db.impl.room;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import com.syrovik.androidsdk.db.IDatabase;
import com.syrovik.androidsdk.db.IRecordingInfoDao;
import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;

/**
 * The SDK's Room database; SyrovikDatabase_Impl is its implementation.
 */
@Database(entities = {RecordingInfo.class}, version = 1, exportSchema = false)
@TypeConverters(RoomConverters.class)
public abstract class SyrovikDatabase extends RoomDatabase implements IDatabase {
    private static final String NAME = "syrovik.db";

    @NonNull
    public static SyrovikDatabase create(@NonNull Context context) {
        // Each call builds a new database object, and Syrovik.getDb keeps one of them.
        return Room.databaseBuilder(context, SyrovikDatabase.class, NAME).build();
    }

    public abstract IRoomRecordingInfoDao roomDao();

    @NonNull
    @Override
    public IRecordingInfoDao recordingInfoDao() {
        // Returns a new wrapper on every call, over the single DAO that roomDao keeps.
        return new RoomRecordingInfoDao(roomDao());
    }
}
