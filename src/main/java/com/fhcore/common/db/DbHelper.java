/*
 * The one core database, fhcore.db at version 1, holding the tables of RecordHandler and
 * TokenHandler.
 */
package com.fhcore.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The core database: the ad records of each slot and the slots' tokens.
 */
public final class DbHelper extends BaseDbHelper {

    private static DbHelper instance;

    private DbHelper(Context context) {
        super(context);
    }

    public static synchronized DbHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton holds no activity.
            instance = new DbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    protected String getDatabaseName() {
        return "fhcore.db";
    }

    @Override
    protected int getVersion() {
        return 1;
    }

    @Override
    protected void onCreate(SQLiteDatabase db) {
        db.execSQL(RecordHandler.CREATE_SQL);
        db.execSQL(TokenHandler.CREATE_SQL);
    }

    @Override
    protected void onUpgrade(SQLiteDatabase db) {
        // Any version change, up or down, drops both tables and recreates them empty, losing every
        // record and token.
        db.execSQL("DROP TABLE IF EXISTS " + RecordHandler.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TokenHandler.TABLE);
        onCreate(db);
    }

    @Override
    protected void onDowngrade(SQLiteDatabase db) {
        onUpgrade(db);
    }
}
