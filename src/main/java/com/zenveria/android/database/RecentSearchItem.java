/*
 * Holds one saved search, with its keyword, result type, episode type and time, for a content
 * source and user, and loads, trims and saves these through Zenveria.databaseManager.
 * getRecentSearches reads every row into a set ordered newest first, then keeps the 11 newest and
 * deletes the rest from both the set and the database.
 */
package com.zenveria.android.database;

import android.database.Cursor;

import com.zenveria.android.Zenveria;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class RecentSearchItem implements Comparable<RecentSearchItem> {

	public static final int TYPE_SHOW = 1;
	public static final int TYPE_SHOW_EPISODE = 2;
	public static final int TYPE_EPISODE = 3;

	public static final int EPISODE_TYPE_AUDIO = 1;
	public static final int EPISODE_TYPE_AUDIO_VIDEO = 2;
	public static final int EPISODE_TYPE_VIDEO = 3;
	
	public final String keyword;
	public final int type;
	public final int episodeType;
	private long timestamp;
	
	public RecentSearchItem(String keyword, int type, int episodeType) {
		this(keyword, type, episodeType, System.currentTimeMillis());
	}

	private RecentSearchItem(String keyword, int type, int episodeType, long timestamp) {
		this.keyword = keyword;
		this.type = type;
		this.episodeType = episodeType;
		this.timestamp = timestamp;
	}
	
	public static Set<RecentSearchItem> getRecentSearches(String contentSource, String user) {
		// TreeSet treats items that compare equal as one, so a second row with the same timestamp
		// is left out of the result though it stays in the database.
		final Set<RecentSearchItem> recentSearches = new TreeSet<RecentSearchItem>();
		final Cursor c = Zenveria.databaseManager.getRecentSearches(contentSource, user);
		try {
			if (c.moveToFirst()) {
				final int iKey = c.getColumnIndex("keyword");
				final int iType = c.getColumnIndex("type");
				final int iEpisodeType = c.getColumnIndex("episode_type");
				final int iTimestamp = c.getColumnIndex("timestamp");
				do {
					final RecentSearchItem recentSearchItem = new RecentSearchItem(c.getString(iKey),
							c.getInt(iType), c.getInt(iEpisodeType), c.getLong(iTimestamp));
					recentSearches.add(recentSearchItem);
				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}

		// Drop everything past the newest entries, both from the set and the database
		{
			int index = 0;
			Iterator<RecentSearchItem> iterator = recentSearches.iterator();
			while (iterator.hasNext()) {
				RecentSearchItem recentSearchItem = iterator.next();
				// index counts the kept items: the first 11 raise it from 0 to 11, so the 12th and
				// later items see index > 10 and are removed, deleted from the database by
				// keyword.
				if (index > 10) {
					Zenveria.databaseManager.removeRecentSearch(contentSource, user, recentSearchItem.keyword);
					iterator.remove();
				} else  {
					index++;
				}
			}
		}
		
		return recentSearches;
	}

	public void save(String contentSource, String user) {
		Zenveria.databaseManager.saveRecentSearch(contentSource, user, this);
	}

	@Override
	public int compareTo(RecentSearchItem another) {
		// The arguments are reversed so larger, newer timestamps sort first.
		return Long.compare(another.timestamp, this.timestamp);
	}
	
	/**
	 * compareTo reads this field, so changing it on an item already in a TreeSet leaves that set's
	 * order stale.
	 */
	public void updateTimestamp() {
		this.timestamp = System.currentTimeMillis();
	}
	
	public long getTimestamp() {
		return timestamp;
	}
}
