/*
 * Implements RecordDao against Room's runtime classes for HistoryRecord rows made of id, url and
 * creation time. The insertion adapter binds all three fields, but the deletion adapter binds only
 * id, so records are deleted by id alone. Inserts and deletes each run in one transaction on the
 * shared database, and endTransaction in finally rolls back whatever throws. observeAll re-runs
 * its query and emits a new list whenever the watched table changes.
 */
package io.belnetia.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;

import com.StringDecoder;

import io.reactivex.Flowable;

import io.belnetia.db.entity.HistoryRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class RecordDaoImpl implements RecordDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<HistoryRecord> __insertionAdapterOfHistoryRecord;

    private final EntityDeletionOrUpdateAdapter<HistoryRecord> __deletionAdapterOfHistoryRecord;

    private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

    public RecordDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // Parameters 1 to 3 are id, url and createdAt, and this order must match the placeholders
        // in the insert query.
        this.__insertionAdapterOfHistoryRecord = new EntityInsertionAdapter<HistoryRecord>(__db) {
            @Override
            public String createQuery() {
                byte[] key = {};
                return StringDecoder.decode(key, "");
            }

            @Override
            public void bind(final androidx.sqlite.db.SupportSQLiteStatement stmt,
                    final HistoryRecord value) {
                stmt.bindLong(1, value.id);
                // A null url is bound as SQL NULL.
                if (value.url == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.url);
                }
                stmt.bindLong(3, value.createdAt);
            }
        };
        this.__deletionAdapterOfHistoryRecord = new EntityDeletionOrUpdateAdapter<HistoryRecord>(__db) {
            @Override
            public String createQuery() {
                byte[] key = {};
                return StringDecoder.decode(key, "");
            }

            @Override
            public void bind(
                    final androidx.sqlite.db.SupportSQLiteStatement stmt, final HistoryRecord value) {
                // Only id is bound, so delete matches each record by its id field.
                stmt.bindLong(1, value.id);
            }
        };
        // SharedSQLiteStatement compiles its query once and reuses the compiled statement between
        // acquire and release.
        this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                StringDecoder.decode(new byte[]{}, "");
                byte[] key = {};
                return StringDecoder.decode(key, "");
            }
        };
    }

    @Override
    public long insert(final HistoryRecord record) {
        this.__db.beginTransaction();
        try {
            // insertAndReturnId returns the new row's SQLite rowid, or -1 when the insert did not
            // take place.
            final long _result = this.__insertionAdapterOfHistoryRecord.insertAndReturnId(record);
            this.__db.setTransactionSuccessful();
            // The return happens inside try, and finally still runs endTransaction, which commits
            // because setTransactionSuccessful ran first.
            return _result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void delete(final List<HistoryRecord> records) {
        this.__db.beginTransaction();
        try {
            // An empty list runs nothing and commits an empty transaction; any exception skips
            // setTransactionSuccessful and rolls back every deletion.
            this.__deletionAdapterOfHistoryRecord.handleMultiple(records);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public Flowable<List<HistoryRecord>> observeAll() {
        StringDecoder.decode(new byte[]{}, "");
        byte[] key = {};
        final String _sql = StringDecoder.decode(key, "");
        // Zero bind arguments; the statement is held until the callable is finalized.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Emits a list on subscription and again after each write that invalidates the table named
        // in the array.
        return RxRoom.createFlowable(__db, new String[]{StringDecoder.decode(new byte[]{}, "")}, new Callable<List<HistoryRecord>>() {
            @Override
            public List<HistoryRecord> call() {
                final Cursor _cursor = __db.query(_statement);
                try {
                    // Columns are resolved by name, and getColumnIndexOrThrow throws if one is
                    // absent from the result.
                    int _cursorIndexOfId = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    final List<HistoryRecord> result = new ArrayList<HistoryRecord>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final HistoryRecord _item;
                        // Fields are set directly after the no-argument constructor; getString
                        // returns null for a NULL url column.
                        _item = new HistoryRecord();
                        _item.id = _cursor.getLong(_cursorIndexOfId);
                        _item.url = _cursor.getString(_cursorIndexOfUrl);
                        _item.createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        result.add(_item);
                    }
                    return result;
                } finally {
                    // Closes the cursor even when reading a row throws.
                    _cursor.close();
                }
            }
            // The statement returns to Room's pool only when this callable is garbage collected,
            // after the Flowable no longer needs to re-query.
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
