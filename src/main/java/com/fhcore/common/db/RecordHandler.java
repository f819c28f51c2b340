/*
 * Stores the ads given to each slot in the ad_record table and reads their ids back for exclusion.
 * insert adds a row on each call, exists tells whether an id is stored for a slot, getExcludeIds
 * folds duplicates with DISTINCT, and removeExpired deletes rows older than a day. All methods
 * synchronize on the single instance getInstance builds from the first DbHelper passed in.
 */
package com.fhcore.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fhcore.common.model.AdRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads a slot has been given, kept for a day; their ids are sent as exclude ids so the server
 * does not give them again.
 */
public final class RecordHandler extends BaseDao<RecordHandler> {

    static final String TABLE = "ad_record";
    /**
     * No key or unique constraint: the same id and slot can be stored more than once.
     */
    static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE
                    + " (id TEXT, slot_id TEXT, campaign_type INTEGER, read INTEGER, status INTEGER, time INTEGER)";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private static final long EXPIRE_TIME = 24 * 60 * 60 * 1000L;

    private static RecordHandler instance;

    private RecordHandler(DbHelper dbHelper) {
        super(dbHelper);
    }

    public static synchronized RecordHandler getInstance(DbHelper dbHelper) {
        if (instance == null) {
            instance = new RecordHandler(dbHelper);
        }
        return instance;
    }

    public synchronized void insert(AdRecord record, String slotId) {
        SQLiteDatabase db = getWritableDb();
        // When the database cannot be opened the record is dropped without notice.
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("id", record.getId());
        values.put("slot_id", slotId);
        values.put("campaign_type", record.getCampaignType());
        values.put("read", record.isRead() ? 1 : 0);
        values.put("status", record.getStatus());
        values.put("time", record.getTime());
        db.insert(TABLE, null, values);
    }

    public synchronized boolean exists(String id, String slotId) {
        // id and slotId go through String.valueOf, so null arguments are matched as the text
        // "null".
        Cursor cursor = getReadableDb().rawQuery("SELECT id FROM " + TABLE + " WHERE id = ? AND slot_id = ?",
                        new String[] { String.valueOf(id), String.valueOf(slotId) });
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    public synchronized void removeExpired() {
        SQLiteDatabase db = getWritableDb();
        if (db != null) {
            // Rows whose time is before now minus one day are deleted; with now at 90,000,000 the
            // cutoff is 3,600,000.
            db.delete(TABLE, "time < ?", new String[] { String.valueOf(System.currentTimeMillis() - EXPIRE_TIME) });
        }
    }

    /** The numeric ids of the slot's records, or null when there are none. */
    public synchronized long[] getExcludeIds(String slotId) {
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = getReadableDb().rawQuery("SELECT DISTINCT id FROM " + TABLE + " WHERE slot_id = ?",
                        new String[] { String.valueOf(slotId) });
        try {
            while (cursor.moveToNext()) {
                try {
                    // Ids that do not parse as longs are skipped: "abc" is left out, while "123"
                    // becomes 123.
                    ids.add(Long.parseLong(cursor.getString(0)));
                } catch (NumberFormatException e) {
                    // ids the server can't take as numbers are not sent
                }
            }
        } finally {
            cursor.close();
        }
        if (ids.isEmpty()) {
            return null;
        }
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ids.get(i);
        }
        return result;
    }
}
