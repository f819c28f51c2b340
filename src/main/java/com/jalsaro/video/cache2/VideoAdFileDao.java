/*
 * Tracks cached video ad files in the videoadfile table, one row per package name, each with a
 * file path and a cache time. insertOrUpdate keeps that one row by calling exists before choosing
 * between update and insert. updateCacheTime moves an existing row's time to now, and queryAll
 * returns rows with the oldest cache time first. One shared instance comes from getInstance;
 * insertOrUpdate and exists are synchronized on it, while the query, update-time and delete
 * methods are not.
 */
package com.jalsaro.video.cache2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fhcore.common.db.BaseDao;
import com.fhcore.common.db.BaseDbHelper;
import com.jalsaro.video.cache.model.CachedAdFile;

import java.util.ArrayList;
import java.util.List;

public final class VideoAdFileDao extends BaseDao<VideoAdFileDao>
{

	private static final String TAG = VideoAdFileDao.class.getName();

	/**
	 * Created once; later getInstance calls return it and ignore their dbHelper argument.
	 */
	private static VideoAdFileDao instance;

	private VideoAdFileDao(BaseDbHelper dbHelper)
	{
		super(dbHelper);
	}

	public static synchronized VideoAdFileDao getInstance(BaseDbHelper dbHelper)
	{

		if (instance == null)
		{
			instance = new VideoAdFileDao(dbHelper);
		}
		return instance;
	}

	/**
	 * Returns the updated row count when the package is already stored, otherwise the new row id.
	 * It returns -1 when the database is missing or anything throws, including when cachedAdFile
	 * is null.
	 */
	public final synchronized long insertOrUpdate(CachedAdFile cachedAdFile)
	{

		try
		{
			SQLiteDatabase db = this.getWritableDb();
			if (db == null)
			{
				return -1;
			}
			ContentValues values = new ContentValues();
			values.put(FileColumns.PACKAGE_NAME, cachedAdFile.getPackageName());
			values.put(FileColumns.FILE_PATH, cachedAdFile.getFilePath());
			values.put(FileColumns.CACHE_TIME, cachedAdFile.getCacheTime());

			// Package name is the only key, so saving a second file for the same package replaces
			// the first row's path and time.
			if (this.exists(cachedAdFile.getPackageName()))
			{
				String whereClause = FileColumns.PACKAGE_NAME + " = ?";
				return db.update(FileColumns.TABLE, values, whereClause,
						new String[] { String.valueOf(cachedAdFile.getPackageName()) });
			}
			else
			{
				return db.insert(FileColumns.TABLE, null, values);
			}
		}

		catch (Exception e)
		{
			return -1;
		}
	}

	private synchronized boolean exists(String packageName)
	{

		String sql = "SELECT " + FileColumns.PACKAGE_NAME + " FROM " + FileColumns.TABLE + " WHERE " + FileColumns.PACKAGE_NAME
				+ "=?";
		Cursor cursor = null;
		if ((cursor = this.getReadableDb().rawQuery(sql, new String[] { String.valueOf(packageName) })) != null
				&& cursor.getCount() > 0)
		{
			cursor.close();
			return true;
		}

		if (cursor != null)
			cursor.close();
		return false;
	}

