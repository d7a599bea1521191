/*
 * Room DAO for the recordings_info table. Its methods run synchronously on the calling thread, and
 * RoomRecordingInfoDao wraps it for RxJava.
 */
package com.syrovik.androidsdk.db.impl.room;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;

import java.util.List;

/**
 * Room's synchronous access to the recordings_info table; IRoomRecordingInfoDao_Impl implements it.
 */
@Dao
public interface IRoomRecordingInfoDao {
    /**
     * With REPLACE, a row whose primary key id already exists is deleted and the new row inserted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void add(RecordingInfo info);

    @Delete
    void delete(RecordingInfo model);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void update(RecordingInfo model);

    @Query("DELETE FROM recordings_info")
    void deleteAll();

    @Query("SELECT * FROM recordings_info WHERE id = :id")
    RecordingInfo get(String id);

    /**
     * Returns an arbitrary row, since there is no ORDER BY, and null on an empty table.
     */
    @Query("SELECT * FROM recordings_info LIMIT 1")
    RecordingInfo getFirst();

    @Query("SELECT * FROM recordings_info")
    List<RecordingInfo> getAll();

    /**
     * id is the non-null primary key, so this counts every row.
     */
    @Query("SELECT COUNT(id) FROM recordings_info")
    int count();
}
