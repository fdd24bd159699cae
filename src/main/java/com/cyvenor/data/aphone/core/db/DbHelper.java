/*
 * Stores reports that could not be sent in SQLite. Two tables share one event layout, for failed
 * and for offline reports, and a third holds offline heartbeats. Every static method opens its own
 * helper, does one read or write and closes it. All are synchronized on the class, so an insert
 * cannot interleave with a read or a delete. Reads return rows ordered by id, which is insertion
 * order, and clearTable takes the largest id a caller handled, so rows added in the meantime
 * survive.
 */
package com.cyvenor.data.aphone.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvenor.data.aphone.core.bean.EventBean;
import com.cyvenor.data.aphone.core.bean.OffLineHbBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 上报数据库：待重报、离线事件和离线心跳
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "mgtv_data_reporter.db";
    /**
     * onCreate runs only when the file does not exist yet, so a schema change reaches existing
     * installs only through onUpgrade.
     */
    private static final int DB_VERSION = 1;

    /**
     * Private, so helpers are only created inside the static methods below, each for a single
     * operation.
     */
    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The pending and offline tables get the identical column set, which is why queryEvents
        // and EventStore.saveEvent can serve both.
        for (String table : new String[]{DbTables.PENDING_TABLE, DbTables.OFFLINE_TABLE}) {
            // AUTOINCREMENT keeps ids from being reused after deletes, so an id from an earlier
            // read never matches a newer row; clearTable depends on this.
            db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, bid TEXT, eventId TEXT,"
                    + " method TEXT, params TEXT, url TEXT, create_time TEXT, status INTEGER)");
        }
        // Heartbeat rows keep only url, the two ids and params, with no method, create_time or
        // status.
        db.execSQL("CREATE TABLE " + DbTables.OFLHB_TABLE
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, eventId TEXT, bid TEXT, params TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The helper is closed even if the insert throws; SQLiteDatabase.insert returns -1 instead of
     * throwing on a conflict, and that value is not checked.
     */
    public static synchronized void insert(Context context, String table, ContentValues values) {
        DbHelper helper = new DbHelper(context);
        try {
            helper.getWritableDatabase().insert(table, null, values);
        } finally {
            helper.close();
        }
    }

    /**
     * 按入库顺序查询全部事件
     */
    public static List<EventBean> queryAllEvents(Context context, String table) {
        // Null for both filters selects every row, ordered by id.
        return queryEvents(context, table, null, null);
    }

    /**
     * 查询同一bid、eventId的事件，null表示不限
     */
    public static synchronized List<EventBean> queryEvents(Context context, String table, String bid, String eventId) {
        // An empty table yields an empty list, never null.
        List<EventBean> events = new ArrayList<EventBean>();
        DbHelper helper = new DbHelper(context);
        try {
            // The cursor is read to the end before the helper closes, because closing the database
            // invalidates its cursors.
            Cursor cursor = query(helper, table, bid, eventId);
            while (cursor.moveToNext()) {
                EventBean bean = new EventBean();
                // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so a
                // table with the heartbeat layout cannot be read here.
                bean.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                bean.bid = cursor.getString(cursor.getColumnIndexOrThrow("bid"));
                bean.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"));
                bean.method = cursor.getString(cursor.getColumnIndexOrThrow("method"));
                bean.params = cursor.getString(cursor.getColumnIndexOrThrow("params"));
                bean.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                bean.create_time = cursor.getString(cursor.getColumnIndexOrThrow("create_time"));
                // EventStore always writes bean.status, which is 0 unless it was set.
                bean.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                events.add(bean);
            }
            cursor.close();
        } finally {
            helper.close();
        }
        return events;
    }

    /**
     * 查询离线心跳，bid、eventId为null表示不限
     */
    public static synchronized List<OffLineHbBean> queryOfflineHeartbeats(Context context, String table, String bid, String eventId) {
        List<OffLineHbBean> heartbeats = new ArrayList<OffLineHbBean>();
        DbHelper helper = new DbHelper(context);
        try {
            // Same filters and id order as queryEvents, but mapped onto the five heartbeat
            // columns, which the event tables also have.
            Cursor cursor = query(helper, table, bid, eventId);
            while (cursor.moveToNext()) {
                OffLineHbBean bean = new OffLineHbBean();
                bean.id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                bean.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                bean.eventId = cursor.getString(cursor.getColumnIndexOrThrow("eventId"));
                bean.bid = cursor.getString(cursor.getColumnIndexOrThrow("bid"));
                bean.params = cursor.getString(cursor.getColumnIndexOrThrow("params"));
                heartbeats.add(bean);
            }
            cursor.close();
        } finally {
            helper.close();
        }
        return heartbeats;
    }

    /**
     * 删除id不大于maxId的数据（已读出并提交的），之后入库的保留；vacuum为true时同时回收空间
     */
    public static synchronized void clearTable(Context context, String table, int maxId, boolean vacuum) {
        DbHelper helper = new DbHelper(context);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // Example: a read returned ids 3, 4 and 7, and rows 8 and 9 were inserted while those
            // were sent; maxId 7 deletes 3, 4 and 7 and keeps 8 and 9.
            db.delete(table, "id <= ?", new String[]{String.valueOf(maxId)});
            if (vacuum) {
                // VACUUM rebuilds the whole file to give freed pages back to the file system; it
                // can be slow on a large file.
                db.execSQL("VACUUM");
            }
        } finally {
            helper.close();
        }
    }

    /**
     * Builds the WHERE clause from optional filters. The leading 1=1 lets each filter present be
     * appended with AND without tracking whether it is the first.
     */
    private static Cursor query(DbHelper helper, String table, String bid, String eventId) {
        List<String> args = new ArrayList<String>();
        String selection = "1=1";
        // A null argument adds no condition, so any mix of bid and eventId can be filtered.
        if (bid != null) {
            selection += " AND bid = ?";
            args.add(bid);
        }
        if (eventId != null) {
            selection += " AND eventId = ?";
            args.add(eventId);
        }
        // Filter values are passed as bound arguments. Example: bid hb with a null eventId gives
        // the selection 1=1 AND bid = ? with args [hb], sorted by id.
        return helper.getReadableDatabase().query(table, null, selection, args.toArray(new String[0]), null, null, "id");
    }
}
