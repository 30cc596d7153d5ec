/*
 * Implements PageDao against Room's runtime classes. It binds Thumbnail fields to SQLite
 * statements and maps cursor rows back to Thumbnail objects. The insertion adapter binds all four
 * columns, but the deletion adapter binds only position, so deletion depends only on each
 * Thumbnail's position value. Writes run inside a transaction on the shared database. Reads
 * prepare a RoomSQLiteQuery now and run it only when the returned Flowable or Single is
 * subscribed. Bitmaps pass through one BitmapConverter: they are stored as a blob and turned back
 * into a Bitmap for each row read.
 */
package io.belnetia.db;

import android.database.Cursor;
import android.graphics.Bitmap;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;

import com.StringDecoder;

import io.reactivex.Flowable;
import io.reactivex.Single;

import io.belnetia.db.entity.BitmapConverter;
import io.belnetia.db.entity.Thumbnail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class PageDaoImpl implements PageDao {
    /**
     * Database that every adapter and query here runs against; it also owns the transactions
     * opened by insert and deleteAll.
     */
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<Thumbnail> __insertionAdapterOfThumbnail;

    private final EntityDeletionOrUpdateAdapter<Thumbnail> __deletionAdapterOfThumbnail;

    /**
     * One converter shared by the insert binding and both read paths.
     */
    private final BitmapConverter bitmapConverter = new BitmapConverter();

    public PageDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // Parameters 1 to 4 carry position, title, url and thumbnail bytes, and this order must
        // match the placeholders in the query text.
        this.__insertionAdapterOfThumbnail = new EntityInsertionAdapter<Thumbnail>(__db) {
            @Override
            public String createQuery() {
                byte[] key = {};
                return StringDecoder.decode(key, "");
            }

            @Override
            public void bind(
                    final androidx.sqlite.db.SupportSQLiteStatement stmt, final Thumbnail value) {
                stmt.bindLong(1, value.position);
                // A null title or url is bound explicitly as SQL NULL through bindNull.
                if (value.title == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.title);
                }
                if (value.url == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.url);
                }
                // If the converter returns null for the bitmap, column 4 is bound as NULL.
                final byte[] _tmp = bitmapConverter.toBytes(value.thumbnail);
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindBlob(4, _tmp);
                }
            }
        };
        // Only parameter 1, the position, is bound, so each Thumbnail passed to deleteAll is
        // matched by its position field alone.
        this.__deletionAdapterOfThumbnail = new EntityDeletionOrUpdateAdapter<Thumbnail>(__db) {
            @Override
            public String createQuery() {
                byte[] key = {};
                return StringDecoder.decode(key, "");
            }

            @Override
            public void bind(
                    final androidx.sqlite.db.SupportSQLiteStatement stmt, final Thumbnail value) {
                stmt.bindLong(1, value.position);
            }
        };
    }

    @Override
    public void insert(final Thumbnail page) {
        // If the adapter throws before setTransactionSuccessful, endTransaction in finally rolls
        // the insert back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfThumbnail.insert(page);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAll(final List<Thumbnail> pages) {
        __db.beginTransaction();
        try {
            // handleMultiple runs the statement once per element inside this single transaction,
            // so a failure part way deletes none of them. An empty list runs nothing and commits
            // no changes.
            __deletionAdapterOfThumbnail.handleMultiple(pages);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public Flowable<List<Thumbnail>> observeAll() {
        StringDecoder.decode(new byte[]{}, "");
        byte[] key = {};
        final String _sql = StringDecoder.decode(key, "");
        // Zero bind arguments; the statement stays held for as long as the callable lives.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // RxRoom runs the callable on subscription and again each time a write invalidates the
        // table named in the array, emitting a fresh list every time.
        return RxRoom.createFlowable(__db, new String[]{StringDecoder.decode(new byte[]{}, "")}, new Callable<List<Thumbnail>>() {
            @Override
            public List<Thumbnail> call() {
                final Cursor _cursor = __db.query(_statement);
                try {
                    // Columns are looked up by name, so their order in the result does not matter;
                    // a missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
                    int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    int _cursorIndexOfThumbnail = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    // Sized from the row count; an empty result gives an empty list, not null.
                    final List<Thumbnail> result = new ArrayList<Thumbnail>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Thumbnail _item;
                        final String _tmpTitle;
                        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        final String _tmpUrl;
                        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                        final Bitmap _tmpThumbnail;
                        final byte[] _tmp;
                        _tmp = _cursor.getBlob(_cursorIndexOfThumbnail);
                        _tmpThumbnail = bitmapConverter.toBitmap(_tmp);
                        // The constructor takes only title, url and bitmap, so position is set
                        // afterwards from its own column.
                        _item = new Thumbnail(_tmpTitle,_tmpUrl,_tmpThumbnail);
                        final int _tmpPosition;
                        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
                        _item.position = _tmpPosition;
                        result.add(_item);
                    }
                    return result;
                } finally {
                    // Closes the cursor both on success and when mapping throws.
                    _cursor.close();
                }
            }
            // The statement returns to Room's pool only when this callable is garbage collected,
            // because the Flowable may re-run the query any number of times.
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Single<List<Thumbnail>> search(final String query, final int limit) {
        StringDecoder.decode(new byte[]{}, "");
        byte[] key = {};
        final String _sql = StringDecoder.decode(key, "");
        // Three bind slots: the query string twice, then the limit.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        // The same query value fills slots 1 and 2, and a null query binds NULL in both.
        if (query == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, query);
        }
        _argIndex = 2;
        if (query == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, query);
        }
        _argIndex = 3;
        // The limit is bound as a long in slot 3.
        _statement.bindLong(_argIndex, limit);
        // Nothing runs on this call; each subscription runs the already bound statement once.
        return Single.fromCallable(new Callable<List<Thumbnail>>() {
            @Override
            public List<Thumbnail> call() {
                final Cursor _cursor = __db.query(_statement);
                try {
                    int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    int _cursorIndexOfThumbnail = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    final List<Thumbnail> result = new ArrayList<Thumbnail>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Thumbnail _item;
                        final String _tmpTitle;
                        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        final String _tmpUrl;
                        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                        final Bitmap _tmpThumbnail;
                        final byte[] _tmp;
                        _tmp = _cursor.getBlob(_cursorIndexOfThumbnail);
                        _tmpThumbnail = bitmapConverter.toBitmap(_tmp);
                        _item = new Thumbnail(_tmpTitle,_tmpUrl,_tmpThumbnail);
                        final int _tmpPosition;
                        _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
                        _item.position = _tmpPosition;
                        result.add(_item);
                    }
                    return result;
                } finally {
                    _cursor.close();
                }
            }
            // The pooled statement is released only when the callable is garbage collected, since
            // each new subscription reuses it.
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
