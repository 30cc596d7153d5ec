package io.belnetia.db;

import android.database.Cursor;

import androidx.g.a.f;
import androidx.room.c;
import androidx.room.d;
import androidx.room.g;
import androidx.room.j;

import com.StringDecoder;

import io.belnetia.db.entity.Bookmark;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class PageDaoImpl2 implements BookmarkDao {
  private final g database;

  private final d<Bookmark> insertionAdapter;

  private final c<Bookmark> deletionAdapter;

  private final c<Bookmark> updateAdapter;

  public PageDaoImpl2(final g database) {
    this.database = database;
    this.insertionAdapter = new d<Bookmark>(database) {
      @Override
      public String a() {
        return StringDecoder.decode(new byte[]{}, "");
      }

      @Override
      public void a(f statement, Bookmark entity) {
        statement.a(1, entity.id);
        if (entity.article == null) {
          statement.a(2);
        } else {
          statement.a(2, entity.article);
        }
        if (entity.question == null) {
          statement.a(3);
        } else {
          statement.a(3, entity.question);
        }
        if (entity.selectedAnswer == null) {
          statement.a(4);
        } else {
          statement.a(4, entity.selectedAnswer);
        }
        if (entity.answers == null) {
          statement.a(5);
        } else {
          statement.a(5, entity.answers);
        }
        if (entity.draftContent == null) {
          statement.a(6);
        } else {
          statement.a(6, entity.draftContent);
        }
        if (entity.pageTitle == null) {
          statement.a(7);
        } else {
          statement.a(7, entity.pageTitle);
        }
        statement.a(8, entity.revisionId);
        statement.a(9, entity.timeCreated);
        statement.a(10, entity.timeCongratulated);
        statement.a(11, entity.liked ? 1L : 0L);
      }
    };
    this.deletionAdapter = new c<Bookmark>(database) {
      @Override
      public String a() {
        return StringDecoder.decode(new byte[]{}, "");
      }

      @Override
      public void a(f statement, Bookmark entity) {
        statement.a(1, entity.id);
      }
    };
    this.updateAdapter = new c<Bookmark>(database) {
      @Override
      public String a() {
        return StringDecoder.decode(new byte[]{}, "");
      }

      @Override
      public void a(f statement, Bookmark entity) {
        statement.a(1, entity.id);
        if (entity.article == null) {
          statement.a(2);
        } else {
          statement.a(2, entity.article);
        }
        if (entity.question == null) {
          statement.a(3);
        } else {
          statement.a(3, entity.question);
        }
        if (entity.selectedAnswer == null) {
          statement.a(4);
        } else {
          statement.a(4, entity.selectedAnswer);
        }
        if (entity.answers == null) {
          statement.a(5);
        } else {
          statement.a(5, entity.answers);
        }
        if (entity.draftContent == null) {
          statement.a(6);
        } else {
          statement.a(6, entity.draftContent);
        }
        if (entity.pageTitle == null) {
          statement.a(7);
        } else {
          statement.a(7, entity.pageTitle);
        }
        statement.a(8, entity.revisionId);
        statement.a(9, entity.timeCreated);
        statement.a(10, entity.timeCongratulated);
        statement.a(11, entity.liked ? 1L : 0L);
        statement.a(12, entity.id);
      }
    };
  }

  @Override
  public void insert(final Bookmark page) {
    database.f();
    try {
      insertionAdapter.a(page);
      database.i();
    } finally {
      database.g();
    }
  }

  @Override
  public void delete(final List<Bookmark> pageList) {
    database.f();
    try {
      deletionAdapter.a(pageList);
      database.i();
    } finally {
      database.g();
    }
  }

  @Override
  public void insertAll(final List<Bookmark> pageList) {
    database.f();
    try {
      updateAdapter.a(pageList);
      database.i();
    } finally {
      database.g();
    }
  }

  @Override
  public void delete(final Bookmark page) {
    database.f();
    try {
      updateAdapter.a(page);
      database.i();
    } finally {
      database.g();
    }
  }

  @Override
  public Bookmark getBookmark(final int id) {
    final String _sql = StringDecoder.decode(new byte[]{}, "");
    final j _statement = j.a(_sql, 1);
    int _argIndex = 1;
    _statement.a(_argIndex, id);
    final Cursor _cursor = database.a(_statement);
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
        _result.article = _cursor.getString(_cursorIndexOfArticle);
        _result.question = _cursor.getString(_cursorIndexOfQuestion);
        _result.selectedAnswer = _cursor.getString(_cursorIndexOfSelectedAnswer);
        _result.answers = _cursor.getString(_cursorIndexOfAnswers);
        _result.draftContent = _cursor.getString(_cursorIndexOfDraftContent);
        _result.pageTitle = _cursor.getString(_cursorIndexOfPageTitle);
        _result.revisionId = _cursor.getLong(_cursorIndexOfRevisionId);
        _result.timeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
        _result.timeCongratulated = _cursor.getLong(_cursorIndexOfTimeCongratulated);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfLiked);
        _result.liked = _tmp != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.a();
    }
  }

  @Override
  public io.c.j<List<Bookmark>> observeBookmarks(final long limit) {
    final String _sql = StringDecoder.decode(new byte[]{}, "");
    final j _statement = j.a(_sql, 1);
    int _argIndex = 1;
    _statement.a(_argIndex, limit);
    return io.c.j.a(new Callable<List<Bookmark>>() {
      @Override
      public List<Bookmark> call() {
        final Cursor _cursor = database.a(_statement);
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
            _item.article = _tmpArticle;
            final String _tmpQuestion;
            _tmpQuestion = _cursor.getString(_cursorIndexOfQuestion);
            _item.question = _tmpQuestion;
            final String _tmpSelectedAnswer;
            _tmpSelectedAnswer = _cursor.getString(_cursorIndexOfSelectedAnswer);
            _item.selectedAnswer = _tmpSelectedAnswer;
            final String _tmpAnswers;
            _tmpAnswers = _cursor.getString(_cursorIndexOfAnswers);
            _item.answers = _tmpAnswers;
            final String _tmpDraftContent;
            _tmpDraftContent = _cursor.getString(_cursorIndexOfDraftContent);
            _item.draftContent = _tmpDraftContent;
            final String _tmpPageTitle;
            _tmpPageTitle = _cursor.getString(_cursorIndexOfPageTitle);
            _item.pageTitle = _tmpPageTitle;
            final long _tmpRevisionId;
            _tmpRevisionId = _cursor.getLong(_cursorIndexOfRevisionId);
            _item.revisionId = _tmpRevisionId;
            final long _tmpTimeCreated;
            _tmpTimeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
            _item.timeCreated = _tmpTimeCreated;
            final long _tmpTimeCongratulated;
            _tmpTimeCongratulated = _cursor.getLong(_cursorIndexOfTimeCongratulated);
            _item.timeCongratulated = _tmpTimeCongratulated;
            final boolean _tmpLiked;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfLiked);
            _tmpLiked = _tmp != 0;
            _item.liked = _tmpLiked;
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
        _statement.a();
      }
    });
  }

  @Override
  public List<Bookmark> getBookmarks(final long limit) {
    final String _sql = StringDecoder.decode(new byte[]{}, "");
    final j _statement = j.a(_sql, 1);
    int _argIndex = 1;
    _statement.a(_argIndex, limit);
    final Cursor _cursor = database.a(_statement);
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
        _item.article = _tmpArticle;
        final String _tmpQuestion;
        _tmpQuestion = _cursor.getString(_cursorIndexOfQuestion);
        _item.question = _tmpQuestion;
        final String _tmpSelectedAnswer;
        _tmpSelectedAnswer = _cursor.getString(_cursorIndexOfSelectedAnswer);
        _item.selectedAnswer = _tmpSelectedAnswer;
        final String _tmpAnswers;
        _tmpAnswers = _cursor.getString(_cursorIndexOfAnswers);
        _item.answers = _tmpAnswers;
        final String _tmpDraftContent;
        _tmpDraftContent = _cursor.getString(_cursorIndexOfDraftContent);
        _item.draftContent = _tmpDraftContent;
        final String _tmpPageTitle;
        _tmpPageTitle = _cursor.getString(_cursorIndexOfPageTitle);
        _item.pageTitle = _tmpPageTitle;
        final long _tmpRevisionId;
        _tmpRevisionId = _cursor.getLong(_cursorIndexOfRevisionId);
        _item.revisionId = _tmpRevisionId;
        final long _tmpTimeCreated;
        _tmpTimeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
        _item.timeCreated = _tmpTimeCreated;
        final long _tmpTimeCongratulated;
        _tmpTimeCongratulated = _cursor.getLong(_cursorIndexOfTimeCongratulated);
        _item.timeCongratulated = _tmpTimeCongratulated;
        final boolean _tmpLiked;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfLiked);
        _tmpLiked = _tmp != 0;
        _item.liked = _tmpLiked;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.a();
    }
  }

  @Override
  public List<Bookmark> loadBookmarks(long limit) {
    final String _sql = StringDecoder.decode(new byte[]{}, "");
    final j _statement = j.a(_sql, 1);
    int _argIndex = 1;
    _statement.a(_argIndex, limit);
    final Cursor _cursor = database.a(_statement);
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
        _item.article = _tmpArticle;
        final String _tmpQuestion;
        _tmpQuestion = _cursor.getString(_cursorIndexOfQuestion);
        _item.question = _tmpQuestion;
        final String _tmpSelectedAnswer;
        _tmpSelectedAnswer = _cursor.getString(_cursorIndexOfSelectedAnswer);
        _item.selectedAnswer = _tmpSelectedAnswer;
        final String _tmpAnswers;
        _tmpAnswers = _cursor.getString(_cursorIndexOfAnswers);
        _item.answers = _tmpAnswers;
        final String _tmpDraftContent;
        _tmpDraftContent = _cursor.getString(_cursorIndexOfDraftContent);
        _item.draftContent = _tmpDraftContent;
        final String _tmpPageTitle;
        _tmpPageTitle = _cursor.getString(_cursorIndexOfPageTitle);
        _item.pageTitle = _tmpPageTitle;
        final long _tmpRevisionId;
        _tmpRevisionId = _cursor.getLong(_cursorIndexOfRevisionId);
        _item.revisionId = _tmpRevisionId;
        final long _tmpTimeCreated;
        _tmpTimeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
        _item.timeCreated = _tmpTimeCreated;
        final long _tmpTimeCongratulated;
        _tmpTimeCongratulated = _cursor.getLong(_cursorIndexOfTimeCongratulated);
        _item.timeCongratulated = _tmpTimeCongratulated;
        final boolean _tmpLiked;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfLiked);
        _tmpLiked = _tmp != 0;
        _item.liked = _tmpLiked;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.a();
    }
  }
}
