/*
 * Backs each DAO call with Room. insert and delete run prepared adapters inside a transaction,
 * deleteAll reuses a shared statement, and getAll reads every row into a new list. The adapters
 * and the shared statement are built once in the constructor and hold their SQL; each call borrows
 * them and binds the record's fields by position. Every call first asserts it is not inside a
 * suspending transaction, and each write commits only if its body finishes without throwing.
 */
package com.galbevan.privacyindicator.Database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galbevan.privacyindicator.model.UsageHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UsageHistoryDao_Impl implements UsageHistoryDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<UsageHistory> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<UsageHistory> deletionAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  public UsageHistoryDao_Impl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<UsageHistory>(database) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next autoincrement id.
        // For example, a record with id 0 gets a generated id, while one with id 7 is stored as 7,
        // and INSERT OR ABORT fails the statement if id 7 already exists.
        return "INSERT OR ABORT INTO `usage_history` (`id`,`startTime`,`endTime`,`packageName`,`indicatorType`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UsageHistory value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getStartTime());
        stmt.bindLong(3, value.getEndTime());
        // packageName and indicatorType are nullable columns, so a null value takes its own branch
        // instead of being passed to bindString.
        if (value.getPackageName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPackageName());
        }
        if (value.getIndicatorType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIndicatorType());
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<UsageHistory>(database) {
      @Override
      public String createQuery() {
        // Deletes by primary key only: the record's other fields are ignored, and an id that
        // matches no row deletes nothing.
        return "DELETE FROM `usage_history` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UsageHistory value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Update adapter, created but not kept
    new EntityDeletionOrUpdateAdapter<UsageHistory>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `usage_history` SET `id` = ?,`startTime` = ?,`endTime` = ?,`packageName` = ?,`indicatorType` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UsageHistory value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getStartTime());
        stmt.bindLong(3, value.getEndTime());
        if (value.getPackageName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPackageName());
        }
        if (value.getIndicatorType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getIndicatorType());
        }
        // Position 6 binds the id again for the WHERE clause, so the row is found by its current
        // id.
        stmt.bindLong(6, value.getId());
      }
    };
    // One compiled DELETE is reused across calls: acquire hands it out and release returns it for
    // the next caller.
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM usage_history";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    // Empty because no field of the record needs a type converter.
    return Collections.emptyList();
  }

  @Override
  public void deleteAll() {
    this.database.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally, after
    // endTransaction, so it is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
    this.database.beginTransaction();
    try {
      // setTransactionSuccessful is reached only if the try body completes, and endTransaction in
      // finally runs either way.
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public List<UsageHistory> getAll() {
    final String _sql = "Select * from usage_history";
    // Acquires a pooled query object with no bind arguments; it is released in finally after the
    // cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop, so the order of select *
      // does not matter, and a missing column throws instead of being read wrongly.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfIndicatorType = CursorUtil.getColumnIndexOrThrow(_cursor, "indicatorType");
      // Sized from the row count. With no rows the loop never runs and an empty list, not null, is
      // returned.
      final List<UsageHistory> _result = new ArrayList<UsageHistory>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UsageHistory _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEndTime;
        _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
        final String _tmpPackageName;
        // isNull is checked first, so a NULL column becomes a null field instead of relying on
        // getString's implementation-defined handling of NULL.
        if (_cursor.isNull(_cursorIndexOfPackageName)) {
          _tmpPackageName = null;
        } else {
          _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        }
        final String _tmpIndicatorType;
        if (_cursor.isNull(_cursorIndexOfIndicatorType)) {
          _tmpIndicatorType = null;
        } else {
          _tmpIndicatorType = _cursor.getString(_cursorIndexOfIndicatorType);
        }
        _item = new UsageHistory(_tmpId,_tmpStartTime,_tmpEndTime,_tmpPackageName,_tmpIndicatorType);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(UsageHistory usageHistory) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // A failed insert, such as a duplicate id, throws before setTransactionSuccessful, so
      // endTransaction rolls it back.
      this.insertionAdapter.insert(usageHistory);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void delete(UsageHistory usageHistory) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.deletionAdapter.handle(usageHistory);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }
}
