/*
 * Holds one encoding of an episode's media: its url, container, bitrate and frame rate. Values are
 * filled from XML attributes by parseFromAttributes. saveToDatabase writes only modes whose
 * containerType is exactly "MP4"; the comparison is case-sensitive, and null never matches.
 */
package com.zenveria.android.pieces;

import android.text.TextUtils;

import com.zenveria.android.Zenveria;

import org.xml.sax.Attributes;

public class MediaMode {
	public String		contentType		= null;
	public String		containerType	= null;
	public int			bitrate			= 0;
	public String		url				= null;
	public String		framerate		= "";
	public float		framerateFloat	= 0;
	public String		episodeSlug		= null;
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(120);
		sb.append("MediaMode(url=").append(url).append(";bitrate=").append(bitrate).append(";framerate=").append(framerate).append(')');
		return sb.toString();
	}
	
	public MediaMode() {
	}

	public void saveToDatabase() {
		if ( TextUtils.equals( containerType, "MP4" ) )
			Zenveria.databaseManager.saveMediaModeToDatabase( this );
	}
	
	public static MediaMode parseFromAttributes(Attributes attrs) {
		MediaMode result = new MediaMode();
		result.url = attrs.getValue("url");
		result.containerType = attrs.getValue("containerType");
		String s = attrs.getValue("bitRate");
		// An absent or empty bitRate keeps 0, and an absent or empty frameRate keeps "" and 0. A
		// malformed number throws NumberFormatException.
		if (!TextUtils.isEmpty(s))
			result.bitrate = Integer.parseInt(s);
		
		s = attrs.getValue("frameRate");
		if (!TextUtils.isEmpty(s)) {
			result.framerate = s;
			result.framerateFloat = Float.parseFloat(s);
		}
		return result;
	}

}
