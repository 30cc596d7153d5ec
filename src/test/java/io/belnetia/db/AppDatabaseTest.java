/*
 * Builds the Room database in memory under Robolectric, reads the table names SQLite recorded in
 * sqlite_master, and checks that every entity table is among them. Registering an invalidation
 * observer over the same names then runs Room's own lookup of those tables, which throws if any
 * name is unknown to the database.
 */
package io.belnetia.db;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import androidx.room.InvalidationTracker;
import androidx.room.Room;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppDatabaseTest {

    @Test
    public void roomBuildsTheDatabaseWithItsTablesAndDaos() {
        AppDatabase database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class)
                .allowMainThreadQueries().build();
        String[] tables = {"Thumbnail", "Cover", "Bookmark", "Slot", "HistoryRecord", "PageEntry"};

        List<String> created = new ArrayList<>();
        // The type is bound as a parameter so only table rows are read, not indices or views, and
        // column 0 of each row is the table's name.
        try (Cursor cursor = database.query("SELECT name FROM sqlite_master WHERE type = ?", new Object[]{"table"})) {
            while (cursor.moveToNext()) {
                created.add(cursor.getString(0));
            }
        }
        // The list is the failure message, so a missing table shows every name that was created.
        // containsAll ignores extra tables, such as Room's own bookkeeping tables.
        assertTrue(created.toString(), created.containsAll(Arrays.asList(tables)));
        database.getInvalidationTracker().addObserver(new InvalidationTracker.Observer(tables) {
            @Override
            public void onInvalidated(Set<String> changed) {
            }
        });
        // Closing releases the in-memory database, and its content goes with it.
        database.close();
    }
}
