/*
 * Declares storage operations for Bookmark rows: reads taking a long timestamp, a Maybe-wrapped
 * read, lookup by int id, and single or batch writes.
 */
package io.belnetia.db;

import io.reactivex.Maybe;
import io.belnetia.db.entity.Bookmark;

import java.util.List;

public interface BookmarkDao {

  List<Bookmark> getBookmarks(long now);

  Maybe<List<Bookmark>> observeBookmarks(long pageTimestamp);

  void updateAll(List<Bookmark> bookmarks);

  void insert(Bookmark bookmark);

  void deleteAll(List<Bookmark> bookmarks);

  void update(Bookmark bookmark);

  Bookmark getBookmark(int id);

  List<Bookmark> loadBookmarks(long now);
}
