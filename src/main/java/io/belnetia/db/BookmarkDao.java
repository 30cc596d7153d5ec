package io.belnetia.db;

import io.reactivex.Maybe;
import io.belnetia.db.entity.Bookmark;

import java.util.List;

public interface BookmarkDao {

  List<Bookmark> getBookmarks(long pageTimestamp);

  Maybe<List<Bookmark>> observeBookmarks(long pageTimestamp);

  void insertAll(List<Bookmark> bookmarks);

  void insert(Bookmark bookmark);

  void deleteAll(List<Bookmark> bookmarks);

  void delete(Bookmark bookmark);

  Bookmark getBookmark(int pos);

  List<Bookmark> loadBookmarks(long pageTimestamp);
}
