/*
 * Stores cached video ads in the videoad SQLite table and reads them back as AdInfo objects.
 * insertOrUpdate keeps one row per combination of ad id, placement id and ads_id. It copies each
 * AdInfo field into a ContentValues, asks exists whether that key is already stored, then updates
 * the row or inserts a new one. queryByPlacement maps rows back field by field. One instance is
 * shared through getInstance, and every method that touches the database is synchronized on it, so
 * a write and the existence check it depends on don't interleave within this object. The delete,
 * insert and query methods catch their own failures and turn them into a return value or a silent
 * no-op.
 */
package com.jalsaro.video.cache2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fhcore.common.db.BaseDao;
import com.fhcore.common.db.BaseDbHelper;
import com.fhcore.common.entity.AdInfo;

import java.util.ArrayList;
import java.util.List;

public class VideoAdDao extends BaseDao<VideoAdDao>
{

	private static final String	TAG		= VideoAdDao.class.getName();
	/**
	 * Created on the first getInstance call; later calls return this same object.
	 */
	private static VideoAdDao	instance;

	private VideoAdDao(BaseDbHelper dbHelper)
	{
		super(dbHelper);
	}

	/**
	 * Static synchronized, so it locks the class rather than the instance. The first caller's
	 * dbHelper is the one every later caller shares, whatever helper they pass.
	 */
	public static synchronized VideoAdDao getInstance(BaseDbHelper dbHelper)
	{

		if (instance == null)
		{
			instance = new VideoAdDao(dbHelper);
		}
		return instance;
	}

	/**
	 * A null where clause makes SQLiteDatabase.delete match every row, so this empties the table.
	 * Any exception is swallowed, so callers get no sign of failure.
	 */
	private synchronized void clearAll()
	{
		try
		{

			SQLiteDatabase db = this.getWritableDb();
			// A null database makes this and the other delete methods return without writing
			// anything.
			if (db == null)
			{

				return;
			}

			db.delete(AdColumns.TABLE, null, null);
		}
		catch (Exception e)
		{
		}
	}

	public final synchronized void deleteByPlacementAndAdsId(String placementId, int adsId)
	{
		try
		{
			// Only placementId is bound; the int adsId is written into the SQL text. For example,
			// placement p1 with adsId 2 gives placementid = ? AND ads_id = 2, with p1 as the
			// single argument.
			String whereClause = AdColumns.PLACEMENT_ID + " = ? AND " + AdColumns.ADS_ID + " = " + adsId;
			SQLiteDatabase db = this.getWritableDb();
			if (db == null)
			{

				return;
			}

			// String.valueOf turns a null placementId into the text null, so it matches rows whose
			// placement is that literal string, not rows holding SQL NULL.
			db.delete(AdColumns.TABLE, whereClause, new String[] { String.valueOf(placementId) });
		}
		catch (Exception e)
		{
		}
	}

	public final synchronized void deleteByIdAndPlacement(String id, String placementId)
	{
		try
		{
			// Matches on id and placement only, so it removes the row for every ads_id that shares
			// them, for example both ads_id 1 and ads_id 2 for the same ad.
			String whereClause = AdColumns.ID + " = ? AND " + AdColumns.PLACEMENT_ID + " = ?";
			SQLiteDatabase db = this.getWritableDb();
			if (db == null)
			{

				return;
			}

			db.delete(AdColumns.TABLE, whereClause, new String[] { String.valueOf(id), String.valueOf(placementId) });
		}
		catch (Exception e)
		{
		}
	}

	public final synchronized void deleteByPackageNames(String... packageNames)
	{
		try
		{
			// Builds one ? per name, joined by commas. Three names give ?,?,? and args holds the
			// three values in the same order.
			String placeholders = "";
			String[] args = new String[packageNames.length];
			for (int i = 0; i < packageNames.length; i++)
			{
				args[i] = String.valueOf(packageNames[i]);
				if (i == packageNames.length - 1)
				{
					placeholders += "?";
				}
				else
				{
					placeholders += "?,";
				}
			}
			String whereClause = AdColumns.PACKAGE_NAME + " in (" + placeholders + ")";

			SQLiteDatabase db = this.getWritableDb();
			if (db == null)
			{

				return;
			}

			db.delete(AdColumns.TABLE, whereClause, args);
		}
		catch (Exception e)
		{
		}
	}

