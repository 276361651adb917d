/*
 * Wraps one writable SQLite database that holds content elements (channels, shows, episodes,
 * documents) in the cse table, plus media entries, actions, impressions, bound and active users,
 * preloads, content sources, binding methods, media modes, document formats, supporting items,
 * image text colors and recent searches. open() must run before any method that uses mDb, since
 * each of them reads that handle. Several saves first try an update keyed on identity columns and
 * insert, with those columns added, only when no row matched. Element queries are built from
 * shared SQL fragments and a static published-date direction, and cursor readers turn rows into
 * Channel, Show, Episode and Document objects. createEpisodeMediaEntry and updateEpisodeMediaEntry
 * tell a static list of listeners about the entry they wrote.
 */
package com.zenveria.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import com.zenveria.android.Zenveria;
import com.zenveria.android.pieces.AbstractConsumableElement;
import com.zenveria.android.pieces.AbstractDocumentEpisode;
import com.zenveria.android.pieces.AbstractElement;
import com.zenveria.android.pieces.Channel;
import com.zenveria.android.pieces.ContentSource;
import com.zenveria.android.pieces.Document;
import com.zenveria.android.pieces.DocumentFormat;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.pieces.MediaEntry;
import com.zenveria.android.pieces.MediaMode;
import com.zenveria.android.pieces.Show;
import com.zenveria.android.pieces.SupportingItem;
import com.zenveria.android.pieces.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class DatabaseManager {
	/**
	 * Callback for media entry changes; the data passed is the MediaEntry that was just inserted
	 * or updated.
	 */
	public interface DBEventListener {
		public void dbEventHappened(Object data);
	}

	public static final String ROOT_CHANNEL_PARENT_NAME = "@@@ROOT_CHANNEL_PARENT_NAME@@@";

	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	/**
	 * Set by open(); every query method uses it, so calling them before open() fails on a null
	 * handle.
	 */
	private SQLiteDatabase mDb;

	static final boolean LOG = false;

	/**
	 * Quoted form of the media wildcard, ready to paste into SQL text; VALUE_WILDCARD holds the
	 * same value without the SQL quotes.
	 */
	static final String SQL_VALUE_WILDCARD = "'###'";
	public static final String VALUE_WILDCARD = "###";

	/**
	 * Prefix for cse columns under the alias c in the joined and aliased queries; _Q appends an
	 * equality placeholder, so _C+KEY_USER+_Q gives "c.user=?".
	 */
	private static final String _C = "c.";
	private static final String _Q = "=?";

	///////////////////////////////////////////////////////////////////////////
	////////////////////// CONSTANTS and TABLE NAMES //////////////////////////
	///////////////////////////////////////////////////////////////////////////

	//column names of cse table
	public static final String KEY_ROWID = "_id";
	public static final String KEY_SLUG = "slug";
	public static final String KEY_CSE_NAME = "name";
	public static final String KEY_CSE_TYPE = "type";
	public static final String KEY_CSE_PARENTSLUG = "parentslug";
	public static final String KEY_CSE_SHOW_SLUG = "showslug";
	public static final String KEY_CSE_SORTORDER = "sortorder";
	public static final String KEY_URL = "url";
	public static final String KEY_IMAGEURL = "imageurl";
	public static final String KEY_CSE_DURATION = "duration";
	public static final String KEY_CSE_PUBLISHED = "published";
	public static final String KEY_CSE_USERRATING = "userrating";
	public static final String KEY_CSE_FAVORITETYPE = "favoritetype";
	public static final String KEY_CSE_COUNT = "count";
	public static final String KEY_CSE_DESCRIPTION = "description";
	public static final String KEY_CSE_MIMETYPE = "mimetype";
	public static final String KEY_CSE_ROLE = "role";
	public static final String KEY_CSE_PPVMODEL = "ppvmodel";
	public static final String KEY_CSE_ISPURCHASED = "ispurchased";
	public static final String KEY_CSE_ISAUDIO = "isaudio";
	public static final String KEY_CSE_DOCTYPE = "doctype";
	public static final String KEY_UPDATETIME = "updatetime";
	public static final String KEY_CSE_VERSIONHASH = "versionhash";
	public static final String KEY_CSE_AUTO_START = "autoStart";
	public static final String KEY_CSE_VIEW_HINT = "viewHint";
	public static final String KEY_CSE_VIEW_HINT_TYPE = "viewHintType";
	public static final String KEY_CSE_LIST_VIEW_HINT = "listViewHint";
	public static final String KEY_CSE_DOWNLOAD_MODEL = "downloadModel";
	public static final String KEY_CSE_PRICE = "price";
	public static final String KEY_CSE_CURRENCY = "currency";
	public static final String KEY_CSE_PURCHASE_URL = "purchaseUrl";

	//column names of episodes media table
	public static final String KEY_CONTENTSOURCE = "contentsource";
	public static final String KEY_USER = "user";
	public static final String KEY_FILENAME = "filename";
	public static final String KEY_FILESIZE = "filesize";
	public static final String KEY_EPISODEMEDIA_BOOKMARK = "bookmark";
	public static final String KEY_EPISODEMEDIA_DOWNLOADSTATUS = "downloadstatus";
	public static final String KEY_EPISODEMEDIA_DOWNLOADCOMPLETESTATUS = "downloadcompletestatus";
	public static final String KEY_EPISODEMEDIA_EXPERIENCEDSTATUS = "experiencedstatus";
	public static final String KEY_EPISODEMEDIA_LASTUSED = "lastused";
	public static final String KEY_EPISODEMEDIA_DURATION = "duration";
	public static final String KEY_EPISODEMEDIA_ENTRY_TYPE = "type";

	//column names of recent searches table
	public static final String KEY_RECENT_SEARCHES_KEYWORD = "keyword";
	public static final String KEY_RECENT_SEARCHES_TYPE = "type";
	public static final String KEY_RECENT_SEARCHES_EPISODE_TYPE = "episode_type";
	public static final String KEY_RECENT_SEARCHES_TIMESTAMP = "timestamp";

	/**
	 * Bind order for the WHERE_SLUGS strings is always slug, then content source, then user,
	 * whatever order a method's parameters use.
	 */
	public static final String WHERE_SLUGS = KEY_SLUG+"=? AND "+KEY_CONTENTSOURCE+"=?";
	private static final String WHERE_SLUGS_AND_USER = KEY_SLUG+"=? AND "+KEY_CONTENTSOURCE+"=? and "+KEY_USER+"=?";
	/**
	 * A row of type 1 (the code TYPE_IS_SHOW tests) matches whatever its stored parent slug is,
	 * while other types must also match parentslug. Example: a type 1 row stored under parent p1
	 * and saved again under p2 updates the existing row instead of inserting a second one.
	 */
	private static final String WHERE_SLUGS_AND_USER_AND_PARENT = WHERE_SLUGS_AND_USER+" and ("+KEY_CSE_PARENTSLUG+"=? OR "+KEY_CSE_TYPE+"=1) and "+KEY_CSE_TYPE+_Q;

	public static final String TABLE_CSE = "cse";
	public static final String TABLE_CONTENTSOURCES = "contentsources";
	public static final String TABLE_DOCUMENTFORMATS = "documentformats";
	public static final String TABLE_PRELOADER = "preloader";
	public static final String TABLE_BOUNDUSERS = "boundusers";
	public static final String TABLE_MEDIAMODES = "mediamodes";
	public static final String TABLE_EXPERIENCED = "experienced";
	public static final String TABLE_IMPRESSIONS = "impressions";
	public static final String TABLE_BINDINGMETHODS = "bindingmethods";
	public static final String TABLE_EPISODEMEDIA = "episodemedia";
	public static final String TABLE_SUPPORTINGITEMS = "supportingitems";
	public static final String TABLE_DOC_LOADING = "docloading";
	public static final String TABLE_IMAGE_TEXT_COLOR = "IMAGE_TEXT_COLOR";
	public static final String TABLE_RECENT_SEARCHES = "RECENT_SEARCHES";


	/**
	 * Name of the table to store <b>active</b> user per content source slug.
	 */
	public static final String TABLE_ACTIVE_USERS = "active_users";

	/*column names of binding methods table*/
	public static final String KEY_BINDINGMETHODS_METHOD = "method";
	public static final String KEY_BINDINGMETHODS_CONTENTSOURCESLUG = "contentsourceslug";

	public static final String KEY_DOCUMENTFORMATS_DOCUMENTSLUG = "documentslug";
	public static final String KEY_DOCUMENTFORMATS_DOCTYPE = "doctype";

	public static final String KEY_PRELOADER_NAME = "showname";
	public static final String KEY_PRELOADER_TYPE = "type";

	public static final String KEY_BOUNDUSERS_LASTUPDATED = "lastupdated";
	public static final String KEY_BOUNDUSERS_REQUIRES_AUTHENTICATION = "requiresAuthentication";
	public static final String KEY_BOUNDUSERS_AUTHENTICATION_MODEL = "authenticationModel";
	public static final String KEY_BOUNDUSERS_PIN_HASH = "pinHash";
	public static final String KEY_BOUNDUSERS_PASSWORD_HASH = "passwordHash";
	public static final String KEY_BOUNDUSERS_ISDEFAULT = "isdefault";

	/*column names of MediaModes table*/
	public static final String KEY_MEDIAMODES_BITRATE = "bitrate";
	public static final String KEY_MEDIAMODES_FRAMERATE = "framerate";
	public static final String KEY_MEDIAMODES_EPISODESLUG = "episodeslug";

	/*column names of Experienced table*/
	public static final String KEY_EXPERIENCED_TYPE = "type";
	public static final String KEY_EXPERIENCED_ACTION = "action";
	public static final String KEY_EXPERIENCED_TIME = "whentime";
	public static final String KEY_EXPERIENCED_POSITION = "time";
	public static final String KEY_EXPERIENCED_LENGTH = "length";
	public static final String KEY_EXPERIENCED_CONTENTSOURCE = "contentsource";

	/*column names of Supporting items table*/
	public static final String KEY_SUPPORTINGITEMS_SLUG = "slug";
	public static final String KEY_SUPPORTINGITEMS_TITLE = "title";
	public static final String KEY_SUPPORTINGITEMS_IMAGEURL = "imageurl";
	public static final String KEY_SUPPORTINGITEMS_ITEMTYPE = "itemtype";
	public static final String KEY_SUPPORTINGITEMS_EPISODESLUG = "episodeslug";

	/*column names of Impressions table*/
	public static final String KEY_IMPRESSIONS_IMPRESSION = "impression";

	private String WHERE_SUPPORTING_ITEMS = KEY_SUPPORTINGITEMS_EPISODESLUG+ "= ?";
	/**
	 * Column name of text color for image URL
	 */
	public static final String KEY_TEXT_COLOR = "text_color";

	/**
	 * Join condition between episode media (em) and cse (c); media rows may use wildcard content source and user.
	 */
	private static final String _equalOrWildcard = "(c.slug=em.slug AND (c.contentsource=em.contentsource or em.contentsource="
			+SQL_VALUE_WILDCARD+") AND(c.user=em.user or em.user="+SQL_VALUE_WILDCARD+"))";

	/**
	 * Copies a list into a fresh array of the same size, for use as selectionArgs.
	 */
	static String[] toArray(List<String> data) {
		String[] r = new String[data.size()];
		data.toArray(r);
		return r;
	}

	/**
	 * Returns the varargs array itself, so toArray(a, b) builds selectionArgs in bind order.
	 */
	static String[] toArray(String ... data) {
		return data;
	}

	/**
	 * Joins with commas inside brackets for log text: a list of a and b gives "[a,b]" and an empty
	 * list gives "[]".
	 */
	static String toString(ArrayList<String> data) {
		StringBuilder builder = new StringBuilder();

		for (String p : data) {
			if (builder.length() != 0) {
				builder.append(',');
			}

			builder.append(p);
		}

		return '['+builder.toString()+']';
	}

	/**
	 * Same format for an array; the cursor dump uses it to print column names.
	 */
	static String toString(String[] data) {
		StringBuilder builder = new StringBuilder();

		for (String p : data) {
			if (builder.length() != 0) {
				builder.append(',');
			}

			builder.append(p);
		}

		return '['+builder.toString()+']';
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 *
	 * @param ctx the Context within which to work
	 */
	public DatabaseManager(Context ctx) {
		this.mCtx = ctx;
		// dbEventListeners is static, so each new DatabaseManager replaces the shared list with an
		// empty one and earlier registrations stop receiving events.
		dbEventListeners = new Vector<DBEventListener>();
	}

	public void peformSelfUpdate() {
		// Runs Upgrader on the current handle, so open() must have set mDb first;
		// requireSelfUpdate tells the caller whether the helper asked for this.
		Upgrader.doUpgrade(mDb);
	}

	/**
	 * Open the DatabaseManager. Create a new database if one cannot be opened.
	 * If the database is already opened, this operation will do nothing.
	 *
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public DatabaseManager open() throws SQLException {
		// Builds a new helper whenever there is no open handle, so open() after close() reopens
		// the database; an open handle is kept as is.
		if (mDbHelper == null || mDb == null || !mDb.isOpen()) {
			mDbHelper = new DatabaseHelper(mCtx);

			// getWritableDatabase creates or upgrades the file through the helper as needed and
			// throws when the database cannot be opened.
			mDb = mDbHelper.getWritableDatabase();
		}

		return this;
	}

	public boolean requireSelfUpdate() {
		// False before open(); afterwards it mirrors the helper's requireUpdate flag.
		return (mDbHelper != null) && (mDbHelper.requireUpdate);
	}

	public void close() {
		// Closes through the helper, which closes the handle it gave out; mDb stays set but
		// closed, which open() detects through isOpen().
		mDbHelper.close();
	}

	/********************************
	 * Content Source Element Table
	 *******************************/

	public String getShowTitle(String slug, String contentSourceSlug) {
		String statement = "select "+KEY_CSE_NAME+" from "+TABLE_CSE+" where "+WHERE_SLUGS+" and "+TYPE_IS_SHOW;
		// Compiled per call and bound by position: slug, then content source. simpleQueryForString
		// reads the first column of the first row and throws SQLiteDoneException when no type 1
		// row matches, which is turned into null.
		SQLiteStatement st = mDb.compileStatement(statement);
		st.bindString(1, slug);
		st.bindString(2, contentSourceSlug);
		try {
			return st.simpleQueryForString();
		}
		catch (SQLiteDoneException e) {
			return null;
			
		}
		finally {
			st.close();
		}
	}
	
	
	public String getShowDownloadModel(String slug, String contentSourceSlug) {
		// Same lookup as getShowTitle for the download model column; null when no type 1 row
		// exists.
		String statement = "select "+KEY_CSE_DOWNLOAD_MODEL+" from "+TABLE_CSE+" where "+WHERE_SLUGS+" and "+TYPE_IS_SHOW;
		SQLiteStatement st = mDb.compileStatement(statement);
		st.bindString(1, slug);
		st.bindString(2, contentSourceSlug);
		try {
			return st.simpleQueryForString();
		}
		catch (SQLiteDoneException e) {
			return null;
			
		}
		finally {
			st.close();
		}
	}
	
	public String getPublishedDate(String contentSourceSlug, String slug, String user) {
		// Parameters come content source first, but binding follows WHERE_SLUGS_AND_USER: slug,
		// content source, user. Returns the published text as stored, or null when no cse row of
		// any type matches.
		String statement = "select "+KEY_CSE_PUBLISHED+" from "+TABLE_CSE+" where "+WHERE_SLUGS_AND_USER;

		SQLiteStatement st = mDb.compileStatement(statement);
		st.bindString(1, slug);
		st.bindString(2, contentSourceSlug);
		st.bindString(3, user);
		try {
			return st.simpleQueryForString();
		}
		catch (SQLiteDoneException e) {
			return null;			
		}
		finally {
			st.close();
		}
	}

	/**
	 * Identifies one recent search by content source, user and keyword; the save and remove
	 * methods both use it.
	 */
	private static final String WHERE_RECENT_SEARCH = KEY_CONTENTSOURCE+"=? and "+KEY_USER+"=? and "+KEY_RECENT_SEARCHES_KEYWORD+_Q;

	Cursor getRecentSearches(String csSlug, String user) {
		// Returns every recent search of that user and content source in table order; sorting and
		// closing the cursor are left to the caller.
		Cursor cursor = mDb.query(TABLE_RECENT_SEARCHES,
				null,
				KEY_CONTENTSOURCE+"=? and "+KEY_USER+_Q,
				toArray(csSlug, user),
				null,
				null,
				null);

		return cursor;
	}

	/**
	 * Upserts by content source, user and keyword: an existing row gets the new type, episode type
	 * and timestamp, otherwise a new row is inserted, so each keyword is stored once per user and
	 * content source.
	 */
	void saveRecentSearch(String cs, String user, RecentSearchItem value) {
		ContentValues values = new ContentValues();

		values.put(KEY_RECENT_SEARCHES_TYPE, value.type);
		values.put(KEY_RECENT_SEARCHES_EPISODE_TYPE, value.episodeType);
		values.put(KEY_RECENT_SEARCHES_TIMESTAMP, value.getTimestamp());

		int count = mDb.update(TABLE_RECENT_SEARCHES,
				values,
				WHERE_RECENT_SEARCH,
				toArray(cs, user, value.keyword));

		// The key columns are added only for the insert, since the update already matches on them.
		if (count == 0) {
			values.put(KEY_RECENT_SEARCHES_KEYWORD, value.keyword);
			values.put(KEY_CONTENTSOURCE, cs);
			values.put(KEY_USER, user);
			mDb.insert(TABLE_RECENT_SEARCHES,
					"",
					values);
		}
	}

	int removeRecentSearch(String cs, String user, String keyword) {
		// Returns the number of rows removed, 0 when the keyword was not stored.
		return mDb.delete(TABLE_RECENT_SEARCHES, WHERE_RECENT_SEARCH, toArray(cs, user, keyword));
	}

	/**
	 * Fragments that filter cse rows by type code; they carry no alias, so callers put _C in front
	 * when the query aliases cse as c.
	 */
	final static String TYPE_IS_EPISODE = KEY_CSE_TYPE+"=2";
	final static String TYPE_IS_DOCUMENT = KEY_CSE_TYPE+"=3";
	final static String TYPE_IS_SHOW = KEY_CSE_TYPE+"=1";

	/**
	 * Returns the first episode under the given channel.
	 *
	 * @param parentSlug
	 * @param acctName
	 * @param selectedSource
	 */
	public Episode getFirstChildEpisodeForChannel(String parentSlug, String acctName, String selectedSource) {
		// The WHERE clause and its bind values are built side by side so each ? lines up with one
		// entry in data.
		ArrayList<String> data = new ArrayList<String>();
		StringBuilder builder = new StringBuilder(150);
		builder.append(_C).append(KEY_CSE_PARENTSLUG).append(_Q);
		data.add(parentSlug);

		builder.append(" AND ").append(_C).append(TYPE_IS_EPISODE);

		// Without an account name the user filter is left out and episodes of every user under the
		// parent qualify.
		if (acctName != null) {
			builder.append(" AND ").append(_C).append(KEY_USER).append(_Q);
			data.add(acctName);
		}
		builder.append(" AND ").append(_C).append(KEY_CONTENTSOURCE)
			.append(_Q);
		// A null source is replaced with the same default slug that the saves store, so elements
		// saved without a content source are found.
		if (selectedSource != null) {
			data.add(selectedSource);
		} else {
			data.add("__zenveria__");
		}
		StringBuilder sql = new StringBuilder(200);
		sql.append(DOC_EP_CHAN);

		sql.append(" where ").append(builder);
		// Ordered by type code, then published date in the current direction, then sort order;
		// only the first row is parsed.
		sql.append(" order by ").append(getChannelContentOrderBy());

		Cursor c = mDb.rawQuery(sql.toString(), toArray(data));

		Episode ret = null;
		try {
			if (c.moveToFirst()) {
				ret = Episode.parseFromDbCursor(c);
			}
		} catch (Exception ex) {
			Zenveria.error("DatabaseManager.getFirstChildEpisodeForChannel()"
					+ ex);
		} finally {
			c.close();
		}

		return ret;
	}

	/**
	 * Delete all channels, shows, episodes and documents.
	 * 
	 * @return number of deleted rows
	 */
	public int deleteAllChannelShowEpisode() {
		// A null WHERE deletes every row and returns how many there were.
		return mDb.delete(TABLE_CSE, null, null);
	}

	public int deleteChannelDocEpisode(String slug, String contentSourceSlug, String user) {
		// Removes the element with that exact slug, content source and user, whatever its type.
		return mDb.delete(TABLE_CSE, WHERE_SLUGS_AND_USER, toArray(slug, contentSourceSlug, user));

	}

	public int deleteShowEpisodes(String showSlug, String contentSourceSlug, String user) {
		// Removes every row whose showslug column equals the given slug for that content source
		// and user.
		return mDb.delete(TABLE_CSE, KEY_CSE_SHOW_SLUG+"=? and "+KEY_CONTENTSOURCE+"=? and "+KEY_USER+_Q,
				toArray(showSlug, contentSourceSlug, user));
	}
	
	private static final String WHERE_DELETE_CHANNEL_SHOW_EPISODES = KEY_USER + "=? AND " + KEY_CONTENTSOURCE + _Q;

	public int deleteChannelShowEpisodes(String contentSourceSlug, String user) {

		// Defaults here differ from the saves: a null user becomes the fixed name
		// getActiveUserNameForCS also falls back to, and a null source becomes the empty string
		// rather than the default source slug.
		if (user == null) {
			user = "app_context_system";
		}
		if (contentSourceSlug == null) {
			contentSourceSlug = "";
		}

		return mDb.delete(TABLE_CSE, WHERE_DELETE_CHANNEL_SHOW_EPISODES, toArray(user, contentSourceSlug));
	}

	/**
	 * Sets updatetime on the row whose slug is the showslug of the given child, looked up by the
	 * child's slug and content source; a child with no showslug matches no row.
	 */
	private static final String UPDATE_UPDATE_CSE_UPDATE_TIME = "update "+TABLE_CSE+" set "
			+KEY_UPDATETIME+"=? where "+KEY_USER+"=? and "+KEY_CONTENTSOURCE+"=? and "
			+KEY_SLUG+"=(select "+KEY_CSE_SHOW_SLUG+" from "+TABLE_CSE+" where "+KEY_SLUG+"=? and "+KEY_CONTENTSOURCE+"=?)";

	/**
	 * Touches the element and, with tryToUpdateParent, the row its showslug names, so both survive
	 * a later deleteOldChannelsShowsEpisodes whose cut-off is at or below nowLong.
	 */
	public void updateCSEUpdateTime(String slug, String contentSourceSlug, String user, long nowLong, boolean tryToUpdateParent) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_UPDATETIME, nowLong);

		mDb.update(TABLE_CSE, cv, WHERE_SLUGS_AND_USER, toArray(slug, contentSourceSlug, user));

		if (tryToUpdateParent) {
			// Bind order follows UPDATE_UPDATE_CSE_UPDATE_TIME: time, user and source of the
			// target row, then slug and source for the subquery.
			mDb.execSQL(UPDATE_UPDATE_CSE_UPDATE_TIME, new Object[]{nowLong, user, contentSourceSlug, slug, contentSourceSlug});
		}
	}

	/**
	 * Static and shared by every instance; true sorts by published newest first. It also decides
	 * which way next and previous go in getNearbyEpisode.
	 */
	private static boolean channelContentOrderByPublishedDesc = true;

	public void deleteOldChannelsShowsEpisodes(String user, String contentSourceSlug, long updateTime, String slug) {
		// Same cut-off delete without a parent filter, so stale rows of that user and source
		// anywhere in the table go.
		deleteOldChannelsShowsEpisodes(user, contentSourceSlug, null, updateTime, slug);
	}


	/**
	 * Deletes channel, doc, episode, show that belong to parentSlug and have updatetime less than updateTime.
	 * 
	 * @param user
	 * @param elementSource
	 * @param updateTime element's timestamp
	 * @param slug
	 */
	public void deleteOldChannelsShowsEpisodes(String user, String elementSource, String parentSlug, long updateTime, String slug) {
		// Example: user u, source s, parent p, updateTime 100 and slug x give "user=? and
		// contentsource=? AND (parentslug=? OR type=1) AND updatetime < ? AND slug<> ?" with args
		// u, s, p, "100", x.
		StringBuilder builder = new StringBuilder(150);
		ArrayList<String> values = new ArrayList<String>();

		builder.append(KEY_USER).append("=? and ").append(KEY_CONTENTSOURCE)
				.append(_Q);

		values.add(user);
		if (elementSource != null) {
			values.add(elementSource);
		} else {
			values.add("__zenveria__");
		}

		// Type 1 rows are swept whatever their parent, matching the parent rule of
		// updateOrInsertCSE.
		if (parentSlug != null) {
			builder.append(" AND ").append("(").append(KEY_CSE_PARENTSLUG)
			.append(_Q)
			.append(" OR ").append(TYPE_IS_SHOW).append(")");
			values.add(parentSlug);
		}

		builder.append(" AND ").append(KEY_UPDATETIME)
				.append(" < ?");
		// The cut-off is bound as text like every selectionArgs value; rows touched at or after
		// updateTime stay.
		values.add(Long.toString(updateTime));

		if (slug != null) {//do not delete the element itself which we are trying to save
			builder.append(" AND ").append(KEY_SLUG).append("<> ?");
			values.add(slug);
		}

		mDb.delete(TABLE_CSE, builder.toString(), toArray(values));
	}

	/**
	 * Cache bunch of prepared pieces for select query.
	 */
	private static final String[] ALL_CSE_COLS = new String[]{KEY_CSE_TYPE, KEY_CSE_NAME, KEY_SLUG,  KEY_CONTENTSOURCE, 
		KEY_CSE_PARENTSLUG, KEY_CSE_DESCRIPTION, KEY_IMAGEURL,
		KEY_UPDATETIME, KEY_URL, 
		KEY_USER, KEY_CSE_DURATION, 
		KEY_CSE_USERRATING, KEY_CSE_FAVORITETYPE, 
		KEY_CSE_PPVMODEL, KEY_CSE_ISPURCHASED, KEY_CSE_SHOW_SLUG,
		KEY_CSE_ISAUDIO, KEY_CSE_DOCTYPE, 
		KEY_CSE_MIMETYPE, KEY_CSE_ROLE, 
		KEY_CSE_PUBLISHED, KEY_CSE_SORTORDER, 
		KEY_CSE_COUNT, KEY_CSE_VERSIONHASH, 
		KEY_CSE_AUTO_START, KEY_CSE_VIEW_HINT,
		KEY_CSE_VIEW_HINT_TYPE, KEY_CSE_LIST_VIEW_HINT, 
		KEY_CSE_DOWNLOAD_MODEL, KEY_CSE_PRICE, 
		KEY_CSE_CURRENCY, KEY_CSE_PURCHASE_URL
	};

	/**
	 * Channel rows carry sort order, count and view hints; an update overwrites only the columns
	 * put here and keeps the rest of an existing row.
	 */
	public void saveChannelToDatabase(Channel channel) {
		// A null content source is stored as "__zenveria__". Readers apply the same default when
		// querying.
		String contentSourceSlug = (channel.contentSourceSlug == null) ? "__zenveria__" : channel.contentSourceSlug;
		ContentValues values = new ContentValues();

		values.put(KEY_CSE_NAME, channel.title);
		values.put(KEY_IMAGEURL, channel.imageUrl);
		values.put(KEY_CSE_SORTORDER, channel.sortOrder);
		values.put(KEY_CSE_COUNT, channel.count);
		values.put(KEY_CSE_DESCRIPTION, channel.description);

		values.put(KEY_UPDATETIME, channel.updateTime);
		values.put(KEY_CSE_VERSIONHASH, channel.versionHash);
		// Booleans are stored as 1 or 0.
		values.put(KEY_CSE_AUTO_START, channel.isAutoStart() ? 1 : 0);
		values.put(KEY_CSE_VIEW_HINT, channel.getViewHint());
		values.put(KEY_CSE_VIEW_HINT_TYPE, channel.getViewHintType());
		values.put(KEY_CSE_LIST_VIEW_HINT, channel.getListViewHint());

		updateOrInsertCSE(contentSourceSlug, channel.slug, channel.getUser(), channel.parentSlug,
				AbstractElement.TYPE_CHANNEL, values);
	}

	/**
	 * Upsert for cse rows: tries an update keyed on slug, source, user, type and parent (parent
	 * ignored for type 1) and, when nothing matched, inserts after adding those key columns. The
	 * caller's values object is changed in place.
	 */
	private void updateOrInsertCSE(String contentSourceSlug, String slug, String user,
			String parentSlug, int type, ContentValues values) {

		try {
			String[] where = toArray(slug, contentSourceSlug, user, parentSlug, Integer.toString(type));
			int count = mDb.update(TABLE_CSE, values,
					WHERE_SLUGS_AND_USER_AND_PARENT, where);

			// No existing row matched, so the key columns are added and the row is inserted.
			if (count <= 0) {
				values.put(KEY_SLUG, slug);
				values.put(KEY_CONTENTSOURCE, contentSourceSlug);
				values.put(KEY_USER, user);
				values.put(KEY_CSE_PARENTSLUG, parentSlug);
				values.put(KEY_CSE_TYPE, type);

				mDb.insert(TABLE_CSE, null, values);
			}
		} catch ( Exception e) {
			// Failures are logged with the where clause and the first four keys, and are not
			// rethrown.
			Zenveria.error("DatabaseManager.updateOrInsertCSE() "+WHERE_SLUGS_AND_USER_AND_PARENT+" : "+ toString(toArray(slug, contentSourceSlug, user, parentSlug)));
			e.printStackTrace();
		}

	}

	/**
	 * Dumps a cursor as text for debugSQL: the column names in brackets, then one comma-separated
	 * line per row. It moves the cursor and leaves closing to the caller.
	 */
	private static String toString(Cursor c) {
		StringBuilder result = new StringBuilder();

		result.append(toString(c.getColumnNames()));
		if (c.moveToFirst()) {
			do {
				result.append("\n");
				for (int i = 0; i < c.getColumnCount(); i++) {
					if (i > 0) {
						result.append(",");
					}
					result.append(c.getString(i));
				}
			} while (c.moveToNext());
		}

		return result.toString();
	}

	public void saveEpisodeToDatabase(Episode episode) {
		ContentValues values = new ContentValues();

		// Episodes add the audio flag; everything else goes through saveDocumentEpisodeToDatabase
		// with the episode type code.
		values.put(KEY_CSE_ISAUDIO, episode.isAudio ? 1 : 0);
		saveDocumentEpisodeToDatabase(episode, AbstractElement.TYPE_EPISODE, values);
	}

	/**
	 * @return all available content sources slugs.
	 */
	public String[] getContentSourceSlugs() {
		Cursor c = null;
		try {
			c = mDb.query(TABLE_CONTENTSOURCES, new String[] {KEY_SLUG}, null, null, null, null, null);

			// cursorToArray returns null, not an empty array, when the table has no rows.
			return cursorToArray(c, KEY_SLUG);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Reads one string column from every row into an array sized by getCount. Returns null for an
	 * empty cursor, so callers must check before iterating; the cursor is left open after its last
	 * row.
	 */
	static String[] cursorToArray(Cursor c, String columnName) {
		String[] result = null;

		if (c.moveToFirst()) {
			int ind = c.getColumnIndex(columnName);

			result = new String[c.getCount()];
			int i = 0;
			do {
				String current = c.getString(ind);
				result[i++] = current;
			} while (c.moveToNext());
		}

		return result;
	}

	public void saveDocumentToDatabase(Document document) {
		ContentValues values = new ContentValues();

		// Documents add their doc type, then share the episode save path.
		values.put(KEY_CSE_DOCTYPE, document.getDocType());
		saveDocumentEpisodeToDatabase(document, AbstractElement.TYPE_DOCUMENT, values);
	}

	/**
	 * Shared save for episodes and documents: fills the common columns into the caller's values
	 * and upserts by slug, source, user, parent and type.
	 */
	private void saveDocumentEpisodeToDatabase(AbstractDocumentEpisode item, int type, ContentValues values) {
		String contentSourceSlug = (item.contentSourceSlug == null) ? "__zenveria__" : item.contentSourceSlug;

		// The common consumable fields are written first, so the puts below replace any column
		// that call also set.
		AbstractConsumableElement.writeToContentValues(item, values);

		values.put(KEY_CSE_NAME, item.title);
		values.put(KEY_URL, item.url);
		values.put(KEY_CSE_DESCRIPTION, item.description);
		
		// showslug and published are put only when present, so an update with a missing value
		// keeps what the row already holds.
		if(item.showSlug != null) {
			values.put(KEY_CSE_SHOW_SLUG, item.showSlug);
		}
		
		if (item.getPublished() != null) {
			values.put(KEY_CSE_PUBLISHED, item.getPublished().toString());
		}

		values.put(KEY_IMAGEURL, item.imageUrl);
		values.put(KEY_CSE_USERRATING, item.userRating);
		values.put(KEY_CSE_FAVORITETYPE, item.favoriteType);
		// The purchase flag is written only together with a pay-per-view model; without one, both
		// columns keep their stored values on update.
		if (item.ppvModel!=null) {
			values.put(KEY_CSE_PPVMODEL, item.ppvModel);
			values.put(KEY_CSE_ISPURCHASED, item.isPurchased ? 1 : 0);
		}
		values.put(KEY_CSE_ROLE, item.roleIsPrimary ? 1 : 0);

		values.put(KEY_UPDATETIME, item.updateTime);
		values.put(KEY_CSE_VERSIONHASH, item.versionHash);
		values.put(KEY_CSE_DOWNLOAD_MODEL, item.getDownloadModelToSave());

		updateOrInsertCSE(contentSourceSlug, item.slug,
				item.getUser(), item.parentSlug, type, values);
	}

	/**
	 * Aliased select of every ALL_CSE_COLS column, without _id. generateSelectionString reads
	 * ALL_CSE_COLS during class initialization, so that array must stay declared above this string
	 * and DOC_EP_CHAN.
	 */
	private final static String DOC_EP_CHAN_SHOW = "select "+
			generateSelectionString("c", ALL_CSE_COLS)+
			" from " + TABLE_CSE + " as c";

	/**
	 * Variant that also selects c._id and adds distinct; the channel queries use it, while the
	 * show queries use DOC_EP_CHAN_SHOW.
	 */
	private final static String DOC_EP_CHAN = "select distinct "
			+ "c." + KEY_ROWID + " as " + KEY_ROWID + "," +
			generateSelectionString("c", ALL_CSE_COLS)
			+ " from " + TABLE_CSE + " c";


	/**
	 * Returns a neighbour of the episode within the same parent, user and content source, in the
	 * list's order. With next and descending order, or previous and ascending order, it takes rows
	 * published before the item, newest first. Otherwise it takes rows published after it, oldest
	 * first. Example with published 1, 2, 3 and the item at 2, in descending order: next gives 1
	 * and previous gives 3; in ascending order the other way round. The caller owns and closes the
	 * cursor.
	 */
	private Cursor getNearbyEpisode(Episode item, boolean next,
			boolean returnFirstOnly) {

		String COMPARE_CONST;
		// COMPARE_CONST and ORDER_CONST both follow whether next equals the static sort flag, so
		// the nearest neighbour comes first and LIMIT 1 picks it.
		if (next == DatabaseManager.getChannelContentOrderByPublishedDesc()){
			COMPARE_CONST = "<?"; // less
		}else{
			COMPARE_CONST = ">?"; // greater
		}

		String ORDER_CONST;
		if (next == DatabaseManager.getChannelContentOrderByPublishedDesc()){
			ORDER_CONST = " desc ";
		}else {
			ORDER_CONST = " asc ";
		}
		String user = item.getUser();
		// With no published value an empty string is bound; for text values "<" then matches
		// nothing and ">" matches any non-empty value.
		String[] selectionArgs = toArray(item.getPublished() == null ? "" : item.getPublished().toString(), item.parentSlug, 
				user, item.contentSourceSlug);

		StringBuilder sb = new StringBuilder(50);
		sb.append("select * from ").append(TABLE_CSE)
		.append(" where ")
		.append(TYPE_IS_EPISODE)
		.append(" AND ").append(KEY_CSE_PUBLISHED).append(COMPARE_CONST)
		.append(" AND ").append(KEY_CSE_PARENTSLUG).append(_Q)
		.append(" AND ").append(KEY_USER).append(_Q)
		.append(" AND ").append(KEY_CONTENTSOURCE).append(_Q)
		.append(" ORDER BY ").append(KEY_CSE_PUBLISHED).append(ORDER_CONST);
		// Without LIMIT every following episode is returned in order, which getNextEpisode allows.
		if (returnFirstOnly) {
			sb.append(" LIMIT 1");
		}

		Cursor cursor = mDb.rawQuery(sb.toString(),
				selectionArgs);

		return cursor;
	}

	void debugSQL(String sql, String[] selectionArgs) {
		// Runs a query only to log its rows through the error log; the cursor is closed here.
		Cursor cursor = mDb.rawQuery(sql, selectionArgs);
		String msg = toString(cursor);
		cursor.close();

		Zenveria.error(msg);
	}

	/************************************************
	 * Get next episode nearby
	 *
	 * @param item
	 * @param returnFirstOnly
	 * @return
	 ************************************************/
	public Cursor getNextEpisode(Episode item, boolean returnFirstOnly) {
		// Direction depends on the static sort flag as set out for getNearbyEpisode; the caller
		// closes the cursor.
		return getNearbyEpisode(item, true, returnFirstOnly);
	}

	/************************************************
	 * Get previous episode nearby
	 *
	 * @param item
	 * @return
	 ************************************************/
	public Cursor getPrevEpisode(Episode item) {
		// Always limited to one row.
		return getNearbyEpisode(item, false, true);
	}

	private static String getChannelContentOrderBy() {
		// With the default flag this gives "c.type asc,c.published desc ,c.sortorder asc". It is
		// rebuilt on each call, so it follows setChannelContentOrderByPublishedDesc.
		return _C+KEY_CSE_TYPE+" asc," +_C+getChannelContentOrderByPublished()+ "," +_C+KEY_CSE_SORTORDER+" asc";
	}

	public static void setChannelContentOrderByPublishedDesc(boolean channelContentOrderByPublishedDesc) {
		// Changes the order for every instance and for queries built from now on; SQL strings
		// built at class initialization keep the direction they got then.
		DatabaseManager.channelContentOrderByPublishedDesc = channelContentOrderByPublishedDesc;
	}

	private static boolean getChannelContentOrderByPublishedDesc() {
		return channelContentOrderByPublishedDesc;
	}

	private static String getChannelContentOrderByPublished() {
		return getChannelContentOrderByPublished(channelContentOrderByPublishedDesc);
	}

	private static String getChannelContentOrderByPublished(boolean orderByPublishedDesc) {
		// Has no table alias; callers put _C in front when the query aliases cse as c.
		return KEY_CSE_PUBLISHED+(orderByPublishedDesc?" desc ":" asc ");
	}

	public Cursor getEpisodesFavorites(String user) {
		StringBuilder builder = new StringBuilder(150);

		builder.append(TYPE_IS_EPISODE);
		// Rows whose favoritetype is NULL also drop out, since a comparison with NULL is never
		// true in SQL.
		builder.append(" AND " + KEY_CSE_FAVORITETYPE + "<>'None'");
		Cursor c;
		// A null user returns favourites of every user.
		if (user != null) {
			builder.append(" AND ").append(KEY_USER).append(_Q);
			c = mDb.query(TABLE_CSE, null, builder.toString(), toArray(user), null, null, getChannelContentOrderByPublished());
		}
		else {
			c = mDb.query(TABLE_CSE, null, builder.toString(), null, null, null, getChannelContentOrderByPublished());
		}

		return c;
	}

	public Episode getEpisode(String contentSourceSlug, String slug, String user) {
		// Returns null when no episode row matches or parsing fails; the exception is dropped.
		Cursor c = mDb.query(TABLE_CSE, null, WHERE_SLUGS_AND_USER + " and "
				+TYPE_IS_EPISODE, toArray(slug, contentSourceSlug, user), null, null, null);

		try {
			if (c.moveToFirst()) {
				return Episode.parseFromDbCursor(c);
			}
		}
		catch (Exception e) {
		}
		finally {
			c.close();
		}

		return null;
	}

	public Document getDocument(String contentSourceSlug, String slug, String user) {
		// Same as getEpisode for the document type code.
		Cursor c = mDb.query(TABLE_CSE, null, WHERE_SLUGS_AND_USER+" and "+TYPE_IS_DOCUMENT, toArray(slug, contentSourceSlug, user), null, null, null);

		try {
			if (c.moveToFirst()) {
				return Document.parseFromDbCursor(c);
			}
		}
		catch (Exception e) {
		}
		finally {
			c.close();
		}

		return null;
	}

	/**
	 * Deletes only episode rows of that user, across all content sources.
	 */
	public int deleteAllEpisodesWithAccount(String user) {
		StringBuilder builder = new StringBuilder(150);

		builder.append(TYPE_IS_EPISODE);
		builder.append(" AND ").append(KEY_USER).append(_Q);

		return mDb.delete(TABLE_CSE, builder.toString(), toArray(user));
	}

	/********************************
	 * Show Table
	 *******************************/

	public void saveShowToDatabase(Show show) {
		// A null content source is stored under the same default slug that channels, episodes and
		// documents use.
		String contentSourceSlug = (show.contentSourceSlug == null) ? "__zenveria__" : show.contentSourceSlug;
		ContentValues values = new ContentValues();

		// Written first so the explicit puts below take precedence for any shared column.
		AbstractConsumableElement.writeToContentValues(show, values);
		
		values.put(KEY_CSE_NAME, show.title);
		values.put(KEY_URL, show.url);
		values.put(KEY_CSE_DESCRIPTION, show.description);
		values.put(KEY_IMAGEURL, show.imageUrl);
		values.put(KEY_CSE_USERRATING, show.userRating);
		values.put(KEY_CSE_FAVORITETYPE, show.favoriteType);
		values.put(KEY_UPDATETIME, show.updateTime);
		values.put(KEY_CSE_VERSIONHASH, show.versionHash);
		values.put(KEY_CSE_DOWNLOAD_MODEL, show.getDownloadModelToSave());

		updateOrInsertCSE(contentSourceSlug, show.slug, show.getUser(), show.parentSlug,
				AbstractElement.TYPE_SHOW, values);
	}

	/**
	 * Looks up by slug and source only, with no user filter, so the first matching type 1 row of
	 * any user is returned; null when none matches or parsing fails.
	 */
	public Show getShow(String contentSourceSlug, String slug) {
		Cursor c = null;
		try {
			c = mDb.query(TABLE_CSE, null, WHERE_SLUGS+" and "+TYPE_IS_SHOW,
					toArray(slug, contentSourceSlug), null, null, null);

			if (c.moveToFirst()) {
				return Show.parseFromDbCursor(c);
			}
		}
		catch (Exception e) {
		}
		finally {
			c.close();
		}

		return null;
	}

	public Show getShowForItem(AbstractDocumentEpisode item) {
		// The item's content source is passed on as is, without the default slug that the saves
		// apply.
		String slug = item.showSlug;
		String contentSourceSlug = item.contentSourceSlug;

		return getShow(contentSourceSlug, slug);
	}

	public boolean isShowLoaded(String contentSourceSlug, String showSlug) {
		// COUNT always yields one row, so the result is true when at least one type 1 row exists
		// for any user.
		String queryStr = "select count("+KEY_SLUG+") from "+TABLE_CSE+" where "+WHERE_SLUGS+" and "+TYPE_IS_SHOW;
		SQLiteStatement st = mDb.compileStatement(queryStr);
		st.bindString(1, showSlug);
		st.bindString(2, contentSourceSlug);
		try {
			return st.simpleQueryForLong() > 0;
		}
		catch (SQLiteDoneException e) {
			return false;
		}
		finally {
			st.close();
		}
	}

	/**
	 * Deletes only type 1 rows of that user, in every content source.
	 */
	public int deleteAllShowsWithAccount(String user) {
		StringBuilder builder = new StringBuilder(150);

		builder.append(TYPE_IS_SHOW);
		builder.append(" AND ").append(KEY_USER).append(_Q);

		return mDb.delete(TABLE_CSE, builder.toString(), toArray(user));
	}

	/********************************
	 * Episode Media Table
	 *******************************/

	private static final String SELECT_EPISODEMEDIA = "(" + KEY_CONTENTSOURCE + "=? OR " + KEY_CONTENTSOURCE + "=" + SQL_VALUE_WILDCARD
			+ ") and " + KEY_SLUG + "=? and (" + KEY_USER + "=? or " + KEY_USER + "=" + SQL_VALUE_WILDCARD + ")";

	/**
	 * Inserts a new media row with lastused set to now; filesize is written only when the entry
	 * knows it, that is when it is above -1. Returns the row id, or -1 when the insert fails.
	 */
	public long createEpisodeMediaEntry(MediaEntry episodeMedia) {
		ContentValues values = new ContentValues();
		values.put(KEY_SLUG, episodeMedia.slug);
		values.put(KEY_CONTENTSOURCE, episodeMedia.contentSourceSlug);
		values.put(KEY_USER, episodeMedia.user);
		values.put(KEY_EPISODEMEDIA_BOOKMARK, episodeMedia.getBookmark());
		values.put(KEY_EPISODEMEDIA_DURATION, episodeMedia.getDuration());
		if (episodeMedia.getFileSize() > -1) {
			values.put(KEY_FILESIZE, episodeMedia.getFileSize());
		}
		values.put(KEY_FILENAME, episodeMedia.getFullFileName());
		values.put(KEY_EPISODEMEDIA_DOWNLOADSTATUS, episodeMedia.getDownloadStatus());
		values.put(KEY_EPISODEMEDIA_DOWNLOADCOMPLETESTATUS, episodeMedia.getFailureCode());
		values.put(KEY_EPISODEMEDIA_EXPERIENCEDSTATUS, episodeMedia.getExperiencedStatus());
		values.put(KEY_EPISODEMEDIA_LASTUSED, System.currentTimeMillis());
		values.put(KEY_EPISODEMEDIA_ENTRY_TYPE, episodeMedia.getEntryType());

		long id = mDb.insert(TABLE_EPISODEMEDIA, null, values);
		if (id > -1) {
			// Listeners hear only of inserts that produced a positive row id.
			if(id > 0) {
				notifyDBEventListeners(episodeMedia);
			}
		}

		return id;
	}

	private static Vector<DBEventListener> dbEventListeners;

	public void addDBEventListener(DBEventListener l) {
		// A listener already in the list is not added again, so each is notified once per event.
		int index = dbEventListeners.indexOf(l);
		if (index == -1) {
			dbEventListeners.add(l);
		}
	}

	public void removeDBEventListener(DBEventListener l) {
		int index = dbEventListeners.indexOf(l);

		if (index != -1) {
			dbEventListeners.remove(l);
		}
	}

	public void notifyDBEventListeners(Object arg) {
		// Listeners run on the caller's thread in registration order; one that throws stops the
		// loop and the exception reaches the caller of the save.
		for (DBEventListener listener : dbEventListeners) {
			listener.dbEventHappened(arg);
		}
	}

	/**
	 * Joins episodemedia em with cse c through _equalOrWildcard, so a media row with the wildcard
	 * as content source or user joins every cse row of that slug. The text ends in "order by c."
	 * and is completed with the published direction at each call.
	 */
	private static final String sqlGetDownloadedEpisodes = "select em.contentsource as contentsource, c.slug as slug, c.name as name, c.url as url, c.published, "
			+ "em.downloadcompletestatus as downloadcompletestatus, em.filename as filename, em.filesize as filesize, "
			+ "em.downloadstatus as downloadstatus, c.imageurl as imageurl,  em.user as user, em.type as type "
			+ "from episodemedia em, cse c where "
			+ _equalOrWildcard
			+ " and em.downloadstatus<>0 and em.downloadstatus<>7 order by c.";


	/**
	 * Return the cursor with all episode media entries that are neither in status 0 nor erased,
	 * joined with their content element data and ordered by published date.
	 *
	 * @return
	 */
	public Cursor getDownloadedEntries() {
		// With the default flag the SQL ends in "order by c.published desc ".
		String sql = sqlGetDownloadedEpisodes + getChannelContentOrderByPublished();

		return mDb.rawQuery(sql, null);
	}

	private static final String GET_IMG_URL =
			"select "+KEY_IMAGEURL+" from "+TABLE_CSE+" where "+WHERE_SLUGS_AND_USER;

	public String getImageUrl(String contentsourceSlug, String slug, String user) {
		// Exact match on slug, source and user; returns null when no row exists or anything fails.
		SQLiteStatement st = mDb.compileStatement(GET_IMG_URL);
		st.bindString(1, slug);
		st.bindString(2, contentsourceSlug);
		st.bindString(3, user);
		try {
			return st.simpleQueryForString();
		}
		catch (Exception e) {
			return null;
		}
		finally {
			st.close();
		}
	}

	public Cursor getEpisodeMediaEntries(String contentSourceSlug, String slug, String user) {
		// Also matches media rows stored with the wildcard as content source or user. Example: a
		// row with source ###, slug e1 and user ### comes back for source a, slug e1, user b.
		Cursor c = mDb.query(TABLE_EPISODEMEDIA, null, SELECT_EPISODEMEDIA,
				toArray(contentSourceSlug, slug, user),
				null, null, null);		

		return c;
	}

	/**
	 * Unlike the other media lookups this one matches exactly, so rows stored with the wildcard
	 * are not found.
	 */
	private static final String GET_MEDIA_BOOKMARK = "select "+KEY_EPISODEMEDIA_BOOKMARK+" from "+TABLE_EPISODEMEDIA+" where "+WHERE_SLUGS_AND_USER;

	public long getEpisodeMediaBookmark(String csSlug, String slug, String user) {
		SQLiteStatement st = mDb.compileStatement(GET_MEDIA_BOOKMARK);
		st.bindString(1, slug);
		st.bindString(2, csSlug);
		st.bindString(3, user);
		try {
			// A stored 0, a missing row and an error all return 0, since simpleQueryForLong throws
			// SQLiteDoneException when no row matches.
			return st.simpleQueryForLong();
		}
		catch (Exception e) {
			return 0;
		}
		finally {
			st.close();
		}
	}

	/**
	 * Filter for request 2 in getEpisodeMediaByStatus; it leaves out rows with status 0, 1 or 7.
	 */
	private static final String incomplete = "downloadstatus<>7 and downloadstatus<>1 and downloadstatus<>0";

	public Cursor getEpisodeMediaByStatus(int status) {

		StringBuilder builder = new StringBuilder(50);
		// Request 1 selects rows with status 1, request 2 rows outside 0, 1 and 7, and any other
		// value leaves the WHERE empty so every row returns.
		switch (status) {
		case 1:
			builder.append(KEY_EPISODEMEDIA_DOWNLOADSTATUS).append('=').append(1);
			break;
		case 2:
			builder.append(incomplete);
			break;
		default://no filter for all other statuses
			break;
		}

		Cursor c = mDb.query(TABLE_EPISODEMEDIA, null, builder.toString(), null, null, null, null); 
		return c;
	}

	/**
	 * Writes every tracked field and a fresh lastused time to all rows matched by slug with
	 * equal-or-wildcard source and user, then notifies listeners when at least one row changed.
	 * Identity columns are left as they are.
	 */
	public int updateEpisodeMediaEntry(MediaEntry entry) {
		ContentValues values = new ContentValues();
		values.put(KEY_EPISODEMEDIA_BOOKMARK, entry.getBookmark());
		if (entry.getFileSize() > -1) {
			values.put(KEY_FILESIZE, entry.getFileSize());
		}
		values.put(KEY_FILENAME, entry.getFullFileName());
		values.put(KEY_EPISODEMEDIA_DOWNLOADSTATUS, entry.getDownloadStatus());
		values.put(KEY_EPISODEMEDIA_DOWNLOADCOMPLETESTATUS, entry.getFailureCode());
		values.put(KEY_EPISODEMEDIA_EXPERIENCEDSTATUS, entry.getExperiencedStatus());
		values.put(KEY_EPISODEMEDIA_DURATION, entry.getDuration());
		values.put(KEY_EPISODEMEDIA_LASTUSED, System.currentTimeMillis());
		values.put(KEY_EPISODEMEDIA_ENTRY_TYPE, entry.getEntryType());

		int result = mDb.update(TABLE_EPISODEMEDIA, values, SELECT_EPISODEMEDIA, toArray(entry.contentSourceSlug, entry.slug, entry.user));

		if (result > 0) {
			notifyDBEventListeners(entry);
		}

		return result;
	}

	/**
	 * Update {@link DatabaseManager#KEY_EPISODEMEDIA_BOOKMARK} column in {@link DatabaseManager#TABLE_EPISODEMEDIA}.
	 */
	private static final String UPDATE_MEDIA_BOOKMARK = "update "+TABLE_EPISODEMEDIA+" set "+
			KEY_EPISODEMEDIA_BOOKMARK+"=?, "+KEY_EPISODEMEDIA_DURATION+"=? where "+
			SELECT_EPISODEMEDIA;
	public void updateEpisodeMediaBookmark(MediaEntry entry) {
		// Changes only bookmark and duration, with the wildcard matching of SELECT_EPISODEMEDIA,
		// and notifies no listener; errors are printed and not rethrown.
		SQLiteStatement st = mDb.compileStatement(UPDATE_MEDIA_BOOKMARK);
		st.bindLong(1, entry.getBookmark());
		st.bindLong(2, entry.getDuration());
		// Indices 1 and 2 fill the SET part; 3 to 5 fill SELECT_EPISODEMEDIA in its order: source,
		// slug, user.
		st.bindString(3, entry.contentSourceSlug);
		st.bindString(4, entry.slug);
		st.bindString(5, entry.user);

		try {
			st.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			st.close();
		}
	}

	public int deleteAllEpisodeMedia() {
		return mDb.delete(TABLE_EPISODEMEDIA, null, null);
	}

	/**
	 * Marks rows as erased instead of deleting them, so each entry and its identity remain;
	 * returns how many rows held that file name. No listener is notified.
	 */
	public int eraseEpisodeMediaByFilename(String fileName) {

		ContentValues values = new ContentValues();
		values.put(KEY_EPISODEMEDIA_DOWNLOADSTATUS, MediaEntry.STATUS_ERASED);

		int updated = mDb.update(TABLE_EPISODEMEDIA, values, KEY_FILENAME + _Q, toArray(fileName));

		return updated;
	}

	public boolean isEpisodeMediaPresentForFilename(String fileName) {
		// COUNT returns one row in every case, so no match yields 0 rather than an exception.
		SQLiteStatement stmt = mDb.compileStatement("select count ("+KEY_SLUG+") from "+TABLE_EPISODEMEDIA+" where "+KEY_FILENAME+_Q);
		stmt.bindString(1, fileName);

		boolean exists = stmt.simpleQueryForLong() > 0;

		stmt.close();

		return exists;
	}
	/**
	 * Same erase, keyed like the other media updates with wildcard matching.
	 */
	public int eraseEpisodeMedia(String contentSourceSlug, String slug, String user) {

		ContentValues values = new ContentValues();
		values.put(KEY_EPISODEMEDIA_DOWNLOADSTATUS, MediaEntry.STATUS_ERASED);

		int updated = mDb.update(TABLE_EPISODEMEDIA, values, SELECT_EPISODEMEDIA,
				toArray(contentSourceSlug, slug, user));

		return updated;
	}

	public Cursor getActions() {
		String sortOrder = null;

		// Returns every row in table order; the caller closes the cursor.
		Cursor cursor = mDb.query(TABLE_EXPERIENCED,
				null,
				null,
				null,
				null,
				null,
				sortOrder);

		return cursor;
	}

	private static final String DELETE_ACTION_WHERE = KEY_ROWID + _Q;

	/**
	 * Delete the Action with the given rowId.
	 * @param rowId id of action to delete.
	 * 
	 * @return Number of rows (Actions) affected (1 or 0).
	 */
	public int deleteAction(long rowId) {
		return mDb.delete(TABLE_EXPERIENCED, DELETE_ACTION_WHERE, toArray(Long.toString(rowId)));
	}

	/**
	 * Delete all Actions in the database.
	 *
	 * @return Number of rows (Actions) affected.
	 */
	public int deleteAllActions() {
		return mDb.delete(TABLE_EXPERIENCED, null, null);
	}

	/**
	 * Inserts one row per call with no duplicate check. time goes to the column
	 * KEY_EXPERIENCED_POSITION names ("time") and whenTime to the one KEY_EXPERIENCED_TIME names
	 * ("whentime").
	 */
	public long createAction(String slug, String contentSource, String user, String type, String action,
			String url, long time, long length, String whenTime) {
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_SLUG, slug);
		initialValues.put(KEY_CONTENTSOURCE, contentSource);
		initialValues.put(KEY_USER, user);
		initialValues.put(KEY_EXPERIENCED_TYPE, type);
		initialValues.put(KEY_EXPERIENCED_ACTION, action);
		initialValues.put(KEY_URL, url);
		initialValues.put(KEY_EXPERIENCED_POSITION, time);//time in milliseconds
		initialValues.put(KEY_EXPERIENCED_LENGTH, length);//length in milliseconds
		initialValues.put(KEY_EXPERIENCED_TIME, whenTime);

		long id = mDb.insert(TABLE_EXPERIENCED, null, initialValues);

		return id;
	}

	/**
	 * Matches existing rows by action and slug only; each matched row gets all nine values, so its
	 * content source and user are replaced too. Returns the number of rows changed.
	 */
	public int updateAction(String slug, String contentSource, String user, String type, String action,
			String url, long time, long length, String whenTime) {
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_SLUG, slug);
		initialValues.put(KEY_CONTENTSOURCE, contentSource);
		initialValues.put(KEY_USER, user);
		initialValues.put(KEY_EXPERIENCED_TYPE, type);
		initialValues.put(KEY_EXPERIENCED_ACTION, action);
		initialValues.put(KEY_URL, url);
		initialValues.put(KEY_EXPERIENCED_POSITION, time);
		initialValues.put(KEY_EXPERIENCED_LENGTH, length);
		initialValues.put(KEY_EXPERIENCED_TIME, whenTime);
		int result = mDb.update(TABLE_EXPERIENCED, initialValues, UPDATE_ACTION_WHERE, new String[]{action, slug});

		return result;
	}

	private static final String UPDATE_ACTION_WHERE = KEY_EXPERIENCED_ACTION+"=? AND "+KEY_SLUG+_Q;

	/**
	 * Return all impressions.
	 *
	 * @return Cursor over all impressions
	 */
	public Cursor getImpressions() {
		String sortOrder = null;

		Cursor cursor = mDb.query(TABLE_IMPRESSIONS,
				null,
				null,
				null,
				null,
				null,
				sortOrder);
		return cursor;
	}

	private static final String DELETE_IMPRESSION_WHERE = KEY_ROWID + _Q;

	/**
	 * Delete the Impression with the given rowId.
	 * @param rowId id of impression to delete.
	 * 
	 * @return Number of rows (Impressions) affected (1 or 0).
	 */
	public int deleteImpression(long rowId) {
		return mDb.delete(TABLE_IMPRESSIONS, DELETE_IMPRESSION_WHERE, toArray(Long.toString(rowId)));
	}

	/**
	 * Delete all Impressions in the database.
	 * 
	 * @return Number of rows (Impressions) affected.
	 */
	public int deleteAllImpressions() {
		return mDb.delete(TABLE_IMPRESSIONS, null, null);
	}

	/**
	 * Inserts with no duplicate check and returns the row id, or -1 on failure.
	 */
	public long createImpression(String impression) {
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_IMPRESSIONS_IMPRESSION, impression);

		long id = mDb.insert(TABLE_IMPRESSIONS, null, initialValues);

		return id;
	}

	public int updateImpression(String impression) {
		ContentValues initialValues = new ContentValues();

		initialValues.put(KEY_IMPRESSIONS_IMPRESSION, impression);

		// Sets the impression column to the value it already holds, so no data changes; the return
		// value counts the rows that already hold this text.
		int result = mDb.update(TABLE_IMPRESSIONS, initialValues, UPDATE_IMPRESSION_WHERE, new String[]{impression});

		return result;
	}

	private static final String UPDATE_IMPRESSION_WHERE = KEY_IMPRESSIONS_IMPRESSION+_Q;

	/**
	 * In the bound users table the slug column holds the content source slug, so this matches by
	 * account name and content source.
	 */
	private static final String WHERE_USER_AND_SOURCE = KEY_USER+"=? AND "+KEY_SLUG+_Q;

	/**
	 * Return all bound users.
	 *
	 * @return Cursor over all bound users
	 */
	public Cursor getBoundUsers() {

		Cursor cursor = mDb.query(TABLE_BOUNDUSERS,
				null,
				null,
				null,
				null,
				null,
				null);
		return cursor;
	}

	public ArrayList<User> getBoundUsersForContentSource(String contentSourceSlug) {
		Cursor c = this.mDb.query(TABLE_BOUNDUSERS,
				null,
				KEY_SLUG+_Q,
				toArray(contentSourceSlug),
				null,
				null,
				null);

		try {
			// The cursor is parsed and closed here; the caller gets only the list that User
			// builds.
			return User.parseUsersFromDbCursor(c);
		} finally {
			c.close();
		}
	}

	/**
	 * Delete the Bound User with the given account name and content source.
	 * 
	 * @return Number of rows (BoundUsers) affected (1 or 0).
	 */
	public int deleteBoundUser(String accountName, String contentSourceSlug) {
		// Bind order is account name, then content source, matching WHERE_USER_AND_SOURCE.
		return mDb.delete(TABLE_BOUNDUSERS, WHERE_USER_AND_SOURCE,toArray(accountName, contentSourceSlug));
	}

	/**
	 * Delete all Bound Users of the content source.
	 * 
	 * @return Number of rows (BoundUsers) affected.
	 */
	public int deleteAllBoundUsersForContentSource(String contentSource) {
		return mDb.delete(TABLE_BOUNDUSERS, KEY_SLUG+_Q, toArray(contentSource));
	}

	public long createBoundUser(User boundUser) {
		// Inserts whatever columns User.toContentValues produces, with no duplicate check;
		// updateBoundUser writes the same values keyed by account and source.
		ContentValues values = boundUser.toContentValues();

		long id = mDb.insert(TABLE_BOUNDUSERS, null, values);

		return id;
	}

	public int updateBoundUser(User boundUser) {
		ContentValues values = boundUser.toContentValues();

		int result = mDb.update(TABLE_BOUNDUSERS, values, WHERE_USER_AND_SOURCE, toArray(boundUser.accountName, boundUser.contentSourceSlug));

		return result;
	}

	private static final String SELECT_PRELOAD = KEY_CONTENTSOURCE+"=? and "+KEY_USER+"=? and "+KEY_PRELOADER_TYPE+_Q;

	/**
	 * Returns the slugs of preloads of one type for a user and source, or null when there are
	 * none, as cursorToArray gives.
	 */
	public String[] getPreloadsByType(String contentSourceSlug, String user, String type) {
		Cursor c = mDb.query(TABLE_PRELOADER, new String[] {KEY_SLUG}, SELECT_PRELOAD
				,toArray(contentSourceSlug, user, type),
				null,
				null,
				null);

		String[] result = cursorToArray(c, KEY_SLUG);

		c.close();

		return result;		
	}

	/**
	 * Create a new preload using the data provided. If the preload is
	 * successfully created return the new rowId for that note, otherwise return
	 * a -1 to indicate failure.
	 * @param contentSourceSlug 
	 * 
	 */
	public long createPreloaderEntry(String slug, String user, String contentSourceSlug, String channelName, String cseType) {
		ContentValues values = new ContentValues();
		values.put(KEY_SLUG, slug);
		// Null user and source are stored as the same fixed defaults used by the other methods.
		values.put(KEY_USER, (user == null) ? "app_context_system" : user);
		values.put(KEY_CONTENTSOURCE, (contentSourceSlug == null)?
				"__zenveria__" : contentSourceSlug);
		values.put(KEY_PRELOADER_NAME, channelName);
		values.put(KEY_PRELOADER_TYPE, cseType);

		long id = mDb.insert(TABLE_PRELOADER, null, values);
		
		
		// The preloaded cache is cleared after every insert attempt, including one that returned
		// -1.
		Zenveria.dataModel.clearPreloadedCache();

		return id;
	}

	private static final String WHERE_getPreloaderEntries = KEY_CONTENTSOURCE+" <> ? OR "+KEY_USER+" = ?";

	/**
	 * Read preloads
	 *
	 * @return
	 */
	public Cursor getPreloaderEntries(String contentSourceSlugToHide, String user) {
		String where = null;
		String[] selectionArgs = null;
		// Filters only for a default user with a source to hide: rows of other sources stay, and
		// rows of the hidden source stay only when they belong to this user. Example: hiding a for
		// user u keeps (b, any user) and (a, u) and drops (a, v). Otherwise every row returns.
		if (contentSourceSlugToHide != null && ContentSource.isDefaultUser(user)){
			where = WHERE_getPreloaderEntries;
			selectionArgs = toArray(contentSourceSlugToHide, user);
		}
		Cursor cursor = mDb.query(TABLE_PRELOADER,
				null,
				where,
				selectionArgs,
				null,
				null,
				null);
		return cursor;
	}

	public boolean isPreload(String slug, String user, String contentSourceSlug) {
		// Exact match on slug, user and source; bindString throws IllegalArgumentException for a
		// null value, so callers must pass all three.
		SQLiteStatement stmt = mDb.compileStatement("select count("+KEY_SLUG+") from "+TABLE_PRELOADER+" where "+KEY_SLUG+"=? AND "+KEY_USER+"=? AND "+KEY_CONTENTSOURCE+_Q);
		stmt.bindString(1, slug);
		stmt.bindString(2, user);
		stmt.bindString(3, contentSourceSlug);

		boolean exists = stmt.simpleQueryForLong() > 0;

		stmt.close();

		return exists;
	}

	public boolean isPreload(AbstractDocumentEpisode data, String user) {
		boolean ret = false;
		// With both a parent and a show slug one count covers either being preloaded; with only
		// one of them just that one is checked; with neither the result is false.
		if (data.showSlug != null && data.parentSlug != null) {
			SQLiteStatement stmt = mDb.compileStatement("select count("+KEY_SLUG+") from "+TABLE_PRELOADER+
					" where ("+KEY_SLUG+_Q + " OR " + KEY_SLUG+_Q+") AND "+KEY_USER+"=? AND "+KEY_CONTENTSOURCE+_Q);
			stmt.bindString(1, data.parentSlug);
			stmt.bindString(2, data.showSlug);
			stmt.bindString(3, user);
			stmt.bindString(4, data.contentSourceSlug);

			ret = stmt.simpleQueryForLong() > 0;
			stmt.close();
		}
		else if (data.showSlug != null) {
			ret =  isPreloadShow(user, data);
		}
		else if (data.parentSlug != null) {
			ret = isPreloadChannel(user, data);
		}
		
		return ret;
	}

	public boolean isPreloadShow(String user, AbstractDocumentEpisode data) {
		return data.showSlug != null && isPreload(data.showSlug, user, data.contentSourceSlug);
	}

	public boolean isPreloadChannel(String user, AbstractDocumentEpisode data) {
		return data.parentSlug != null && isPreload(data.parentSlug, user, data.contentSourceSlug);
	}


	/**
	 * Delete the preloads with the given slug.
	 * @return number of deleted rows.
	 */
	public int deletePreloaderEntry(String slug, String user, String contentSourceSlug){
		// Clears the preloaded cache before deleting and matches on slug alone, so the entry goes
		// for every user and content source sharing that slug.
		Zenveria.dataModel.clearPreloadedCache();
		return mDb.delete(TABLE_PRELOADER, KEY_SLUG+_Q, toArray(slug));
	}

	/**
	 * Read content sources
	 *
	 * @return
	 */
	public Cursor getContentSources() {
		Cursor cursor = mDb.query(TABLE_CONTENTSOURCES,
				null,
				null,
				null,
				null,
				null,
				null);
		return cursor;
	}

	/**
	 * Delete the content source with the given slug and its binding methods.
	 * @return number of deleted content sources.
	 */
	public int deleteContentSource(String slug){
		// Binding methods go first; the two deletes share no transaction, and the count returned
		// is of content source rows only.
		deleteBindingMethods(slug);
		return mDb.delete(TABLE_CONTENTSOURCES, KEY_SLUG+_Q, toArray(slug));
	}

	/**
	 * Create a new content source using the values provided. If it is
	 * successfully created return the new rowId, otherwise return
	 * a -1 to indicate failure.
	 * 
	 */
	public long createContentSource(ContentSource cse) {
		if (cse == null) {
			// A null source returns -1, the same value insert returns on failure.
			return -1;
		}

		ContentValues values = ContentSource.ContentSources.toContentValues(cse);

		long id = mDb.insert(TABLE_CONTENTSOURCES, null, values);
		return id;
	}

	/**
	 * Column of the active users table holding the account name; its rows are keyed by content
	 * source in the slug column.
	 */
	private final static String KEY_ACTIVE_USER = "active_user";

	/**
	 * Upsert keyed by content source; a null user is stored as an empty string, which
	 * getActiveUserNameForCS later returns as it is.
	 */
	public void saveActiveUserForCS(String contentSource, User user){

		ContentValues cv = new ContentValues();
		cv.put(KEY_ACTIVE_USER, user == null ? "" : user.accountName);

		int rows = mDb.update(TABLE_ACTIVE_USERS, cv, KEY_SLUG + _Q, toArray(contentSource));
		if (rows == 0){
			cv.put(KEY_SLUG, contentSource);
			mDb.insert(TABLE_ACTIVE_USERS, null, cv);
		}
	}

	private final static String sqlGetActiveUserForCS = "select "+KEY_ACTIVE_USER+" from "+TABLE_ACTIVE_USERS+" where "+KEY_SLUG+_Q;

	/**
	 * With no row for the source, or on any error, the fixed fallback name is returned; a stored
	 * empty string comes back as empty, not as that fallback.
	 */
	public String getActiveUserNameForCS(String contentSource) {
		SQLiteStatement st = mDb.compileStatement(sqlGetActiveUserForCS);

		try {
			st.bindString(1, contentSource);
			
			return st.simpleQueryForString();
		}
		catch (SQLiteDoneException e) {
			return "app_context_system";
		}
		catch (Exception e) {
			e.printStackTrace();

			return "app_context_system";
		}
		finally {
			st.close();
		}
	}

	/**
	 * Update the content source.
	 * 
	 * @return number of updated rows, -1 if cse is null
	 * @param cse content source to edit
	 */
	public int updateContentSource(ContentSource cse) {
		if (cse == null) {
			return -1;
		}

		ContentValues values = ContentSource.ContentSources.toContentValues(cse);

		// Keyed by cse.slug; returns 0 when no stored source has that slug.
		int count = mDb.update(TABLE_CONTENTSOURCES, values, KEY_SLUG+_Q, toArray(cse.slug));

		return count;
	}

	public void saveMediaModeToDatabase(MediaMode mode) {

		// Update first and insert only when no row matched, inside one transaction so both steps
		// commit together. A null mode makes updateMediaMode return -1, so nothing is inserted.
		mDb.beginTransaction();
		try {
			if (updateMediaMode(mode) == 0)
				createMediaMode(mode);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/*
	 * get mediamodes that meet certain criteria
	 */
	public Cursor getMediaModes(String episodeSlug) {
		Cursor cursor = mDb.query(TABLE_MEDIAMODES,
				null,
				KEY_MEDIAMODES_EPISODESLUG+_Q,
				new String[] {episodeSlug},
				null,
				null,
				null);
		return cursor;
	}

	/*
	 * Create new media mode
	 */
	public long createMediaMode(MediaMode media) {
		long updated = -1;
		if (media == null) return updated;

		ContentValues values = new ContentValues();
		values.put(KEY_MEDIAMODES_EPISODESLUG, media.episodeSlug);
		values.put(KEY_MEDIAMODES_BITRATE, media.bitrate);
		values.put(KEY_MEDIAMODES_FRAMERATE, media.framerate);
		values.put(KEY_URL, media.url);

		updated = mDb.insert(TABLE_MEDIAMODES, null, values);

		return updated;
	}

	/**
	 * Looks for rows with the same episode slug, bitrate and framerate; when any exist they are
	 * rewritten with the same keys and the new url. Returns the number of matching rows, 0 when
	 * the mode is new.
	 */
	public int updateMediaMode(MediaMode media) {
		int count = -1;
		if (media == null) return count;

		StringBuilder builder = new StringBuilder(50);
		builder.append(KEY_MEDIAMODES_EPISODESLUG).append(_Q)
		.append(" AND ")
		.append(KEY_MEDIAMODES_BITRATE).append(_Q)
		.append(" AND ")
		.append(KEY_MEDIAMODES_FRAMERATE).append(_Q);

		String where = builder.toString();
		// bitrate is an int, so it is bound as its decimal text.
		String[] selectionArgs = new String[] {media.episodeSlug, Integer.toString(media.bitrate), media.framerate};
		//check if the media is available
		Cursor c = mDb.query(TABLE_MEDIAMODES, new String[] {KEY_ROWID},
				where,
				selectionArgs,
				null,
				null,
				null);

		count = c.getCount();
		c.close();

		if (count > 0) {
			ContentValues values = new ContentValues();
			values.put(KEY_MEDIAMODES_EPISODESLUG, media.episodeSlug);
			values.put(KEY_MEDIAMODES_BITRATE, media.bitrate);
			values.put(KEY_MEDIAMODES_FRAMERATE, media.framerate);
			values.put(KEY_URL, media.url);

			mDb.update(TABLE_MEDIAMODES, values, where, selectionArgs);
		}

		return count;
	}

	public int deleteAllMediaModes() {
		return mDb.delete(TABLE_MEDIAMODES, null, null);
	}

	public void saveDocumentFormatToDatabase(DocumentFormat df) {

		// Same update-or-create transaction as saveMediaModeToDatabase, keyed by document slug and
		// doc type.
		mDb.beginTransaction();
		try {
			if (updateDocumentFormat(df) == 0)
				createDocumentFormat(df);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/*
	 * get document formats of the document
	 */
	public Cursor getDocumentFormats(String documentSlug) {
		Cursor cursor = mDb.query(TABLE_DOCUMENTFORMATS,
				null,
				KEY_DOCUMENTFORMATS_DOCUMENTSLUG+_Q,
				new String[] {documentSlug},
				null,
				null,
				null);
		return cursor;
	}
	
	public boolean isYouTube(String slug) {
		// True when any stored format of this document slug has doc type youtube.
		String queryStr = "select count("+KEY_DOCUMENTFORMATS_DOCUMENTSLUG+") from "+TABLE_DOCUMENTFORMATS+" where "+KEY_DOCUMENTFORMATS_DOCUMENTSLUG+"=? and "+KEY_DOCUMENTFORMATS_DOCTYPE +"='youtube'";
		SQLiteStatement st = mDb.compileStatement(queryStr);
		st.bindString(1, slug);
		
		try {
			return st.simpleQueryForLong() > 0;
		}
		catch (SQLiteDoneException e) {
			return false;
		}
		finally {
			st.close();
		}		

	}

	/*
	 * Create new document format
	 */
	public long createDocumentFormat(DocumentFormat df) {
		long updated = -1;
		if (df == null) return updated;

		ContentValues values = new ContentValues();
		values.put(KEY_DOCUMENTFORMATS_DOCUMENTSLUG, df.documentSlug);
		values.put(KEY_DOCUMENTFORMATS_DOCTYPE, df.docType);
		values.put(KEY_URL, df.url);

		updated = mDb.insert(TABLE_DOCUMENTFORMATS, null, values);

		return updated;
	}

	/**
	 * Matches on document slug and doc type, so an existing pair only has its url rewritten.
	 * Returns the number of matches, or -1 for null.
	 */
	public int updateDocumentFormat(DocumentFormat df) {
		int count = -1;
		if (df == null) return count;

		StringBuilder builder = new StringBuilder(50);
		builder.append(KEY_DOCUMENTFORMATS_DOCUMENTSLUG).append(_Q)
		.append(" AND ")
		.append(KEY_DOCUMENTFORMATS_DOCTYPE).append(_Q);

		String where = builder.toString();
		String[] selectionArgs = new String[] {df.documentSlug, df.docType};
		//check if the format is available
		Cursor c = mDb.query(TABLE_DOCUMENTFORMATS, new String[] {KEY_ROWID},
				where,
				selectionArgs,
				null,
				null,
				null);

		count = c.getCount();
		c.close();

		if (count > 0) {
			ContentValues values = new ContentValues();
			values.put(KEY_DOCUMENTFORMATS_DOCUMENTSLUG, df.documentSlug);
			values.put(KEY_DOCUMENTFORMATS_DOCTYPE, df.docType);
			values.put(KEY_URL, df.url);

			mDb.update(TABLE_DOCUMENTFORMATS, values, where, selectionArgs);
		}

		return count;
	}

	/********************************
	 * Supporting Items Table
	 *******************************/
	public Cursor getSupportingItems(String episodeSlug) {
		Cursor cursor = mDb.query(TABLE_SUPPORTINGITEMS,
				null,
				WHERE_SUPPORTING_ITEMS,
				new String[] {episodeSlug},
				null,
				null,
				null);
		return cursor;
	}

	/*
	 * inserts a new supporting item into the episodes supporting items table
	 * does an update if it already exists
	 */
	public void saveSupportingItem(SupportingItem si) {
		ContentValues values = new ContentValues();
		values.put(KEY_SUPPORTINGITEMS_ITEMTYPE, si.itemType);
		values.put(KEY_SUPPORTINGITEMS_TITLE, si.title);
		values.put(KEY_URL, si.url);
		values.put(KEY_IMAGEURL, si.imageUrl);

		// this should be smart enough to not touch episodeslug/slug if already exists
		int count = mDb.update(TABLE_SUPPORTINGITEMS, values, KEY_SUPPORTINGITEMS_SLUG+_Q + " and "
				+ KEY_SUPPORTINGITEMS_EPISODESLUG + _Q, toArray(si.slug, si.episodeSlug));
		// The key columns are written only on insert, so an update keeps the stored slug and
		// episode slug.
		if (count <= 0) {
			values.put(KEY_SUPPORTINGITEMS_EPISODESLUG, si.episodeSlug);
			values.put(KEY_SUPPORTINGITEMS_SLUG, si.slug);
			mDb.insert(TABLE_SUPPORTINGITEMS, null, values);
		}
	}

	/**
	 * Read bindingMethods
	 *
	 * @return
	 */
	public Cursor getBindingMethods(String contentSourceSlug) {
		Cursor cursor = mDb.query(TABLE_BINDINGMETHODS,
				null,
				KEY_BINDINGMETHODS_CONTENTSOURCESLUG+_Q,
				new String[] {contentSourceSlug},
				null,
				null,
				null);
		return cursor;
	}
	/**
	 * Delete the bindings with the given content source slug.
	 * @return number of deleted rows.
	 */
	public long deleteBindingMethods(String slug){
		// Returns the number of deleted rows, widened to long.
		return mDb.delete(TABLE_BINDINGMETHODS, KEY_BINDINGMETHODS_CONTENTSOURCESLUG+_Q,
				toArray(slug));
	}

	/**
	 * Create a new binding using the column values provided. If the binding is
	 * successfully created return the new rowId, otherwise return
	 * a -1 to indicate failure.
	 * 
	 */
	public long createBindingMethod(String contentsourceSlug, String method) {
		// Either value null returns -1 without touching the database.
		if (contentsourceSlug == null || method == null) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put(KEY_BINDINGMETHODS_CONTENTSOURCESLUG, contentsourceSlug);
		values.put(KEY_BINDINGMETHODS_METHOD, method);

		long id = mDb.insert(TABLE_BINDINGMETHODS, null, values);
		return id;
	}

	public long getCSECount() {
		// COUNT(*) with no WHERE always returns exactly one row, so simpleQueryForLong gives the
		// row count; the methods below follow the same pattern.
		SQLiteStatement stmt = mDb.compileStatement("SELECT COUNT(*) FROM "+TABLE_CSE);
		return stmt.simpleQueryForLong();
	}

	public long getEpisodeMediaCount() {
		SQLiteStatement stmt = mDb.compileStatement("SELECT COUNT(*) FROM "+TABLE_EPISODEMEDIA);
		return stmt.simpleQueryForLong();
	}

	public long getExperiencedCount() {
		SQLiteStatement stmt = mDb.compileStatement("SELECT COUNT(*) FROM "+TABLE_EXPERIENCED);
		return stmt.simpleQueryForLong();
	}

	public long getBoundUsersCount() {
		SQLiteStatement stmt = mDb.compileStatement("SELECT COUNT(*) FROM "+TABLE_BOUNDUSERS);
		return stmt.simpleQueryForLong();
	}

	public long getPreloaderCount() {
		SQLiteStatement stmt = mDb.compileStatement("SELECT COUNT(*) FROM "+TABLE_PRELOADER);
		return stmt.simpleQueryForLong();
	}

	public long getContentSourcesCount() {
		SQLiteStatement stmt = mDb.compileStatement("SELECT COUNT(*) FROM "+TABLE_CONTENTSOURCES);
		return stmt.simpleQueryForLong();
	}

	public long getBindingMethodsCount() {
		SQLiteStatement stmt = mDb.compileStatement("SELECT COUNT(*) FROM "+TABLE_BINDINGMETHODS);
		return stmt.simpleQueryForLong();
	}

	public long getMediaModesCount() {
		SQLiteStatement stmt = mDb.compileStatement("SELECT COUNT(*) FROM "+TABLE_MEDIAMODES);
		return stmt.simpleQueryForLong();
	}

	public long getDocumentFormatCount() {
		SQLiteStatement stmt = mDb.compileStatement("SELECT COUNT(*) FROM "+TABLE_DOCUMENTFORMATS);
		return stmt.simpleQueryForLong();
	}

	/**
	 * Matches episode or document rows; the parentheses keep the OR from binding with the ANDs
	 * appended after it.
	 */
	private static final String GET_DOCS_EPS_WHERE_START = "(" + _C + TYPE_IS_EPISODE + " OR " + _C + TYPE_IS_DOCUMENT + ")";

	/**
	 * Filters by parentslug, not showslug, unlike getDocsEpsForShow. With returnFirstEpisode the
	 * result is limited to episodes and trimmed to one row by LIMIT 1. A null content source
	 * defaults to "__zenveria__".
	 */
	private Cursor getDocumentsEpisodesForShowFull(String showSlug, String user, String contentSource, boolean returnFirstEpisode) {
		StringBuilder builder = new StringBuilder(150);
		builder.append(GET_DOCS_EPS_WHERE_START);
		ArrayList<String> data = new ArrayList<String>();

		// The show slug is matched against parentslug, so this finds episodes and documents whose
		// parent is the show.
		builder.append(" AND ").append(_C).append(KEY_CSE_PARENTSLUG).append(_Q);
		data.add(showSlug);
		builder.append(" AND ").append(_C).append(KEY_USER).append(_Q);
		data.add(user);
		builder.append(" AND ").append(_C).append(KEY_CONTENTSOURCE).append(_Q);
		if (contentSource != null) {
			data.add(contentSource);
		} else {
			data.add("__zenveria__");
		}
		// Restricting to episodes and adding LIMIT 1 lets getShowFirstEpisode take the first
		// episode in channel content order.
		if (returnFirstEpisode) {
			builder.append(" AND ").append(_C).append(TYPE_IS_EPISODE);
		}

		StringBuilder sql = new StringBuilder(200);
		sql.append(DOC_EP_CHAN_SHOW);

		sql.append(" where ").append(builder);
		sql.append(" order by ").append(getChannelContentOrderBy());
		if (returnFirstEpisode) {
			sql.append(" LIMIT 1");
		}
		Cursor c = mDb.rawQuery(sql.toString(), toArray(data));

		return c;
	}

	public Cursor getDocsEpsForParent(String contentSource, String user, String parentSlug) {
		return getDocsEpsForParentOrShow(contentSource, user, parentSlug, false);
	}

	public Cursor getDocsEpsForShow(String contentSource, String user, String showSlug) {
		return getDocsEpsForParentOrShow(contentSource, user, showSlug, true);
	}

	/**
	 * isShow picks the showslug column, otherwise parentslug; the content source is bound as
	 * given, with no default for null.
	 */
	private Cursor getDocsEpsForParentOrShow(String contentSource, String user, String parentOrShow, boolean isShow) {
		StringBuilder builder = new StringBuilder(150);
		builder.append(GET_DOCS_EPS_WHERE_START);
		ArrayList<String> data = new ArrayList<String>();

		builder.append(" AND ").append(_C).append(isShow ? KEY_CSE_SHOW_SLUG : KEY_CSE_PARENTSLUG).append(_Q);
		data.add(parentOrShow);
		builder.append(" AND ").append(_C).append(KEY_USER).append(_Q);
		data.add(user);
		builder.append(" AND ").append(_C).append(KEY_CONTENTSOURCE).append(_Q);
		data.add(contentSource);

		StringBuilder sql = new StringBuilder(200);
		sql.append(DOC_EP_CHAN_SHOW);

		sql.append(" where ").append(builder);
		sql.append(" order by ").append(getChannelContentOrderBy());
		Cursor c = mDb.rawQuery(sql.toString(), toArray(data));

		return c;
	}

	/**
	 * Example: abbr c with columns type and name gives "c.type as type,c.name as name", so the
	 * cursor columns carry the plain names.
	 */
	private static String generateSelectionString(String abbr, String[] columns) {
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < columns.length; i++) {
			if (i != 0) builder.append(',');
			builder.append(abbr + '.'+ columns[i]).append(" as ").append(columns[i]);
		}

		return builder.toString();
	}
	
	/**
	 * The root channel is the row with the fixed root slug for that source and user; null when it
	 * is absent.
	 */
	public Channel getRootChannel(String contentSource, String user) {
		Cursor c = mDb.query(TABLE_CSE,
				null, 
				WHERE_SLUGS_AND_USER, 
				new String[]{"__root__", contentSource, user}, 
				null,
				null,
				null);

		Channel result = null;

		if (c.moveToFirst()) {
			result = Channel.parseFromDbCursor(c);
		}

		c.close();

		return result;
	}

	/**
	 * No type filter, so every element under the parent comes back together, grouped by type code
	 * first.
	 */
	private Cursor getChannelsEpisodesFull(String parentSlug, String user, String contentSource) {
		StringBuilder builder = new StringBuilder(150);
		ArrayList<String> data = new ArrayList<String>();

		builder.append(_C).append(KEY_CSE_PARENTSLUG).append(_Q);
		data.add(parentSlug);

		if (builder.length() > 0)
			builder.append(" AND ");
		builder.append(_C).append(KEY_USER).append(_Q);
		data.add(user);
		builder.append(" AND ").append(_C).append(KEY_CONTENTSOURCE).append(_Q);
		data.add(contentSource);

		StringBuilder sql = new StringBuilder(200);
		sql.append(DOC_EP_CHAN);

		sql.append(" where ").append(builder);
		sql.append(" order by ").append(getChannelContentOrderBy());
		Cursor c = mDb.rawQuery(sql.toString(), toArray(data));

		return c;
	}

	public List<AbstractElement> getChannelContent(String contentSourceSlug, String parentSlug, String user) {
		// Goes through the shared Zenveria.databaseManager instance rather than this object;
		// returns null when the parent has no children.
		Cursor c = Zenveria.databaseManager.getChannelsEpisodesFull(parentSlug, user, contentSourceSlug);

		List<AbstractElement> result = cursorToAbstractElements(c);
		c.close();

		return result;
	}

	/**
	 * Get all episodes and documents for show sorted by publish date.
	 * 
	 * @param contentSourceSlug
	 * @param slug show slug
	 * @param user
	 * @return
	 */
	public List<AbstractElement> getShowContent(String contentSourceSlug, String slug, String user) {
		// Also returns null for a show with no episodes or documents.
		Cursor c = Zenveria.databaseManager.getDocumentsEpisodesForShowFull(slug, user, contentSourceSlug, false);
		List<AbstractElement> result = cursorToAbstractElements(c);
		c.close();

		return result;
	}

	/**
	 * since cursor is going to be closed we have to get episode
	 */
	public Episode getShowFirstEpisode(String contentSourceSlug, String slug, String user) {
		// Parsing happens before the finally block closes the cursor.
		Cursor c = Zenveria.databaseManager.getDocumentsEpisodesForShowFull(slug, user, contentSourceSlug, true);
		try {
			if (c.moveToFirst()) {
				return Episode.parseFromDbCursor(c);
			}
		} finally {
			c.close();
		}

		return null;
	}

	/**
	 * Turns rows into elements by the type column. Shows, episodes and documents share one
	 * seen-slug list, so the first row of a slug wins across those three types, while channels are
	 * never skipped. Example: rows episode e1, document e1, episode e2 give e1 as an episode and
	 * e2. Returns null for an empty cursor.
	 */
	private static ArrayList<AbstractElement> cursorToAbstractElements(Cursor c) {
		ArrayList<AbstractElement> result = null;

		if (c.moveToFirst()) {
			final int typeInd = c.getColumnIndex(KEY_CSE_TYPE);
			result = new ArrayList<AbstractElement>();

			ArrayList<String> slugs = new ArrayList<String>();
			do {
				int type = c.getInt(typeInd);

				switch (type) {
				case AbstractElement.TYPE_CHANNEL:
					Channel ch = Channel.parseFromDbCursor(c);
					result.add(ch);
					break;
				case AbstractElement.TYPE_SHOW:
					Show show = Show.parseFromDbCursor(c);
					if (!slugs.contains(show.slug)) {
						slugs.add(show.slug);
						result.add(show);
					}
					break;
				case AbstractElement.TYPE_EPISODE:
					Episode ep = Episode.parseFromDbCursor(c);
					if (!slugs.contains(ep.slug)) {
						slugs.add(ep.slug);
						result.add(ep);
					}
					break;
				case AbstractElement.TYPE_DOCUMENT:
					Document doc = Document.parseFromDbCursor(c);
					if (!slugs.contains(doc.slug)) {
						slugs.add(doc.slug);
						result.add(doc);
					}
					break;
				default:
					// Rows with an unknown type code are logged and skipped.
					Zenveria.error("Unknown entry type in DataModel.getChannel()");
				}

			} while (c.moveToNext());
		}

		return result;
	}

	
	public void beginTransaction() {
		// Each call must be matched by one endTransaction on this instance; calls nest on the same
		// handle.
		mDb.beginTransaction();
	}

	/**
	 * Passing false leaves the transaction unmarked, so its changes roll back at endTransaction;
	 * an unmarked inner transaction also makes the outer one roll back.
	 */
	public void endTransaction(boolean isSuccess) {
		if (isSuccess) {
			mDb.setTransactionSuccessful();
		}
		mDb.endTransaction();
	}

	/**
	 * Read cached colors for image URLs. Used by Show and Channel
	 * @return HashMap&lt;Image URL:String, Text Color:Integer&gt;;
	 */
	public HashMap<String, Integer> getImageTextColors() {
		// Loads the whole table into a map from image URL to text color; a repeated URL keeps the
		// last row read.
		Cursor cursor = mDb.query(TABLE_IMAGE_TEXT_COLOR,
				null,
				null,
				null,
				null,
				null,
				null);

		HashMap<String, Integer> result = new HashMap<String, Integer>();

		if (cursor.moveToFirst()) {
			int indUrl = cursor.getColumnIndex(KEY_URL);
			int indColor = cursor.getColumnIndex(KEY_TEXT_COLOR);
			do {
				String key = cursor.getString(indUrl);
				int value = cursor.getInt(indColor);

				result.put(key, value);
			} while (cursor.moveToNext());
		}

		cursor.close();

		return result;
	}

	/**
	 * Upsert keyed by URL that also refreshes updatetime, so a color saved again survives
	 * deleteImageTextColorOlderThan.
	 */
	public void saveImageTextColor(String imageUrl, int textColor) {
		ContentValues values = new ContentValues();

		values.put(KEY_TEXT_COLOR, textColor);
		values.put(KEY_UPDATETIME, System.currentTimeMillis());

		int count = mDb.update(TABLE_IMAGE_TEXT_COLOR, values, KEY_URL+_Q, toArray(imageUrl));
		if (count == 0) {
			values.put(KEY_URL, imageUrl);
			mDb.insert(TABLE_IMAGE_TEXT_COLOR, null, values);
		}
	}

	public int deleteImageTextColorOlderThan(long updateTime) {
		// Removes colors not saved since updateTime; the comparison is strict, so a row saved
		// exactly at updateTime stays.
		return mDb.delete(TABLE_IMAGE_TEXT_COLOR, KEY_UPDATETIME+" < ?", toArray(Long.toString(updateTime)));
	}

	/**
	 * Joins media rows with status 6 to their cse rows using the wildcard rule of
	 * _equalOrWildcard. The published direction is read when the class initializes, so later calls
	 * to setChannelContentOrderByPublishedDesc leave this order unchanged.
	 */
	private final static String sqlEntriesWaitingConnection = "select "
			+_C + KEY_CONTENTSOURCE + " as " + KEY_CONTENTSOURCE + ", "
			+_C + KEY_SLUG + " as " + KEY_SLUG + ", "
			+_C + KEY_CSE_NAME + " as " + KEY_CSE_NAME + ", "
			+_C + KEY_URL + " as " + KEY_URL + ", "
			+_C + KEY_USER + " as " + KEY_USER
			+ " from " + TABLE_EPISODEMEDIA + " em, " + TABLE_CSE + " c where " + _equalOrWildcard
			+ " and em.downloadstatus=6 and (em.downloadstatus<>7) order by " + _C + getChannelContentOrderByPublished();

	/**
	 * Counts media rows with status 6 alone, without the join, so a row with no matching cse
	 * element still counts here.
	 */
	private final static String sqlIsEntriesWaitingConnectionPresent = "select count("+KEY_SLUG+") from "+TABLE_EPISODEMEDIA+" where "+KEY_EPISODEMEDIA_DOWNLOADSTATUS+"=6";

	public Cursor getEntriesWaitingWifi() {
		Cursor cursor = mDb.rawQuery(sqlEntriesWaitingConnection, null);

		return cursor;
	}

	public boolean isEntriesWaitingWifiPresent() {
		SQLiteStatement stmt = mDb.compileStatement(sqlIsEntriesWaitingConnectionPresent);
		try {
			// Any failure is printed and reported as false.
			return stmt.simpleQueryForLong() > 0;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			stmt.close();
		}

		return false;
	}
	
	public String getFieldForCS(String contentSourceSlug, String columnName) {
		// columnName goes into the SQL text as is while the slug is bound; returns null when no
		// source has that slug or the query fails.
		String statement = "select "+columnName+" from "+TABLE_CONTENTSOURCES+" where "+KEY_SLUG+_Q;
		SQLiteStatement st = mDb.compileStatement(statement);
		try {
			st.bindString(1, contentSourceSlug);
			return st.simpleQueryForString();
		}
		catch (Exception e) {
			return null;
		}
		finally {
			st.close();
		}
	}
}
