/*
 * Implements SyrovikDatabase for Room. createOpenHelper builds a RoomOpenHelper whose delegate
 * creates recordings_info and Room's master table and stamps the identity hash. On every open, the
 * delegate compares the live table's columns with the expected ones. The invalidation tracker
 * watches that one table, clearAllTables empties it, and roomDao creates one DAO per database on
 * first use. The version here must match the @Database version, and a file whose stored hash
 * differs from IDENTITY_HASH fails Room's integrity check on open.
 */
package com.syrovik.androidsdk.db.impl.room;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SyrovikDatabase's implementation, written by hand in the form Room's annotation processor gives
 * (the build runs no processor): it creates and checks the recordings_info table and hands out the
 * given IRoomRecordingInfoDao_Impl.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SyrovikDatabase_Impl extends SyrovikDatabase {
    // Written into room_master_table when the tables are created. It is passed to RoomOpenHelper
    // twice, as both the identity hash and the legacy hash.
    private static final String IDENTITY_HASH = "190c6cb1a3d6ee3cc08889d52b027479";

    // volatile so that the unsynchronized first check in roomDao sees a fully built DAO.
    private volatile IRoomRecordingInfoDao _iRoomRecordingInfoDao;

    @NonNull
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // Delegate(1) is the schema version that RoomOpenHelper compares with the file's version
        // to decide between creation and migration.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // The column types and not-null flags must agree with onValidateSchema below. id
                // is the autoincrement primary key.
                db.execSQL("CREATE TABLE IF NOT EXISTS `recordings_info` (`token` TEXT, `fileType` INTEGER NOT NULL, `uploaded` INTEGER NOT NULL, `verified` INTEGER NOT NULL, `processed` INTEGER NOT NULL, `failed` INTEGER NOT NULL, `recording` TEXT, `coverShot` TEXT, `extraArgs` TEXT, `urisForUploading` TEXT, `uploadedParts` INTEGER NOT NULL, `uploadId` TEXT, `streamToken` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the hash that RoomOpenHelper reads back on later opens to check that the
                // file matches this schema.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Removes only recordings_info, and createAllTables rebuilds it when Room
                // recreates the schema.
                db.execSQL("DROP TABLE IF EXISTS `recordings_info`");
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                // Keeps the open connection on RoomDatabase before the tracker is set up on it.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                // Room's usual step before migrating, though this schema has no FTS tables.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @NonNull
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
                // Expected shape of recordings_info: 14 columns, each with its type, not-null flag
                // and primary key position. Only id has position 1.
                final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(14);
                _columns.put("token", new TableInfo.Column("token", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("fileType", new TableInfo.Column("fileType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("uploaded", new TableInfo.Column("uploaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("verified", new TableInfo.Column("verified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("processed", new TableInfo.Column("processed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("failed", new TableInfo.Column("failed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("recording", new TableInfo.Column("recording", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("coverShot", new TableInfo.Column("coverShot", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("extraArgs", new TableInfo.Column("extraArgs", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("urisForUploading", new TableInfo.Column("urisForUploading", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("uploadedParts", new TableInfo.Column("uploadedParts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("uploadId", new TableInfo.Column("uploadId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("streamToken", new TableInfo.Column("streamToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                final TableInfo _info = new TableInfo("recordings_info", _columns,
                        new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                final TableInfo _existing = TableInfo.read(db, "recordings_info");
                // Any difference, such as a missing column or a changed type, gives a failed
                // result carrying both shapes, and Room refuses to open the database with that
                // message.
                if (!_info.equals(_existing)) {
                    return new RoomOpenHelper.ValidationResult(false, "recordings_info(com.syrovik.androidsdk.db.impl.room.models.RecordingInfo).\n"
                            + " Expected:\n" + _info + "\n" + " Found:\n" + _existing);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        // Uses the file name and helper factory from Room's configuration. The callback sends
        // create, upgrade and open through RoomOpenHelper.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @NonNull
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Observes recordings_info, with no shadow or view tables, so Room's observable queries on
        // it are notified after writes.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "recordings_info");
    }

    @Override
    public void clearAllTables() {
        // Must run off the main thread, and the delete runs inside a transaction.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `recordings_info`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the delete commits, a full WAL checkpoint runs. VACUUM then shrinks the file
            // only outside an outer transaction, because SQLite does not allow VACUUM inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @NonNull
    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Room checks that every converter the DAO reports is registered before using it.
        _typeConvertersMap.put(IRoomRecordingInfoDao.class, IRoomRecordingInfoDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @NonNull
    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migrations, because version 1 has nothing to migrate from.
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @NonNull
    @Override
    public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<Migration>();
    }

    @Override
    public IRoomRecordingInfoDao roomDao() {
        // The fast path skips the lock once the DAO exists. The check is repeated under the lock,
        // so only one DAO is made.
        if (_iRoomRecordingInfoDao != null) {
            return _iRoomRecordingInfoDao;
        }
        synchronized (this) {
            if (_iRoomRecordingInfoDao == null) {
                _iRoomRecordingInfoDao = new IRoomRecordingInfoDao_Impl(this);
            }
            return _iRoomRecordingInfoDao;
        }
    }
}
