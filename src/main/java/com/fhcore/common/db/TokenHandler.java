/*
 * Keeps at most one token per slot in slot_token, keyed by slot id. saveToken overwrites the
 * slot's row and removeExpired deletes rows past their expiry. getToken returns the stored token
 * whatever its expiry, so expiry only takes effect once removeExpired has run.
 */
package com.fhcore.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The token each slot's last campaign response gave, sent back with the slot's next request until
 * it expires.
 */
public final class TokenHandler extends BaseDao<TokenHandler> {

    static final String TABLE = "slot_token";
    static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE
                    + " (slot_id TEXT PRIMARY KEY, token TEXT, expire INTEGER)";

    private static TokenHandler instance;

    private TokenHandler(DbHelper dbHelper) {
        super(dbHelper);
    }

    public static synchronized TokenHandler getInstance(DbHelper dbHelper) {
        if (instance == null) {
            instance = new TokenHandler(dbHelper);
        }
        return instance;
    }

    public synchronized void saveToken(String slotId, String token, long expireAt) {
        SQLiteDatabase db = getWritableDb();
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("slot_id", slotId);
        values.put("token", token);
        values.put("expire", expireAt);
        // replace deletes any row with the same slot_id key and inserts the new one.
        db.replace(TABLE, null, values);
    }

    public synchronized void removeExpired() {
        SQLiteDatabase db = getWritableDb();
        if (db != null) {
            // A row whose expire equals now is kept; only strictly earlier ones go.
            db.delete(TABLE, "expire < ?", new String[] { String.valueOf(System.currentTimeMillis()) });
        }
    }

    /** The slot's token, or null when it has none. */
    public synchronized String getToken(String slotId) {
        Cursor cursor = getReadableDb().rawQuery("SELECT token FROM " + TABLE + " WHERE slot_id = ?",
                        new String[] { String.valueOf(slotId) });
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
