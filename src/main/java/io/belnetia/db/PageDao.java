/*
 * Thumbnail data operations: insert one, delete a batch, watch every row as a Flowable, and search
 * once with a row limit.
 */
package io.belnetia.db;

import io.reactivex.Flowable;
import io.reactivex.Single;

import io.belnetia.db.entity.Thumbnail;

import java.util.List;

public interface PageDao {

    void insert(Thumbnail page);

    void deleteAll(List<Thumbnail> pages);

    Flowable<List<Thumbnail>> observeAll();

    Single<List<Thumbnail>> search(String query, int limit);
}
