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
  protected SupportSQLiteOpenHelper f(DatabaseConfiguration configuration) {
    // Schema version 1. The hash written into room_master_table must stay equal to the first hash
    // passed to RoomOpenHelper below.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void a(SupportSQLiteDatabase db) {
        // These columns must match the TableInfo built in g, or validation reports a mismatch.
        db.B("CREATE TABLE IF NOT EXISTS `usage_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `packageName` TEXT, `indicatorType` TEXT)");
        db.B("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.B("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ffce3a7997bfb11a98af3ed34c3a05ee')");
      }

      @Override
      public void b(SupportSQLiteDatabase db) {
        // The table is dropped before the callbacks in g are told, so they see the schema already
        // gone.
        db.B("DROP TABLE IF EXISTS `usage_history`");
        if (PrivacyIndicatorDatabase_Impl.this.g != null) {
          int _size = PrivacyIndicatorDatabase_Impl.this.g.size();
          for (int _i = 0; _i < _size; _i++) {
            PrivacyIndicatorDatabase_Impl.this.g.get(_i).b(db);
          }
        }
      }

      @Override
      protected void c(SupportSQLiteDatabase db) {
        if (PrivacyIndicatorDatabase_Impl.this.g != null) {
          int _size = PrivacyIndicatorDatabase_Impl.this.g.size();
          for (int _i = 0; _i < _size; _i++) {
            PrivacyIndicatorDatabase_Impl.this.g.get(_i).a(db);
          }
        }
      }

      @Override
      public void d(SupportSQLiteDatabase db) {
        // Field a is assigned before p and the callbacks run, so they all observe this db.
        PrivacyIndicatorDatabase_Impl.this.a = db;
        PrivacyIndicatorDatabase_Impl.this.p(db);
        if (PrivacyIndicatorDatabase_Impl.this.g != null) {
          int _size = PrivacyIndicatorDatabase_Impl.this.g.size();
          for (int _i = 0; _i < _size; _i++) {
            PrivacyIndicatorDatabase_Impl.this.g.get(_i).c(db);
          }
        }
      }

      @Override
      public void e(SupportSQLiteDatabase db) {
      }

      @Override
      public void f(SupportSQLiteDatabase db) {
        DBUtil.a(db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult g(SupportSQLiteDatabase db) {
        // Expected schema: id is primary-key position 1 and not null, the two times are not null,
        // and the two text columns may be null. Capacity 5 matches the five columns.
        final HashMap<String, TableInfo.Column> _columnsUsageHistory = new HashMap<String, TableInfo.Column>(5);
        _columnsUsageHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsUsageHistory.put("startTime", new TableInfo.Column("startTime", "INTEGER", true, 0, null, 1));
        _columnsUsageHistory.put("endTime", new TableInfo.Column("endTime", "INTEGER", true, 0, null, 1));
        _columnsUsageHistory.put("packageName", new TableInfo.Column("packageName", "TEXT", false, 0, null, 1));
        _columnsUsageHistory.put("indicatorType", new TableInfo.Column("indicatorType", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUsageHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUsageHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUsageHistory = new TableInfo("usage_history", _columnsUsageHistory, _foreignKeysUsageHistory, _indicesUsageHistory);
        final TableInfo _existingUsageHistory = TableInfo.a(db, "usage_history");
        // Any difference in columns, keys or indices fails, and the message carries both the
        // expected and the found layout for comparison.
        if (! _infoUsageHistory.equals(_existingUsageHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "usage_history(com.galbevan.privacyindicator.Model.UsageHistory).\n"
                  + " Expected:\n" + _infoUsageHistory + "\n"
                  + " Found:\n" + _existingUsageHistory);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "ffce3a7997bfb11a98af3ed34c3a05ee", "c2269d22ec8299f500586b608a5f1efc");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.a(configuration.b);
    _sqliteConfigBuilder.c(configuration.c);
    _sqliteConfigBuilder.b(_openCallback);
    final SupportSQLiteOpenHelper _helper = configuration.a.a(_sqliteConfigBuilder.a());
    return _helper;
  }

  @Override
  protected InvalidationTracker e() {
    // No shadow tables or views, so usage_history is the only table tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "usage_history");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> k() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO needs no type converters, so its list is empty.
    _typeConvertersMap.put(UsageHistoryDao.class, UsageHistoryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public UsageHistoryDao usageHistoryDao() {
    // Double-checked creation: the volatile field lets a thread that skips the lock see a fully
    // built DAO, and the lock keeps it to one DAO per database.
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
