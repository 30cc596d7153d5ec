package io.belnetia.db;

import io.c.f_2;

import io.belnetia.db.entity.HistoryRecord;

import java.util.List;

public interface RecordDao {

    long insert(HistoryRecord record);

    void insertAll(List<HistoryRecord> records);

    f_2<List<HistoryRecord>> observeAll();
}
