/*
 * Stands in for AppDatabase with DAOs whose rows live in plain lists, so tests can seed rows and
 * read back what the app inserted or deleted. install writes the object into AppDatabase's static
 * instance field, and code that reads that field then gets this object. History records reach
 * observers through a BehaviorProcessor that replays the latest snapshot. Covers reach observers
 * through a PublishProcessor that is prefixed with the current list. Page and cover deletions are
 * only recorded and never removed from the live lists. The remaining DAOs and Room internals are
 * not backed here and return null.
 */
package io.belnetia.mvvm.view;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import io.belnetia.db.AppDatabase;
import io.belnetia.db.BookmarkDao;
import io.belnetia.db.ItemDao;
import io.belnetia.db.PageDao;
import io.belnetia.db.RecordDao;
import io.belnetia.db.PageEntryDao;
import io.belnetia.db.SlotDao;
import io.belnetia.db.entity.Cover;
import io.belnetia.db.entity.HistoryRecord;
import io.belnetia.db.entity.Thumbnail;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.processors.PublishProcessor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The Room database is named by a hidden string, which Room refuses, and its DAOs run hidden SQL; the tests
 * hand the app this database instead, whose DAOs keep their rows in lists.
 */
public class ScreenDatabase extends AppDatabase {
    /**
     * Shared by addRecord and the RecordDao; addRecord and delete follow each change with a copied
     * snapshot on recordUpdates, and insert does not.
     */
    final List<HistoryRecord> records = new ArrayList<>();
    /**
     * A BehaviorProcessor, so a subscriber that arrives late still gets the latest snapshot; it
     * emits nothing until the first addRecord or delete.
     */
    final BehaviorProcessor<List<HistoryRecord>> recordUpdates = BehaviorProcessor.create();
    final List<Thumbnail> pages = new ArrayList<>();
    /**
     * deleteAll only collects rows here; pages keeps them, so observeAll and search still return
     * deleted pages.
     */
    final List<Thumbnail> pagesDeleted = new ArrayList<>();
    final List<Cover> covers = new ArrayList<>();
    final List<Cover> coversDeleted = new ArrayList<>();
    /**
     * observeRange prepends the current covers itself; nothing in this class emits on this
     * processor.
     */
    final PublishProcessor<List<Cover>> coverUpdates = PublishProcessor.create();

    /**
     * Overwrites the static singleton by reflection, so it must run before the code under test
     * asks for the database; ScreenHost.reset writes the same field and replaces whatever was
     * installed earlier.
     */
    static ScreenDatabase install() throws Exception {
        ScreenDatabase database = new ScreenDatabase();
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, database);
        return database;
    }

    /**
     * HistoryRecord.create takes only the URL, so the id is set afterwards; the copy that is
     * published does not change when records changes later.
     */
    void addRecord(long id, String url) {
        HistoryRecord record = HistoryRecord.create(url);
        record.id = id;
        records.add(record);
        recordUpdates.onNext(new ArrayList<>(records));
    }

    @Override
    public RecordDao recordDao() {
        return new RecordDao() {
            @Override
            public long insert(HistoryRecord record) {
                records.add(record);
                // Returns the list size after adding as the row id, so the third row gets 3
                // whatever id it holds; unlike delete, it emits no update, so observers of
                // observeAll don't see inserted records.
                return records.size();
            }

            @Override
            public void delete(List<HistoryRecord> deleted) {
                records.removeAll(deleted);
                recordUpdates.onNext(new ArrayList<>(records));
            }

            @Override
            public Flowable<List<HistoryRecord>> observeAll() {
                return recordUpdates;
            }
        };
    }

    @Override
    public PageDao pageDao() {
        return new PageDao() {
            @Override
            public void insert(Thumbnail page) {
                pages.add(page);
            }

            @Override
            public void deleteAll(List<Thumbnail> deleted) {
                pagesDeleted.addAll(deleted);
            }

            @Override
            public Flowable<List<Thumbnail>> observeAll() {
                // The snapshot is taken when observeAll is called and is emitted once, so pages
                // inserted later are never pushed.
                return Flowable.just(new ArrayList<>(pages));
            }

            @Override
            public Single<List<Thumbnail>> search(String query, int limit) {
                // query and limit are ignored, and the live list itself is returned, not a copy.
                return Single.just(pages);
            }
        };
    }

    @Override
    public ItemDao itemDao() {
        return new ItemDao() {
            @Override
            public void insert(Cover cover) {
                covers.add(cover);
            }

            @Override
            public void deleteAll(List<Cover> deleted) {
                coversDeleted.addAll(deleted);
            }

            @Override
            public Single<List<Cover>> loadTop(int kind) {
                // kind is ignored, and every call returns the same live covers list.
                return Single.just(covers);
            }

            @Override
            public Single<List<Cover>> search(String query, int kind) {
                return Single.just(covers);
            }

            @Override
            public Flowable<List<Cover>> observeRange(int from, int to) {
                // Starts with a copy of covers taken at this call, then relays coverUpdates; from
                // and to are ignored.
                return coverUpdates.startWith(new ArrayList<>(covers));
            }
        };
    }

    /**
     * Only the three DAOs above hold rows; these accessors and the Room hooks below return null or
     * do nothing.
     */
    @Override public BookmarkDao bookmarkDao() { return null; }
    @Override public SlotDao slotDao() { return null; }
    @Override public PageEntryDao pageEntryDao() { return null; }
    @Override protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) { return null; }
    @Override protected InvalidationTracker createInvalidationTracker() { return null; }
    @Override public void clearAllTables() { }
}
