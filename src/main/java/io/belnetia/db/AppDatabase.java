/*
 * Keeps one process-wide Room database and exposes six DAO accessors, which Room implements, so
 * callers reach every DAO through getInstance.
 */
package io.belnetia.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.StringDecoder;

public abstract class AppDatabase extends RoomDatabase {

    public abstract PageDao pageDao();
    public abstract ItemDao itemDao();
    public abstract BookmarkDao bookmarkDao();
    public abstract SlotDao slotDao();
    public abstract RecordDao recordDao();
    public abstract PageEntryDao pageEntryDao();

    private static AppDatabase instance;

    /**
     * Builds the database on the first call only; later calls ignore the context passed in and
     * return the cached instance.
     */
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            byte[] key = {};
            // The database file name comes from StringDecoder.decode. TRUNCATE journal mode has
            // SQLite truncate its rollback journal at each commit instead of using write-ahead
            // logging.
            instance = Room.databaseBuilder(context, AppDatabase.class, StringDecoder.decode(key, ""))
                    .setJournalMode(RoomDatabase.JournalMode.TRUNCATE).build();
        }
        return instance;
    }
}