	/**
	 * Sorted by cache_time ascending, so the oldest entry comes first. Returns null, not an empty
	 * list, when the table is empty or reading fails.
	 */
	public final List<CachedAdFile> queryAll()
	{
		String sql = "SELECT * FROM " + FileColumns.TABLE + " ORDER BY " + FileColumns.CACHE_TIME;
		Cursor cursor = null;
		try
		{
			if ((cursor = getReadableDb().rawQuery(sql, null)) != null && cursor.getCount() > 0)
			{
				List<CachedAdFile> cachedFileList = new ArrayList<CachedAdFile>();
				while (cursor.moveToNext())
				{
					CachedAdFile cachedAdFile = new CachedAdFile();
					cachedAdFile.setPackageName(cursor.getString(cursor.getColumnIndex(FileColumns.PACKAGE_NAME)));
					cachedAdFile.setFilePath(cursor.getString(cursor.getColumnIndex(FileColumns.FILE_PATH)));
					cachedAdFile.setCacheTime(cursor.getLong(cursor.getColumnIndex(FileColumns.CACHE_TIME)));
					cachedFileList.add(cachedAdFile);
				}
				cursor.close();
				return cachedFileList;
			}
		}
		catch (Exception e)
		{
		}
		catch (OutOfMemoryError e)
		{
			System.gc();
		}
		catch (Throwable e)
		{
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Reads only the first matching row. Returns null when the package has no row or the read
	 * fails.
	 */
	public final CachedAdFile queryByPackageName(String packageName)
	{
		String sql = "SELECT * FROM " + FileColumns.TABLE + " WHERE " + FileColumns.PACKAGE_NAME + "=?";
		Cursor cursor = null;
		try
		{
			if ((cursor = getReadableDb().rawQuery(sql, new String[] { String.valueOf(packageName) })) != null
					&& cursor.getCount() > 0 && cursor.moveToNext())
			{
				CachedAdFile cachedAdFile = new CachedAdFile();
				cachedAdFile.setPackageName(cursor.getString(cursor.getColumnIndex(FileColumns.PACKAGE_NAME)));
				cachedAdFile.setFilePath(cursor.getString(cursor.getColumnIndex(FileColumns.FILE_PATH)));
				cachedAdFile.setCacheTime(cursor.getLong(cursor.getColumnIndex(FileColumns.CACHE_TIME)));
				cursor.close();
				return cachedAdFile;
			}
		}
		catch (Exception e)
		{
		}
		catch (OutOfMemoryError e)
		{
			System.gc();
		}
		catch (Throwable e)
		{
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Sets cache_time to the current time in milliseconds and returns the number of rows changed.
	 * A package with no row gives 0, and nothing is inserted. An empty or null name returns 0
	 * before the database is touched.
	 */
	public final int updateCacheTime(String packageName)
	{

		try
		{
			if (TextUtils.isEmpty(packageName))
			{
				return 0;
			}

			SQLiteDatabase db = this.getWritableDb();
			if (db == null)
			{
				return -1;
			}
			ContentValues values = new ContentValues();
			values.put(FileColumns.CACHE_TIME, System.currentTimeMillis());

			String whereClause = FileColumns.PACKAGE_NAME + " = ?";
			return db.update(FileColumns.TABLE, values, whereClause, new String[] { packageName });

		}

		catch (Exception e)
		{
			return -1;
		}

	}

	/**
	 * Builds an in(?,?,...) clause with one bound argument per package. If getWritableDb returns
	 * null, delete throws into the empty catch and nothing is removed.
	 */
	public final void deleteByPackageNames(String... packages)
	{
		try
		{
			String placeholders = "";
			String[] args = new String[packages.length];
			for (int i = 0; i < packages.length; i++)
			{
				args[i] = String.valueOf(packages[i]);
				if (i == packages.length - 1)
				{
					placeholders += "?";
				}
				else
				{
					placeholders += "?,";
				}
			}

			SQLiteDatabase db = this.getWritableDb();

			String whereClause = FileColumns.PACKAGE_NAME + " in(" + placeholders + ")";

			db.delete(FileColumns.TABLE, whereClause, args);
		}
		catch (Exception e)
		{
		}
	}

	public static final class FileColumns
	{
		public static final String TABLE = "videoadfile";
		public static final String PACKAGE_NAME = "package_name";
		public static final String FILE_PATH = "file_path";
		public static final String CACHE_TIME = "cache_time";
		/**
		 * Has no key or constraint, so the one-row-per-package rule rests on insertOrUpdate.
		 */
		public static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" + PACKAGE_NAME + " TEXT,"
				+ FILE_PATH + " TEXT," + CACHE_TIME + " INTEGER" + " )";
	}

}
