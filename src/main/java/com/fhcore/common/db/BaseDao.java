package com.fhcore.common.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the DAOs: the database of their helper, or null when it can't be opened.
 */
public abstract class BaseDao<T> {

    private final BaseDbHelper dbHelper;

    protected BaseDao(BaseDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    protected SQLiteDatabase getWritableDb() {
        try {
            return dbHelper.getWritableDatabase();
        } catch (Exception e) {
            return null;
        }
    }

    protected SQLiteDatabase getReadableDb() {
        try {
            return dbHelper.getReadableDatabase();
        } catch (Exception e) {
            return null;
        }
    }
}
