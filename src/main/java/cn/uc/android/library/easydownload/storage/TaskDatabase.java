/*
 * SQLite store of download task records, one row per task id, that turns TaskInfo objects into
 * rows and back. insertTask writes every field. updateTask overwrites only the fields that look
 * set. queryAllTasks rebuilds TaskInfo objects newest first through cursorToTask, which reads
 * columns by position. Every public method catches exceptions, prints them and returns an empty
 * list, false or 0, so a failure shows only as that default result.
 */
package cn.uc.android.library.easydownload.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务数据库
 */
public class TaskDatabase extends SQLiteOpenHelper {


    /**
     * Version 2 added the task_params column. onCreate already includes it, so the ALTER in
     * onUpgrade runs only for databases created at version 1.
     */
    private final static int VERSION_2 = 2;
    private final static int DATABASE_VERSION = VERSION_2; //数据库版本号

    private final static String TABLE_NAME = "download_task_info"; //数据库表名

    private final static String TASK_ID = "task_id"; //任务id
    private final static String FILE_TITLE = "title"; //任务标题
    private final static String FILE_ICON_URL = "icon_url"; // 文件图标url
    private final static String MIME_TYPE = "mime_type"; //文件mime类型
    private final static String URLS = "url"; //文件下载url
    private final static String TASK_STATE = "state"; //任务状态
    private final static String TASK_PRIORITY = "priority";//任务优先级
    private final static String TMP_OUTPUT_FILE_PATH = "tmp_output_file_path"; //文件下载过程中的临时路径
    private final static String FINAL_OUTPUT_FILE_PATH = "final_output_file_path"; //任务最终输出路径
    private final static String DOWNLOADED_BYTES = "downloaded_bytes"; //已下载文件字节数
    private final static String FILE_LENGTH = "file_length"; //文件大小(字节形式)
    private final static String CUSTOM_FLAGS = "custom_flags"; //自定义flag
    private final static String EXTENDED_DATA = "extended_data"; //自由扩展域
    private final static String CREATE_TIME = "create_time"; //任务创建时间
    private final static String TASK_PARAMS = "task_params";  // 任务额外参数

