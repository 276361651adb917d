/*
 * Schedules downloads for content marked for preload on a background thread. run exits early when
 * external storage is not ready or when the wifi-only preference is set off wifi. It then reads
 * the preloaded show slugs and channel slugs from the database and feeds each slug's row cursor to
 * addDownloads. addDownloads parses rows into episodes or documents, skips ones that are not
 * downloadable or already have a known media entry, starts the rest and broadcasts a channel
 * update. cancel sets a flag that is checked between slugs.
 */
package com.zenveria.android.network;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.zenveria.android.MediaManager;
import com.zenveria.android.Zenveria;
import com.zenveria.android.downloader.DownloadService;
import com.zenveria.android.pieces.AbstractConsumableElement;
import com.zenveria.android.pieces.AbstractDocumentEpisode;
import com.zenveria.android.pieces.AbstractElement;
import com.zenveria.android.pieces.Document;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.pieces.MediaEntry;

import java.io.IOException;
import java.util.ConcurrentModificationException;

/**
 * Thread to handle zenveria preloading.
 *
 */
class PreloadThread extends Thread {

    /**
     * Static, so the check-then-start of a download is serialized across all PreloadThread
     * instances.
     */
    private static final Object addDownloadMutex = new Object();

	private String contentSource = null;
    private String accountName;

    /**
     * Volatile so a cancel from another thread is seen by run's loops; it is only checked between
     * slugs, not inside addDownloads.
     */
    private volatile boolean isCancelled = false;

   	/**
   	 * Only called by the public constructor.
   	 */
   	private PreloadThread(final String accountName) {
       	super("Preload");
       	this.accountName = accountName;
    }

   	public PreloadThread(final String accountName, final String contentSource) {
       this(accountName);
       this.contentSource = contentSource;
   	}

    public boolean isCancelled() {
        return this.isCancelled;
    }
    
    public void cancel() {
        this.isCancelled = true;
    }
    
	public void run() {
    	// Check to make sure external storage is mounted
    	if(!Zenveria.isExternalStorageReady) { return; }
    	  		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Zenveria.getInstance());
    	// With the wifi-only preference set, preloading runs only on wifi.
    	if (pref.getBoolean("pref_key_wifidownload", false) && NetworkManager.getNetworkConnectionType() != Zenveria.CONNECTION_WIFI) { return; }

    	//
        // Get the show slugs marked for preload
        //
        try {
            String[] showSlugs = Zenveria.databaseManager.getPreloadsByType(this.contentSource, this.accountName, Zenveria.PRELOADER_TYPE_SHOW);
            
	        // -1 means no limit. "All" keeps -1, and any other value is parsed, so the default "1"
	        // allows one item per show.
	        int maxPastNum = -1;
	        String maxPastNumStr = pref.getString("pref_key_maxpastdownloads", "1");
	        if(!"All".equals(maxPastNumStr)) {
	        	maxPastNum = Integer.parseInt(maxPastNumStr);
	        }
	        DownloadService depot = Zenveria.getDownloadService();
	        
	        if(showSlugs != null) {
	        	Cursor c;
	            for(int i = 0; i < showSlugs.length && !this.isCancelled; i++) {
	            
	            	String slug = showSlugs[i];
	            	if(slug == null) {
	            		continue;	            	
	            	}
	            	//
	            	// Get the episodes for the given slug
	            	//
	            	c = Zenveria.databaseManager.getDocsEpsForShow(this.contentSource, this.accountName, slug);
	            	// Start the downloads
	            	addDownloads(c, depot, maxPastNum);
	            }
	        }

            //
            // handle channel episodes
            //
            showSlugs = Zenveria.databaseManager.getPreloadsByType(this.contentSource, this.accountName, Zenveria.PRELOADER_TYPE_CHANNEL);
            if(showSlugs != null) {
                Cursor c;
                for(int i = 0; i < showSlugs.length && !this.isCancelled; i++) {
                    String slug = showSlugs[i];
                    if(slug != null) {
                        // Channel cursors are passed -1, so channels are not limited by the
                        // past-downloads preference.
                        c = Zenveria.databaseManager.getDocsEpsForParent(this.contentSource, this.accountName, slug);
                        // Start the downloads
                        addDownloads(c, depot, -1);
                    }
                }
            }
        } catch(ConcurrentModificationException e) {
        	Zenveria.error("NetworkManager.doPreload: exception: " + e);
        }
	}
	
	private void addDownloads(Cursor c, DownloadService depot, int maxPastNum) {
    	
    	// Counts downloadable rows, including those skipped because a download already exists.
    	// With maxPastNum 1, a first row that is already downloaded uses up the limit and no later
    	// row is started.
    	int episodePastDownloadsCounter = 0;

        int typeInd = c.getColumnIndex("type");
    	while(c.moveToNext() && (maxPastNum == -1 || episodePastDownloadsCounter < maxPastNum)) {
            AbstractConsumableElement e = null;
            // Rows of any other type leave e null and are skipped without being counted.
            switch (c.getInt(typeInd)) {
                case AbstractElement.TYPE_EPISODE:
                    e = Episode.parseFromDbCursor(c);
                    break;
                case AbstractElement.TYPE_DOCUMENT:
                    e = Document.parseFromDbCursor(c);
                    break;
            }
            if (e == null || !"DownloadableShareable".equals(e.getDownloadModel())) {
                // not downloadable, skip it
                continue;
            }


            synchronized(addDownloadMutex) {
           		episodePastDownloadsCounter++;

                //
                // Check to see if the download already exists
                //
                MediaEntry me = MediaManager.getEpisodeMediaEntry(e, false);
                // Proceeds only when there is no entry or its status is STATUS_UNKNOWN.
                if(me != null && me.getDownloadStatus() != MediaEntry.STATUS_UNKNOWN) {
                    continue;
                }

                //
                // Schedule the download
                //
                try {
                    // A row with a null url still counts toward maxPastNum but starts nothing.
                    if(e.url != null) {
                    	depot.startDownload((AbstractDocumentEpisode)e, false);
                    	
                        // Broadcast a channel update notification
                        Intent intent = new Intent("com.zenveria.android.intent.DoChannelUpdateNotificationBroadcast");
                   		intent.putExtra("slug", e.parentSlug);
                   		intent.putExtra("contentsource", e.contentSourceSlug);
                   		intent.putExtra("user", e.getUser());
                   		Zenveria.getInstance().sendBroadcast(intent);
                    }
                	
                } catch(IOException ex) {
                	Zenveria.error("NetworkManager.doPreload: IOException: " + ex);
                }
            }
    	}
    	// Closed here once the row loop ends, either by exhausting the cursor or by reaching
    	// maxPastNum.
    	c.close();
    }
}
