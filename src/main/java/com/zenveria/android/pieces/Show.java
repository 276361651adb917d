/*
 * Shows are built either from XML attributes or from a database cursor row. Both paths create the
 * Show, let AbstractConsumableElement parse the shared fields, and then overwrite the
 * show-specific ones, capping the description at 1000 characters. The two paths default
 * differently: a missing description becomes "No description." from XML but "" from the database.
 * isAudio is only ever cleared here, so its true value must come from the parent. saveToDatabase
 * hands the whole object to the database manager.
 */
package com.zenveria.android.pieces;

import android.database.Cursor;

import com.zenveria.android.Zenveria;

import org.xml.sax.Attributes;

public class Show extends AbstractConsumableElement {
	
	public boolean	infoRetrieved	= false;
	
	public Show(String slug, String contentsource) {
		// Every show gets the same fixed parent slug string.
		super(slug, contentsource, "@SHOW_PARENT_SLUG@");
	}
	
	@Override
	public boolean isShow() {
		return true;
	}
	
	@Override
	public boolean isEpisode() {
		return false;
	}
	
	@Override
	public boolean isDocument() {
		return false;
	}
	
	@Override
	public void saveToDatabase() {
		Zenveria.databaseManager.saveShowToDatabase(this);
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(80);
		sb.append("Show(title=").append(this.title);
		sb.append(";slug=").append(this.slug);
		sb.append(";contentsource=").append(this.contentSourceSlug);
		sb.append(";user=").append(this.user);
		sb.append(')');
		return sb.toString();
	}
	
	/**
	 * Fills defaults for missing attributes: an empty title, "No description." and favoriteType
	 * "None"; a missing downloadModel stays null, so the content source decides it. Ratings are
	 * parsed only when present and non-empty, and malformed numbers throw. The user argument
	 * replaces the inherited value only when non-null.
	 */
	public static Show parseFromAttributes(Attributes attrs, String contentsource, String user, long updateTime) {
		Show result = new Show(attrs.getValue("slug"), contentsource);
		AbstractConsumableElement.parseFromAttributes(result, attrs);
		
		result.title = attrs.getValue("title");
		if (result.title == null)
			result.title = "";
		
		result.description = attrs.getValue("description");
		if (result.description == null)
			result.description = "No description.";
		
		// check length of show description
		if (result.description.length() > 1000) {
			result.description = result.description.substring(0, 1000);
		}
		result.description = Zenveria.removeTrailingNewlines(result.description);
		
		if (user != null)
			result.user = user;
		
		result.url = attrs.getValue("url");
		
		result.imageUrl = attrs.getValue("imageUrl");
		
		String s = attrs.getValue("averageRating");
		if (s != null && !s.equals(""))
			result.averageRating = Float.parseFloat(s);
		
		s = attrs.getValue("totalRatings");
		if (s != null && !s.equals(""))
			result.totalRatings = Integer.parseInt(s);
		
		s = attrs.getValue("userRating");
		if (s != null && !s.equals(""))
			result.userRating = Integer.parseInt(s);
		
		result.favoriteType = attrs.getValue("favoriteType");
		if (result.favoriteType == null)
			result.favoriteType = FAVORITE_TYPE_NONE;
		
		s = attrs.getValue("mediaType");
		// Only the exact value "Video" clears isAudio; any other value, or none, leaves the
		// parent's setting.
		if ("Video".equals(s))
			result.isAudio = false;
		
		result.updateTime = updateTime;
		
		result.downloadModel = attrs.getValue("downloadModel");
		
		return result;
	}
	
	/**
	 * Reads the current row without moving or closing the cursor, so the caller must position it
	 * first. A closed cursor yields null.
	 */
	public static Show parseFromDbCursor(Cursor cursor) {
		if (cursor.isClosed())
			return null;
		
		int slugCol = cursor.getColumnIndex("slug");
		String slug = cursor.getString(slugCol);
		String contentSource = cursor.getString(cursor.getColumnIndex("contentsource"));
		
		Show result = new Show(slug, contentSource);
		AbstractConsumableElement.parseFromDbCursor(result, cursor);
		
		result.title = cursor.getString(cursor.getColumnIndex("name"));
		// The title stays null when the column is null; only non-null titles are trimmed.
		if (result.title != null)
			result.title = result.title.trim();
		
		result.description = cursor.getString(cursor.getColumnIndex("description"));
		if (result.description == null)
			result.description = "";
		
		// check length of show description
		if (result.description.length() > 1000) {
			result.description = result.description.substring(0, 1000);
		}
		
		// Unlike the attribute path, this assignment is unconditional, so a null column clears the
		// user.
		result.user = cursor.getString(cursor.getColumnIndex("user"));
		
		result.imageUrl = cursor.getString(cursor.getColumnIndex("imageurl"));
		
		result.url = cursor.getString(cursor.getColumnIndex("url"));
		
		// userrating is read as text, so an empty value keeps the default and a non-numeric one
		// throws NumberFormatException.
		String s = cursor.getString(cursor.getColumnIndex("userrating"));
		if (s != null && !s.equals(""))
			result.userRating = Integer.parseInt(s);
		
		result.favoriteType = cursor.getString(cursor.getColumnIndex("favoritetype"));
		if (result.favoriteType == null)
			result.favoriteType = FAVORITE_TYPE_NONE;
		
		// A 0 in isaudio marks a video show; any other value keeps the parent's default.
		if (cursor.getInt(cursor.getColumnIndex("isaudio")) == 0)
			result.isAudio = false;
		
		result.updateTime = cursor.getLong(cursor.getColumnIndex("updatetime"));
		
		result.downloadModel = cursor.getString(cursor.getColumnIndex("downloadModel"));
		
		return result;
	}
	
}
