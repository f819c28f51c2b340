/*
 * Wraps an SQLiteOpenHelper whose create, upgrade and downgrade hooks forward to abstract methods,
 * so a subclass gives the name, version and schema steps. The database opens on the first
 * getWritableDatabase or getReadableDatabase call.
 */
package com.fhcore.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One SQLite database; a subclass names it, gives its version and creates or migrates its tables.
 */
public abstract class BaseDbHelper {

    private final SQLiteOpenHelper helper;

    protected BaseDbHelper(Context context) {
        // getDatabaseName and getVersion are called from this base constructor, before the
        // subclass's own fields are set, so they must return constants.
        helper = new SQLiteOpenHelper(context, getDatabaseName(), null, getVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                BaseDbHelper.this.onCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // The old and new version numbers are not passed on, so a subclass's migration
                // cannot tell which versions it moves between.
                BaseDbHelper.this.onUpgrade(db);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                BaseDbHelper.this.onDowngrade(db);
            }
        };
    }

    protected abstract String getDatabaseName();

    protected abstract int getVersion();

    protected abstract void onCreate(SQLiteDatabase db);

    protected abstract void onUpgrade(SQLiteDatabase db);

    protected abstract void onDowngrade(SQLiteDatabase db);

    public SQLiteDatabase getWritableDatabase() {
        return helper.getWritableDatabase();
    }

    public SQLiteDatabase getReadableDatabase() {
        return helper.getReadableDatabase();
    }
}
