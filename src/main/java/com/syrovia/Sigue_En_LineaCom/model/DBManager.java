/*
 * Owns one shared SQLite helper for the database named Cache. It creates tables through Tables
 * and, on any version change, calls Tables.dropTables and then rebuilds. Its query methods return
 * Cursors over cached pages, feeds and media, and static helpers read nullable typed values from
 * those Cursors by Table.Column or by column name. Callers must close the Cursors they get, except
 * those used inside getSplashImageUrl and getAppVersion, which close their own.
 */
package com.syrovia.Sigue_En_LineaCom.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrovia.Sigue_En_LineaCom.util.db.SQLiteTransaction;
import com.syrovia.Sigue_En_LineaCom.util.db.Table;

public final class DBManager extends SQLiteOpenHelper {
	
		public static final String DATABASE_NAME = "Cache";

	    /**
	     * SQLiteOpenHelper calls onUpgrade when this number is raised, which drops every cached
	     * table and rebuilds it.
	     */
	    private static final int DATABASE_VERSION = 6;
	    /**
	     * Volatile so the double-checked locking in createInstance publishes a fully constructed
	     * instance to other threads.
	     */
	    private static volatile DBManager INSTANCE = null;
	    
	    /**
	     * Appended to a FROM table name, this cross joins a one-row subquery, so the row count is
	     * unchanged and every row gains a constant _id column of 1, which Android cursor adapters
	     * expect.
	     */
	    private static final String LEFT_JOIN_ID = " LEFT JOIN (SELECT 1 AS _id) ON 1=1";
	    
	    private DBManager(Context c) {
	        super(c, DATABASE_NAME, null, DATABASE_VERSION);
	    }

        /**
         * The Table.Column overloads only forward col.fieldName to the String versions below.
         */
        public static final Integer getIntWithNull(Cursor cur, Table.Column col) {
            return getIntWithNull(cur, col.fieldName);
        }

	    public static final Long getLongWithNull(Cursor cur, Table.Column col) {
	    	return getLongWithNull(cur, col.fieldName);
	    }
	    
	    public static final String getStringWithNull(Cursor cur, Table.Column col) {
	    	return getStringWithNull(cur, col.fieldName);
	    }
	    
	    public static final boolean isNull(Cursor cur, Table.Column col) {
	    	return isNull(cur, col.fieldName);
	    }

        public static final boolean isNull(Cursor cur, String col) {
            return cur.isNull(cur.getColumnIndex(col));
        }

	    /**
	     * Boxing lets callers tell a stored NULL, returned as null, from a stored 0.
	     */
	    public static final Integer getIntWithNull(Cursor cur, String colName) {
	        final int colIndex = cur.getColumnIndex(colName);
	        return cur.isNull(colIndex) ? null : cur.getInt(colIndex); 
	    }
	    
	    public static final Long getLongWithNull(Cursor cur, String colName) {
	        final int colIndex = cur.getColumnIndex(colName);
	        return cur.isNull(colIndex) ? null : cur.getLong(colIndex); 
	    }
	    
	    public static final String getStringWithNull(Cursor cur, String colName) {
	        final int colIndex = cur.getColumnIndex(colName);
	        // This is the only getter that checks for a missing column: getColumnIndex gives -1,
	        // and this returns null instead of reading index -1.
	        return colIndex < 0 || cur.isNull(colIndex) ? null : cur.getString(colIndex);
	    }
	    
	    /**
	     * Each call wraps the writable database in a new SQLiteTransaction.
	     */
	    public final SQLiteTransaction newSQLiteTransaction() {
	        return new SQLiteTransaction(getWritableDatabase());
	    }

        public static DBManager getInstance(Context c) {
            createInstance(c);
            return INSTANCE;
        }

	    /**
	     * The first check skips the lock once the instance exists. The second check stops two
	     * threads that both saw null from each building one. Only the first caller's Context is
	     * used.
	     */
	    private static void createInstance(Context c) {
	    	if (INSTANCE == null) {
	    		synchronized (DBManager.class) {
	    			if (INSTANCE == null) {
	    				INSTANCE = new DBManager(c);
	    			}
	    		}
	    	}
	    }
	    
		@Override
		public void onCreate(SQLiteDatabase db) {
			Tables.createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The old and new version numbers are ignored, so every upgrade discards all cached
			// data.
			Tables.dropTables(db);
			onCreate(db);
		}
		
		
		public Cursor getApplicationConfig() {
			return getReadableDatabase().query("APPCONFIG", null, null, null, null, null, null);
		}
		
