/*
 * Stores RecordingInfo objects in the SQLite table recordings_info through a Room database,
 * implementing IRoomRecordingInfoDao. The constructor builds four reusable write statements
 * (insert-or-replace, delete by id, update by id, delete all rows). Their bind methods turn an
 * object's fields into positional parameters in the same column order as their SQL text. Every
 * write method wraps its statement in a transaction that commits only if the statement returns
 * without throwing. The read methods run SELECT queries, find each column index by name and
 * rebuild objects field by field, with RoomConverters turning stored strings back into File, map
 * and list values.
 */
package com.syrovik.androidsdk.db.impl.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.syrovik.androidsdk.db.impl.room.models.RecordingInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The DAO keeps no per-call state; each method borrows a statement or query, uses it, and hands it
 * back before returning.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class IRoomRecordingInfoDao_Impl implements IRoomRecordingInfoDao {
    // Database every statement and query runs against. Transactions begin and end on it, and the
    // adapters below are built with it so they compile their SQL there.
    private final RoomDatabase __db;

    // Writes a whole object with INSERT OR REPLACE. A row that collides with an existing key or
    // unique value is removed and the new one takes its place, so add never fails on a duplicate
    // id.
    private final EntityInsertionAdapter<RecordingInfo> insertionAdapterOfRecordingInfo;

    // Deletes by the id column alone, so only the object's id matters to delete; the other fields
    // are ignored.
    private final EntityDeletionOrUpdateAdapter<RecordingInfo> deletionAdapterOfRecordingInfo;

    // Rewrites every column of the row whose id equals the object's id. A row with another id is
    // left untouched, and no row is written if none matches.
    private final EntityDeletionOrUpdateAdapter<RecordingInfo> updateAdapterOfRecordingInfo;

    // One shared DELETE statement with no parameters, reused across deleteAll calls through
    // acquire and release.
    private final SharedSQLiteStatement preparedStmtOfDeleteAll;

    // Only stores the database and builds the statement objects; no SQL runs until a DAO method is
    // called.
    public IRoomRecordingInfoDao_Impl(RoomDatabase db) {
        this.__db = db;
        this.insertionAdapterOfRecordingInfo = new EntityInsertionAdapter<RecordingInfo>(db) {
            @Override
            public String createQuery() {
                // The fourteen placeholders follow the column list exactly, and bind fills them in
                // that order. nullif(?, 0) turns an id of 0 into NULL, so id 7 is stored as 7 but
                // id 0 is stored as NULL rather than as the key 0.
                return "INSERT OR REPLACE INTO `recordings_info` (`token`,`fileType`,`uploaded`,`verified`,`processed`,`failed`,`recording`,`coverShot`,`extraArgs`,`urisForUploading`,`uploadedParts`,`uploadId`,`streamToken`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
            }

            // Parameter numbers are 1-based and must match the column order in createQuery. Adding
            // a column means changing the SQL, this method and the update adapter together.
            @Override
            public void bind(SupportSQLiteStatement stmt, RecordingInfo value) {
                // Strings that are null are bound as SQL NULL explicitly rather than passed to
                // bindString.
                if (value.getToken() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getToken());
                }
                // fileType and uploadedParts are primitives, so they are always bound as integers
                // and never as NULL.
                stmt.bindLong(2, value.getFileType());
                final int _tmp;
                // Each boolean flag is stored as 1 for true and 0 for false; the read methods turn
                // any non-zero value back into true.
                _tmp = value.isUploaded() ? 1 : 0;
                stmt.bindLong(3, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isVerified() ? 1 : 0;
                stmt.bindLong(4, _tmp_1);
                final int _tmp_2;
                _tmp_2 = value.isProcessed() ? 1 : 0;
                stmt.bindLong(5, _tmp_2);
                final int _tmp_3;
                _tmp_3 = value.isFailed() ? 1 : 0;
                stmt.bindLong(6, _tmp_3);
                // File columns are stored as whatever string RoomConverters.fileToString returns,
                // and a null result becomes SQL NULL. The reading side must use the matching
                // stringToFile.
                final String _tmp_4 = RoomConverters.fileToString(value.getRecording());
                if (_tmp_4 == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, _tmp_4);
                }
                final String _tmp_5 = RoomConverters.fileToString(value.getCoverShot());
                if (_tmp_5 == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _tmp_5);
                }
                // The extra-arguments map is kept as one text column produced by
                // RoomConverters.mapToString; stringToMap reverses it when reading.
                final String _tmp_6 = RoomConverters.mapToString(value.getExtraArgs());
                if (_tmp_6 == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, _tmp_6);
                }
                // The upload URI list is flattened to one string with RoomConverters.fromArrayList
                // and rebuilt with RoomConverters.fromString on reading.
                final String _tmp_7 = RoomConverters.fromArrayList(value.getUrisForUploading());
                if (_tmp_7 == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, _tmp_7);
                }
                stmt.bindLong(11, value.getUploadedParts());
                if (value.getUploadId() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getUploadId());
                }
                if (value.getStreamToken() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getStreamToken());
                }
                // The id goes to the nullif placeholder, so 0 here reaches the table as NULL.
                stmt.bindLong(14, value.getId());
            }
        };
        this.deletionAdapterOfRecordingInfo = new EntityDeletionOrUpdateAdapter<RecordingInfo>(db) {
            @Override
            public String createQuery() {
                // Uses only the id, so an object read from the table deletes its own row whatever
                // its other fields hold.
                return "DELETE FROM `recordings_info` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RecordingInfo value) {
                // Fills the single placeholder with the object's id; nothing else is read from it.
                stmt.bindLong(1, value.getId());
            }
        };
        this.updateAdapterOfRecordingInfo = new EntityDeletionOrUpdateAdapter<RecordingInfo>(db) {
            @Override
            public String createQuery() {
                // Parameters 1 to 14 set the columns and parameter 15 selects the row. OR REPLACE
                // means a row that conflicts with the new values on a key or unique constraint is
                // removed instead of making the update fail.
                return "UPDATE OR REPLACE `recordings_info` SET `token` = ?,`fileType` = ?,`uploaded` = ?,`verified` = ?,`processed` = ?,`failed` = ?,`recording` = ?,`coverShot` = ?,`extraArgs` = ?,`urisForUploading` = ?,`uploadedParts` = ?,`uploadId` = ?,`streamToken` = ?,`id` = ? WHERE `id` = ?";
            }

            // Same binding as the insert adapter for parameters 1 to 14, plus the id again for the
            // WHERE clause.
            @Override
            public void bind(SupportSQLiteStatement stmt, RecordingInfo value) {
                if (value.getToken() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getToken());
                }
                stmt.bindLong(2, value.getFileType());
                final int _tmp;
                _tmp = value.isUploaded() ? 1 : 0;
                stmt.bindLong(3, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isVerified() ? 1 : 0;
                stmt.bindLong(4, _tmp_1);
                final int _tmp_2;
                _tmp_2 = value.isProcessed() ? 1 : 0;
                stmt.bindLong(5, _tmp_2);
                final int _tmp_3;
                _tmp_3 = value.isFailed() ? 1 : 0;
                stmt.bindLong(6, _tmp_3);
                final String _tmp_4 = RoomConverters.fileToString(value.getRecording());
                if (_tmp_4 == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, _tmp_4);
                }
                final String _tmp_5 = RoomConverters.fileToString(value.getCoverShot());
                if (_tmp_5 == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _tmp_5);
                }
                final String _tmp_6 = RoomConverters.mapToString(value.getExtraArgs());
                if (_tmp_6 == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, _tmp_6);
                }
                final String _tmp_7 = RoomConverters.fromArrayList(value.getUrisForUploading());
                if (_tmp_7 == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, _tmp_7);
                }
                stmt.bindLong(11, value.getUploadedParts());
                if (value.getUploadId() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getUploadId());
                }
                if (value.getStreamToken() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getStreamToken());
                }
                // The id is bound twice, once as the new value and once to find the row, so an
                // update keeps the row's id unchanged.
                stmt.bindLong(14, value.getId());
                stmt.bindLong(15, value.getId());
            }
        };
        this.preparedStmtOfDeleteAll = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // No WHERE clause, so every row in recordings_info is removed.
                final String _query = "DELETE FROM recordings_info";
                return _query;
            }
        };
    }

    // Inserts or replaces one row inside its own transaction. A throw from the insert leaves the
    // transaction unmarked, so endTransaction rolls it back.
    @Override
    public void add(final RecordingInfo info) {
        // Throws if called while a suspending transaction is active on this database, keeping
        // blocking writes out of that context.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            insertionAdapterOfRecordingInfo.insert(info);
            // Marks the work to be committed; this line is reached only if insert returned
            // normally.
            __db.setTransactionSuccessful();
        } finally {
            // Runs on success and on exception: it commits if setTransactionSuccessful was called
            // and rolls back otherwise.
            __db.endTransaction();
        }
    }

    // Removes the row whose id matches model's id inside a transaction; if no row has that id,
    // nothing changes and no error is raised.
    @Override
    public void delete(final RecordingInfo model) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle binds the model into the delete statement and runs it.
            deletionAdapterOfRecordingInfo.handle(model);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Overwrites the stored row whose id matches model's id with every field of model, inside a
    // transaction with the same commit-or-rollback rule as add.
    @Override
    public void update(final RecordingInfo model) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Runs the UPDATE OR REPLACE statement for model; a model whose id is in no row
            // changes nothing.
            updateAdapterOfRecordingInfo.handle(model);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    // Empties the table inside a transaction; calling it on an empty table is harmless.
    @Override
    public void deleteAll() {
        __db.assertNotSuspendingTransaction();
        // The statement is borrowed before the transaction starts, and the finally block gives it
        // back after the transaction ends, so it is returned even when the delete throws.
        final SupportSQLiteStatement _stmt = preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Without this release, the shared statement stays checked out after the call.
            preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    // Returns the row whose id equals the given string, or null when no row matches. A null id is
    // bound as SQL NULL, and id = NULL is never true in SQL, so get(null) returns null.
    @Override
    public RecordingInfo get(final String id) {
        final String _sql = "SELECT * FROM recordings_info WHERE id = ?";
        // Borrows a query object sized for one parameter; the finally block releases it after the
        // cursor closes.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, id);
        }
        __db.assertNotSuspendingTransaction();
        // Runs the SELECT and returns a cursor that must be closed, which the finally block does.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Each column is found by name rather than position; a missing column makes
            // getColumnIndexOrThrow throw before any row is read.
            final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
            final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
            final int _cursorIndexOfUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaded");
            final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "verified");
            final int _cursorIndexOfProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "processed");
            final int _cursorIndexOfFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "failed");
            final int _cursorIndexOfRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "recording");
            final int _cursorIndexOfCoverShot = CursorUtil.getColumnIndexOrThrow(_cursor, "coverShot");
            final int _cursorIndexOfExtraArgs = CursorUtil.getColumnIndexOrThrow(_cursor, "extraArgs");
            final int _cursorIndexOfUrisForUploading = CursorUtil.getColumnIndexOrThrow(_cursor, "urisForUploading");
            final int _cursorIndexOfUploadedParts = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedParts");
            final int _cursorIndexOfUploadId = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadId");
            final int _cursorIndexOfStreamToken = CursorUtil.getColumnIndexOrThrow(_cursor, "streamToken");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final RecordingInfo _result;
            // Only the first matching row is used; if the cursor is empty, the result is null
            // instead of an exception.
            if (_cursor.moveToFirst()) {
                final String _tmpToken;
                if (_cursor.isNull(_cursorIndexOfToken)) {
                    _tmpToken = null;
                } else {
                    _tmpToken = _cursor.getString(_cursorIndexOfToken);
                }
                final int _tmpFileType;
                _tmpFileType = _cursor.getInt(_cursorIndexOfFileType);
                final boolean _tmpUploaded;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfUploaded);
                // A stored integer becomes true for any non-zero value, so 1 reads back as true
                // and 0 as false.
                _tmpUploaded = _tmp != 0;
                final boolean _tmpVerified;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfVerified);
                _tmpVerified = _tmp_1 != 0;
                final boolean _tmpProcessed;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfProcessed);
                _tmpProcessed = _tmp_2 != 0;
                final boolean _tmpFailed;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfFailed);
                _tmpFailed = _tmp_3 != 0;
                final File _tmpRecording;
                final String _tmp_4;
                if (_cursor.isNull(_cursorIndexOfRecording)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getString(_cursorIndexOfRecording);
                }
                // A NULL recording column is passed to the converter as a Java null, and its
                // result is used as is.
                _tmpRecording = RoomConverters.stringToFile(_tmp_4);
                final File _tmpCoverShot;
                final String _tmp_5;
                if (_cursor.isNull(_cursorIndexOfCoverShot)) {
                    _tmp_5 = null;
                } else {
                    _tmp_5 = _cursor.getString(_cursorIndexOfCoverShot);
                }
                _tmpCoverShot = RoomConverters.stringToFile(_tmp_5);
                final HashMap<String, String> _tmpExtraArgs;
                final String _tmp_6;
                if (_cursor.isNull(_cursorIndexOfExtraArgs)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getString(_cursorIndexOfExtraArgs);
                }
                // The text column is handed to RoomConverters.stringToMap, which must read back
                // what mapToString wrote.
                _tmpExtraArgs = RoomConverters.stringToMap(_tmp_6);
                final List<String> _tmpUrisForUploading;
                final String _tmp_7;
                if (_cursor.isNull(_cursorIndexOfUrisForUploading)) {
                    _tmp_7 = null;
                } else {
                    _tmp_7 = _cursor.getString(_cursorIndexOfUrisForUploading);
                }
                // Rebuilds the URI list from its stored string with RoomConverters.fromString.
                _tmpUrisForUploading = RoomConverters.fromString(_tmp_7);
                final int _tmpUploadedParts;
                _tmpUploadedParts = _cursor.getInt(_cursorIndexOfUploadedParts);
                final String _tmpUploadId;
                if (_cursor.isNull(_cursorIndexOfUploadId)) {
                    _tmpUploadId = null;
                } else {
                    _tmpUploadId = _cursor.getString(_cursorIndexOfUploadId);
                }
                final String _tmpStreamToken;
                if (_cursor.isNull(_cursorIndexOfStreamToken)) {
                    _tmpStreamToken = null;
                } else {
                    _tmpStreamToken = _cursor.getString(_cursorIndexOfStreamToken);
                }
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                // The constructor arguments follow RecordingInfo's own parameter order, not the
                // column order: id comes first and fileType comes after extraArgs.
                _result = new RecordingInfo(_tmpId,_tmpToken,_tmpUploaded,_tmpVerified,_tmpProcessed,_tmpFailed,_tmpRecording,_tmpCoverShot,_tmpExtraArgs,_tmpFileType,_tmpUrisForUploading,_tmpUploadedParts,_tmpUploadId,_tmpStreamToken);
            } else {
                // No row had that id, so the caller gets null.
                _result = null;
            }
            return _result;
        } finally {
            // Closes the cursor and then returns the pooled query, on both the normal path and the
            // exception path.
            _cursor.close();
            _statement.release();
        }
    }

    // Returns one row, or null for an empty table. The query has no ORDER BY, so SQLite decides
    // which row comes back.
    @Override
    public RecordingInfo getFirst() {
        // LIMIT 1 makes the cursor hold at most one row, which the moveToFirst branch below reads.
        final String _sql = "SELECT * FROM recordings_info LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
            final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
            final int _cursorIndexOfUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaded");
            final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "verified");
            final int _cursorIndexOfProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "processed");
            final int _cursorIndexOfFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "failed");
            final int _cursorIndexOfRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "recording");
            final int _cursorIndexOfCoverShot = CursorUtil.getColumnIndexOrThrow(_cursor, "coverShot");
            final int _cursorIndexOfExtraArgs = CursorUtil.getColumnIndexOrThrow(_cursor, "extraArgs");
            final int _cursorIndexOfUrisForUploading = CursorUtil.getColumnIndexOrThrow(_cursor, "urisForUploading");
            final int _cursorIndexOfUploadedParts = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedParts");
            final int _cursorIndexOfUploadId = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadId");
            final int _cursorIndexOfStreamToken = CursorUtil.getColumnIndexOrThrow(_cursor, "streamToken");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final RecordingInfo _result;
            if (_cursor.moveToFirst()) {
                final String _tmpToken;
                if (_cursor.isNull(_cursorIndexOfToken)) {
                    _tmpToken = null;
                } else {
                    _tmpToken = _cursor.getString(_cursorIndexOfToken);
                }
                final int _tmpFileType;
                _tmpFileType = _cursor.getInt(_cursorIndexOfFileType);
                final boolean _tmpUploaded;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfUploaded);
                _tmpUploaded = _tmp != 0;
                final boolean _tmpVerified;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfVerified);
                _tmpVerified = _tmp_1 != 0;
                final boolean _tmpProcessed;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfProcessed);
                _tmpProcessed = _tmp_2 != 0;
                final boolean _tmpFailed;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfFailed);
                _tmpFailed = _tmp_3 != 0;
                final File _tmpRecording;
                final String _tmp_4;
                if (_cursor.isNull(_cursorIndexOfRecording)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getString(_cursorIndexOfRecording);
                }
                _tmpRecording = RoomConverters.stringToFile(_tmp_4);
                final File _tmpCoverShot;
                final String _tmp_5;
                if (_cursor.isNull(_cursorIndexOfCoverShot)) {
                    _tmp_5 = null;
                } else {
                    _tmp_5 = _cursor.getString(_cursorIndexOfCoverShot);
                }
                _tmpCoverShot = RoomConverters.stringToFile(_tmp_5);
                final HashMap<String, String> _tmpExtraArgs;
                final String _tmp_6;
                if (_cursor.isNull(_cursorIndexOfExtraArgs)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getString(_cursorIndexOfExtraArgs);
                }
                _tmpExtraArgs = RoomConverters.stringToMap(_tmp_6);
                final List<String> _tmpUrisForUploading;
                final String _tmp_7;
                if (_cursor.isNull(_cursorIndexOfUrisForUploading)) {
                    _tmp_7 = null;
                } else {
                    _tmp_7 = _cursor.getString(_cursorIndexOfUrisForUploading);
                }
                _tmpUrisForUploading = RoomConverters.fromString(_tmp_7);
                final int _tmpUploadedParts;
                _tmpUploadedParts = _cursor.getInt(_cursorIndexOfUploadedParts);
                final String _tmpUploadId;
                if (_cursor.isNull(_cursorIndexOfUploadId)) {
                    _tmpUploadId = null;
                } else {
                    _tmpUploadId = _cursor.getString(_cursorIndexOfUploadId);
                }
                final String _tmpStreamToken;
                if (_cursor.isNull(_cursorIndexOfStreamToken)) {
                    _tmpStreamToken = null;
                } else {
                    _tmpStreamToken = _cursor.getString(_cursorIndexOfStreamToken);
                }
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _result = new RecordingInfo(_tmpId,_tmpToken,_tmpUploaded,_tmpVerified,_tmpProcessed,_tmpFailed,_tmpRecording,_tmpCoverShot,_tmpExtraArgs,_tmpFileType,_tmpUrisForUploading,_tmpUploadedParts,_tmpUploadId,_tmpStreamToken);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Returns every row as a new list. An empty table gives an empty list, never null.
    @Override
    public List<RecordingInfo> getAll() {
        final String _sql = "SELECT * FROM recordings_info";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
            final int _cursorIndexOfFileType = CursorUtil.getColumnIndexOrThrow(_cursor, "fileType");
            final int _cursorIndexOfUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaded");
            final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "verified");
            final int _cursorIndexOfProcessed = CursorUtil.getColumnIndexOrThrow(_cursor, "processed");
            final int _cursorIndexOfFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "failed");
            final int _cursorIndexOfRecording = CursorUtil.getColumnIndexOrThrow(_cursor, "recording");
            final int _cursorIndexOfCoverShot = CursorUtil.getColumnIndexOrThrow(_cursor, "coverShot");
            final int _cursorIndexOfExtraArgs = CursorUtil.getColumnIndexOrThrow(_cursor, "extraArgs");
            final int _cursorIndexOfUrisForUploading = CursorUtil.getColumnIndexOrThrow(_cursor, "urisForUploading");
            final int _cursorIndexOfUploadedParts = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadedParts");
            final int _cursorIndexOfUploadId = CursorUtil.getColumnIndexOrThrow(_cursor, "uploadId");
            final int _cursorIndexOfStreamToken = CursorUtil.getColumnIndexOrThrow(_cursor, "streamToken");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            // The list is sized from the cursor's row count, so a table of 20 rows fills a list
            // with room for 20 without regrowing.
            final List<RecordingInfo> _result = new ArrayList<RecordingInfo>(_cursor.getCount());
            // moveToNext starts before the first row, so the loop visits each row once, and not at
            // all when there are none.
            while (_cursor.moveToNext()) {
                final RecordingInfo _item;
                final String _tmpToken;
                if (_cursor.isNull(_cursorIndexOfToken)) {
                    _tmpToken = null;
                } else {
                    _tmpToken = _cursor.getString(_cursorIndexOfToken);
                }
                final int _tmpFileType;
                _tmpFileType = _cursor.getInt(_cursorIndexOfFileType);
                final boolean _tmpUploaded;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfUploaded);
                _tmpUploaded = _tmp != 0;
                final boolean _tmpVerified;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfVerified);
                _tmpVerified = _tmp_1 != 0;
                final boolean _tmpProcessed;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfProcessed);
                _tmpProcessed = _tmp_2 != 0;
                final boolean _tmpFailed;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfFailed);
                _tmpFailed = _tmp_3 != 0;
                final File _tmpRecording;
                final String _tmp_4;
                if (_cursor.isNull(_cursorIndexOfRecording)) {
                    _tmp_4 = null;
                } else {
                    _tmp_4 = _cursor.getString(_cursorIndexOfRecording);
                }
                _tmpRecording = RoomConverters.stringToFile(_tmp_4);
                final File _tmpCoverShot;
                final String _tmp_5;
                if (_cursor.isNull(_cursorIndexOfCoverShot)) {
                    _tmp_5 = null;
                } else {
                    _tmp_5 = _cursor.getString(_cursorIndexOfCoverShot);
                }
                _tmpCoverShot = RoomConverters.stringToFile(_tmp_5);
                final HashMap<String, String> _tmpExtraArgs;
                final String _tmp_6;
                if (_cursor.isNull(_cursorIndexOfExtraArgs)) {
                    _tmp_6 = null;
                } else {
                    _tmp_6 = _cursor.getString(_cursorIndexOfExtraArgs);
                }
                _tmpExtraArgs = RoomConverters.stringToMap(_tmp_6);
                final List<String> _tmpUrisForUploading;
                final String _tmp_7;
                if (_cursor.isNull(_cursorIndexOfUrisForUploading)) {
                    _tmp_7 = null;
                } else {
                    _tmp_7 = _cursor.getString(_cursorIndexOfUrisForUploading);
                }
                _tmpUrisForUploading = RoomConverters.fromString(_tmp_7);
                final int _tmpUploadedParts;
                _tmpUploadedParts = _cursor.getInt(_cursorIndexOfUploadedParts);
                final String _tmpUploadId;
                if (_cursor.isNull(_cursorIndexOfUploadId)) {
                    _tmpUploadId = null;
                } else {
                    _tmpUploadId = _cursor.getString(_cursorIndexOfUploadId);
                }
                final String _tmpStreamToken;
                if (_cursor.isNull(_cursorIndexOfStreamToken)) {
                    _tmpStreamToken = null;
                } else {
                    _tmpStreamToken = _cursor.getString(_cursorIndexOfStreamToken);
                }
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item = new RecordingInfo(_tmpId,_tmpToken,_tmpUploaded,_tmpVerified,_tmpProcessed,_tmpFailed,_tmpRecording,_tmpCoverShot,_tmpExtraArgs,_tmpFileType,_tmpUrisForUploading,_tmpUploadedParts,_tmpUploadId,_tmpStreamToken);
                // Rows are added in the order SQLite returns them; no ordering is requested.
                _result.add(_item);
            }
            // The list is fully built before the cursor is closed in finally, so it does not
            // depend on the cursor afterwards.
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Returns the number of rows with a non-null id. COUNT(id) skips NULL ids, so it can be lower
    // than the number of rows.
    @Override
    public int count() {
        // An aggregate with no GROUP BY always yields exactly one row, so for an empty table the
        // cursor holds one row whose value is 0.
        final String _sql = "SELECT COUNT(id) FROM recordings_info";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // Reads column 0 of that single row, the count itself.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                // Fallback if the cursor has no row; either way an empty table gives 0.
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Returns an empty list: no converter classes are declared here beyond the static
    // RoomConverters calls above.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
