/*
 * Reads and writes the Bookmark table: three adapters bind a Bookmark's fields to the insert,
 * delete and update statements, each write method runs its adapter inside its own transaction, and
 * each read method binds one number, runs the query and maps every row column by column into a new
 * Bookmark. Column indexes are looked up by name once per query and then used for every row. The
 * shown flag is stored as 1 or 0 and read back as non-zero. Pooled query objects are released in a
 * finally block once the cursor is closed, except in observeBookmarks.
 */
package io.belnetia.db;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.StringDecoder;

import io.belnetia.db.entity.Bookmark;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class BookmarkDaoImpl implements BookmarkDao {
  /**
   * The database every adapter and query runs on; the write methods open their transactions on it.
   */
  private final RoomDatabase database;

  /**
   * Writes all eleven columns, id included, so the stored id is the one the Bookmark carries.
   */
  private final EntityInsertionAdapter<Bookmark> insertionAdapter;

  /**
   * Binds only the id, so rows are matched by id alone.
   */
  private final EntityDeletionOrUpdateAdapter<Bookmark> deletionAdapter;

  /**
   * Binds all eleven columns and then the id once more as the twelfth parameter, which picks the
   * row to change.
   */
  private final EntityDeletionOrUpdateAdapter<Bookmark> updateAdapter;

  public BookmarkDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<Bookmark>(database) {
      @Override
      public String createQuery() {
        return StringDecoder.decode(new byte[]{}, "");
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Bookmark entity) {
        // Parameters are bound by 1-based position in the order the Bookmark table declares its
        // columns: id, extra, title, body, imageUrl, largeImageUrl, url, delayMillis,
        // scheduledTime, timeCongratulated, shown.
        statement.bindLong(1, entity.id);
        // Null strings are bound with bindNull, since the text columns are nullable and bindString
        // does not accept null.
        if (entity.extra == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.extra);
        }
        if (entity.title == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.title);
        }
        if (entity.body == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.body);
        }
        if (entity.imageUrl == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.imageUrl);
        }
        if (entity.largeImageUrl == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.largeImageUrl);
        }
        if (entity.url == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.url);
        }
        // The three long fields fill INTEGER NOT NULL columns and are bound as they are.
        statement.bindLong(8, entity.delayMillis);
        statement.bindLong(9, entity.scheduledTime);
        statement.bindLong(10, entity.timeCongratulated);
        // The boolean goes in as 1 or 0, its column being INTEGER NOT NULL.
        statement.bindLong(11, entity.shown ? 1L : 0L);
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Bookmark>(database) {
      @Override
      public String createQuery() {
        return StringDecoder.decode(new byte[]{}, "");
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Bookmark entity) {
        // The delete needs only the key, so the other fields of the given bookmark are ignored.
        statement.bindLong(1, entity.id);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<Bookmark>(database) {
      @Override
      public String createQuery() {
        return StringDecoder.decode(new byte[]{}, "");
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Bookmark entity) {
        // The same first eleven bindings as the insert; a change in column order must be made in
        // both adapters.
        statement.bindLong(1, entity.id);
        if (entity.extra == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.extra);
        }
        if (entity.title == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.title);
        }
        if (entity.body == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.body);
        }
        if (entity.imageUrl == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.imageUrl);
        }
        if (entity.largeImageUrl == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.largeImageUrl);
        }
        if (entity.url == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.url);
        }
        statement.bindLong(8, entity.delayMillis);
        statement.bindLong(9, entity.scheduledTime);
        statement.bindLong(10, entity.timeCongratulated);
        statement.bindLong(11, entity.shown ? 1L : 0L);
        // Position twelve stays last, after all eleven column values.
        statement.bindLong(12, entity.id);
      }
    };
  }

  @Override
  public void insert(final Bookmark bookmark) {
    // endTransaction in the finally block commits only when setTransactionSuccessful was reached,
    // so an exception in the insert rolls it back.
    database.beginTransaction();
    try {
      insertionAdapter.insert(bookmark);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteAll(final List<Bookmark> bookmarks) {
    database.beginTransaction();
    try {
      // All deletes share one transaction, so a failure part way leaves every row as it was; an
      // empty list runs no statement.
      deletionAdapter.handleMultiple(bookmarks);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void updateAll(final List<Bookmark> bookmarks) {
    database.beginTransaction();
    try {
      // Each bookmark is updated by its id inside the single transaction, all of them or none.
      updateAdapter.handleMultiple(bookmarks);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void update(final Bookmark bookmark) {
    database.beginTransaction();
    try {
      // The same transaction pattern as insert, for a single row.
      updateAdapter.handle(bookmark);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public Bookmark getBookmark(final int id) {
    final String _sql = StringDecoder.decode(new byte[]{}, "");
    // acquire takes the SQL and the number of its parameters; the object comes from a shared pool
    // and must be released, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The single parameter is the id, at position 1.
    _statement.bindLong(_argIndex, id);
    // Runs on the calling thread and blocks it until the cursor is ready.
    final Cursor _cursor = database.query(_statement);
    try {
      // Each index is looked up once by column name; getColumnIndexOrThrow throws
      // IllegalArgumentException when the result has no such column.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{85,85,22,21,89,1,93,121,1}, ""));
      final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfLargeImageUrl = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfDelayMillis = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfScheduledTime = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfTimeCongratulated = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfShown = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final Bookmark _result;
      // Only the first row is read: with no row the result is null, and any further rows are
      // ignored.
      if(_cursor.moveToFirst()) {
        _result = new Bookmark();
        // The id is read with getInt, matching the int it is stored in.
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.extra = _cursor.getString(_cursorIndexOfExtra);
        _result.title = _cursor.getString(_cursorIndexOfTitle);
        _result.body = _cursor.getString(_cursorIndexOfBody);
        _result.imageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        _result.largeImageUrl = _cursor.getString(_cursorIndexOfLargeImageUrl);
        _result.url = _cursor.getString(_cursorIndexOfUrl);
        _result.delayMillis = _cursor.getLong(_cursorIndexOfDelayMillis);
        _result.scheduledTime = _cursor.getLong(_cursorIndexOfScheduledTime);
        _result.timeCongratulated = _cursor.getLong(_cursorIndexOfTimeCongratulated);
        final int _tmp;
        // shown comes back as an int; any non-zero value counts as true.
        _tmp = _cursor.getInt(_cursorIndexOfShown);
        _result.shown = _tmp != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closes the cursor, then returns the statement to the pool, whether the mapping succeeded
      // or threw.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public io.reactivex.Maybe<List<Bookmark>> observeBookmarks(final long limit) {
    // The query is built and bound to limit once, when the Maybe is created, not on each
    // subscription.
    final String _sql = StringDecoder.decode(new byte[]{}, "");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // The query runs on the subscriber's thread each time the Maybe is subscribed, so the caller
    // picks the thread with subscribeOn.
    return io.reactivex.Maybe.fromCallable(new Callable<List<Bookmark>>() {
      @Override
      public List<Bookmark> call() {
        // A fresh cursor on each call; closing it does not release the shared statement.
        final Cursor _cursor = database.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfLargeImageUrl = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfDelayMillis = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfScheduledTime = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfTimeCongratulated = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfShown = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          // Sized from the row count, so the list never grows; with no rows the empty list is
          // still emitted as a success.
          final List<Bookmark> _result = new ArrayList<Bookmark>(_cursor.getCount());
          // moveToNext starts from before the first row, so every row is visited exactly once.
          while(_cursor.moveToNext()) {
            final Bookmark _item;
            _item = new Bookmark();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.id = _tmpId;
            final String _tmpExtra;
            _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
            _item.extra = _tmpExtra;
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            _item.title = _tmpTitle;
            final String _tmpBody;
            _tmpBody = _cursor.getString(_cursorIndexOfBody);
            _item.body = _tmpBody;
            final String _tmpImageUrl;
            _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
            _item.imageUrl = _tmpImageUrl;
            final String _tmpLargeImageUrl;
            _tmpLargeImageUrl = _cursor.getString(_cursorIndexOfLargeImageUrl);
            _item.largeImageUrl = _tmpLargeImageUrl;
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _item.url = _tmpUrl;
            final long _tmpDelayMillis;
            // Long columns are read with getLong, so no value is cut to 32 bits.
            _tmpDelayMillis = _cursor.getLong(_cursorIndexOfDelayMillis);
            _item.delayMillis = _tmpDelayMillis;
            final long _tmpScheduledTime;
            _tmpScheduledTime = _cursor.getLong(_cursorIndexOfScheduledTime);
            _item.scheduledTime = _tmpScheduledTime;
            final long _tmpTimeCongratulated;
            _tmpTimeCongratulated = _cursor.getLong(_cursorIndexOfTimeCongratulated);
            _item.timeCongratulated = _tmpTimeCongratulated;
            final boolean _tmpShown;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfShown);
            _tmpShown = _tmp != 0;
            _item.shown = _tmpShown;
            _result.add(_item);
          }
          // A new list and new Bookmark objects on every run of the callable.
          return _result;
        } finally {
          // Only the cursor is closed here; the statement stays bound for the next run.
          _cursor.close();
        }
      }

      // The query is reused on every emission, so it is only released once the callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<Bookmark> getBookmarks(final long now) {
    // A single parameter, bound to now; the rows are mapped as in observeBookmarks, but at once on
    // the calling thread.
    final String _sql = StringDecoder.decode(new byte[]{}, "");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, now);
    // Blocks the calling thread while the query runs.
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfLargeImageUrl = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfDelayMillis = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfScheduledTime = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfTimeCongratulated = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfShown = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      // Sized from the row count; stays empty when no row matches.
      final List<Bookmark> _result = new ArrayList<Bookmark>(_cursor.getCount());
      // Each row becomes a new Bookmark, in the order the query returns them.
      while(_cursor.moveToNext()) {
        final Bookmark _item;
        _item = new Bookmark();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.id = _tmpId;
        final String _tmpExtra;
        _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
        _item.extra = _tmpExtra;
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.title = _tmpTitle;
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        _item.body = _tmpBody;
        final String _tmpImageUrl;
        _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        _item.imageUrl = _tmpImageUrl;
        final String _tmpLargeImageUrl;
        _tmpLargeImageUrl = _cursor.getString(_cursorIndexOfLargeImageUrl);
        _item.largeImageUrl = _tmpLargeImageUrl;
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.url = _tmpUrl;
        final long _tmpDelayMillis;
        _tmpDelayMillis = _cursor.getLong(_cursorIndexOfDelayMillis);
        _item.delayMillis = _tmpDelayMillis;
        final long _tmpScheduledTime;
        _tmpScheduledTime = _cursor.getLong(_cursorIndexOfScheduledTime);
        _item.scheduledTime = _tmpScheduledTime;
        final long _tmpTimeCongratulated;
        _tmpTimeCongratulated = _cursor.getLong(_cursorIndexOfTimeCongratulated);
        _item.timeCongratulated = _tmpTimeCongratulated;
        final boolean _tmpShown;
        final int _tmp;
        // As in the other reads, the stored 1 or 0 becomes true or false.
        _tmp = _cursor.getInt(_cursorIndexOfShown);
        _tmpShown = _tmp != 0;
        _item.shown = _tmpShown;
        _result.add(_item);
      }
      // An empty list, never null, when no row matches.
      return _result;
    } finally {
      // The statement goes back to the pool only after the cursor that used it is closed.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Bookmark> loadBookmarks(long now) {
    // The same shape as getBookmarks, with its own query; both bind now as their only parameter.
    final String _sql = StringDecoder.decode(new byte[]{}, "");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, now);
    // Runs on the calling thread, like getBookmarks.
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfBody = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfImageUrl = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfLargeImageUrl = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfDelayMillis = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfScheduledTime = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfTimeCongratulated = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfShown = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      // Sized from the row count; empty rather than null when nothing matches.
      final List<Bookmark> _result = new ArrayList<Bookmark>(_cursor.getCount());
      // Every row is read; the loop ends once moveToNext finds no further row.
      while(_cursor.moveToNext()) {
        final Bookmark _item;
        _item = new Bookmark();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.id = _tmpId;
        final String _tmpExtra;
        _tmpExtra = _cursor.getString(_cursorIndexOfExtra);
        _item.extra = _tmpExtra;
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.title = _tmpTitle;
        final String _tmpBody;
        _tmpBody = _cursor.getString(_cursorIndexOfBody);
        _item.body = _tmpBody;
        final String _tmpImageUrl;
        _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        _item.imageUrl = _tmpImageUrl;
        final String _tmpLargeImageUrl;
        _tmpLargeImageUrl = _cursor.getString(_cursorIndexOfLargeImageUrl);
        _item.largeImageUrl = _tmpLargeImageUrl;
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.url = _tmpUrl;
        final long _tmpDelayMillis;
        _tmpDelayMillis = _cursor.getLong(_cursorIndexOfDelayMillis);
        _item.delayMillis = _tmpDelayMillis;
        final long _tmpScheduledTime;
        _tmpScheduledTime = _cursor.getLong(_cursorIndexOfScheduledTime);
        _item.scheduledTime = _tmpScheduledTime;
        final long _tmpTimeCongratulated;
        _tmpTimeCongratulated = _cursor.getLong(_cursorIndexOfTimeCongratulated);
        _item.timeCongratulated = _tmpTimeCongratulated;
        final boolean _tmpShown;
        final int _tmp;
        // Non-zero means true, as in every other read of shown.
        _tmp = _cursor.getInt(_cursorIndexOfShown);
        _tmpShown = _tmp != 0;
        _item.shown = _tmpShown;
        _result.add(_item);
      }
      // The caller owns the returned list; the cursor is closed before it is used.
      return _result;
    } finally {
      // Cursor first, then the pooled statement, on success and on failure alike.
      _cursor.close();
      _statement.release();
    }
  }
}
