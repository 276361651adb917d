/*
 * Defines the SQLite schema for the app's local store (the cse table, per-episode media state,
 * content sources, bound users, preloads, recent searches and smaller lookup tables) and brings
 * older on-device databases up to version 67. SQLiteOpenHelper drives it: a new database gets
 * onCreate, and an older one gets onUpgrade, whose numbered blocks replay schema and data changes
 * in order and then mark cached data for a full resync. The create strings serve both paths, so a
 * table rebuilt during an upgrade gets the current columns. Upgrades from below version 50 set
 * requireUpdate, and every upgrade resets the device sync time held by Zenveria.
 */
package com.zenveria.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenveria.android.Zenveria;

/**
 * SQLiteOpenHelper runs onCreate and onUpgrade inside a transaction, so an exception escaping
 * either one rolls back its changes and leaves the stored version unchanged, and the same upgrade
 * is tried again on the next open.
 */
class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Set only by onUpgrade for old versions below 50, after existing episodemedia rows got '###'
	 * in their new contentsource and user columns; a database made by onCreate leaves it false.
	 */
	boolean requireUpdate = false;

	
	private static final String DATABASE_NAME = "data";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion, so
	 * each raise needs a matching block there and matching changes to the create strings.
	 */
	private static final int DATABASE_VERSION = 67;
	
	/**
	 * These three tables are never created here; onUpgrade only drops them, after its 12 and 13
	 * steps read shows.name.
	 */
	private static final String TABLE_CHANNELS = "channels";
	private static final String TABLE_SHOWS = "shows";
	private static final String TABLE_EPISODESDOCUMENTS = "episodes";
	/**
	 * Must match what the ALTER steps in onUpgrade build: ppvmodel and ispurchased arrive at 26,
	 * autoStart through listViewHint with these same defaults at 53, downloadModel at 56, and
	 * price through purchaseUrl at 63.
	 */
	private static final String TABLE_CSE_CREATE = "create table cse (_id integer primary key autoincrement,type integer not null,name text,slug text not null,contentsource text,parentslug text,description text,imageurl text,updatetime int,user text,url text,duration int,userrating int,favoritetype text,ppvmodel text,ispurchased text,showslug text,published text,isaudio int,doctype text,mimetype text,role int,sortorder int,count int,versionhash text,price text,currency text,purchaseUrl text,autoStart int DEFAULT 0,viewHint text DEFAULT 'channel',viewHintType text DEFAULT 'unknown',listViewHint text DEFAULT 'list', downloadModel text)";
	private static final String INDEX_CSE_SHOWSLUG = "CREATE INDEX index_ss on cse (showslug)";
	private static final String INDEX_CSE_USER_PARENTSLUG = "CREATE INDEX index_p on cse (user, parentslug)";
	private static final String INDEX_CSE_USER_SLUG = "CREATE INDEX index_us on cse (user, slug)";
	private static final String INDEX_CSE_USER_CONTENTSOURCE_PARENTSLUG = "CREATE INDEX index_cse_ucp on cse (user, contentsource, parentslug)";
	/**
	 * The key also covers type, so one slug may appear once per type under the same user, content
	 * source and parent; SQLite treats NULLs in a unique index as distinct, so rows with a NULL
	 * contentsource or parentslug never conflict.
	 */
	private static final String UNIQUE_INDEX_CSE_SLUG_USER_CONTENTSOURCE_PARENTSLUG = "CREATE UNIQUE INDEX unique_index_sucp on cse (slug, user, contentsource, parentslug, type)";
	private static final String UNIQUE_INDEX_SUPPORTINGITEMS_EPISODESLUG_SLUG_ITEMTYPE = "CREATE UNIQUE INDEX unique_index_supportingitems_esi on supportingitems (episodeslug, slug, itemtype)";
	private static final String INDEX_EM_SLUG = "CREATE INDEX index_em_s on episodemedia (slug)";
	private static final String INDEX_EM_SLUG_SLUG = "CREATE INDEX index_em_ss on episodemedia (contentsource,slug)";
	private static final String INDEX_EM_SLUG_SLUG_USER = "CREATE INDEX index_em_ssu on episodemedia (contentsource,slug,user)";
	private static final String INDEX_P_SLUG = "CREATE INDEX index_p_s on preloader (slug)";
	/**
	 * Older installs get filename, experiencedstatus, contentsource, user, duration and type
	 * through ALTERs in onUpgrade, so a change here needs a matching ALTER there.
	 */
	private static final String TABLE_EPISODEMEDIA_CREATE = "create table episodemedia (_id integer primary key autoincrement, slug text not null, contentsource text not null, user text not null, bookmark int, duration int, lastused int, downloadstatus int, downloadcompletestatus int, experiencedstatus int,type int, filename text,filesize int)";
	public static final String KEY_EPISODEMEDIA_EXPERIENCEDSTATUS = "experiencedstatus";
	private static final String TABLE_CONTENTSOURCES_CREATE = "create table if not exists contentsources (_id integer primary key autoincrement, slug text not null, mcode text, title text,description text,provider text,imageurl text,requiresauth int,allowsunboundusers int,supportsuserbindings int,usernamerequired int,passwordrequired int,passwordencryptionrequired int,password_hash text,login text,encryptiontype text,encryptionkey text,encryptionkeytype text,isuserremovable int,issearchable int,postimpressions int,autopreloadaudio int,autopreloadvideo int,autopreloadpdf int,promptForCustomSource int,addContentSourceMethodAtRoot int,supportsratings int,supportsfavorites int,supportssubscriptions int,supportsexperiences int,contentcachingallowed int,lastupdated int)";
	private static final String TABLE_EXPERIENCED_CREATE = "create table experienced (_id integer primary key autoincrement, slug text not null, contentsource text,user text,time int,length int,type text,action text,url text,whentime text)";
	private static final String TABLE_IMPRESSIONS_CREATE = "create table impressions (_id integer primary key autoincrement, impression text not null)";
	private static final String TABLE_MEDIAMODES_CREATE = "create table if not exists mediamodes (_id integer primary key autoincrement, episodeslug text not null, bitrate int, framerate text,url text)";
	private static final String TABLE_BINDINGMETHODS_CREATE = "create table if not exists bindingmethods (_id integer primary key autoincrement, contentsourceslug text not null, method text not null)";
	private static final String TABLE_DOCUMENTFORMATS_CREATE = "create table if not exists documentformats (_id integer primary key autoincrement, doctype text not null, documentslug int, url text)";
	private static final String TABLE_SUPPORTINGITEMS_CREATE = "create table if not exists supportingitems (_id integer primary key autoincrement, episodeslug text not null, title text, url text,imageurl text,slug text not null, itemtype text not null)";
	private static final String TABLE_BOUNDUSERS_CREATE = "create table if not exists boundusers (_id integer primary key autoincrement, user text not null, isdefault int, requiresAuthentication int, authenticationModel text, passwordHash text, pinHash text, slug text not null,lastupdated int)";
	private static final String TABLE_PRELOADER_CREATE = "create table if not exists preloader (_id integer primary key autoincrement, slug text not null, showname text, type text,user text,contentsource text)";
	private static final String TABLE_IMAGE_TEXT_COLOR_CREATE = "create table if not exists IMAGE_TEXT_COLOR (_id integer primary key autoincrement, url text not null, text_color int, updatetime int)";
	private static final String INDEX_IMAGE_TEXT_COLOR = "CREATE INDEX index_tc on IMAGE_TEXT_COLOR(url)";
	private static final String TABLE_ACTIVE_USERS_CREATE = "create table active_users (_id integer primary key autoincrement, slug text not null, active_user text)";
	private static final String TABLE_RECENT_SEARCHES_CREATE =
	"create table RECENT_SEARCHES (_id integer primary key autoincrement, keyword text not null, contentsource text not null, user text not null, type int, episode_type int, timestamp int)";
	
	
	DatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void onCreate(SQLiteDatabase db)
	{
		// Tables come before the indexes because each CREATE INDEX names an existing table;
		// onUpgrade also calls this after dropping old tables for versions below 9.
		db.execSQL(TABLE_CSE_CREATE);
		
		db.execSQL(TABLE_EPISODEMEDIA_CREATE);
		db.execSQL(TABLE_EXPERIENCED_CREATE);
		db.execSQL(TABLE_IMPRESSIONS_CREATE);
		db.execSQL(TABLE_CONTENTSOURCES_CREATE);
		db.execSQL(TABLE_MEDIAMODES_CREATE);		
		db.execSQL(TABLE_BINDINGMETHODS_CREATE);
		db.execSQL(TABLE_DOCUMENTFORMATS_CREATE);
		db.execSQL(TABLE_SUPPORTINGITEMS_CREATE);
		
		// Failures for boundusers and preloader are only logged, so the remaining tables and
		// indexes are still created; every other statement here lets its exception escape.
		try {
			db.execSQL(TABLE_BOUNDUSERS_CREATE);
		} catch (SQLiteException ex) {
			Zenveria.error("DatabaseManager.onCreate: COULD NOT CREATE TABLE_BOUNDUSERS: " + ex);
		}
		
		try {
			db.execSQL(TABLE_PRELOADER_CREATE);
		} catch (SQLiteException ex) {
			Zenveria.error("DatabaseManager.onCreate: COULD NOT CREATE TABLE_PRELOADER: " + ex);
		}
		
		db.execSQL(TABLE_IMAGE_TEXT_COLOR_CREATE);
		db.execSQL(TABLE_RECENT_SEARCHES_CREATE);
		
		db.execSQL(INDEX_IMAGE_TEXT_COLOR);
		
		db.execSQL(INDEX_CSE_USER_CONTENTSOURCE_PARENTSLUG);
		db.execSQL(INDEX_CSE_USER_SLUG);
		db.execSQL(INDEX_CSE_USER_PARENTSLUG);
		db.execSQL(INDEX_CSE_SHOWSLUG);
		db.execSQL(UNIQUE_INDEX_CSE_SLUG_USER_CONTENTSOURCE_PARENTSLUG);
		db.execSQL(UNIQUE_INDEX_SUPPORTINGITEMS_EPISODESLUG_SLUG_ITEMTYPE);
		db.execSQL(INDEX_EM_SLUG);
		db.execSQL(INDEX_P_SLUG);
		db.execSQL(INDEX_EM_SLUG_SLUG);
		db.execSQL(INDEX_EM_SLUG_SLUG_USER);
    	
    	db.execSQL(TABLE_ACTIVE_USERS_CREATE);
	}

	/**
	 * Every block whose threshold exceeds oldVersion runs, in ascending order. For example,
	 * oldVersion 60 runs the 61 through 67 blocks and skips the earlier ones. Later blocks rely on
	 * the tables and columns made by earlier ones, so blocks must not be reordered. A block that
	 * adds columns to a table skips installs old enough to have that table rebuilt with its
	 * current create string, and a version below 9 is rebuilt whole by onCreate and skips every
	 * later block. The final resync step runs on every upgrade.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion < 9)
		{
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNELS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_EPISODESDOCUMENTS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHOWS);
			db.execSQL("DROP TABLE IF EXISTS episodemedia");
			db.execSQL("DROP TABLE IF EXISTS experienced");
			db.execSQL("DROP TABLE IF EXISTS boundusers");
			db.execSQL("DROP TABLE IF EXISTS preloader");
			db.execSQL("DROP TABLE IF EXISTS contentsources");
			
			onCreate(db);
			// With newVersion 67, every later test fails, the ranged ones included, so only the
			// resync at the end still runs.
			oldVersion = newVersion;
		}
		if(oldVersion < 10)
		{
			db.execSQL("alter table boundusers add column isdefault int");
		}
		if(oldVersion < 12)
		{
			db.execSQL("alter table preloader add column showname text");
			// Fills the new column from shows by matching slug; a preloader row with no matching
			// show gets NULL.
			db.execSQL("update preloader set showname=(select shows.name from shows where shows.slug=preloader.slug);");
		}
		if(oldVersion < 13)
		{
			db.execSQL("update preloader set showname=(select shows.name from shows where shows.slug=preloader.slug);");
		}
		if(oldVersion < 15)
		{
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNELS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_EPISODESDOCUMENTS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SHOWS);
		}
		if(oldVersion < 16)
		{
			db.execSQL(TABLE_MEDIAMODES_CREATE);
		}
		if(oldVersion < 18)
		{
			db.execSQL("DELETE FROM contentsources");
		}
		if(oldVersion < 19)
		{
			db.execSQL(TABLE_BINDINGMETHODS_CREATE);
			db.execSQL("DELETE FROM contentsources");
		}
		if(oldVersion < 22)
		{
			db.execSQL("alter table episodemedia add column filename text");
		}
		if(oldVersion < 23)
		{
			// These indexes lack IF NOT EXISTS and would fail on a second run; the thresholds run
			// each block at most once per database, and a database built by onCreate never reaches
			// them.
			db.execSQL(INDEX_CSE_USER_SLUG);
			db.execSQL(INDEX_CSE_USER_CONTENTSOURCE_PARENTSLUG);
			db.execSQL(INDEX_CSE_USER_PARENTSLUG);
			db.execSQL(INDEX_CSE_SHOWSLUG);
		}
		if(oldVersion < 24)
		{
			db.execSQL("DROP TABLE IF EXISTS mediamodes");
			db.execSQL(TABLE_MEDIAMODES_CREATE);
		}
		if(oldVersion < 25)
		{
			db.execSQL("alter table episodemedia add column experiencedstatus int");
		}
		if(oldVersion < 26)
		{
			db.execSQL("alter table cse add column ppvmodel text");
			db.execSQL("alter table cse add column ispurchased text");
		}

		if(oldVersion < 28)
		{	
			// Every cse row is removed, so installs below 28 reach the later steps with an empty
			// cse table.
			db.execSQL("delete from cse");
		}		
		if(oldVersion < 29)
		{
			db.execSQL("drop table preloader");
			db.execSQL(TABLE_PRELOADER_CREATE);
		}

		

		if(oldVersion < 32)
		{
			db.execSQL(TABLE_SUPPORTINGITEMS_CREATE);
			db.execSQL(UNIQUE_INDEX_SUPPORTINGITEMS_EPISODESLUG_SLUG_ITEMTYPE);
		}
		
		if(oldVersion < 34)
		{
			db.execSQL("DROP TABLE IF EXISTS documentformats");
			db.execSQL(TABLE_DOCUMENTFORMATS_CREATE);
		}
		
		if(oldVersion < 35) {
			// The previous unique index is removed before its replacement is built; CREATE UNIQUE
			// INDEX throws an SQLiteException if existing rows already repeat a key.
			db.execSQL("DROP INDEX IF EXISTS " + "unique_index_suc");
			db.execSQL(UNIQUE_INDEX_CSE_SLUG_USER_CONTENTSOURCE_PARENTSLUG);
		}
		
		if(oldVersion < 37)
		{
			db.execSQL(INDEX_EM_SLUG);
			db.execSQL(INDEX_P_SLUG);
		}		
		
		if(oldVersion < 38) {
			db.execSQL("UPDATE cse SET contentsource='__zenveria__' WHERE contentsource='defaultcs'");
			db.execSQL("UPDATE preloader SET contentsource='__zenveria__' WHERE contentsource='defaultcs'");
		}

		
		
		
		if(oldVersion < 41)
		{
			// Rebuilding discards the stored rows; the 43, 44 and 45 steps do the same for
			// boundusers, contentsources and impressions.
			db.execSQL("DROP TABLE IF EXISTS experienced");
			db.execSQL(TABLE_EXPERIENCED_CREATE);
		}
		
		
		if(oldVersion < 43)
		{
			db.execSQL("DROP TABLE IF EXISTS boundusers");
			db.execSQL(TABLE_BOUNDUSERS_CREATE);
		}	
		
		if(oldVersion < 44)
		{
			db.execSQL("DROP TABLE IF EXISTS contentsources");
			db.execSQL(TABLE_CONTENTSOURCES_CREATE);
		}	
		
		if(oldVersion < 45)
		{
			db.execSQL("DROP TABLE IF EXISTS impressions");
			db.execSQL(TABLE_IMPRESSIONS_CREATE);
		}
		
		if(oldVersion < 49)
		{
			// After this rebuild contentsources has every current column, which is why the 65 and
			// 67 additions require oldVersion 49 or more: oldVersion 48 is rebuilt here and skips
			// them, while 55 keeps its table and gets four ALTERs.
			db.execSQL("DROP TABLE IF EXISTS contentsources");
			
			db.execSQL(TABLE_CONTENTSOURCES_CREATE);
			db.execSQL("DROP INDEX IF EXISTS " + "unique_index_sucp");
			db.execSQL(UNIQUE_INDEX_CSE_SLUG_USER_CONTENTSOURCE_PARENTSLUG);
		}
		
		if (oldVersion < 50) {
			// SQLite lets ALTER TABLE add a NOT NULL column only with a non-null default, so
			// existing rows get '###'; any failure, such as the column already existing, is
			// ignored so the indexes below can still be built.
			String sql = "alter table episodemedia add column contentsource text not null DEFAULT '###'";
			try {
				db.execSQL(sql);
			} catch (Exception ex) {}
				
			sql = "alter table episodemedia add column user text not null DEFAULT '###'";
			try {
				db.execSQL(sql);
			} catch (Exception ex) {}
			
			
			db.execSQL(INDEX_EM_SLUG_SLUG);
			db.execSQL(INDEX_EM_SLUG_SLUG_USER);
			
			
			requireUpdate = true;
		}
		if (oldVersion < 53) {
			// Each column is tried on its own, so one failing ALTER is printed and skipped without
			// stopping the rest.
			try {
				db.execSQL("alter table cse add column autoStart int DEFAULT 0");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				db.execSQL("alter table cse add column viewHint text DEFAULT 'channel'");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				db.execSQL("alter table cse add column viewHintType text DEFAULT 'unknown'");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				db.execSQL("alter table cse add column listViewHint text DEFAULT 'list'");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (oldVersion < 55) {
			db.execSQL(TABLE_IMAGE_TEXT_COLOR_CREATE);
			db.execSQL(INDEX_IMAGE_TEXT_COLOR);
		}
		
		if (oldVersion < 56) {
			db.execSQL("alter table cse add column downloadModel text");
		}
		
		if (oldVersion < 57) {
			try {
				// Both errors are swallowed, so the upgrade continues even if the table is not
				// rebuilt, and saved searches are lost either way.
				db.execSQL("DROP TABLE IF EXISTS RECENT_SEARCHES");
			} catch (Exception e) {
			}
			try {
				db.execSQL(TABLE_RECENT_SEARCHES_CREATE);
			} catch (Exception e) {
			}
		}
		
		if(oldVersion < 58) {
			// Only rows whose downloadcompletestatus is 4 change, to downloadstatus 7 and
			// downloadcompletestatus -1.
			ContentValues cv = new ContentValues();
			cv.put("downloadstatus", 7);
			cv.put("downloadcompletestatus", -1);
			final String where = "downloadcompletestatus=4";
			db.update("episodemedia", cv, where, null);
		}
		
		if (oldVersion < 61) {
			db.execSQL(TABLE_ACTIVE_USERS_CREATE);
		}
		
		if (oldVersion < 62) {
			db.execSQL("alter table episodemedia add column duration int");
		}
		
		if(oldVersion < 63) {
			db.execSQL("alter table cse add column price text");
			db.execSQL("alter table cse add column currency text");
			db.execSQL("alter table cse add column purchaseUrl text");
		}
		
		// The lower bound skips installs whose boundusers was rebuilt at 43 with these columns
		// already present, where adding them again would fail as duplicates: oldVersion 40 skips
		// this block, while 50 runs all four ALTERs.
		if (oldVersion >= 43 && oldVersion < 64) {
			db.execSQL("alter table boundusers add column requiresAuthentication int");
			db.execSQL("alter table boundusers add column authenticationModel text");
			db.execSQL("alter table boundusers add column passwordHash text");
			db.execSQL("alter table boundusers add column pinHash text");
		}
		
		if (oldVersion >= 49 && oldVersion < 65) {
			db.execSQL("alter table contentsources add column promptForCustomSource int");
			db.execSQL("alter table contentsources add column addContentSourceMethodAtRoot int");
		}

		if (oldVersion < 66) {
			// The new column has no default, so the update below sets existing rows to 2; rows
			// inserted later get only what the insert supplies.
			db.execSQL("alter table episodemedia add column type int");
			final ContentValues values = new ContentValues();
			values.put("type", 2);
			db.update("episodemedia", values, null, null);
		}

		if(oldVersion >= 49 && oldVersion < 67) {
			db.execSQL("alter table contentsources add column password_hash text");
			db.execSQL("alter table contentsources add column login text");
		}

		
		// Mark cached users and content sources stale so everything is resynced
		ContentValues cv = new ContentValues();
		cv.put("lastupdated", -1);
		
		// A null where clause updates every row; after the version-9 rebuild these tables are new
		// and empty, so nothing changes.
		db.update("boundusers", cv, null, null);
		cv.clear();
		cv.put("lastupdated", -1);

    	db.update("contentsources", cv, null, null);
    	
		// These two tables are emptied rather than marked, so they start empty after every
		// upgrade.
		db.delete("mediamodes", null, null);
		db.delete("supportingitems", null, null);
		
		Zenveria.setLastDeviceSyncTime(-1L);

	}
}
