/*
 * Caches MediaEntry objects in a static table keyed by content source, item slug, user and type,
 * backed by the database. getEpisodeMediaEntry checks the table first, then the database unless
 * the key is known to have no rows, and can create and save a new entry. The can-start and
 * can-restart checks read the cached entry's download status, and the can-stop check asks the
 * download service whether a thread exists for the item. eraseEpisodeMediaDescriptor removes the
 * database rows and the cached entry. markAsDownloaded forces an entry to succeeded and cancels
 * any running download.
 */
package com.zenveria.android;

import com.zenveria.android.downloader.DownloadService;
import com.zenveria.android.downloader.DownloadThread;
import com.zenveria.android.pieces.AbstractConsumableElement;
import com.zenveria.android.pieces.AbstractDocumentEpisode;
import com.zenveria.android.pieces.AbstractElement;
import com.zenveria.android.pieces.Document;
import com.zenveria.android.pieces.MediaEntry;

import java.util.HashSet;
import java.util.Hashtable;

public class MediaManager {
	
	/**
	 * Entries keyed by getEpisodeMediaKey. Hashtable locks each single call, not a whole
	 * get-then-put sequence.
	 */
	private static final Hashtable<String, MediaEntry> episodeMedia = new Hashtable<String, MediaEntry>();
	/**
	 * Keys whose database lookup found no entry, so later misses skip the query. A key is removed
	 * only when an entry is created for it.
	 */
	private static HashSet<String> emptyEntries = new HashSet<String>();

	public static MediaEntry getEpisodeMediaEntry(AbstractConsumableElement item, boolean create) {
		// Episodes and other items get different types, and the type is part of the cache key.
		int type = item.isEpisode() ? AbstractElement.TYPE_EPISODE : AbstractElement.TYPE_DOCUMENT;
		return getEpisodeMediaEntry(item.contentSourceSlug, item.slug, item.getUser(), item.url, type, create);
	}
	
	public static MediaEntry getEpisodeMediaEntry(String contentSourceSlug, String episodeSlug, String userId, String url, int type, boolean create) {
		
		if (url == null) {
			Zenveria.error("Warning getEpisodeMediaEntry url == null [cs=" + contentSourceSlug + ", sl=" + episodeSlug + ", usr=" + userId);
		}
		
		MediaEntry entry = null;
		
		// Null parts appear as "null" in the key. Example: source "news", slug "ep1" and user "u1"
		// give "news:ep1:u1:" followed by the type number.
		String key = getEpisodeMediaKey(contentSourceSlug, episodeSlug, userId, type);
		if (key != null) {
			entry = episodeMedia.get(key);
		}
		
		// Cache miss: the database is queried only if this key was not already recorded as empty.
		// The result is then cached or recorded as empty.
		if (entry == null) {
			if (!emptyEntries.contains(key)) {
				entry = MediaEntry.parseFromDbCursor(Zenveria.databaseManager.getEpisodeMediaEntries(contentSourceSlug, episodeSlug, userId), url);
				if (entry != null) {
					episodeMedia.put(key, entry);
					entry.refreshBytesDownloaded();
				} else {
					emptyEntries.add(key);
				}
			}
		} else {
			
			// Cache hit: downloaded bytes are refreshed on every call. The bookmark is reloaded
			// from the database only for a downloaded entry or when
			// Zenveria.canUserSeekPaskBufferOnStreaming is set.
			entry.refreshBytesDownloaded();
			
			if (entry.isDownloaded() || Zenveria.canUserSeekPaskBufferOnStreaming) {
				entry.updateBookmarkFromDb();
			}
		}
		
		// A new entry is saved to the database before it is cached, and the key leaves
		// emptyEntries so later lookups return it.
		if (entry == null && create) {
			entry = new MediaEntry(contentSourceSlug, episodeSlug, userId, url, type);
			entry.saveToDatabase();
			episodeMedia.put(key, entry);
			emptyEntries.remove(key);
		}
		
		return entry;
	}

	public static boolean canStartDownload(AbstractDocumentEpisode episode) {
		boolean alright = false;
		if (episode != null) {
			MediaEntry entry = getEpisodeMediaEntry(episode, false);
			
			// Start is allowed when no entry exists or the status is unknown or erased.
			alright = 
				((entry == null) || 
				(entry.getDownloadStatus() == MediaEntry.STATUS_UNKNOWN) || 
				(entry.getDownloadStatus() == MediaEntry.STATUS_ERASED));
		}
		return alright;
	}

	/**
	 * Example: an entry with status STATUS_SUCCEEDED returns false here, and canStartDownload also
	 * returns false for it, since it is neither unknown nor erased.
	 */
	public static boolean canRestartDownload(AbstractDocumentEpisode episode) {
		boolean alright = false;
		if (episode != null) {
			MediaEntry entry = getEpisodeMediaEntry(episode, false);
			// Restart needs an existing entry whose status is none of unknown, erased, succeeded,
			// requesting or waiting for a connection.
			alright = ((entry != null) && (entry.getDownloadStatus() != MediaEntry.STATUS_UNKNOWN) && (MediaEntry.STATUS_ERASED != entry.getDownloadStatus() && 
				(MediaEntry.STATUS_SUCCEEDED != entry.getDownloadStatus())&& 
				(MediaEntry.STATUS_REQUESTING != entry.getDownloadStatus())&& 
				(MediaEntry.STATUS_WAITING_FOR_CONNECTION != entry.getDownloadStatus())));
		}
		return alright;
	}

	public static boolean canStopDownload(AbstractDocumentEpisode episode) {
		boolean alright = false;
		if ((episode != null) && (Zenveria.isDownloadServiceInitialized())) {
			DownloadService downloadService = Zenveria.getDownloadService();
			// The thread lookup uses source, slug and user only; the entry type plays no part
			// here.
			DownloadThread downloadThread = downloadService.getDownloadThread(episode.contentSourceSlug, episode.slug, episode.getUser());
			alright = downloadThread != null;
		}
		return alright;
	}

	private static String getEpisodeMediaKey(String contentSourceSlug, String episodeSlug, String uid, int type) {
		return contentSourceSlug + ":" + episodeSlug + ":" + uid + ":" + type;
	}

	/**
	 * The database rows are removed by source, slug and user. The cached entry is removed only for
	 * the given type.
	 */
	public static final void eraseEpisodeMediaDescriptor(String contentSourceSlug, String episodeSlug, String userId, int type) {
		Zenveria.databaseManager.eraseEpisodeMedia(contentSourceSlug, episodeSlug, userId);
		episodeMedia.remove(getEpisodeMediaKey(contentSourceSlug, episodeSlug, userId, type));
	}
	
	public static void markAsDownloaded(Document document) {
		// Creates and saves an entry if none exists, marks it succeeded, and cancels any running
		// download for the same item.
		MediaEntry mediaEntry = MediaManager.getEpisodeMediaEntry(document, true);
		// The entry comes from getEpisodeMediaEntry with create set to true, so it is never null
		// here. Cancelling with STATUS_SUCCEEDED passes that status to a running thread for the
		// same item.
		mediaEntry.setDownloadStatus(MediaEntry.STATUS_SUCCEEDED);
		DownloadService downloadService = Zenveria.getDownloadService();
		DownloadThread downloadThread = downloadService.getDownloadThread(document.contentSourceSlug, document.slug, document.getUser());
        if (downloadThread != null) {
        	downloadThread.cancel(MediaEntry.STATUS_SUCCEEDED);
        }
	}

}
