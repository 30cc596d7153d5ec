/*
 * Declares the PageEntry store: a live list of recent entries, a single lookup, insert and delete.
 */
package io.belnetia.db;

import io.reactivex.Flowable;
import io.belnetia.db.entity.PageEntry;

import java.util.List;

public interface PageEntryDao {
    Flowable<List<PageEntry>> findRecent(int limit);

    PageEntry findRecord(String url);

    void insertRecord(PageEntry record);

    void delete(PageEntry... record);
}
