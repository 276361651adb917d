/*
 * Downloaded media files are tied to their database rows and to their location on disk. Both
 * constructors fill the identity fields and then call fillAfterCreateOrLoad. For document entries
 * that call builds a .pdf path from a hash of the url. For every other entry it probes several
 * candidate paths through checkFileExists and then compares the file's length with the stored
 * size. parseFromDbCursor copies one cursor row over the freshly built entry and resolves the path
 * again, this time without forcing the new layout. Most mutators write through saveToDatabase,
 * which updates the row and inserts it when no row matched.
 */
package com.zenveria.android.pieces;

import android.database.Cursor;
import android.os.Environment;

import com.zenveria.android.Zenveria;
import com.zenveria.android.utils.Hasher;
import com.zenveria.android.utils.Utils;

import java.io.File;

/**
 * A downloadable media file keyed by content source, slug and user. It tracks where the file lives
 * on external storage, download progress and the playback bookmark, and writes changes through
 * Zenveria.databaseManager.
 */
public class MediaEntry {
	
	/**
	 * Computed only by getExperiencedStatus, from the bookmark compared with the duration; never
	 * stored.
	 */
	public static final int	EXPERIENCED_STATUS_NONE		= 0;
	public static final int	EXPERIENCED_STATUS_PARTIAL	= 1;
	public static final int	EXPERIENCED_STATUS_FULL		= 2;
	
	/**
	 * Held in downloadStatus. refreshBytesDownloaded switches between SUCCEEDED and REQUESTING to
	 * match the file on disk, and deleteFile sets ERASED.
	 */
	public static final int	STATUS_UNKNOWN				= 0;
	public static final int	STATUS_SUCCEEDED			= 1;
	public static final int	STATUS_FAILED				= 2;
	public static final int	STATUS_CANCELLED			= 3;
	public static final int	STATUS_REQUESTING			= 4;
	public static final int	STATUS_NO_SPACE				= 5;
	public static final int	STATUS_WAITING_FOR_CONNECTION	= 6;
	public static final int	STATUS_ERASED				= 7;
	
	/**
	 * Stored in failStatus through setDownloadStatusError. The initial value of failStatus, -1,
	 * matches none of these codes.
	 */
	public static final int	FAILURE_404					= 0;
	public static final int	FAILURE_UNKNOWN				= 1;
	public static final int	FAILURE_4XX					= 5;
	
	public final String contentSourceSlug;
	public final String user;
	public String		url				= null;
	public final String slug;
	
	// path of the downloaded file
	private String			mediaFileDirectory	= null;
	/**
	 * fullFileName is the directory and file name joined with no separator added, so every
	 * directory assigned here ends with '/' or comes from a constant.
	 */
	private String			mediaFileName		= null;
	private String			fullFileName		= null;
	
	/**
	 * Taken from the length of the file on disk by refreshBytesDownloaded; it is not written to
	 * the database.
	 */
	private long			bytesDownloaded		= 0;
	
	// database fields
	private long			fileSize			= -1;
	private int				downloadStatus		= 0;
	private int				failStatus			= -1;
	private int				bookmark			= 0;
	private int				duration			= 0;
	private final int		entryType;
	
	/**
	 * Characters dropped by removeReservedChars when it builds the try C and try D file names.
	 */
	private static final String	ReservedChars = "|\\?*<\":>+[]/\'";
	
	/**
	 * Margin used by getExperiencedStatus; a bookmark this close to the duration counts as fully
	 * experienced.
	 */
	public static final int	BOOKMARK_NEAR_END_TIME		= 5000;
	
	public MediaEntry(String cs, String slug, String user, String url, int entryType) {
		this.contentSourceSlug = cs;
		this.user = user;
		this.url = url;
		this.slug = slug;
		this.entryType = entryType;
		// For non-document entries, this step already saves a row, because checkFileExists saves
		// on every path it takes.
		fillAfterCreateOrLoad(true);
	}
	
	public MediaEntry(Document doc) {
		this.contentSourceSlug = doc.contentSourceSlug;
		this.user = doc.getUser();
		this.url = doc.url;
		this.slug = doc.slug;
		this.entryType = AbstractElement.TYPE_DOCUMENT;
		fillAfterCreateOrLoad(true);
	}

