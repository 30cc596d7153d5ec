/*
 * A Room-style data access object for Cover rows. The constructor builds three adapters once: they
 * bind a Cover's fields to numbered statement parameters for insert, delete and update. The query
 * methods bind their arguments to a pooled RoomSQLiteQuery and read each cursor row back into a
 * Cover. Each write runs inside a database transaction that commits only if the adapter call
 * returns without throwing. observeRange returns a Flowable that RxRoom re-runs when the named
 * table is invalidated, while search and loadTop return Singles that run their query once per
 * subscription. One bitmapConverter serves every adapter and reader, turning a cover image to
 * bytes and back.
 */
package io.belnetia.db;

import android.database.Cursor;
import android.graphics.Bitmap;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.StringDecoder;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.belnetia.db.entity.BitmapConverter;
import io.belnetia.db.entity.Cover;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class ItemDaoImpl implements ItemDao {
    private final RoomDatabase database;
    /**
     * The same converter instance serves both directions, so bytes written by toBytes in the
     * adapters are the bytes that toBitmap later decodes in the readers.
     */
    private final BitmapConverter bitmapConverter = new BitmapConverter();
    private final EntityInsertionAdapter insertionAdapter;
    private final EntityDeletionOrUpdateAdapter deletionAdapter;
    private final EntityDeletionOrUpdateAdapter updateAdapter;

    public ItemDaoImpl(RoomDatabase database) {
        this.database = database;
        // Parameter slots 1 to 4 are position, title, url and cover bytes, and this order must
        // match the placeholder order of the statement that createQuery returns.
        this.insertionAdapter = new EntityInsertionAdapter<Cover>(database) {
            @Override
            public String createQuery() {
                return StringDecoder.decode(new byte[]{}, "");
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Cover value) {
                statement.bindLong(1, value.position);
                // Null fields go through bindNull instead of bindString, so a Cover with no title
                // or url is stored as SQL NULL in that slot.
                if (value.title == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.title);
                }

                if (value.url == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.url);
                }

                // When toBytes returns null, slot 4 is bound as NULL rather than as an empty blob.
                byte[] _tmp = bitmapConverter.toBytes(value.cover);
                if (_tmp == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindBlob(4, _tmp);
                }
            }
        };
        // Only position is bound, to slot 1, so a delete matches rows by position alone and
        // ignores the title, url and image.
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Cover>(database) {
            @Override
            public String createQuery() {
                return StringDecoder.decode(new byte[]{}, "");
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Cover value) {
                statement.bindLong(1, value.position);
            }
        };
        // Slots 1 to 4 are bound exactly as in the insertion adapter, and position is bound a
        // second time to slot 5 at the end.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Cover>(database) {
            @Override
            public String createQuery() {
                return StringDecoder.decode(new byte[]{}, "");
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Cover value) {
                statement.bindLong(1, value.position);
                if (value.title == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.title);
                }
                if (value.url == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.url);
                }
                byte[] _tmp = bitmapConverter.toBytes(value.cover);
                if (_tmp == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindBlob(4, _tmp);
                }

                // key for the WHERE clause
                statement.bindLong(5, value.position);
            }
        };
    }

    /**
     * If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
     * block rolls the row back.
     */
    @Override
    public void insert(Cover item) {
        this.database.beginTransaction();

        try {
            this.insertionAdapter.insert(item);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    /**
     * handleMultiple runs the delete once per item inside this one transaction, so a failure
     * partway undoes the deletions already made in this call. An empty list commits with no
     * changes.
     */
    @Override
    public void deleteAll(List<Cover> items) {
        this.database.beginTransaction();

        try {
            deletionAdapter.handleMultiple(items);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Slot 1 takes limit and slot 2 takes offset, so observeRange(20, 40) binds 20 and then 40.
     */
    @Override
    public Flowable<List<Cover>> observeRange(int limit, int offset) {
        final String _sql = StringDecoder.decode(new byte[]{}, "");

        RoomSQLiteQuery _statement;
        // The statement is acquired once, when observeRange is called, and is reused on every
        // re-query. It goes back to the pool only when the callable's finalize runs.
        _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindLong(1, limit);
        _statement.bindLong(2, offset);

        // The table-name array lists the tables whose invalidation makes RxRoom run the callable
        // again and emit a fresh list.
        return RxRoom.createFlowable(this.database, new String[]{StringDecoder.decode(new byte[]{}, "")}, new Callable<List<Cover>>() {
            @Override
            public List<Cover> call() {
                Cursor _cursor = database.query(_statement);

                List<Cover> rows;
                try {
                    // Column indexes are looked up by name on every run. getColumnIndexOrThrow
                    // throws IllegalArgumentException if a column is absent from the result.
                    int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));


                    // The list is presized to the cursor's row count, so a query with no rows
                    // yields an empty list rather than null.
                    List<Cover> _result = new ArrayList(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        String _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        String _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                        Bitmap _tmpCover;
                        byte[] _tmp = _cursor.getBlob(_cursorIndexOfCover);
                        _tmpCover = bitmapConverter.toBitmap(_tmp);

                        // Position is not a constructor argument, so it is set on the new Cover
                        // afterwards, read as an int.
                        Cover _item = new Cover(_tmpTitle, _tmpUrl, _tmpCover);
                        _item.position = _cursor.getInt(_cursorIndexOfPosition);
                        _result.add(_item);
                    }

                    rows = _result;
                } finally {
                    // The cursor is closed in finally, so a mapping failure partway through the
                    // rows still releases it.
                    _cursor.close();
                }

                return rows;
            }

            // Releasing the statement in finalize ties its return to the pool to the moment the
            // callable is garbage-collected.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }


    @Override
    public Single<List<Cover>> search(String query, int limit) {
        final String _sql = StringDecoder.decode(new byte[]{}, "");

        RoomSQLiteQuery _statement;
        _statement = RoomSQLiteQuery.acquire(_sql, 3);
        if (query == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, query);
        }
        if (query == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, query);
        }

        // limit takes the third and last reserved slot, matching the count of 3 passed to acquire.
        _statement.bindLong(3, limit);

        // Single.fromCallable runs call on every subscription, and an exception thrown by the
        // query or the mapping reaches the subscriber as onError.
        return Single.fromCallable(new Callable<List<Cover>>() {

            @Override
            public List<Cover> call() {
                Cursor _cursor = database.query(_statement);

                List<Cover> rows;
                try {
                    // The columns are resolved exactly as in observeRange, so both readers depend
                    // on the same four column names being present.
                    int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));

                    List<Cover> _result = new ArrayList(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        String _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        String _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                        Bitmap _tmpCover;
                        byte[] _tmp = _cursor.getBlob(_cursorIndexOfCover);
                        _tmpCover = bitmapConverter.toBitmap(_tmp);

                        // As in the other readers, the image is decoded from the blob before the
                        // Cover is built, and position is assigned after construction.
                        Cover _item = new Cover(_tmpTitle, _tmpUrl, _tmpCover);
                        _item.position = _cursor.getInt(_cursorIndexOfPosition);
                        _result.add(_item);
                    }

                    rows = _result;
                } finally {
                    _cursor.close();
                }

                return rows;
            }

            // The statement bound in search is returned to the pool only when this callable is
            // collected, so it stays bound through any repeated subscriptions.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * count is bound to both slots 1 and 2, so loadTop(5) binds 5 and then 5.
     */
    @Override
    public Single<List<Cover>> loadTop(int count) {
        final String _sql = StringDecoder.decode(new byte[]{}, "");

        RoomSQLiteQuery _statement;
        _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindLong(1, count);
        _statement.bindLong(2, count);


        return Single.fromCallable(new Callable<List<Cover>>() {

            @Override
            public List<Cover> call() {
                Cursor _cursor = database.query(_statement);

                List<Cover> rows;
                try {
                    int _cursorIndexOfPosition = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));
                    int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow(StringDecoder.decode(new byte[]{}, ""));

                    // The row mapping is identical to that of the other two readers, so a column
                    // change must be made in all three places.
                    List<Cover> _result = new ArrayList(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        String _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        String _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                        Bitmap _tmpCover;
                        byte[] _tmp = _cursor.getBlob(_cursorIndexOfCover);
                        _tmpCover = bitmapConverter.toBitmap(_tmp);

                        Cover _item = new Cover(_tmpTitle, _tmpUrl, _tmpCover);
                        _item.position = _cursor.getInt(_cursorIndexOfPosition);
                        _result.add(_item);
                    }

                    rows = _result;
                } finally {
                    _cursor.close();
                }

                return rows;
            }

            // Release follows the same finalize-based pattern as the other two queries.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });

    }

}
