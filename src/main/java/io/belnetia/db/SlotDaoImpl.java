/*
 * Implements SlotDao directly on a Room database with Room's statement helpers. The constructor
 * builds an insert adapter, an update adapter and a shared delete statement, each binding Slot's
 * long fields by position. Each write method runs inside a transaction that is marked successful
 * only if no exception is thrown. getById runs a pooled one-argument query and maps at most one
 * row into a Slot.
 */
package io.belnetia.db;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.StringDecoder;

import io.belnetia.db.entity.Slot;

/**
 * DAO Implementation
 */
public final class SlotDaoImpl implements SlotDao {

  private final RoomDatabase roomDatabase;

  private final EntityInsertionAdapter<Slot> insertionAdapterOfSlot;

  private final EntityDeletionOrUpdateAdapter<Slot> updateAdapterOfSlot;

  /**
   * A reusable compiled statement: each acquire must be paired with a release, which deleteRange
   * does in its finally block.
   */
  private final SharedSQLiteStatement deleteRangeStatement;

  public SlotDaoImpl(final RoomDatabase roomDatabase) {
    this.roomDatabase = roomDatabase;
    this.insertionAdapterOfSlot = new EntityInsertionAdapter<Slot>(roomDatabase) {
      @Override
      public String createQuery() {
        return StringDecoder.decode(new byte[]{}, "");
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Slot entity) {
        statement.bindLong(1, entity.first);
        statement.bindLong(2, entity.second);
        statement.bindLong(3, entity.third);
      }
    };
    this.updateAdapterOfSlot = new EntityDeletionOrUpdateAdapter<Slot>(roomDatabase) {
      @Override
      public String createQuery() {
        return StringDecoder.decode(new byte[]{}, "");
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Slot entity) {
        statement.bindLong(1, entity.first);
        statement.bindLong(2, entity.second);
        statement.bindLong(3, entity.third);
        // first is bound a second time at position 4, after the three column values; SlotDao
        // describes first as the key that picks the row to update.
        statement.bindLong(4, entity.first);
      }
    };
    this.deleteRangeStatement = new SharedSQLiteStatement(roomDatabase) {
      @Override
      public String createQuery() {
        StringDecoder.decode(new byte[]{}, "");
        final String _query = StringDecoder.decode(new byte[]{}, "");
        return _query;
      }
    };
  }

  @Override
  public long insert(final Slot slot) {
    // If insertAndReturnId throws, setTransactionSuccessful is skipped, so endTransaction in
    // finally rolls the insert back and the exception propagates.
    this.roomDatabase.beginTransaction();
    long insertedId;
    try {
      insertedId = this.insertionAdapterOfSlot.insertAndReturnId(slot);
      this.roomDatabase.setTransactionSuccessful();
    } finally {
      this.roomDatabase.endTransaction();
    }

    return insertedId;
  }

  @Override
  public int update(final Slot slot) {
    this.roomDatabase.beginTransaction();

    int updatedRows;
    try {
      // handle returns how many rows the bound statement changed, so 0 means no row matched.
      updatedRows = this.updateAdapterOfSlot.handle(slot);
      this.roomDatabase.setTransactionSuccessful();
    } finally {
      this.roomDatabase.endTransaction();
    }

    return updatedRows;
  }

  @Override
  public int deleteRange(final long first, final long second) {
    // The statement is acquired before the transaction begins and released after it ends, so it is
    // returned even when binding or execution throws.
    final SupportSQLiteStatement _stmt = this.deleteRangeStatement.acquire();
    this.roomDatabase.beginTransaction();

    int affectedRows;
    try {
      _stmt.bindLong(1, first);
      _stmt.bindLong(2, second);
      // Returns the number of rows deleted, 0 when no row matches the two bound values.
      affectedRows = _stmt.executeUpdateDelete();
      this.roomDatabase.setTransactionSuccessful();
    } finally {
      this.roomDatabase.endTransaction();
      this.deleteRangeStatement.release(_stmt);
    }

    return affectedRows;
  }

  @Override
  public Slot getById(final long first) {
    StringDecoder.decode(new byte[]{}, "");
    // The query object is sized for one argument and comes from a pool; release in finally hands
    // it back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(StringDecoder.decode(new byte[]{}, ""), 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, first);

    final Cursor _cursor = this.roomDatabase.query(_statement);

    Slot found;
    try {
      // Column indexes are looked up by name, and getColumnIndexOrThrow throws
      // IllegalArgumentException if a column is missing.
      int _cursorIndexOfFirst = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      int _cursorIndexOfSecond = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      int _cursorIndexOfThird = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      Slot _result;
      // Only the first row is read; an empty cursor yields null, matching SlotDao's contract.
      if (_cursor.moveToFirst()) {
        long _tmpFirst = _cursor.getLong(_cursorIndexOfFirst);
        long _tmpSecond = _cursor.getLong(_cursorIndexOfSecond);
        long _tmpThird = _cursor.getLong(_cursorIndexOfThird);
        _result = new Slot(_tmpFirst, _tmpSecond, _tmpThird);
      } else {
        _result = null;
      }

      found = _result;
    } finally {
      _cursor.close();
      _statement.release();
    }

    return found;
  }
}
