/*
 * Supporting items are extra links attached to an episode through episodeSlug. They are built from
 * XML attributes, with the episode slug supplied by the caller, or from a database row, where it
 * is read from the episodeslug column. Both parsers trim the title and replace a null title with
 * "", so title is never null after parsing. saveToDatabase passes the item to the database
 * manager.
 */
package com.zenveria.android.pieces;

import android.database.Cursor;

import com.zenveria.android.Zenveria;

import org.xml.sax.Attributes;

public class SupportingItem {
	

	public String episodeSlug = null;
	public String title = null;
	public String url = null;
	public String imageUrl = null;
	public String slug = null;
	public String itemType = null;
	
	public SupportingItem() {
	}
	
	public void saveToDatabase() {
		Zenveria.databaseManager.saveSupportingItem(this);
	}
	
	public static SupportingItem parseFromAttributes( Attributes attributes, String episodeSlug ) {
		SupportingItem result = new SupportingItem();
		result.episodeSlug = episodeSlug;
		result.slug = attributes.getValue( "slug" );
		result.itemType = attributes.getValue( "itemType" );
		result.url = attributes.getValue( "url" );
		result.imageUrl = attributes.getValue( "imageUrl" );
		result.title = attributes.getValue( "title" );
		if ( result.title != null )
			result.title = result.title.trim();
		else
			result.title = "";
		return result;
	}
	

	/**
	 * Reads only the current row; the cursor is neither advanced nor closed, which leaves
	 * iteration to the caller.
	 */
	public static SupportingItem parseFromDbCursor( Cursor cursor ) {
		SupportingItem result = new SupportingItem();
		result.episodeSlug = cursor.getString( cursor.getColumnIndex("episodeslug") );
		result.slug = cursor.getString( cursor.getColumnIndex("slug") );
		result.itemType = cursor.getString( cursor.getColumnIndex("itemtype") );
		result.url = cursor.getString( cursor.getColumnIndex("url") );
		result.imageUrl = cursor.getString( cursor.getColumnIndex("imageurl") );
		result.title = cursor.getString( cursor.getColumnIndex("title") );
		if ( result.title != null )
			result.title = result.title.trim();
		else
			result.title = "";
		return result;
	}
	

	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(200);
		sb.append("SupportingItem(");
		sb.append( "episodeSlug=" ).append( episodeSlug ).append( ";" );
		sb.append( "title=" ).append( title ).append( ";" );
		sb.append( "url=" ).append( url ).append( ';' );
		sb.append( "imageUrl=" ).append( imageUrl ).append( ';' );
		sb.append( "itemType=" ).append( itemType ).append( ';' );
		sb.append( "slug=" ).append( slug );
		sb.append( ')' );
		return sb.toString();
	}

}
