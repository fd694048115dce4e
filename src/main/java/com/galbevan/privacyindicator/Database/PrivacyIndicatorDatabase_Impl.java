/*
 * Implements the database by giving Room an open helper whose delegate creates, drops, opens and
 * validates the single usage_history table at schema version 1. On creation it also writes an
 * identity hash into room_master_table, which Room compares with the hash handed to the open
 * helper to detect schema changes. Opening stores the connection and starts the invalidation
 * tracker, so observers of usage_history learn of writes. The DAO is built once, on first request,
 * and then shared. clearAllTables empties the table and then compacts the file.
 */
package com.galbevan.privacyindicator.Database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PrivacyIndicatorDatabase_Impl extends PrivacyIndicatorDatabase {
  private volatile UsageHistoryDao _usageHistoryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 given to the delegate is the schema version. The two hashes after the delegate are the
    // identity hash and the legacy hash, which Room checks against the stored value.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // These columns must match the TableInfo built in onValidateSchema, or validation reports a
        // mismatch.
        db.execSQL("CREATE TABLE IF NOT EXISTS `usage_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `packageName` TEXT, `indicatorType` TEXT)");
        // room_master_table keeps one row whose identity_hash must equal the identity hash passed
        // to RoomOpenHelper. INSERT OR REPLACE keeps that row single under its fixed id.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ffce3a7997bfb11a98af3ed34c3a05ee')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // The table is dropped before the callbacks in mCallbacks are told, so they see the schema
        // already gone.
        db.execSQL("DROP TABLE IF EXISTS `usage_history`");
        if (PrivacyIndicatorDatabase_Impl.this.mCallbacks != null) {
          int _size = PrivacyIndicatorDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            PrivacyIndicatorDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        // Runs only when the database file is first created, after createAllTables, so each
        // registered callback sees the tables already present.
        if (PrivacyIndicatorDatabase_Impl.this.mCallbacks != null) {
          int _size = PrivacyIndicatorDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            PrivacyIndicatorDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // mDatabase is assigned before internalInitInvalidationTracker and the callbacks run, so
        // they all observe this db.
        PrivacyIndicatorDatabase_Impl.this.mDatabase = db;
        PrivacyIndicatorDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (PrivacyIndicatorDatabase_Impl.this.mCallbacks != null) {
          int _size = PrivacyIndicatorDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            PrivacyIndicatorDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Before migrations run, removes any full-text-search sync triggers Room created.
        // onPostMigrate has no matching work.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Each Column gives the name, SQL type, not-null flag, primary-key position (1 for id, 0
        // otherwise) and default (none). So id, startTime and endTime are NOT NULL, and
        // packageName and indicatorType may hold NULL.
        final HashMap<String, TableInfo.Column> _columnsUsageHistory = new HashMap<String, TableInfo.Column>(5);
        _columnsUsageHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsUsageHistory.put("startTime", new TableInfo.Column("startTime", "INTEGER", true, 0, null, 1));
        _columnsUsageHistory.put("endTime", new TableInfo.Column("endTime", "INTEGER", true, 0, null, 1));
        _columnsUsageHistory.put("packageName", new TableInfo.Column("packageName", "TEXT", false, 0, null, 1));
        _columnsUsageHistory.put("indicatorType", new TableInfo.Column("indicatorType", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUsageHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUsageHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUsageHistory = new TableInfo("usage_history", _columnsUsageHistory, _foreignKeysUsageHistory, _indicesUsageHistory);
        // The live table is read from the open database. Equality also compares foreign keys and
        // indices, so an extra index or a changed column type fails validation and the message
        // prints both shapes.
        final TableInfo _existingUsageHistory = TableInfo.read(db, "usage_history");
        if (! _infoUsageHistory.equals(_existingUsageHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "usage_history(com.galbevan.privacyindicator.model.UsageHistory).\n"
                  + " Expected:\n" + _infoUsageHistory + "\n"
                  + " Found:\n" + _existingUsageHistory);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ffce3a7997bfb11a98af3ed34c3a05ee", "c2269d22ec8299f500586b608a5f1efc");
    // The configured factory builds the helper under the configured file name, so every open,
    // create and validation step passes through the callbacks above.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfigBuilder.build());
    return _helper;
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because deleting every row and vacuuming can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `usage_history`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Once the transaction ends, a full WAL checkpoint copies logged changes into the main file.
      // VACUUM then shrinks the file, but it is skipped while an enclosing transaction is still
      // open, since SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // With no shadow tables or views, the tracker watches usage_history alone.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "usage_history");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(UsageHistoryDao.class, UsageHistoryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public UsageHistoryDao usageHistoryDao() {
    // Double-checked lazy creation: the volatile read skips locking once the DAO exists, and the
    // second check inside synchronized stops two threads from each building one.
    if (_usageHistoryDao != null) {
      return _usageHistoryDao;
    } else {
      synchronized(this) {
        if(_usageHistoryDao == null) {
          _usageHistoryDao = new UsageHistoryDao_Impl(this);
        }
        return _usageHistoryDao;
      }
    }
  }
}
