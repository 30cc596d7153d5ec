package io.belnetia.db;

import io.c.f_2;
import io.c.s;

import io.belnetia.db.entity.Thumbnail;

import java.util.List;

public interface PageDao {

    void insert(Thumbnail page);

    void insertAll(List<Thumbnail> pages);

    f_2<List<Thumbnail>> observeAll();

    s<List<Thumbnail>> observeFiltered(String query, int limit);
}
