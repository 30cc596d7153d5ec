/*
 * Room opens the database through createOpenHelper, whose delegate creates the tables from
 * CREATE_TABLES on a new database and, on each open, hands the database to the base class and
 * starts the invalidation tracker over TABLES. Each DAO is made on first request and then reused.
 * Room compares IDENTITY_HASH with the one stored in the file to tell whether the schema it
 * expects is the one on disk.
 */
package io.belnetia.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * The implementation that Room loads by name for {@link AppDatabase}: the tables of the six entities and
 * the DAO implementations.
 */
public final class AppDatabase_Impl extends AppDatabase {

    /**
     * Passed to RoomOpenHelper; when it differs from the version of an existing file, Room looks
     * for a migration on open.
     */
    private static final int VERSION = 1;

    private static final String IDENTITY_HASH = "3f1b2c6e9a0d4e5b8c7a6f1e2d3c4b5a";

    /**
     * Table names used for dropping, clearing and change tracking; a new table needs an entry here
     * and a statement in CREATE_TABLES.
     */
    private static final String[] TABLES = {"Thumbnail", "Cover", "Bookmark", "Slot", "HistoryRecord", "PageEntry"};

    /**
     * With IF NOT EXISTS each statement does nothing on a database that already has the table.
     */
    private static final String[] CREATE_TABLES = {
            "CREATE TABLE IF NOT EXISTS `Thumbnail` (`position` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `url` TEXT, `thumbnail` BLOB)",
            "CREATE TABLE IF NOT EXISTS `Cover` (`position` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `url` TEXT, `cover` BLOB)",
            "CREATE TABLE IF NOT EXISTS `Bookmark` (`id` INTEGER PRIMARY KEY NOT NULL, `extra` TEXT, `title` TEXT, `body` TEXT, `imageUrl` TEXT, `largeImageUrl` TEXT, `url` TEXT, `delayMillis` INTEGER NOT NULL, `scheduledTime` INTEGER NOT NULL, `timeCongratulated` INTEGER NOT NULL, `shown` INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `Slot` (`first` INTEGER PRIMARY KEY NOT NULL, `second` INTEGER NOT NULL, `third` INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `HistoryRecord` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT, `createdAt` INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `PageEntry` (`timestamp` INTEGER PRIMARY KEY NOT NULL, `title` TEXT, `subtitle` TEXT, `version` INTEGER NOT NULL, `status` INTEGER NOT NULL, `image` BLOB)"
    };

    private PageDao pageDao;
    private ItemDao itemDao;
    private BookmarkDao bookmarkDao;
    private SlotDao slotDao;
    private RecordDao recordDao;
    private PageEntryDao pageEntryDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper callback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(VERSION) {
            @Override
            protected void createAllTables(SupportSQLiteDatabase db) {
                for (String sql : CREATE_TABLES) {
                    db.execSQL(sql);
                }
            }

            @Override
            protected void dropAllTables(SupportSQLiteDatabase db) {
                for (String table : TABLES) {
                    // Drops every listed table, whether or not it exists.
                    db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            protected void onOpen(SupportSQLiteDatabase db) {
                // The open database is kept in the base class before the tracker is set up on it.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }
        }, IDENTITY_HASH);
        // The factory from the configuration opens the file under the configured name, with
        // RoomOpenHelper as the callback for create, upgrade and open.
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration
                .builder(configuration.context).name(configuration.name).callback(callback).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, TABLES);
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, since the deletes block.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // All tables are emptied in one transaction, so either every table is cleared or none is.
        beginTransaction();
        try {
            for (String table : TABLES) {
                // DELETE keeps the tables and their schema; only the rows go.
                db.execSQL("DELETE FROM `" + table + "`");
            }
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public synchronized PageDao pageDao() {
        // Lazy creation under the object's lock, so concurrent first callers get the same DAO
        // instance; the other DAO getters follow the same pattern.
        if (pageDao == null) {
            pageDao = new PageDaoImpl(this);
        }
        return pageDao;
    }

    @Override
    public synchronized ItemDao itemDao() {
        if (itemDao == null) {
            itemDao = new ItemDaoImpl(this);
        }
        return itemDao;
    }

    @Override
    public synchronized BookmarkDao bookmarkDao() {
        if (bookmarkDao == null) {
            bookmarkDao = new BookmarkDaoImpl(this);
        }
        return bookmarkDao;
    }

    @Override
    public synchronized SlotDao slotDao() {
        if (slotDao == null) {
            slotDao = new SlotDaoImpl(this);
        }
        return slotDao;
    }

    @Override
    public synchronized RecordDao recordDao() {
        if (recordDao == null) {
            recordDao = new RecordDaoImpl(this);
        }
        return recordDao;
    }

    @Override
    public synchronized PageEntryDao pageEntryDao() {
        if (pageEntryDao == null) {
            pageEntryDao = new PageEntryDaoImpl(this);
        }
        return pageEntryDao;
    }
}
