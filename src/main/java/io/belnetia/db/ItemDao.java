package io.belnetia.db;

import io.c.f_2;
import io.c.s;

import io.belnetia.db.entity.Cover;

import java.util.List;

public interface ItemDao {

    void insert(Cover cover);

    void insertAll(List<Cover> covers);

    s<List<Cover>> findByKind(int kind);

    s<List<Cover>> findByNameAndKind(String query, int kind);

    f_2<List<Cover>> observeRange(int from, int to);
}