	public int getEntryType() {
		return entryType;
	}

	public String getMediaFileDirectory() {
		return mediaFileDirectory;
	}
	
	public String getMediaFileName() {
		return mediaFileName;
	}
	
	public String getFullFileName() {
		return fullFileName;
	}
	
	public void setDuration(int durationSeconds) {
		// Zero and negative values are ignored, so a missing or 0 duration column keeps the
		// previous value.
		if (durationSeconds > 0)
			this.duration = durationSeconds;
	}
	
	public void setDownloadStatusError(int status, int errCode) {
		downloadStatus = status;
		failStatus = errCode;
		saveToDatabase();
	}
	
	public int getDownloadStatus() {
		return downloadStatus;
	}
	
	public int getFailureCode() {
		return failStatus;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public int getExperiencedStatus() {
		int bm = bookmark;
		// Worked example: with duration 60000, a bookmark of 56000 gives 61000 >= 60000, so the
		// status is FULL. A bookmark of 50000 gives PARTIAL. When the duration is 0, any nonzero
		// bookmark gives PARTIAL.
		if (bm == 0)
			return EXPERIENCED_STATUS_NONE;
		else if (duration > 0 && bm + BOOKMARK_NEAR_END_TIME >= duration)
			return EXPERIENCED_STATUS_FULL;
		else
			return EXPERIENCED_STATUS_PARTIAL;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public void saveToDatabase() {
		// The update returns the number of rows changed; 0 means the row does not exist yet, so it
		// is created instead.
		if (Zenveria.databaseManager.updateEpisodeMediaEntry(this) == 0)
			Zenveria.databaseManager.createEpisodeMediaEntry(this);
	}
	
	void fillAfterCreateOrLoad(boolean forceNewPaths) {
		// type 3 entries are PDF documents
		if (this.entryType == AbstractElement.TYPE_DOCUMENT) {
			// Document paths never depend on existing files, and bytesDownloaded is not refreshed
			// for them.
			mediaFileDirectory = Environment.getExternalStorageDirectory() + Zenveria.FILE_PATH_PDFS;
			mediaFileName = Hasher.getHashFromString(url) + ".pdf";
			fullFileName = mediaFileDirectory + mediaFileName;
		} else {
			// When forceNewPaths is true, the try A path is kept even if no file exists there.
			// When it is false, older naming schemes are searched as well.
			checkFileExists(this, contentSourceSlug, slug, user, url, forceNewPaths);
			refreshBytesDownloaded();
		}
	}
	
	public void refreshBytesDownloaded() {
		if (mediaFileDirectory == null || mediaFileName == null)
			return;
		
		// A missing file has length 0, so bytesDownloaded becomes 0.
		File fileObj = new File(mediaFileDirectory, mediaFileName);
		
		setBytesDownloaded(fileObj.length());
		
		// Example: with fileSize 1000 and a 400-byte file, a SUCCEEDED entry goes back to
		// REQUESTING. With a 1000-byte file, a REQUESTING entry becomes SUCCEEDED. Other statuses
		// are never changed here.
		if (fileSize > 0) {
			if (bytesDownloaded < fileSize) {
				if (downloadStatus == STATUS_SUCCEEDED) {
					downloadStatus = STATUS_REQUESTING;
					saveToDatabase();
				}
			} else {
				if (downloadStatus == STATUS_REQUESTING) {
					downloadStatus = STATUS_SUCCEEDED;
					saveToDatabase();
				}
			}
		}
	}
	
	public synchronized void setBytesDownloaded(long bytesDl) {
		this.bytesDownloaded = bytesDl;
	}
	
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
		saveToDatabase();
	}
	
	public boolean exists() {
		if (mediaFileDirectory == null || mediaFileName == null)
			return false;
		File fileObj = new File(mediaFileDirectory, mediaFileName);
		return fileObj.exists();
	}
	
	public boolean isDownloaded() {
		if (mediaFileDirectory == null || mediaFileName == null)
			return false;
		File fileObj = new File(mediaFileDirectory, mediaFileName);
		// The file length must equal fileSize exactly; a longer file does not count as downloaded.
		boolean existsAndSizeIsOk = fileObj.exists() && fileSize == fileObj.length();
		return existsAndSizeIsOk;
	}
	
	public File getFile() {
		if (mediaFileDirectory == null || mediaFileName == null)
			return null;
		
		return new File(mediaFileDirectory, mediaFileName);
	}
	
	public boolean deleteFile() {
		if (mediaFileDirectory == null || mediaFileName == null)
			return false;
		
		File fileObj = new File(mediaFileDirectory, mediaFileName);
		// The results of both deletes are ignored, so the method returns true and marks the entry
		// ERASED even when no file existed.
		fileObj.delete();
		
		File metaFileObj = new File(mediaFileDirectory, mediaFileName + ".meta");
		metaFileObj.delete();
		downloadStatus = STATUS_ERASED;
		saveToDatabase();
		
		return true;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(200);
		sb.append("EpisodeMediaEntry(url=").append(url);
		sb.append(",status=").append(downloadStatus);
		// The "completeStatus" label prints failStatus, which is read from the
		// downloadcompletestatus column.
		sb.append(",completeStatus=").append(failStatus);
		sb.append(",experiencedStatus=").append(getExperiencedStatus());
		sb.append(",bytes dl/total=").append(bytesDownloaded).append('/').append(fileSize);
		sb.append(",bookmark=").append(getBookmark());
		sb.append(",filename=").append(fullFileName);
		sb.append(')');
		return sb.toString();
	}
	
	/**
	 * Reads at most one row, the next one after the current position, and returns null when there
	 * is none. The cursor is closed in both cases. The url comes from the caller because no url
	 * column is read.
	 */
	public static MediaEntry parseFromDbCursor(Cursor cursor, final String urlToSet) {
		int filesizeCol = cursor.getColumnIndex("filesize");
		int downloadstatusCol = cursor.getColumnIndex("downloadstatus");
		int downloadCompleteStatusCol = cursor.getColumnIndex("downloadcompletestatus");
		int bookmarkCol = cursor.getColumnIndex("bookmark");
		int contentSourceCol = cursor.getColumnIndex("contentsource");
		int slugCol = cursor.getColumnIndex("slug");
		int userCol = cursor.getColumnIndex("user");
		int durationCol = cursor.getColumnIndex("duration");
		int typeCol = cursor.getColumnIndex("type");

		MediaEntry result = null;
		if (cursor.moveToNext()) {
			result = new MediaEntry(cursor.getString(contentSourceCol), cursor.getString(slugCol),
					cursor.getString(userCol), urlToSet, cursor.getInt(typeCol));
			// These fields are assigned directly rather than through setters, which avoids one
			// database write per field. The duration goes through setDuration, so a 0 column keeps
			// the default.
			result.fileSize = cursor.getLong(filesizeCol);
			result.downloadStatus = cursor.getInt(downloadstatusCol);
			result.failStatus = cursor.getInt(downloadCompleteStatusCol);
			result.bookmark = cursor.getInt(bookmarkCol);
			result.setDuration(cursor.getInt( durationCol ));
			
			// resolve the file path again, also looking at older file naming schemes
			result.fillAfterCreateOrLoad(false);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Probes, in order, try A (Utils file name), try B (local filtered url), try C (url without
	 * reserved characters), and try D (the cache directory with the slug). The first existing file
	 * wins. The try A path is set first, so it remains whenever nothing is found. Every exit
	 * except the null check saves the entry.
	 */
	private static boolean checkFileExists(MediaEntry mediaEntry, final String cs, final String slug, final String user, final String url, boolean forceNewPath) {
		if (mediaEntry == null)
			return false;
		
		// try A - directory + cs + user + Utils.getFileNameFromUrl( url )
		String sdcardPath = Environment.getExternalStorageDirectory() + "";
		// Example: for cs "news" and user "u1", the directory is the external storage path, then
		// FILE_PATH_DOWNLOADS, then "news/u1/".
		String theDirectory = sdcardPath + Zenveria.FILE_PATH_DOWNLOADS + cs + '/' + user + '/';
		String fileName = Utils.getFileNameFromUrl(url);
		String full = theDirectory + fileName;
		
		File fileObj = new File(full);
		boolean result = fileObj.exists();
		setFilePath(mediaEntry, theDirectory, fileName, full);
		
		if (forceNewPath || result) {
			// if we force a new path, or we already found it, create the dir if needed and keep this path
			if (!result)
				new File(theDirectory).mkdirs();
			
			mediaEntry.saveToDatabase();
			return result;
		}
		
		// else, proceed...
		
		// try B - directory + cs + user + getFileNameFromUrl( url )
		fileName = getFileNameFromUrl(url);
		full = theDirectory + fileName;
		
		fileObj = new File(full);
		result = fileObj.exists();
		if (result) {
			setFilePath(mediaEntry, theDirectory, fileName, full);
			mediaEntry.saveToDatabase();
			return result;
		}
		
		// try C - directory + cs + user + removeReservedChars( url )
		fileName = removeReservedChars(url);
		full = theDirectory + fileName;
		
		fileObj = new File(full);
		result = fileObj.exists();
		if (result) {
			setFilePath(mediaEntry, theDirectory, fileName, full);
			mediaEntry.saveToDatabase();
			return result;
		}
		
		// try D - cache directory + removeReservedChars( slug )
		theDirectory = sdcardPath + "/mediaflyav/cache/";
		fileName = removeReservedChars(slug);
		full = theDirectory + fileName;
		
		fileObj = new File(full);
		result = fileObj.exists();
		if (result) {
			setFilePath(mediaEntry, theDirectory, fileName, full);
			mediaEntry.saveToDatabase();
			return result;
		}
		
		// not found in any place, so keep the path from try A
		mediaEntry.saveToDatabase();
		return false;
	}
	
	private static void setFilePath(MediaEntry mediaEntry, String theDirectory, String fileName, String full) {
		mediaEntry.mediaFileDirectory = theDirectory;
		mediaEntry.mediaFileName = fileName;
		mediaEntry.fullFileName = full;
	}
	

	public void setDownloadStatus( int status ) {
		downloadStatus = status;
		saveToDatabase();
	}
	
	public void setBookmark(int bookmarkTimeMs) {
		boolean changed = (this.bookmark != bookmarkTimeMs);
		this.bookmark = bookmarkTimeMs;
		// Writes only on a change, so repeated calls with the same position cost no database
		// access.
		if (changed)
			Zenveria.databaseManager.updateEpisodeMediaBookmark(this);
	}
	
	public int getBookmark() {
		return bookmark;
	}
	
	public void updateBookmarkFromDb() {
		// update the bookmark from the db
		long bm = Zenveria.databaseManager.getEpisodeMediaBookmark(contentSourceSlug, slug, user);
		// A stored value of 0 is treated as no bookmark and keeps the in-memory value. Larger
		// values are narrowed to int.
		if (bm != 0)
			bookmark = (int) bm;
	}
	
	public void notifyPlaybackFinished() {
		// when playback finishes, the duration must be at least the bookmark (position at the close of playback)
		if (duration < bookmark)
			setDuration(bookmark);
	}

	/**
	 * Example: "a/b?c.mp3" becomes "abc.mp3". A null url returns null.
	 */
	private static String removeReservedChars(String url) {
		if (url == null)
			return null;
		int len = url.length();
		StringBuffer sb = new StringBuffer(len);
		char c;
		for (int i = 0; i < len; i++) {
			c = url.charAt(i);
			if (ReservedChars.indexOf(c) == -1)
				sb.append(c);
		}
		return sb.toString();
	}
	
	private static String getFileNameFromUrl(String url) {
		if (url == null)
			return null;
		int len = url.length();
		StringBuffer sb = new StringBuffer(len);
		char c;
		final int lim = Math.max(len - 6, 0);	// only letters or digits, but allow dots in the last five characters
		for (int i = 0; i < len; i++) {
			c = url.charAt(i);
			if (Character.isLetterOrDigit(c) || (i > lim && c=='.') )
				sb.append(c);
		}
		return sb.toString();
	}

	public long getBytesDownloaded() {
		return bytesDownloaded;
	}
}
