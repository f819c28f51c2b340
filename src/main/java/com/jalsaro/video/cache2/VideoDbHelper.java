/*
 * Opens video.db, which holds the videoad and videoadfile tables, and creates both tables in
 * onCreate. onUpgrade and onDowngrade both drop and recreate the two tables, which discards every
 * cached row.
 */
package com.jalsaro.video.cache2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fhcore.common.db.BaseDbHelper;

public class VideoDbHelper extends BaseDbHelper
{

	private static VideoDbHelper	instance;
	private static final int		DB_VERSION	= 1;

	private VideoDbHelper(Context context)
	{
		super(context);
	}

	public static VideoDbHelper getInstance(Context context)
	{
		if (instance == null)
		{
			synchronized (VideoDbHelper.class)
			{
				// Keeps the application context rather than the caller's context, so the shared
				// instance doesn't hold on to a shorter-lived one.
				if (instance == null)
					instance = new VideoDbHelper(context.getApplicationContext());
			}
		}
		return instance;
	}

	@Override
	protected final String getDatabaseName()
	{
		return "video.db";
	}

	@Override
	protected final int getVersion()
	{
		return DB_VERSION;
	}

	@Override
	protected final void onCreate(SQLiteDatabase db)
	{
		createTables(db);

	}

	@Override
	protected final void onUpgrade(SQLiteDatabase db)
	{
		dropTables(db);
		createTables(db);
	}

	private static void createTables(SQLiteDatabase db)
	{
		// Both statements share one try, so if the first fails the second is skipped and the error
		// is only printed.
		try
		{
			db.execSQL(VideoAdDao.AdColumns.CREATE_SQL);
			db.execSQL(VideoAdFileDao.FileColumns.CREATE_SQL);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void dropTables(SQLiteDatabase db)
	{
		try
		{
			db.execSQL("DROP TABLE IF EXISTS '" + VideoAdDao.AdColumns.TABLE + "'");
			db.execSQL("DROP TABLE IF EXISTS '" + VideoAdFileDao.FileColumns.TABLE + "'");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected final void onDowngrade(SQLiteDatabase db)
	{

		dropTables(db);
		createTables(db);

	}

	private static void recreateTables(SQLiteDatabase db)
	{
		dropTables(db);
		createTables(db);
	}

}