		public Cursor getTabs(){
			return getReadableDatabase().query("PAGE", null, null, null, null, null, null);
		}
		
		
		/**
		 * A null pageId omits the WHERE clause and returns all rows, and a null limit omits LIMIT;
		 * a limit of 5 becomes the string "5".
		 */
		public Cursor getDataFromPage(String tablename, String pageId, Integer limit) {
			return getReadableDatabase().query(
					tablename,
					null,
					pageId != null ? "page = ?" : null,
					pageId != null ? new String[] { pageId } : null,
					null,
					null,
					null,
					limit != null ? String.valueOf(limit) : null);
		}
		
		/**
		 * There is no ORDER BY, so rows come back in whatever order SQLite yields.
		 */
		public Cursor getRssDataFromUrl(String url, Integer limit) {
			return getReadableDatabase().query(
					"RSS_DATA",
					null,
					Tables.RssData.RSS_URL + " = ?",
					new String[] { url },
					null,
					null,
					null,
					limit != null ? String.valueOf(limit) : null);
		}
		
		/**
		 * The LEFT_JOIN_ID suffix gives this cursor an _id column.
		 */
		public Cursor getFacebookDataFromId(String id, Integer limit) {
			return getReadableDatabase().query(
					"FACEBOOK_DATA" + LEFT_JOIN_ID,
					null,
					Tables.FacebookData.PROFILE_ID + " = ?",
					new String[] { id },
					null,
					null,
					null,
					limit != null ? String.valueOf(limit) : null);
		}
		
		/**
		 * Synchronized on the instance, unlike most queries here; rows are sorted newest first by
		 * DATE.
		 */
		public synchronized Cursor getPictureDataFromUrl(String url, Integer limit) {
			return getReadableDatabase().query(
					"PICTURE_DATA",
					null,
					Tables.PictureData.ALBUM_URL + " = ?",
					new String[] { url },
					null,
					null,
					Tables.PictureData.DATE + " DESC",
					limit != null ? String.valueOf(limit) : null);
		}
		
		public synchronized Cursor getGplusDataFromId(String id, Integer limit) {
			return getReadableDatabase().query(
					"GPLUS_DATA",
					null,
					Tables.GplusData.GOOGLE_ID + " = ?",
					new String[] { id },
					null,
					null,
					Tables.GplusData.DATE + " DESC",
					limit != null ? String.valueOf(limit) : null);
		}
		
		public Cursor getFavTopicDataFromHashTag(String ht, Integer limit) {
			return getReadableDatabase().query(
					"FAVTOPIC_DATA" + LEFT_JOIN_ID,
					null,
					Tables.FavTopicData.HASHTAG + " = ?",
					new String[] { ht },
					null,
					null,
					Tables.FavTopicData.DATE + " DESC",
					limit != null ? String.valueOf(limit) : null);
		}

		public Cursor getVideoDataFromUrl(String url, Integer limit) {
			return getReadableDatabase().query(
					"VIDEO_DATA",
					null,
					Tables.VideoData.SOURCE_URL + " = ?",
					new String[] { url },
					null,
					null,
					Tables.VideoData.DATE + " DESC",
					limit != null ? String.valueOf(limit) : null);
		}

