/*
 * Queues media downloads in an Android service, one DownloadThread per (content source, slug,
 * user), and starts at most concurrentDownloads of them when the network allows. Downloads come in
 * through startDownload, from database rows with requesting status on creation, and from rows
 * waiting for connection when the wifi-only preference changes. New entries get a media file and a
 * .meta file before createThreadAndStart queues them. removeDownloadThread drops a thread from the
 * shared static list, refreshes the single ongoing notification and starts the next queued
 * threads. When starting threads, threadStartMutex is always taken before the downloads lock, and
 * the service stops itself once the list is empty.
 */
package com.zenveria.android.downloader;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zenveria.android.DownloadManagerActivity;
import com.zenveria.android.MediaManager;
import com.zenveria.android.Zenveria;
import com.zenveria.android.R;
import com.zenveria.android.network.NetworkManager;
import com.zenveria.android.pieces.AbstractDocumentEpisode;
import com.zenveria.android.pieces.Document;
import com.zenveria.android.pieces.MediaEntry;
import com.zenveria.android.utils.Compatibility;
import com.zenveria.android.utils.CustomThread;
import com.zenveria.android.utils.IntentHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class DownloadService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final boolean LOG = false;

	/**
	 * Id of the one general notification, used by every notify and cancel call and by
	 * startForeground.
	 */
	private final static int		NOTIFY_BASE			= 2349883;
	/**
	 * Held around adding and starting threads, so the size check in createThreadAndStart and the
	 * start loop in removeDownloadThread cannot interleave; taken before the downloads lock.
	 */
	private final Object threadStartMutex = new Object();

	private Notification	 generalNotification;
	/**
	 * Static but reset to 1 in onCreate; only the first this-many entries of downloads are ever
	 * started.
	 */
	private static int		 concurrentDownloads	= 1;

	/**
	 * Static list shared by every instance, in queue order: the front entries are the ones
	 * started. It is also the lock handed out by getSyncObject.
	 */
	private static ArrayList<DownloadThread> downloads 			= new ArrayList<DownloadThread>();
	private PowerManager.WakeLock   wakelock;
	/**
	 * Title of the last general notification, reused by updateNotificationNumber so that changing
	 * only the count keeps the title.
	 */
	private String         lastMessage;

	/**
	 * Cached from preferences and refreshed by onSharedPreferenceChanged; read only by
	 * canDownload.
	 */
	private boolean  		wifiOnlyDownload;


	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the instance is reached through Zenveria.setDownloadService
		// instead.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		 	// The static value may survive from an earlier instance, so it is forced back to one
		 	// here.
		 	concurrentDownloads = 1;

	
		 wifiOnlyDownload = prefs.getBoolean("pref_key_wifidownload", false);

		prefs.registerOnSharedPreferenceChangeListener(this);

		// Clears any notification left behind by an earlier instance.
		Zenveria.notificationManager.cancel(NOTIFY_BASE);

		registerReceiver(onExit, new IntentFilter("com.zenveria.android.intent.Exit"));

		// The wake lock is taken before resuming downloads so the CPU stays on while they run.
		acquireLock();

		restartSuspendedByErrors();

		updateNotificationNumber();
		Zenveria.setDownloadService(this);

		// If nothing was resumed, this schedules a stop ten seconds later unless something gets
		// queued meanwhile.
		shutdownIfNotRunning();
	}

	@Override
	public void onDestroy() {
		Zenveria.setDownloadService(null);

		if (wakelock != null) {
			wakelock.release();
			wakelock = null;
		}
		stopAllDownloads();
		Zenveria.notificationManager.cancel(NOTIFY_BASE);

		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

		unregisterReceiver(onExit);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	public synchronized void startDownload(AbstractDocumentEpisode element, boolean downloadErasedFiles) throws IOException {	
			// Type 2 is used for episodes and 3 otherwise; MediaManager receives it as the entry
			// type.
			int defaultType = element.isEpisode() ? 2 : 3;
			startDownload(element.contentSourceSlug,  element.slug, element.getUser(), element.getBestUrl(true), element.title, defaultType, downloadErasedFiles);
	}

	private synchronized void startDownload(String contentsource, String slug, String user, String url, String name, int type, boolean downloadErasedFiles) throws IOException {

		// getDownloadThread also removes a finished matching thread, so a download that ended can
		// be queued again.
		if (getDownloadThread(contentsource, slug, user)!=null) {
			// don't add twice the same download
			Zenveria.log("Entry ["+contentsource+", "+slug+", "+user+"] is already on loading, discard");
			return;
		}

		// With false the lookup can return null; the else branch repeats it with true to get a new
		// entry.
		MediaEntry entry = MediaManager.getEpisodeMediaEntry(contentsource, slug, user, url, type, false);

		if(entry!=null){
			// An erased entry is resumed only when downloadErasedFiles is true, which both
			// database-driven restarts pass.
			if (entry.getDownloadStatus() != MediaEntry.STATUS_ERASED || downloadErasedFiles) {
				// A size of 0 means unknown, so the file is downloaded again; e.g. fileSize 5000
				// and bytesDownloaded 5000 mark it succeeded and no thread starts.
				if ((entry.getFileSize() != 0) && (entry.getBytesDownloaded() == entry.getFileSize())) {
					// file is completely downloaded, send preload started to avoid future check
					entry.setDownloadStatus(MediaEntry.STATUS_SUCCEEDED);
					IntentHelper.sendBroadcastPreloadStarted(this, entry);
				}
				else {
					// file is partially downloaded, continue
					createThreadAndStart(entry, name);
				}
			}
		}
		else{
			// New entry: the directory, an empty media file and a .meta file holding name, url,
			// contentsource, slug and user, in that order, are created before the thread.
			entry = MediaManager.getEpisodeMediaEntry(contentsource, slug, user, url, type, true);	
			File subdir = new File(entry.getMediaFileDirectory());
			subdir.mkdirs();
			File file =  new File (entry.getMediaFileDirectory(),entry.getMediaFileName());
			if(!file.exists()) file.createNewFile();
			writeMetaFile(entry.getMediaFileDirectory(), entry.getMediaFileName(), new String[] {name, url, contentsource, slug, user});

			createThreadAndStart(entry, name);

		}

		updateNotificationNumber();
		shutdownIfNotRunning();
	}

	private void acquireLock() {
		// Created once and then reused; the isHeld check keeps it acquired only once, matching the
		// single release in onDestroy.
		if (wakelock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadService");
		}
		if (!wakelock.isHeld()) {
			wakelock.acquire();
		}
	}

	/**
	 * Writes a ".meta" file next to the media file, one value per line.
	 */
	static void writeMetaFile(String dir, String fileName, String[] values) throws IOException {
		// Values are joined by newlines with none after the last; {"a", "b"} writes "a\nb". An
		// existing file is overwritten, since FileOutputStream truncates it.
		File metafile = new File(dir, fileName + ".meta");
		metafile.createNewFile();
		FileOutputStream fos = new FileOutputStream(metafile);
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos));
		for (int i = 0; i < values.length; i ++) {
			if (i != 0) {
				out.newLine();
			}
			out.write(values[i]);
		}
		out.flush();
		// Syncing after the flush forces the bytes to disk before close.
		fos.getFD().sync();
		out.close();
	}

	private void createThreadAndStart(MediaEntry entry, String name) {
		DownloadThread thread = getDownloadThread(entry.contentSourceSlug, entry.slug, entry.user);
		if (thread == null) {
			thread = new DownloadThread(entry, name);
			
			synchronized (threadStartMutex) {
				// Add thread to the queue
				synchronized (downloads) {
					// The thread is added before the size check, so the count includes it. With
					// the limit 1, it starts only when it is alone (size 1 <= 1); otherwise it
					// waits until removeDownloadThread starts it.
					downloads.add(thread);
				}
				thread.setupForDownload();
				if (canDownload()) {
					// is there any free connection
					if (downloads.size() <= concurrentDownloads) {
						thread.start();
					
						// Perform notifications
						notifyUserOnStart(thread);
						IntentHelper.sendBroadcastPreloadStarted(this, entry);
					}
				} else {
					// Without a usable network the thread is marked waiting for connection;
					// updateDownloads later re-queues entries stored with that status.
					thread.cancel(MediaEntry.STATUS_WAITING_FOR_CONNECTION);
				}
			}
		}
		updateNotificationNumber();
	}

	/**
	 * Stops all downloads with the default cancel status.
	 */
	public synchronized void stopAllDownloads() {
		stopAllDownloads(MediaEntry.STATUS_CANCELLED);
	}

	/**
	 * Stops all downloads, with a given reason associated.
	 */
	public synchronized void stopAllDownloads(int statusReason) {
		try {
			synchronized (downloads) {
				// Iterates a copy so that changes to the list during cancel do not disturb the
				// loop; the list is cleared afterwards anyway.
				for (DownloadThread item : new ArrayList<DownloadThread>(downloads)) {
					item.cancel(statusReason, false);
				}
				downloads.clear();
			}
			Zenveria.notificationManager.cancel(NOTIFY_BASE);
			stopSelf();

		} catch (ConcurrentModificationException e) {
			Zenveria.error("DownloadService.StopAllDownloads: ConcurrentModException: " +e);
			stopAllDownloads(statusReason);
		}
	}
	/**
	 * Gets the list of download threads
	 */
	public List<DownloadThread> getDownloadThreads() {
		// Returns the live shared list, not a copy; iterate it only while synchronized on
		// getSyncObject.
		return downloads;
	}

	/**
	 * returns the object that should be used to synchronize the download threads, as they can be accessed both from the service and from the UI
	 */
	public Object getSyncObject() {
		return downloads;
	}

	/**
	 * Gets the live or queued download thread for the given content source, slug and user.
	 * A dead matching thread (started and finished) is removed from the list.
	 * @return the corresponding DownloadThread, or null if none is found.
	 */
	public DownloadThread getDownloadThread(String contentsource, String slug, String user) {
		synchronized (downloads) {
			DownloadThread dead = null;
			for (DownloadThread item : downloads) {
				MediaEntry e = item.getEntry();
				if (TextUtils.equals(e.slug, slug) && TextUtils.equals(e.user, user) && TextUtils.equals(e.contentSourceSlug, contentsource)) {
					// A queued thread is not started yet, so it is not alive but not dead either.
					if (item.alreadyStarted && !item.isAlive()) {
						dead = item;
						continue;
					}
					return item;
				}
			}
			if (dead != null) {
				downloads.remove(dead);
			}
			return null;
		}
	}

	/**
	 * Returns the number of queued download threads.
	 */
	public int countAllDownloads() {
		// Counts queued threads as well as running ones, without taking the lock.
		return downloads.size();
	}

	/**
	 * Gets the number of threads currently in the downloading state.
	 */
	public int countAllWaitingDownloads() {
		int i = 0;
		synchronized (downloads) {
			for (DownloadThread item : downloads) {
				// Counts threads with requesting status; this number drives the notification badge
				// and decides when the notification is cancelled.
				if (item.getStatus() == MediaEntry.STATUS_REQUESTING) {
					i ++;
				}
			}
		}
		return i;
	}

	/**
	 * Returns the number of queued download threads.
	 */
	public int countActiveDownloads() {
		return downloads.size();
	}

	/**
	 * Returns the maximum number of concurrent downloads allowed.
	 */
	public int getMaxConcurrentDownloads() {
		return concurrentDownloads;
	}

	/**
	 * Returns true iff the MediaEntry is being actively downloaded.
	 */
	public static boolean isDownloading(MediaEntry entry) {
		return entry != null && entry.getDownloadStatus() == MediaEntry.STATUS_REQUESTING;
	}

	/**
	 * Turns on the DownloadService in the foreground with the given notification.
	 */
	private void turnOnForeground(Notification notification) {
			try {
				notification.number = countAllWaitingDownloads();
				// startForeground is called through reflection. If the lookup or the call throws,
				// the fallback sets foreground through Compatibility and posts the notification
				// directly.
				Method m = Service.class.getMethod("startForeground", new Class[] { int.class, Notification.class });
				m.invoke(this, NOTIFY_BASE, notification);
			} catch (Exception e) {
				Compatibility.setForeground(this, true);
				Zenveria.notificationManager.notify(NOTIFY_BASE, notification);
			}
	}

	private Notification getGeneralNotification(String title, String information, int flag){
		// One Notification object is reused; its icon and timestamp are set only when it is first
		// created.
		if (generalNotification == null) {
			generalNotification = new Notification(R.drawable.icon, title, System.currentTimeMillis());
		}
		lastMessage = title;
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, DownloadManagerActivity.class), 0);
		generalNotification.setLatestEventInfo(this, title, information, contentIntent);
		// Replaces all flags, so a FLAG_NO_CLEAR from an earlier call does not linger.
		generalNotification.flags = flag;
		generalNotification.number = countAllWaitingDownloads();
		return generalNotification;

	}

	/**
	 * Updates the download number for general notification
	 */
	private void updateNotificationNumber() {
		int waiting = countAllWaitingDownloads();
		if (waiting == 0) {
			Zenveria.notificationManager.cancel(NOTIFY_BASE);
		} else if (generalNotification != null) {
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, DownloadManagerActivity.class), 0);
			generalNotification.setLatestEventInfo(this, lastMessage, getDescription(), contentIntent);
			generalNotification.number = waiting;
			Zenveria.notificationManager.notify(NOTIFY_BASE, generalNotification);
		}
	}

	/**
	 * Returns the notification text with the number of running downloads.
	 */
	String getDescription() {
		int waiting = countAllWaitingDownloads();
		// 1 gives "1 download running"; 2 gives "2 downloads running".
		return waiting + " download" + (waiting == 1 ? "" : "s") + " running";
	}

	/**
	 * Broadcasts a general notification for the download.
	 * @param thread DownloadThread associated with the download.
	 */
	void notifyUserOnStart(DownloadThread thread){
		String title = "Downloading " + thread.title;
		String information = getDescription();
			turnOnForeground(getGeneralNotification(title, information, Notification.FLAG_NO_CLEAR));
	}

	/**
	 * Broadcasts a general notification for the download, if the download had started.
	 *
	 * @param thread DownloadThread associated with the download.
	 */
	synchronized void notifyUserOnComplete(DownloadThread thread){
		// A thread cancelled before it started gets no completion notification.
		if (thread.alreadyStarted) {
			String title = "Download ended for " + thread.title;
			String information = getDescription();
				// With no requesting threads left, the notification can be swiped away; otherwise
				// it stays pinned.
				turnOnForeground(getGeneralNotification(title, information, ((countAllWaitingDownloads() == 0)?Notification.FLAG_AUTO_CANCEL :Notification.FLAG_NO_CLEAR)));
		}
		// When none are requesting, the notification is cancelled even right after being posted
		// above.
		if (countAllWaitingDownloads() == 0) {
				Zenveria.notificationManager.cancel(NOTIFY_BASE);
		}
		else {
			updateNotificationNumber();
		}
	}

	/* PACKAGE */

	/**
	 * Removes a DownloadThread from the queue because it was completed or cancelled,
	 * and optionally starts the next queued downloads.
	 */

	void removeDownloadThread(DownloadThread thread, boolean tryToStartNewDownload) {
		synchronized (downloads) {
			downloads.remove(thread);
		}
		notifyUserOnComplete(thread);

		// Notify completion of download
		MediaEntry entry = thread.getEntry();

		IntentHelper.sendBroadcastPreloadStopped(this, entry);

		if (tryToStartNewDownload) {
			synchronized (threadStartMutex) {
				synchronized (downloads) {
					DownloadThread newDownload;
					// Only the front of the queue is considered: with 3 queued and a limit of 1,
					// only index 0 is checked and started if it is not alive.
					int concurrentForVersion = Math.min(downloads.size(), concurrentDownloads);
					for (int i = 0; i < concurrentForVersion; i ++) {
						newDownload = downloads.get(i);
						// is there any connection
						if (canDownload()) {
							if (!newDownload.isAlive()) {
								newDownload.start();
								notifyUserOnStart(newDownload);

								MediaEntry newEntry = newDownload.getEntry();

								IntentHelper.sendBroadcastPreloadStarted(this, newEntry);
							}
						} else {
							// Without a network, each front thread is marked waiting for
							// connection instead of being started.
							newDownload.cancel(MediaEntry.STATUS_WAITING_FOR_CONNECTION);
						}
					}
				}
			}
		}

		if (downloads.size() == 0) {
				stopSelf();
		}

		updateNotificationNumber();
	}


	/**
	 * Broadcast receiver to receive the exit signal
	 */
	protected BroadcastReceiver onExit = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cancels with requesting status, the status restartSuspendedByErrors looks for in the
			// database.
			stopAllDownloads(MediaEntry.STATUS_REQUESTING);
		}
	};

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the wifi-only key matters; any change re-evaluates queued and waiting downloads.
		if ("pref_key_wifidownload".equals(key)) {
			wifiOnlyDownload = sharedPreferences.getBoolean("pref_key_wifidownload", false);
			updateDownloads();
		}
	}

	private void shutdownIfNotRunning() {
		if(downloads.size() == 0){
			// stop the service after a short delay if nothing got queued meanwhile
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// An interrupt only cuts the wait short; the empty check still runs
						// afterwards.
						Thread.sleep(10000);
					} catch (InterruptedException e) {
					}
					if(downloads.size() == 0){
						stopSelf();
					}
				}
			}).start();
		}
	}

	@Override
	protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		super.dump(fd, writer, args);
	}

	boolean canDownload() {
		if (Zenveria.isForceOffline()) {
			return false;
		}
		// Forced offline always blocks. Wifi is always allowed, edge only when wifi-only is off,
		// and any other connection type is refused.
		return NetworkManager.getNetworkConnectionType() == Zenveria.CONNECTION_WIFI || (!wifiOnlyDownload && NetworkManager.getNetworkConnectionType() == Zenveria.CONNECTION_EDGE);
	}

	public void markDownloadAsFinished(Document document) {

	}

	public void restartSuspendedByErrors() {
		Cursor cursor = null;
		try {
			cursor = Zenveria.databaseManager.getDownloadedEntries();
			if (cursor.moveToFirst()) {
				int csCol = cursor.getColumnIndex("contentsource");
				int slCol = cursor.getColumnIndex("slug");
				int usCol = cursor.getColumnIndex("user");
				int naCol = cursor.getColumnIndex("name");
				int urCol = cursor.getColumnIndex("url");
				int stCol = cursor.getColumnIndex("downloadstatus");
				int tyCol = cursor.getColumnIndex("type");
				do {
					try {
						// Only rows still marked requesting are resumed; an IOException on one row
						// is printed and the loop moves on.
						if(cursor.getInt(stCol)==MediaEntry.STATUS_REQUESTING){
							this.startDownload(cursor.getString(csCol), cursor.getString(slCol), cursor.getString(usCol), cursor.getString(urCol), cursor.getString(naCol), cursor.getInt(tyCol), true);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} 
				} while (cursor.moveToNext());
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	CustomThread updateDownloadsThread;

	public void updateDownloads() {
		// Interrupts an earlier scan so a newer preference change starts a fresh one.
		if (updateDownloadsThread != null) {
			updateDownloadsThread.interrupt();
		}
		if (canDownload()) {
			updateDownloadsThread = new UpdateDownloadsThread("updateDownloads");
			updateDownloadsThread.start();
		}
		else {
			synchronized (downloads) {
				if (!downloads.isEmpty()) {
					// With no connection, only the first queued thread is marked waiting for
					// connection.
					downloads.get(0).cancel(MediaEntry.STATUS_WAITING_FOR_CONNECTION);
				}
			}
		}
	}

	/**
	 * Background scan over stored entries that re-queues every one waiting for connection, so
	 * database reads and file creation stay off the caller's thread.
	 */
	private final class UpdateDownloadsThread extends CustomThread {

		private UpdateDownloadsThread(String name) {
			super(name);
		}

		@Override
		protected void perform() throws InterruptedException {
			Cursor cursor = null;
			try {
				cursor = Zenveria.databaseManager.getDownloadedEntries();
				checkInterrupted();
				if (cursor.moveToFirst()) {
					int csCol = cursor.getColumnIndex("contentsource");
					int slCol = cursor.getColumnIndex("slug");
					int usCol = cursor.getColumnIndex("user");
					int naCol = cursor.getColumnIndex("name");
					int urCol = cursor.getColumnIndex("url");
					int stCol = cursor.getColumnIndex("downloadstatus");
					int tyCol = cursor.getColumnIndex("type");
					do {

						// Checked before each row, so an interrupt from updateDownloads can end
						// the scan partway.
						checkInterrupted();
						try {
							if(cursor.getInt(stCol)==MediaEntry.STATUS_WAITING_FOR_CONNECTION){
								// startDownload is synchronized on the service, so this thread
								// waits for other callers and starts each row in turn.
								DownloadService.this.startDownload(cursor.getString(csCol), cursor.getString(slCol), cursor.getString(usCol), cursor.getString(urCol), cursor.getString(naCol), cursor.getInt(tyCol), true);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} 
					} while (cursor.moveToNext());
				}

			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
}
