/*
 * Cover data operations: insert one, delete a batch, fetch top or matching rows once as Single,
 * and watch a limit/offset page as Flowable.
 */
package io.belnetia.db;

import io.reactivex.Flowable;
import io.reactivex.Single;

import io.belnetia.db.entity.Cover;

import java.util.List;

public interface ItemDao {

    void insert(Cover cover);

    void deleteAll(List<Cover> covers);

    Single<List<Cover>> loadTop(int count);

    Single<List<Cover>> search(String query, int limit);

    Flowable<List<Cover>> observeRange(int limit, int offset);
}
