package com.zenveria.android.utils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and file name helpers.
 */
public class Utils {

	/**
	 * Longest extension kept by getFileNameFromUrl, for example "mp3", "m4v" or "webm".
	 */
	private static final int MAX_EXTENSION_LENGTH = 5;

	/**
	 * Parses the published time as stored in the database, Long.toString(millis); surrounding
	 * blanks are ignored. Returns null for null, empty or unparsable text.
	 */
	public static Long timeStringToLong(String time) {
		if (time == null) {
			return null;
		}
		String s = time.trim();
		if (s.length() == 0) {
			return null;
		}
		try {
			return Long.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The date of millis in the user's locale and time zone, medium style (for example
	 * "Mar 5, 2011"); "" for null.
	 */
	public static String getFormattedDate(Long millis) {
		if (millis == null) {
			return "";
		}
		try {
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			return df.format(new Date(millis.longValue()));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The local file name of a downloaded media url: the hex hash of the whole url, plus the
	 * extension of the url's last path segment when it has one of letters and digits only. For
	 * example "http://h/a/show.mp3?x=1" gives the 32 hex digits of its hash followed by ".mp3".
	 * The same url always gives the same name, and the name holds only characters every file
	 * system accepts. null gives null.
	 */
	public static String getFileNameFromUrl(String url) {
		if (url == null) {
			return null;
		}
		String hash = Hasher.getHashFromString(url);
		String extension = getExtension(url);
		if (extension == null) {
			return hash;
		}
		return hash + '.' + extension;
	}

	/**
	 * Lowercase extension of the path of url (query and fragment ignored), or null when there is
	 * none or it is not 1 to MAX_EXTENSION_LENGTH letters or digits.
	 */
	private static String getExtension(String url) {
		String path = url;
		int cut = path.indexOf('?');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		cut = path.indexOf('#');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		// a bare host such as "http://example.com" has no file name, so no extension
		int scheme = path.indexOf("://");
		if ((scheme >= 0) && (path.indexOf('/', scheme + 3) < 0)) {
			return null;
		}
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		if ((dot <= slash) || (dot == path.length() - 1)) {
			return null;
		}
		String ext = path.substring(dot + 1);
		if (ext.length() > MAX_EXTENSION_LENGTH) {
			return null;
		}
		for (int i = 0; i < ext.length(); i++) {
			char c = ext.charAt(i);
			boolean ok = ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9'));
			if (!ok) {
				return null;
			}
		}
		return ext.toLowerCase(Locale.US);
	}
}
