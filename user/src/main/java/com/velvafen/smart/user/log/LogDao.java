/*
 * Keeps recorded events in one SQLite table until they are uploaded. insert adds a row; get reads
 * the newest rows into Log objects carrying their row ids; delete removes exactly those rows by
 * id. A caller reads a batch with get, uploads it, then passes the same list to delete.
 */
package com.velvafen.smart.user.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the logs in a table of the app's SQLite database until they are uploaded.
 */
public class LogDao extends SQLiteOpenHelper {

    private static final String DB_NAME = "event_log.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "log";

    public LogDao(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps row ids growing and never reused, so ordering by _id follows
        // insertion order.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " trigger_time INTEGER, type_id INTEGER, ref_page TEXT, extra TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(Log log) {
        ContentValues values = new ContentValues();
        values.put("event_id", log.getEventId());
        values.put("trigger_time", log.getTriggerTime());
        values.put("type_id", log.getEventTypeId());
        values.put("ref_page", log.getRefPageIdentifier());
        values.put("extra", log.getExtra());
        // insertOrThrow throws on failure instead of returning -1.
        getWritableDatabase().insertOrThrow(TABLE, null, values);
    }

    /**
     * At most limit logs, the newest first.
     */
    public List<Log> get(int limit) {
        List<Log> logs = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT _id, event_id, trigger_time, type_id, ref_page,"
                + " extra FROM " + TABLE + " ORDER BY _id DESC LIMIT ?", new String[]{String.valueOf(limit)})) {
            while (cursor.moveToNext()) {
                Log log = new Log(cursor.getLong(1), cursor.getLong(2), cursor.getLong(3), cursor.getString(4),
                        cursor.getString(5));
                // Setting the row id here is what lets delete match the row later.
                log.id = cursor.getLong(0);
                logs.add(log);
            }
        }
        return logs;
    }

    public void delete(List<Log> logs) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction makes the deletes commit together or not at all; a log with id 0 or an
        // already removed row deletes nothing.
        db.beginTransaction();
        try {
            for (Log log : logs) {
                db.delete(TABLE, "_id = ?", new String[]{String.valueOf(log.id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