	public final synchronized long insertOrUpdate(AdInfo adInfo, String placementId)
	{
		// A null ad returns 0, the same value an update that changed no rows would return.
		if (adInfo == null)
			return 0;

		try
		{
			SQLiteDatabase db = this.getWritableDb();
			if (db == null)
			{
				return -1;
			}
			// Every AdInfo field is copied; the placement comes from the argument instead. hasPlay
			// is stored explicitly as 1 or 0 so that queryByPlacement can test it with == 1.
			ContentValues values = new ContentValues();
			values.put(AdColumns.ID, adInfo.getId());
			values.put(AdColumns.PLACEMENT_ID, placementId);
			values.put(AdColumns.PACKAGE_NAME, adInfo.getPackageName());
			values.put(AdColumns.TITLE, adInfo.getTitle());
			values.put(AdColumns.BODY, adInfo.getBody());
			values.put(AdColumns.APP_SIZE, adInfo.getAppSize());
			values.put(AdColumns.IMAGE_SIZE, adInfo.getImageSize());
			values.put(AdColumns.ICON_URL, adInfo.getIconUrl());
			values.put(AdColumns.IMAGE_URL, adInfo.getImageUrl());
			values.put(AdColumns.IMPRESSION_URL, adInfo.getImpressionUrl());
			values.put(AdColumns.N_URL, adInfo.getNUrl());
			values.put(AdColumns.CLICK_URL, adInfo.getClickUrl());
			values.put(AdColumns.ONLY_IM, adInfo.getOnlyIm());
			values.put(AdColumns.TS, adInfo.getTimestamp());
			values.put(AdColumns.CLTYPE, adInfo.getClType());
			values.put(AdColumns.LKTYPE, adInfo.getLkType());
			values.put(AdColumns.STAR, adInfo.getRating());
			values.put(AdColumns.UCT, adInfo.getUct());
			values.put(AdColumns.PCT, adInfo.getPct());
			values.put(AdColumns.IFPC, adInfo.isIfpc());
			values.put(AdColumns.ADS_ID, adInfo.getAdsId());
			values.put(AdColumns.CTA, adInfo.getCta());
			values.put(AdColumns.ICA, adInfo.getIca());
			values.put(AdColumns.OFFER_TYPE, adInfo.getOfferType());
			values.put(AdColumns.VIDEO_URL, adInfo.getVideoUrl());
			values.put(AdColumns.HAS_PLAY, adInfo.isHasPlay() ? 1 : 0);
			values.put(AdColumns.IMPRESSION_ADV, adInfo.getImpressionAdv());
			values.put(AdColumns.VIDEO_LENGTH, adInfo.getVideoLength());
			values.put(AdColumns.VIDEO_SIZE, adInfo.getVideoSize());
			values.put(AdColumns.VIDEO_RESOLUTION, adInfo.getVideoResolution());
			values.put(AdColumns.VIDEO_TRACKING, adInfo.getVideoTracking());

			values.put(AdColumns.IMUA, adInfo.getImua());
			values.put(AdColumns.CLUA, adInfo.getClua());
			values.put(AdColumns.DL_ST_TRACK, adInfo.getDlStartTrack());
			values.put(AdColumns.DL_ED_TRACK, adInfo.getDlEndTrack());
			values.put(AdColumns.IL_TRACK, adInfo.getIlTrack());

			// The key is id, placement and ads_id together. The table has no unique constraint, so
			// this check is what stops a second save of the same ad from adding a duplicate row.
			// It reads through the readable database before the write, while this instance's lock
			// is held.
			if (this.exists(adInfo.getId(), placementId, adInfo.getAdsId()))
			{
				String whereClause = AdColumns.ID + " = ? AND " + AdColumns.PLACEMENT_ID + " = ? AND " + AdColumns.ADS_ID + " = ?";
				// Returns the number of rows updated, normally 1. The insert branch instead
				// returns the new row id, or -1 if the insert fails. A positive result therefore
				// means success in both branches, but the number means different things.
				return db.update(AdColumns.TABLE, values, whereClause,
						new String[] { String.valueOf(adInfo.getId()), String.valueOf(placementId),
								String.valueOf(adInfo.getAdsId()) });
			}
			else
			{
				return db.insert(AdColumns.TABLE, null, values);
			}
		}

		catch (Exception e)
		{
			// Any exception, including one thrown inside exists, is reported as -1.
			return -1;
		}
	}

