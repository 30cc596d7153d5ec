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
  private final RoomDatabase database;

  private final EntityInsertionAdapter<Bookmark> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<Bookmark> deletionAdapter;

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
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Bookmark>(database) {
      @Override
      public String createQuery() {
        return StringDecoder.decode(new byte[]{}, "");
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Bookmark entity) {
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
        statement.bindLong(12, entity.id);
      }
    };
  }

  @Override
  public void insert(final Bookmark page) {
    database.beginTransaction();
    try {
      insertionAdapter.insert(page);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteAll(final List<Bookmark> pageList) {
    database.beginTransaction();
    try {
      deletionAdapter.handleMultiple(pageList);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void updateAll(final List<Bookmark> pageList) {
    database.beginTransaction();
    try {
      updateAdapter.handleMultiple(pageList);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void update(final Bookmark page) {
    database.beginTransaction();
    try {
      updateAdapter.handle(page);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public Bookmark getBookmark(final int id) {
    final String _sql = StringDecoder.decode(new byte[]{}, "");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{85,85,22,21,89,1,93,121,1}, ""));
      final int _cursorIndexOfArticle = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfQuestion = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfSelectedAnswer = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfAnswers = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfDraftContent = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfPageTitle = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfRevisionId = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfTimeCreated = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfTimeCongratulated = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfLiked = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final Bookmark _result;
      if(_cursor.moveToFirst()) {
        _result = new Bookmark();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.extra = _cursor.getString(_cursorIndexOfArticle);
        _result.title = _cursor.getString(_cursorIndexOfQuestion);
        _result.body = _cursor.getString(_cursorIndexOfSelectedAnswer);
        _result.imageUrl = _cursor.getString(_cursorIndexOfAnswers);
        _result.largeImageUrl = _cursor.getString(_cursorIndexOfDraftContent);
        _result.url = _cursor.getString(_cursorIndexOfPageTitle);
        _result.delayMillis = _cursor.getLong(_cursorIndexOfRevisionId);
        _result.scheduledTime = _cursor.getLong(_cursorIndexOfTimeCreated);
        _result.timeCongratulated = _cursor.getLong(_cursorIndexOfTimeCongratulated);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfLiked);
        _result.shown = _tmp != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public io.reactivex.Maybe<List<Bookmark>> observeBookmarks(final long limit) {
    final String _sql = StringDecoder.decode(new byte[]{}, "");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    return io.reactivex.Maybe.fromCallable(new Callable<List<Bookmark>>() {
      @Override
      public List<Bookmark> call() {
        final Cursor _cursor = database.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfArticle = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfQuestion = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfSelectedAnswer = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfAnswers = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfDraftContent = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfPageTitle = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfRevisionId = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfTimeCreated = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfTimeCongratulated = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final int _cursorIndexOfLiked = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
          final List<Bookmark> _result = new ArrayList<Bookmark>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Bookmark _item;
            _item = new Bookmark();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.id = _tmpId;
            final String _tmpArticle;
            _tmpArticle = _cursor.getString(_cursorIndexOfArticle);
            _item.extra = _tmpArticle;
            final String _tmpQuestion;
            _tmpQuestion = _cursor.getString(_cursorIndexOfQuestion);
            _item.title = _tmpQuestion;
            final String _tmpSelectedAnswer;
            _tmpSelectedAnswer = _cursor.getString(_cursorIndexOfSelectedAnswer);
            _item.body = _tmpSelectedAnswer;
            final String _tmpAnswers;
            _tmpAnswers = _cursor.getString(_cursorIndexOfAnswers);
            _item.imageUrl = _tmpAnswers;
            final String _tmpDraftContent;
            _tmpDraftContent = _cursor.getString(_cursorIndexOfDraftContent);
            _item.largeImageUrl = _tmpDraftContent;
            final String _tmpPageTitle;
            _tmpPageTitle = _cursor.getString(_cursorIndexOfPageTitle);
            _item.url = _tmpPageTitle;
            final long _tmpRevisionId;
            _tmpRevisionId = _cursor.getLong(_cursorIndexOfRevisionId);
            _item.delayMillis = _tmpRevisionId;
            final long _tmpTimeCreated;
            _tmpTimeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
            _item.scheduledTime = _tmpTimeCreated;
            final long _tmpTimeCongratulated;
            _tmpTimeCongratulated = _cursor.getLong(_cursorIndexOfTimeCongratulated);
            _item.timeCongratulated = _tmpTimeCongratulated;
            final boolean _tmpLiked;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfLiked);
            _tmpLiked = _tmp != 0;
            _item.shown = _tmpLiked;
            _result.add(_item);
          }
          return _result;
        } finally {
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
  public List<Bookmark> getBookmarks(final long limit) {
    final String _sql = StringDecoder.decode(new byte[]{}, "");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfArticle = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfQuestion = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfSelectedAnswer = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfAnswers = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfDraftContent = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfPageTitle = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfRevisionId = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfTimeCreated = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfTimeCongratulated = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfLiked = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final List<Bookmark> _result = new ArrayList<Bookmark>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Bookmark _item;
        _item = new Bookmark();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.id = _tmpId;
        final String _tmpArticle;
        _tmpArticle = _cursor.getString(_cursorIndexOfArticle);
        _item.extra = _tmpArticle;
        final String _tmpQuestion;
        _tmpQuestion = _cursor.getString(_cursorIndexOfQuestion);
        _item.title = _tmpQuestion;
        final String _tmpSelectedAnswer;
        _tmpSelectedAnswer = _cursor.getString(_cursorIndexOfSelectedAnswer);
        _item.body = _tmpSelectedAnswer;
        final String _tmpAnswers;
        _tmpAnswers = _cursor.getString(_cursorIndexOfAnswers);
        _item.imageUrl = _tmpAnswers;
        final String _tmpDraftContent;
        _tmpDraftContent = _cursor.getString(_cursorIndexOfDraftContent);
        _item.largeImageUrl = _tmpDraftContent;
        final String _tmpPageTitle;
        _tmpPageTitle = _cursor.getString(_cursorIndexOfPageTitle);
        _item.url = _tmpPageTitle;
        final long _tmpRevisionId;
        _tmpRevisionId = _cursor.getLong(_cursorIndexOfRevisionId);
        _item.delayMillis = _tmpRevisionId;
        final long _tmpTimeCreated;
        _tmpTimeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
        _item.scheduledTime = _tmpTimeCreated;
        final long _tmpTimeCongratulated;
        _tmpTimeCongratulated = _cursor.getLong(_cursorIndexOfTimeCongratulated);
        _item.timeCongratulated = _tmpTimeCongratulated;
        final boolean _tmpLiked;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfLiked);
        _tmpLiked = _tmp != 0;
        _item.shown = _tmpLiked;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Bookmark> loadBookmarks(long limit) {
    final String _sql = StringDecoder.decode(new byte[]{}, "");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    final Cursor _cursor = database.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfArticle = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfQuestion = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfSelectedAnswer = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfAnswers = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfDraftContent = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfPageTitle = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfRevisionId = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfTimeCreated = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfTimeCongratulated = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final int _cursorIndexOfLiked = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
      final List<Bookmark> _result = new ArrayList<Bookmark>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Bookmark _item;
        _item = new Bookmark();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.id = _tmpId;
        final String _tmpArticle;
        _tmpArticle = _cursor.getString(_cursorIndexOfArticle);
        _item.extra = _tmpArticle;
        final String _tmpQuestion;
        _tmpQuestion = _cursor.getString(_cursorIndexOfQuestion);
        _item.title = _tmpQuestion;
        final String _tmpSelectedAnswer;
        _tmpSelectedAnswer = _cursor.getString(_cursorIndexOfSelectedAnswer);
        _item.body = _tmpSelectedAnswer;
        final String _tmpAnswers;
        _tmpAnswers = _cursor.getString(_cursorIndexOfAnswers);
        _item.imageUrl = _tmpAnswers;
        final String _tmpDraftContent;
        _tmpDraftContent = _cursor.getString(_cursorIndexOfDraftContent);
        _item.largeImageUrl = _tmpDraftContent;
        final String _tmpPageTitle;
        _tmpPageTitle = _cursor.getString(_cursorIndexOfPageTitle);
        _item.url = _tmpPageTitle;
        final long _tmpRevisionId;
        _tmpRevisionId = _cursor.getLong(_cursorIndexOfRevisionId);
        _item.delayMillis = _tmpRevisionId;
        final long _tmpTimeCreated;
        _tmpTimeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
        _item.scheduledTime = _tmpTimeCreated;
        final long _tmpTimeCongratulated;
        _tmpTimeCongratulated = _cursor.getLong(_cursorIndexOfTimeCongratulated);
        _item.timeCongratulated = _tmpTimeCongratulated;
        final boolean _tmpLiked;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfLiked);
        _tmpLiked = _tmp != 0;
        _item.shown = _tmpLiked;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
