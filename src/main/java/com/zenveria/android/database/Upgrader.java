/*
 * Fills in the content source and user of episodemedia rows from the cse table. doUpgrade walks
 * every episodemedia row. For each slug it asks getSourcesForEpisode for the type-2 cse content
 * sources. Once a source is known, it asks getUsersForEpisode for the users of that slug and
 * source. Each column is written back by slug only when a single value could be chosen.
 */
package com.zenveria.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenveria.android.Zenveria;

class Upgrader {

	static String[] getSourcesForEpisode(SQLiteDatabase db, String epSlug)
	{
		Cursor cs = db.query("cse", DatabaseManager.toArray("contentsource"), "slug=? and type=2", DatabaseManager.toArray(epSlug), null, null, null);
		String[] ret = DatabaseManager.cursorToArray(cs, "contentsource");
		cs.close();
		return ret;
	}
	
	static String[] getUsersForEpisode(SQLiteDatabase db, String csSlug, String epSlug)
	{
		Cursor cs = db.query("cse", DatabaseManager.toArray("user"), "slug=? AND contentsource=? and type=2", DatabaseManager.toArray(epSlug, csSlug), null, null, null);
		String[] ret = DatabaseManager.cursorToArray(cs, "user");
		cs.close();
		return ret;
		
	}

	/**
	 * Fills in content source and user of episode media rows where they can be derived from cse.
	 */
	static void doUpgrade(SQLiteDatabase db)
	{
		String epSlug, csSlug, usrSlug;
		
		Cursor cs = db.query("episodemedia", null, null, null, null, null, null);
		if (cs.moveToFirst())
		{
			int slugI = cs.getColumnIndex("slug");
			Zenveria.log("EPISODEMEDIA " + cs.getCount() + " to convert");
			ContentValues cv = new ContentValues();
			do
			{
				epSlug = cs.getString(slugI);
				csSlug = null; usrSlug = null;
				// In Medialite mode the default content source is the fallback, so a row with zero
				// or several cse sources still gets the default.
				if (Zenveria.isMedialite())
					csSlug = Zenveria.contentSourceManager.getDefaultContentSource().slug;
				String[] cses = getSourcesForEpisode(db, epSlug);
				if (cses != null && cses.length == 1)  // if 0 - CS does not have this ep, if more than 1 - we can't determine, left AS IS - default
					csSlug = cses[0];
				usrSlug = null;
				if (csSlug != null)
				{
					String[] usrs = getUsersForEpisode(db, csSlug, epSlug);
					// A null result, as opposed to an empty array, maps the user to
					// app_context_system.
					if (usrs == null)
						usrSlug = "app_context_system";
					else if (usrs.length == 1)   // if 0 or more than 1 usr slug for episode - set null
						usrSlug = usrs[0];
				}
				// Cleared on each pass so that a column set for the previous episode is not
				// written again.
				cv.clear();
				Zenveria.log("EPISODEMEDIA " + epSlug + " guess  [cs=" + csSlug + ",usr=" + usrSlug + "]");
				if (csSlug != null)
					cv.put("contentsource", csSlug);
				if (usrSlug != null)
					cv.put("user", usrSlug);
				// Rows with nothing derived are left untouched, and a column stays as stored when
				// only the other one is known.
				if (csSlug != null || usrSlug != null)
				{
					int row = db.update("episodemedia", cv, "slug=?", DatabaseManager.toArray(epSlug));
					Zenveria.log("EPISODEMEDIA " + epSlug + " updated " + row + " [cs=" + csSlug + ",usr=" + usrSlug + "]");
				}
			} while (cs.moveToNext());
		}
		cs.close();
	}
	
}
