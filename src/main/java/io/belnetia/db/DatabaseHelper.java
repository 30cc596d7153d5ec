/*
 * Stores download requests in a plain SQLiteOpenHelper table, apart from the Room database. Each
 * request holds a url, file name, thread count and resumable flag. init must run before
 * getInstance, which returns null until then. insertEntry writes a row and replaces any row it
 * conflicts with. findEntry reads a row back with the url as its only selection argument, and
 * updateFlag rewrites one flag column for a url. Each method catches every exception, prints it,
 * and reports failure through its return value instead of throwing.
 */
package io.belnetia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.StringDecoder;

import io.belnetia.db.entity.DownloadRequest;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String createTableSql = StringDecoder.decode(new byte[]{}, "");
    /**
     * Table name used by insertEntry, findEntry and updateFlag.
     */
    private static final String tableName = StringDecoder.decode(new byte[]{}, "");

    private static DatabaseHelper instance;

    /**
     * Each call replaces any earlier instance.
     */
    public static void init(Context context) {
        instance = new DatabaseHelper(context);
    }

    public static DatabaseHelper getInstance() {
        return instance;
    }

    public DatabaseHelper(Context context) {
        super(context, StringDecoder.decode(new byte[]{}, ""), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(StringDecoder.decode(new byte[]{}, ""));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
    }

    public boolean insertEntry(DownloadRequest entry) {
        try {
            ContentValues values = new ContentValues();
            values.put(StringDecoder.decode(new byte[]{}, ""), entry.url);
            values.put(StringDecoder.decode(new byte[]{}, ""), entry.fileName);
            values.put(StringDecoder.decode(new byte[]{}, ""), entry.threadCount);
            // The flag is stored as 1 or 0, which matches the getInt(3) == 1 test in findEntry.
            values.put(StringDecoder.decode(new byte[]{}, ""), entry.resumable ? 1 : 0);
            // CONFLICT_REPLACE deletes a row that clashes on a unique or primary key before
            // inserting. insertWithOnConflict returns -1 on error, and that becomes false.
            return getWritableDatabase().insertWithOnConflict(tableName, null, values,
                    SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public DownloadRequest findEntry(String url) {
        Cursor cursor = null;
        try {

            // A null column list selects all columns, and the row is read by position. Positions
            // 1, 2 and 3 must therefore hold the file name, thread count and resumable flag.
            cursor = getWritableDatabase().query(tableName,
                    null,
                    StringDecoder.decode(new byte[]{94, 1, 91, 8}, ""),
                    new String[]{url},
                    null, null, null);

            // Only the first matching row is used, and the url argument is reused instead of being
            // read from the cursor.
            if (cursor.moveToNext()) {
                return new DownloadRequest(url,
                        cursor.getString(1),
                        cursor.getInt(2),
                        cursor.getInt(3) == 1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached when no row matches or when any exception was caught.
        return null;
    }

    public int updateFlag(String url, boolean value) {
        try {
            ContentValues values = new ContentValues();
            values.put(StringDecoder.decode(new byte[]{}, ""), value ? 1 : 0);
            // Returns the number of rows changed: 0 when no row matches, and 0 as well on error.
            return getWritableDatabase().update(tableName,
                    values,
                    StringDecoder.decode(new byte[]{}, ""),
                    new String[]{url});
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

}
