/*
 * Backs PageEntryDao with Room. The constructor builds three adapters that bind PageEntry fields
 * to numbered statement arguments. Insert and delete each run their adapter inside a transaction,
 * and the two queries map cursor rows back into PageEntry objects. Images pass through one
 * BitmapConverter in both directions, stored as PNG bytes. Statement text and column names are
 * obtained from StringDecoder at each use.
 */
package io.belnetia.db;

import android.database.Cursor;
import android.graphics.Bitmap;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;

import com.StringDecoder;

import io.reactivex.Flowable;
import io.belnetia.db.entity.BitmapConverter;
import io.belnetia.db.entity.PageEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class PageEntryDaoImpl implements PageEntryDao {
  /**
   * Shared by every adapter and query, so all of them run against the same database and its
   * transactions.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfPageEntry;

  private final EntityDeletionOrUpdateAdapter __deleteAdapterOfPageEntry;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPageEntry;

  /**
   * One converter serves both binding and reading; it has no fields, so reusing it carries no
   * state between calls.
   */
  private final BitmapConverter __bitmapConverter = new BitmapConverter();

  public PageEntryDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Binds six positional arguments, whose order must match the statement text returned by
    // createQuery.
    this.__insertionAdapterOfPageEntry = new EntityInsertionAdapter<PageEntry>(__db) {
      @Override
      public String createQuery() {
        return StringDecoder.decode(new byte[]{}, "");
      }

      @Override
      public void bind(SupportSQLiteStatement statement, PageEntry entity) {
        // Positions 1 to 6 are timestamp, title, subtitle, version, status and image. A null
        // string or a null image is bound as SQL NULL, because bindString refuses null.
        statement.bindLong(1, entity.timestamp);
        if (entity.title == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.title);
        }
        if (entity.subtitle == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.subtitle);
        }
        statement.bindLong(4, entity.version);
        statement.bindLong(5, entity.status);
        // The bitmap is compressed to PNG on every bind, so the cost of an insert grows with the
        // image size.
        final byte[] _tmp = __bitmapConverter.toBytes(entity.image);
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindBlob(6, _tmp);
        }
      }
    };
    this.__deleteAdapterOfPageEntry = new EntityDeletionOrUpdateAdapter<PageEntry>(__db) {
      @Override
      public String createQuery() {
        return StringDecoder.decode(new byte[]{}, "");
      }

      @Override
      public void bind(SupportSQLiteStatement statement, PageEntry entity) {
        // Deletion binds the timestamp as its only argument.
        statement.bindLong(1, entity.timestamp);
      }
    };
    this.__updateAdapterOfPageEntry = new EntityDeletionOrUpdateAdapter<PageEntry>(__db) {
      @Override
      public String createQuery() {
        return StringDecoder.decode(new byte[]{}, "");
      }

      @Override
      public void bind(SupportSQLiteStatement statement, PageEntry entity) {
        // Binds the same six values in the same order as the insertion adapter, then repeats the
        // timestamp as a seventh argument.
        statement.bindLong(1, entity.timestamp);
        if (entity.title == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.title);
        }
        if (entity.subtitle == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.subtitle);
        }
        statement.bindLong(4, entity.version);
        statement.bindLong(5, entity.status);
        final byte[] _tmp = __bitmapConverter.toBytes(entity.image);
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindBlob(6, _tmp);
        }
        statement.bindLong(7, entity.timestamp);
      }
    };
  }

  @Override
  public void insertRecord(final PageEntry page) {
    // setTransactionSuccessful is reached only if insert returns; if insert throws, endTransaction
    // runs without it and the write is rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPageEntry.insert(page);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final PageEntry... pages) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the statement once per entity, all inside one transaction, so a
      // failure on any entity undoes the others. An empty array commits without deleting anything.
      __deleteAdapterOfPageEntry.handleMultiple(pages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Flowable<List<PageEntry>> findRecent(final int limit) {
    StringDecoder.decode(new byte[]{}, "");
    // The statement comes from Room's pool with one argument slot and must be released afterwards;
    // here that happens in the callable's finalize, because every emission reuses it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(StringDecoder.decode(new byte[]{}, ""), 1);
    int _argIndex = 1;
    // The limit is bound as the query's only argument.
    _statement.bindLong(_argIndex, limit);
    // The Flowable runs the callable when subscribed and again each time the named table is
    // invalidated, so subscribers receive a fresh list after every write to it.
    return RxRoom.createFlowable(__db, new String[]{StringDecoder.decode(new byte[]{}, "")}, new Callable<List<PageEntry>>() {
      @Override
      public List<PageEntry> call() {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name on every run; a missing column makes
          // getColumnIndexOrThrow throw an IllegalArgumentException.
          final int _timestampColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _titleColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _subtitleColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _versionColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _statusColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _imageColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          // The list is pre-sized to the row count; with no rows, the caller gets an empty list,
          // not null.
          final List<PageEntry> _result = new ArrayList<PageEntry>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final PageEntry _item;
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_titleColIndex);
            final String _tmpSubtitle;
            _tmpSubtitle = _cursor.getString(_subtitleColIndex);
            final byte[] _tmpImage;
            _tmpImage = _cursor.getBlob(_imageColIndex);
            final Bitmap _image;
            _image = __bitmapConverter.toBitmap(_tmpImage);
            // The constructor takes only title, subtitle and image; timestamp, version and status
            // are set afterwards. A NULL image blob yields an entry whose image is null.
            _item = new PageEntry(_tmpTitle,_tmpSubtitle,_image);
            _item.timestamp = _cursor.getLong(_timestampColIndex);
            _item.version = _cursor.getInt(_versionColIndex);
            _item.status = _cursor.getInt(_statusColIndex);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the statement stays open for the next run.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public PageEntry findRecord(final String title) {
    StringDecoder.decode(new byte[]{}, "");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(StringDecoder.decode(new byte[]{}, ""), 1);
    int _argIndex = 1;
    // A null argument is bound as SQL NULL instead of passing null to bindString.
    if (title == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, title);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _timestampColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _titleColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _subtitleColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _versionColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _statusColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _imageColIndex = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final PageEntry _result;
      // Only the first row is read and any further rows are ignored; when there are no rows, the
      // method returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_titleColIndex);
        final String _tmpSubtitle;
        _tmpSubtitle = _cursor.getString(_subtitleColIndex);
        final byte[] _tmpImage;
        _tmpImage = _cursor.getBlob(_imageColIndex);
        final Bitmap _image;
        _image = __bitmapConverter.toBitmap(_tmpImage);
        _result = new PageEntry(_tmpTitle,_tmpSubtitle,_image);
        _result.timestamp = _cursor.getLong(_timestampColIndex);
        _result.version = _cursor.getInt(_versionColIndex);
        _result.status = _cursor.getInt(_statusColIndex);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the statement are both released in finally, even when a column lookup
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