    public TaskDatabase(Context context) {
        // The database file name includes the app's package name, so each app using the library
        // gets its own database.
        super(context, "easydownload_db" + "_" + context.getPackageName() + "", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        // cursorToTask relies on this column order, because SELECT * returns columns in table
        // order. The upgrade appends task_params at the end, so fresh and upgraded tables have the
        // same order. UNIQUE with ON CONFLICT IGNORE makes a second insert of the same task id a
        // no-op.
        builder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append("(")
                .append(TASK_ID).append(" TEXT DEFAULT '', ")
                .append(FILE_TITLE).append(" TEXT DEFAULT '', ")
                .append(FILE_ICON_URL).append(" TEXT DEFAULT '', ")
                .append(MIME_TYPE).append(" TEXT DEFAULT '', ")
                .append(URLS).append(" TEXT DEFAULT '', ")
                .append(TMP_OUTPUT_FILE_PATH).append(" TEXT DEFAULT '', ")
                .append(FINAL_OUTPUT_FILE_PATH).append(" TEXT DEFAULT '', ")
                .append(TASK_STATE).append(" int DEFAULT 0, ")
                .append(TASK_PRIORITY).append(" int DEFAULT 0, ")
                .append(DOWNLOADED_BYTES).append(" INTEGER DEFAULT 0, ")
                .append(FILE_LENGTH).append(" INTEGER DEFAULT 0, ")
                .append(CUSTOM_FLAGS).append(" INTEGER DEFAULT 0, ")
                .append(EXTENDED_DATA).append(" TEXT DEFAULT '', ")
                .append(CREATE_TIME).append(" INTEGER DEFAULT 0, ")
                .append(TASK_PARAMS).append(" TEXT DEFAULT '', ")
                .append("UNIQUE (").append(TASK_ID).append(") ON CONFLICT IGNORE)");
        db.execSQL(builder.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from version 1 to version 2 is handled; for any other pair of versions
        // this method does nothing.
        if (oldVersion < VERSION_2 && newVersion == VERSION_2) {
            String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + TASK_PARAMS + " TEXT DEFAULT ''";
            db.execSQL(sql);
        }
    }


    public List<TaskInfo> queryAllTasks() {
        Cursor cursor = null;
        List<TaskInfo> tasks = new ArrayList<>();
        try {
            // Opened writable even for reads. The first call on a helper also runs onCreate or
            // onUpgrade when needed.
            SQLiteDatabase database = getWritableDatabase();
            // create_time is stamped with System.currentTimeMillis() on insert, so DESC returns
            // the newest task first.
            String sql = "SELECT * FROM " + TABLE_NAME + " ORDER BY " + CREATE_TIME + " DESC";
            cursor = database.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                tasks.add(cursorToTask(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tasks;
    }

    /**
     * Writes every column from the task, but stamps create_time with the current time instead of
     * task.createTime.
     */
    public boolean insertTask(TaskInfo task) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(TASK_ID, task.taskId);
            values.put(FILE_TITLE, task.title);
            values.put(FILE_ICON_URL, task.iconUrl);
            values.put(MIME_TYPE, task.mimeType);
            values.put(URLS, task.joinUrls());
            values.put(TMP_OUTPUT_FILE_PATH, task.tmpOutputFilePath);
            values.put(FINAL_OUTPUT_FILE_PATH, task.finalOutputFilePath);
            values.put(TASK_STATE, task.state);
            values.put(TASK_PRIORITY, task.priority);
            values.put(DOWNLOADED_BYTES, task.downloadedBytes);
            values.put(FILE_LENGTH, task.fileLength);
            values.put(CUSTOM_FLAGS, task.customFlags);
            values.put(EXTENDED_DATA, task.extendedData);
            values.put(CREATE_TIME, System.currentTimeMillis());
            values.put(TASK_PARAMS, task.serializeTaskParams());
            // 非严格意义上的任务创建成功(可能会被 ON CONFLICT IGNORE)
            return db.insert(TABLE_NAME, null, values) != -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a partial update that leaves out empty strings, a negative state, byte counts of 0 or
     * less, an empty url list and missing params, so those columns keep their stored values. For
     * example, a TaskInfo with only taskId and state 3 changes just the state column. The tmp
     * path, priority and custom flags are never written here. Returns the number of rows matched,
     * or 0 for an unknown id or an error.
     */
    public int updateTask(TaskInfo task) {
        try {
            ContentValues values = new ContentValues();
            // Writes the same id the WHERE clause matches, so the key column stays unchanged.
            values.put(TASK_ID, task.taskId);
            if (!TextUtils.isEmpty(task.title)) {
                values.put(FILE_TITLE, task.title);
            }
            if (!TextUtils.isEmpty(task.iconUrl)) {
                values.put(FILE_ICON_URL, task.iconUrl);
            }
            if (!TextUtils.isEmpty(task.mimeType)) {
                values.put(MIME_TYPE, task.mimeType);
            }
            if (!TextUtils.isEmpty(task.finalOutputFilePath)) {
                values.put(FINAL_OUTPUT_FILE_PATH, task.finalOutputFilePath);
            }
            // -1 is the TaskInfo constructor's default and means no state was set. 0 is a real
            // state value and is written.
            if (task.state > -1) {
                values.put(TASK_STATE, task.state);
            }
            if (task.downloadedBytes > 0) {
                values.put(DOWNLOADED_BYTES, task.downloadedBytes);
            }
            if (task.fileLength > 0) {
                values.put(FILE_LENGTH, task.fileLength);
            }
            if (!TextUtils.isEmpty(task.extendedData)) {
                values.put(EXTENDED_DATA, task.extendedData);
            }
            if (task.getUrls() != null && !task.getUrls().isEmpty()) {
                values.put(URLS, task.joinUrls());
            }
            if (task.getTaskParams() != null) {
                values.put(TASK_PARAMS, task.serializeTaskParams());
            }
            SQLiteDatabase database = getWritableDatabase();
            return database.update(TABLE_NAME, values, "task_id=?", new String[]{task.taskId});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Sets every row whose state is 1 or 2 back to 0 and returns how many rows changed.
     */
    public long resetActiveTasks() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(TASK_STATE, 0);
            return db.update(TABLE_NAME, values,
                    TASK_STATE + "=? OR " + TASK_STATE + "=?",
                    new String[]{String.valueOf(1), String.valueOf(2)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the number of rows removed, or 0 when the id is absent or an error occurs.
     */
    public long deleteTask(String task_id) {
        try {
            return getWritableDatabase().delete(TABLE_NAME, TASK_ID + "=?", new String[]{task_id});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A null where clause deletes every row; the table itself is kept.
     */
    public long deleteAllTasks() {
        try {
            return getWritableDatabase().delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads columns by index in the order onCreate defines. A column inserted anywhere but at the
     * end would shift every later field.
     */
    private TaskInfo cursorToTask(Cursor cursor) {
        TaskInfo info = new TaskInfo();
        info.taskId = cursor.getString(0);
        info.title = cursor.getString(1);
        info.iconUrl = cursor.getString(2);
        info.mimeType = cursor.getString(3);
        info.parseUrls(cursor.getString(4));
        info.tmpOutputFilePath = cursor.getString(5);
        info.finalOutputFilePath = cursor.getString(6);
        info.state = cursor.getInt(7);
        info.priority = cursor.getInt(8);
        info.downloadedBytes = cursor.getLong(9);
        info.fileLength = cursor.getLong(10);
        info.customFlags = cursor.getLong(11);
        info.extendedData = cursor.getString(12);
        info.createTime = cursor.getLong(13);
        info.parseTaskParams(cursor.getString(14));
        return info;
    }
}
