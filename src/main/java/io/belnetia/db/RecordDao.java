/*
 * HistoryRecord access: insert returning its row id, batch delete, and a Flowable of all rows.
 */
package io.belnetia.db;

import io.reactivex.Flowable;

import io.belnetia.db.entity.HistoryRecord;

import java.util.List;

public interface RecordDao {

    long insert(HistoryRecord record);

    void delete(List<HistoryRecord> records);

    Flowable<List<HistoryRecord>> observeAll();
}