	/**
	 * Saves each ad under the same placement one at a time, with no transaction, so a failure
	 * partway leaves the earlier ads stored. A null or empty list does nothing.
	 */
	private synchronized void insertAll(List<AdInfo> adList, String placementId)
	{
		if (adList == null || adList.size() == 0)
		{
			return;
		}

		for (AdInfo adInfo : adList)
		{
			this.insertOrUpdate(adInfo, placementId);
		}

	}

	/**
	 * Unlike exists, this ignores ads_id, so it is true when the ad is stored under this placement
	 * with any ads_id. It catches nothing, so a database error reaches the caller.
	 */
	private synchronized boolean existsById(String id, String placementId)
	{

		String sql = "SELECT " + AdColumns.ID + " FROM " + AdColumns.TABLE + " WHERE " + AdColumns.ID + "=? AND "
				+ AdColumns.PLACEMENT_ID + " = ?";
		Cursor cursor = null;
		if ((cursor = this.getReadableDb().rawQuery(sql, new String[] { String.valueOf(id), String.valueOf(placementId) })) != null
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
	 * Uses the same three-part key that insertOrUpdate updates on. adsId goes into the SQL text as
	 * a number, while id and placement are bound.
	 */
	private synchronized boolean exists(String id, String placementId, int adsId)
	{

		String sql = "SELECT " + AdColumns.ID + " FROM " + AdColumns.TABLE + " WHERE " + AdColumns.ID + "=? AND "
				+ AdColumns.PLACEMENT_ID + " = ? AND " + AdColumns.ADS_ID + " = " + adsId;
		Cursor cursor = null;
		// The answer rests only on getCount() > 0, and the cursor is closed on both paths.
		if ((cursor = this.getReadableDb().rawQuery(sql, new String[] { String.valueOf(id), String.valueOf(placementId) })) != null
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
	 * Returns null rather than an empty list when nothing matches or anything fails, so callers
	 * must check for null. A non-null result always holds at least one ad.
	 */
	public final synchronized List<AdInfo> queryByPlacement(String placementId)
	{

		// only ads with ads_id 1 are returned, newest first
		String whereClause = " WHERE " + AdColumns.PLACEMENT_ID + " = ? AND " + AdColumns.ADS_ID + " = 1";
		String sql = "SELECT * FROM " + AdColumns.TABLE + whereClause + " ORDER BY " + AdColumns.TS + " DESC";
		Cursor cursor = null;
		try
		{
			if ((cursor = this.getReadableDb().rawQuery(sql, new String[] { String.valueOf(placementId) })) != null
					&& cursor.getCount() > 0)
			{
				List<AdInfo> adlist = new ArrayList<AdInfo>();
				while (cursor.moveToNext())
				{
					AdInfo adInfo = new AdInfo();
					// Each column index is looked up by name for every row. The placement column
					// is not copied back into the AdInfo.
					adInfo.setId(cursor.getString(cursor.getColumnIndex(AdColumns.ID)));
					adInfo.setPackageName(cursor.getString(cursor.getColumnIndex(AdColumns.PACKAGE_NAME)));
					adInfo.setTitle(cursor.getString(cursor.getColumnIndex(AdColumns.TITLE)));
					adInfo.setBody(cursor.getString(cursor.getColumnIndex(AdColumns.BODY)));
					adInfo.setAppSize(cursor.getString(cursor.getColumnIndex(AdColumns.APP_SIZE)));
					adInfo.setImageSize(cursor.getString(cursor.getColumnIndex(AdColumns.IMAGE_SIZE)));
					adInfo.setIconUrl(cursor.getString(cursor.getColumnIndex(AdColumns.ICON_URL)));
					adInfo.setImageUrl(cursor.getString(cursor.getColumnIndex(AdColumns.IMAGE_URL)));

					adInfo.setImpressionUrl(cursor.getString(cursor.getColumnIndex(AdColumns.IMPRESSION_URL)));
					adInfo.setNUrl(cursor.getString(cursor.getColumnIndex(AdColumns.N_URL)));
					adInfo.setClickUrl(cursor.getString(cursor.getColumnIndex(AdColumns.CLICK_URL)));

					adInfo.setOnlyIm(cursor.getString(cursor.getColumnIndex(AdColumns.ONLY_IM)));
					// Stored booleans read back as true only when the integer is exactly 1.
					adInfo.setIfpc(cursor.getInt(cursor.getColumnIndex(AdColumns.IFPC)) == 1);
					adInfo.setLkType(cursor.getInt(cursor.getColumnIndex(AdColumns.LKTYPE)));

					adInfo.setClType(cursor.getString(cursor.getColumnIndex(AdColumns.CLTYPE)));
					// STAR is a TEXT column, so the rating is parsed from its string form. A null
					// or non-numeric value throws, and the catch below then makes the whole call
					// return null.
					adInfo.setRating(Double.parseDouble(cursor.getString(cursor.getColumnIndex(AdColumns.STAR))));
					adInfo.setUct(cursor.getInt(cursor.getColumnIndex(AdColumns.UCT)));
					adInfo.setPct(cursor.getInt(cursor.getColumnIndex(AdColumns.PCT)));

					adInfo.setTimestamp(cursor.getLong(cursor.getColumnIndex(AdColumns.TS)));
					adInfo.setAdsId(cursor.getInt(cursor.getColumnIndex(AdColumns.ADS_ID)));
					adInfo.setCta(cursor.getString(cursor.getColumnIndex(AdColumns.CTA)));
					adInfo.setIca(cursor.getInt(cursor.getColumnIndex(AdColumns.ICA)));
					adInfo.setOfferType(cursor.getInt(cursor.getColumnIndex(AdColumns.OFFER_TYPE)));
					adInfo.setVideoUrl(cursor.getString(cursor.getColumnIndex(AdColumns.VIDEO_URL)));
					adInfo.setHasPlay(cursor.getInt(cursor.getColumnIndex(AdColumns.HAS_PLAY)) == 1);

					adInfo.setImpressionAdv(cursor.getString(cursor.getColumnIndex(AdColumns.IMPRESSION_ADV)));
					adInfo.setVideoLength(cursor.getLong(cursor.getColumnIndex(AdColumns.VIDEO_LENGTH)));
					adInfo.setVideoSize(cursor.getLong(cursor.getColumnIndex(AdColumns.VIDEO_SIZE)));
					adInfo.setVideoResolution(cursor.getString(cursor.getColumnIndex(AdColumns.VIDEO_RESOLUTION)));
					adInfo.setVideoTracking(cursor.getString(cursor.getColumnIndex(AdColumns.VIDEO_TRACKING)));

					adInfo.setImua(cursor.getInt(cursor.getColumnIndex(AdColumns.IMUA)));
					adInfo.setClua(cursor.getInt(cursor.getColumnIndex(AdColumns.CLUA)));
					adInfo.setDlStartTrack(cursor.getString(cursor.getColumnIndex(AdColumns.DL_ST_TRACK)));
					adInfo.setDlEndTrack(cursor.getString(cursor.getColumnIndex(AdColumns.DL_ED_TRACK)));
					adInfo.setIlTrack(cursor.getString(cursor.getColumnIndex(AdColumns.IL_TRACK)));
					

					adlist.add(adInfo);
				}
				cursor.close();
				return adlist;
			}
		}
		catch (Exception e)
		{
		}
		catch (OutOfMemoryError e)
		{
			// On OutOfMemoryError a garbage collection is requested, and the method falls through
			// to return null.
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
	 * Names the videoad table and its columns. The SQL in this class and CREATE_SQL both use these
	 * constants. Changing one string renames that column everywhere here, but existing databases
	 * keep the old name until VideoDbHelper recreates the table.
	 */
	public final static class AdColumns
	{
		public static final String TABLE = "videoad";

		public static final String ID = "id";
		public static final String PLACEMENT_ID = "placementid";
		public static final String PACKAGE_NAME = "package_name";
		public static final String TITLE = "title";
		public static final String BODY = "body";
		public static final String APP_SIZE = "app_size";
		public static final String IMAGE_SIZE = "image_size";
		/**
		 * Stored column names need not match the constant names; here ICON_URL maps to icon_a.
		 * Always refer to columns through the constants.
		 */
		public static final String ICON_URL = "icon_a";
		public static final String IMAGE_URL = "image_a";
		public static final String IMPRESSION_URL = "impression_url";
		public static final String N_URL = "n_url";
		public static final String CLICK_URL = "click_url";
		public static final String ONLY_IM = "only_im";
		public static final String IFPC = "ifpc";
		public static final String LKTYPE = "lktype";
		public static final String CLTYPE = "cltype";
		public static final String STAR = "star";
		public static final String UCT = "uct";
		public static final String PCT = "pct";
		public static final String TS = "ts";
		public static final String ADS_ID = "ads_id";
		public static final String CTA = "cta";
		public static final String ICA = "ica";
		public static final String IMUA = "imua";
		public static final String CLUA = "clua";
		public static final String VIDEO_URL = "videourl";
		public static final String HAS_PLAY = "hasplay";
		public static final String IMPRESSION_ADV = "impressionAdv";
		public static final String VIDEO_LENGTH = "videoLength";
		public static final String VIDEO_SIZE = "videoSize";
		public static final String VIDEO_RESOLUTION = "videoReslution";
		public static final String VIDEO_TRACKING = "videoTracking";
		public static final String DL_ST_TRACK = "dl_st_track";
		public static final String DL_ED_TRACK = "dl_ed_track";
		public static final String IL_TRACK = "il_track";
		public static final String OFFER_TYPE = "offer_type";
		/**
		 * Every column is nullable, and there is no primary key or unique constraint, so
		 * duplicates are avoided only by the exists check in insertOrUpdate. IF NOT EXISTS makes
		 * this a no-op when the table is already present, so column changes made here don't reach
		 * existing databases by themselves.
		 */
		public static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS "
				+ TABLE
				+ " (" + ID + " TEXT," + PLACEMENT_ID + " TEXT," + PACKAGE_NAME + " TEXT," + TITLE + " TEXT," + BODY + " TEXT,"
				+ APP_SIZE + " TEXT," + IMAGE_SIZE + " TEXT," + ICON_URL + " TEXT," + IMAGE_URL + " TEXT,"
				+ IMPRESSION_URL + " TEXT," + N_URL + " TEXT," + CLICK_URL + " TEXT," + ONLY_IM + " TEXT,"
				+ IFPC + " INTEGER," + LKTYPE + " INTEGER," + CLTYPE + " TEXT," + UCT + " INTEGER,"
				+ PCT + " INTEGER," + STAR + " TEXT," + ADS_ID + " INTEGER," + ICA + " INTEGER," + CTA + " TEXT," + TS + " INTEGER,"
				+ OFFER_TYPE + " INTEGER," + IMPRESSION_ADV + " TEXT,"
				+ VIDEO_LENGTH + " INTEGER,"
				+ VIDEO_SIZE + " INTEGER,"
				+ VIDEO_RESOLUTION + " TEXT,"
				+ VIDEO_TRACKING + " TEXT,"
				+ VIDEO_URL + " TEXT,"
				+ HAS_PLAY + " INTEGER,"
				+ IMUA + " INTEGER,"
				+ CLUA + " INTEGER,"
				+ DL_ST_TRACK + " TEXT,"
				+ DL_ED_TRACK + " TEXT,"
				+ IL_TRACK + " TEXT"
				+ " )";

	}

}