		/**
		 * TWEET is joined to TWITTER_USER where the user is either the author or the retweeter,
		 * and rows are filtered by that user's URL_PAGE. The _rt alias joins only when SOURCE_RT
		 * is not null and supplies the original author's fields, suffixed "_rt". If an _rt name
		 * exists, the row sorts by DATE_RT, otherwise by DATE, newest first. The limit is
		 * concatenated into the SQL; only urlPage is bound.
		 */
		public Cursor getTweetsFromUrlPage(final String urlPage, final Integer limit) {
			return getReadableDatabase().rawQuery(
					"SELECT "
					+ "1" + " as _id, "
					+ Tables.Tweet.ID.qName("TWEET") + ", "
					+ Tables.Tweet.USER.qName("TWEET") + ", "
					+ Tables.Tweet.DATE + ", "
					+ Tables.Tweet.DATE_RT + ", "
					+ Tables.Tweet.SOURCE + ", "
					+ Tables.Tweet.SOURCE_RT + ", "
					+ Tables.Tweet.TEXT + ", "
					
					// dades usuari originals
					+ Tables.TwitterUser.DESCRIPTION.qName("TWITTER_USER") + ", "
					+ Tables.TwitterUser.IMAGE.qName("TWITTER_USER") + ", "
					+ Tables.TwitterUser.LOCATION.qName("TWITTER_USER") + ", "
					+ Tables.TwitterUser.NAME.qName("TWITTER_USER") + ", "
					+ Tables.TwitterUser.NICKNAME.qName("TWITTER_USER") + ", "
					+ Tables.TwitterUser.URL.qName("TWITTER_USER") + ", "
					
					// dades usuari retweet
					+ Tables.TwitterUser.DESCRIPTION.qNameAs("_rt", Tables.TwitterUser.DESCRIPTION + "_rt") + ", "
					+ Tables.TwitterUser.IMAGE.qNameAs("_rt", Tables.TwitterUser.IMAGE + "_rt") + ", "
					+ Tables.TwitterUser.LOCATION.qNameAs("_rt", Tables.TwitterUser.LOCATION + "_rt") + ", "
					+ Tables.TwitterUser.NAME.qNameAs("_rt", Tables.TwitterUser.NAME + "_rt") + ", "
					+ Tables.TwitterUser.NICKNAME.qNameAs("_rt", Tables.TwitterUser.NICKNAME + "_rt") + ", "
					+ Tables.TwitterUser.URL.qNameAs("_rt", Tables.TwitterUser.URL + "_rt")
					
					+ " FROM " + "TWEET"
					+ " JOIN " + "TWITTER_USER"
					+ " ON " + Tables.Tweet.USER + " = " + Tables.TwitterUser.ID.qName("TWITTER_USER")
					+ " OR " + Tables.Tweet.USER_RT + " = " + Tables.TwitterUser.ID.qName("TWITTER_USER")
					+ " LEFT JOIN " + "TWITTER_USER" + " AS " + "_rt"
					+ " ON " + Tables.Tweet.USER + " = " + Tables.TwitterUser.ID.qName("_rt") + " AND " + Tables.Tweet.SOURCE_RT + " NOT NULL"
					+ " WHERE " + Tables.TwitterUser.URL_PAGE.qName("TWITTER_USER") + " = ?"
					+ " ORDER BY CASE WHEN " + Tables.TwitterUser.NAME + "_rt"
						+ " NOT NULL THEN " + Tables.Tweet.DATE_RT + " ELSE " + Tables.Tweet.DATE + " END DESC"
					+ (limit != null ? " LIMIT " + limit : ""),
					new String[] { urlPage }
				);
		}

		/**
		 * The inner join drops tracks with no matching artist. The extra IMAGE column falls back
		 * to the artist AVATAR when the track IMAGE is NULL, so a track without an image and an
		 * avatar "a.png" yields "a.png".
		 */
		public Cursor getAudioDataFromUrl(String url, Integer limit) {
			return getReadableDatabase().rawQuery(
				"SELECT *, "
					+ "CASE WHEN " + Tables.AudioTrack.IMAGE + " IS NULL THEN " + Tables.AudioArtist.AVATAR + " ELSE " + Tables.AudioTrack.IMAGE + " END as " + Tables.AudioTrack.IMAGE +
				" FROM " + "AUDIO_TRACK" +
					" JOIN " + "AUDIO_ARTIST" +
					" ON " + Tables.AudioTrack.ARTIST_ID + " = " + Tables.AudioArtist.ID +
				" WHERE " + Tables.AudioTrack.SOURCE_URL + " = ?" +
					(limit != null ? " LIMIT " + limit : ""),
				new String[] { url }
			);
		}

		/**
		 * Reads only SPLASH_IMAGE from the first APPCONFIG row; the result is null when the table
		 * is empty or the value is NULL.
		 */
		public String getSplashImageUrl() {
			final Cursor c = getReadableDatabase().query(
					"APPCONFIG",
					new String[] {
							Tables.AppConfig.SPLASH_IMAGE.fieldName
					},
					null,
					null,
					null,
					null,
					null);
			String ret = null;
			// The count check and moveToFirst both guard an empty result, so ret stays null.
			if (c.getCount() > 0) {
				if (c.moveToFirst()) {
					ret = getStringWithNull(c, Tables.AppConfig.SPLASH_IMAGE);
				}
			}
			c.close();
			return ret;
		}

		public String[] getAppVersion() {
			final Cursor c = getReadableDatabase().query(
					"APPCONFIG",
					null,
					null,
					null,
					null,
					null,
					null);
			// Index 0 holds CLSID and index 1 holds DATE_UPDATED from the first APPCONFIG row;
			// both stay null when the table has no rows.
			final String[] appVersion = new String[2];
			if (c.getCount() > 0) {
				if (c.moveToFirst()) {
					appVersion[0] = getStringWithNull(c, Tables.AppConfig.CLSID);
					appVersion[1] = getStringWithNull(c, Tables.AppConfig.DATE_UPDATED);
				}
			}
			c.close();
			return appVersion;
		}
		
		/**
		 * Delegates to Tables.truncateTables on the writable database; the schema is left to
		 * onCreate and onUpgrade.
		 */
		public void clearPreviousData(){
			Tables.truncateTables(getWritableDatabase());
		}
}
