package io.belnetia.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;

import com.StringDecoder;

import io.c.f_2;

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
        this.__insertionAdapterOfHistoryRecord = new EntityInsertionAdapter<HistoryRecord>(__db) {
            @Override
            public String a() {
                byte[] key = {};
                return StringDecoder.decode(key, "");
            }

            @Override
            public void a(final androidx.g.a.f stmt,
                    final HistoryRecord value) {
                stmt.a(1, value.id);
                if (value.url == null) {
                    stmt.a(2);
                } else {
                    stmt.a(2, value.url);
                }
                stmt.a(3, value.createdAt);
            }
        };
        this.__deletionAdapterOfHistoryRecord = new EntityDeletionOrUpdateAdapter<HistoryRecord>(__db) {
            @Override
            public String a() {
                byte[] key = {};
                return StringDecoder.decode(key, "");
            }

            @Override
            public void a(
                    final androidx.g.a.f stmt, final HistoryRecord value) {
                stmt.a(1, value.id);
            }
        };
        this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
            @Override
            public String a() {
                StringDecoder.decode(new byte[]{}, "");
                byte[] key = {};
                return StringDecoder.decode(key, "");
            }
        };
    }

    @Override
    public long insert(final HistoryRecord record) {
        this.__db.f();
        try {
            final long _result = this.__insertionAdapterOfHistoryRecord.b(record);
            this.__db.i();
            return _result;
        } finally {
            this.__db.g();
        }
    }

    @Override
    public void insertAll(final List<HistoryRecord> records) {
        this.__db.f();
        try {
            this.__deletionAdapterOfHistoryRecord.a(records);
            this.__db.i();
        } finally {
            this.__db.g();
        }
    }

    @Override
    public f_2<List<HistoryRecord>> observeAll() {
        StringDecoder.decode(new byte[]{}, "");
        byte[] key = {};
        final String _sql = StringDecoder.decode(key, "");
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.a(_sql, 0);
        return RxRoom.a(__db, new String[]{StringDecoder.decode(new byte[]{}, "")}, new Callable<List<HistoryRecord>>() {
            @Override
            public List<HistoryRecord> call() {
                final Cursor _cursor = __db.a(_statement);
                try {
                    int columnIndexOrThrow = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    int columnIndexOrThrow1 = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    int columnIndexOrThrow2 = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    final List<HistoryRecord> result = new ArrayList<HistoryRecord>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final HistoryRecord _item;
                        _item = new HistoryRecord();
                        _item.id = _cursor.getLong(columnIndexOrThrow);
                        _item.url = _cursor.getString(columnIndexOrThrow1);
                        _item.createdAt = _cursor.getLong(columnIndexOrThrow2);
                        result.add(_item);
                    }
                    return result;
                } finally {
                    _cursor.close();
                }
            }
            protected void finalize() {
                _statement.a();
            }
        });
    }
}
