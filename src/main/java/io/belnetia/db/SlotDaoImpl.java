package io.belnetia.db;

import android.database.Cursor;

import androidx.g.a.f;
import androidx.room.c;
import androidx.room.d;
import androidx.room.g;
import androidx.room.j;
import androidx.room.l;

import com.StringDecoder;

import io.belnetia.db.entity.Slot;

/**
 * DAO Implementation
 */
public final class SlotDaoImpl implements SlotDao {

  private final g roomDatabase;

  private final d<Slot> insertionAdapterOfSlot;

  private final c<Slot> updateAdapterOfSlot;

  private final l deleteRangeStatement;

  public SlotDaoImpl(final g roomDatabase) {
    this.roomDatabase = roomDatabase;
    this.insertionAdapterOfSlot = new d<Slot>(roomDatabase) {
      @Override
      public String a() {
        return StringDecoder.decode(new byte[]{}, "");
      }

      @Override
      public void a(final f statement, final Slot entity) {
        statement.a(1, entity.first);
        statement.a(2, entity.second);
        statement.a(3, entity.third);
      }
    };
    this.updateAdapterOfSlot = new c<Slot>(roomDatabase) {
      @Override
      public String a() {
        return StringDecoder.decode(new byte[]{}, "");
      }

      @Override
      public void a(final f statement, final Slot entity) {
        statement.a(1, entity.first);
        statement.a(2, entity.second);
        statement.a(3, entity.third);
        statement.a(4, entity.first);
      }
    };
    this.deleteRangeStatement = new l(roomDatabase) {
      @Override
      public String a() {
        StringDecoder.decode(new byte[]{}, "");
        final String _query = StringDecoder.decode(new byte[]{}, "");
        return _query;
      }
    };
  }

  @Override
  public long insert(final Slot slot) {
    this.roomDatabase.f();
    long insertedId;
    try {
      insertedId = this.insertionAdapterOfSlot.b(slot);
      this.roomDatabase.i();
    } finally {
      this.roomDatabase.g();
    }

    return insertedId;
  }

  @Override
  public int update(final Slot slot) {
    this.roomDatabase.f();

    int updatedRows;
    try {
      updatedRows = 0 + this.updateAdapterOfSlot.a(slot);
      this.roomDatabase.i();
    } finally {
      this.roomDatabase.g();
    }

    return updatedRows;
  }

  @Override
  public int deleteRange(final long first, final long second) {
    final f _stmt = this.deleteRangeStatement.c();
    this.roomDatabase.f();

    int affectedRows;
    try {
      _stmt.a(1, first);
      _stmt.a(2, second);
      affectedRows = _stmt.a();
      this.roomDatabase.i();
    } finally {
      this.roomDatabase.g();
      this.deleteRangeStatement.a(_stmt);
    }

    return affectedRows;
  }

  @Override
  public Slot getById(final long first) {
    StringDecoder.decode(new byte[]{}, "");
    final j _statement = j.a(StringDecoder.decode(new byte[]{}, ""), 1);
    int _argIndex = 1;
    _statement.a(_argIndex, first);

    final Cursor _cursor = this.roomDatabase.a(_statement);

    Slot found;
    try {
      int _cursorIndexOfFirst = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      int _cursorIndexOfSecond = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      int _cursorIndexOfThird = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      Slot _result;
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
      _statement.a();
    }

    return found;
  }
}
