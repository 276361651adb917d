/*
 * Lists the user's media downloads: transfers still running in the download service come first,
 * then downloaded or incomplete entries from the database. onResume starts a timer task that posts
 * a message to the handler every two seconds. The handler calls fillDownloadData, which rebuilds
 * the shared downloadData list, images map and usedSlugs keys, and then notifies the adapter,
 * whose rows read downloadData directly. Context menu and options menu actions stop, restart,
 * erase, play or open entries, and request a refill once they change something.
 */
package com.zenveria.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zenveria.android.downloader.DownloadService;
import com.zenveria.android.downloader.DownloadThread;
import com.zenveria.android.pieces.AbstractDocumentEpisode;
import com.zenveria.android.pieces.AbstractElement;
import com.zenveria.android.pieces.ContentSource;
import com.zenveria.android.pieces.Document;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.pieces.MediaEntry;
import com.zenveria.android.ui.DrawableManager;
import com.zenveria.android.ui.ZenveriaActivity;
import com.zenveria.android.utils.Compatibility;
import com.zenveria.android.utils.IntentHelper;
import com.zenveria.android.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

/**
 * Clicks on list rows arrive through onItemClick, and long presses go through the context menu
 * registered on the same list.
 */
public class MediaManagerActivity extends ZenveriaActivity implements AdapterView.OnItemClickListener {
	/**
	 * Options menu ids are 7 and 10, context menu ids are 8, 9 and 11 to 13, and all items use
	 * group 0.
	 */
	private static final int STOPALLDOWNLOADS_ID = 7;
	private static final int STOP_ACTIVE_ID = 8;
	private static final int ERASE_ID = 9;
	private static final int ERASE_ALL_DOWNLOADS_ID = 10;
	private static final int RESTART_ID = 11;
	private static final int PLAY_ID = 12;
	private static final int OPEN_ID = 13;
	
	/**
	 * Both handler codes currently do the same thing: rebuild the list, then notify the adapter.
	 */
	private static final int MSG_NOTIFYDATASETCHANGED = 0;
	private static final int MSG_REFILLDOWNLOADED = 1;

	/**
	 * Passed to showDialogSafe and matched in onCreateDialog to build the erase choice dialog.
	 */
	private static final int DIALOG_DELETENOW_CONFIRM = 14;
	
	private MediaManagerActivityListAdapter adapter;
	
	// timer to update download progress, and refill download data in case something was deleted on the device
	private TimerTask updateProgress = null;
	/**
	 * Rebuilt from scratch on every fill, with active downloads first and then sorted database
	 * entries; adapter positions, context menu positions and click positions all index this list.
	 */
	private LinkedList<DownloadData> downloadData = new LinkedList<DownloadData>();

	/**
	 * Holds keys made by joining content source slug, slug and user with no separator; a database
	 * row whose key is already present is skipped.
	 */
	private ArrayList<String> usedSlugs = new ArrayList<String>(20); // to avoid duplicates
	/**
	 * Only entries whose image URL is not null get a mapping, so a missing key means the default
	 * thumbnail is shown.
	 */
	private HashMap<DownloadData, String> images = new HashMap<DownloadData, String>();

	private ListView list;
	/**
	 * Captured in onCreate before any fill can set the divider to 0, so it can be restored once
	 * entries appear.
	 */
	private int defaultDividerHeight;

	/**
	 * Chooses between the wifi and network wording of the waiting label on downloaded rows.
	 */
	private boolean wifiOnlyDownload;
	
	/**
	 * Loaded lazily from a resource array; the index the user picks is passed straight to
	 * deleteDownloadedFiles.
	 */
	private String[] eraseItems = null; // cached deletednow choices for dialog

	private DownloadData contextData = null; // the row the open context menu was built for
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.generic_listview);

        list = (ListView) findViewById(R.id.list);
        adapter = new MediaManagerActivityListAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // Read here while the list still has its layout divider height.
        defaultDividerHeight = list.getDividerHeight();

        // Long presses on the list call onCreateContextMenu with the row position in
        // AdapterContextMenuInfo.
        registerForContextMenu(list);
	}

	protected void onStart() {
		super.onStart();
		// The analytics session is opened here and closed in onStop.
		FlurryAgent.onStartSession(this, Zenveria.FLURRY_KEY);
	}

	protected void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}

	protected void onPause() {
		super.onPause();
		// Stops periodic refreshes while the activity is not visible; the field is nulled because
		// a cancelled TimerTask cannot be scheduled again, so onResume always builds a new one.
		if (updateProgress != null) {
			updateProgress.cancel();
			updateProgress = null;
		}
		Zenveria.getDrawableManager().setCurrentlyVisible(null);
	}

	protected void onResume() {
		super.onResume();

		// Read on each resume so a changed setting shows up without restarting the activity.
		wifiOnlyDownload = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_wifidownload", false);
		Zenveria.getDrawableManager().setCurrentlyVisible("MediaManager");

		updateProgress = new TimerTask() {
			public void run() {
				// Removing any queued message first keeps at most one refresh pending, so
				// refreshes do not pile up if the main thread falls behind the timer.
				handler.removeMessages(MSG_NOTIFYDATASETCHANGED);
 				handler.sendEmptyMessage(MSG_NOTIFYDATASETCHANGED);
			}
		};
		// Delay 0 fills the list as soon as the activity resumes, then it repeats every 2000 ms;
		// run executes on the timer thread, which is why it only posts to the handler.
		Zenveria.uiTimer.schedule(updateProgress, 0, 2000);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		// Stop all is offered only when the service exists and reports at least one active
		// download.
		if (Zenveria.isDownloadServiceInitialized() && Zenveria.getDownloadService().countActiveDownloads() > 0) {
			MenuItem item = menu.add(0, STOPALLDOWNLOADS_ID, 0, R.string.menu_stopalldownloads);
			item.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			Compatibility.setShowAsAction(item);
		}

		// Erase all is offered only when there is at least one real row.
		if (downloadData.size() > 0) {
			MenuItem item = menu.add(0, ERASE_ALL_DOWNLOADS_ID, 0, R.string.menu_erase);
			item.setIcon(android.R.drawable.ic_menu_delete);
			Compatibility.setShowAsAction(item);
		}

		return result;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case ERASE_ALL_DOWNLOADS_ID:
			showDialogSafe(DIALOG_DELETENOW_CONFIRM);
			result = true;
			break;
		case STOPALLDOWNLOADS_ID:
			// Stopping runs on the timer thread instead of the main thread, then posts a refresh
			// so stopped rows leave the active section.
			Zenveria.uiTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (Zenveria.isDownloadServiceInitialized()) {
						Zenveria.getDownloadService().stopAllDownloads();
					}
					handler.removeMessages(MSG_NOTIFYDATASETCHANGED);
	 				handler.sendEmptyMessage(MSG_NOTIFYDATASETCHANGED);
				}
			}, 0);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item); 
		}
		return result;
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Clears whatever the superclass added, so only this screen's items appear.
		menu.clear();
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// When the list is empty the only row is the placeholder, and position 0 must not be used
		// to index downloadData.
		if (acmi != null && !downloadData.isEmpty()) {
			// Kept for the chosen item, since the timer may refill the list while the menu is open.
			DownloadData dd = contextData = downloadData.get(acmi.position);
			// Active rows get only Stop; other rows get Restart when the status is not succeeded,
			// otherwise Play or Open by entry type, and always Erase.
			if (dd.type == DownloadData.DOWNLOADDATA_DOWNLOADING) {
				menu.add(0, STOP_ACTIVE_ID, 0, "Stop download");
			} else {
				if (dd.getStatus() != MediaEntry.STATUS_SUCCEEDED) {
					menu.add(0, RESTART_ID, 0, "Restart download");
				} else {
					int type = dd.getEntry().getEntryType();
					switch (type) {
					case AbstractElement.TYPE_EPISODE:
						menu.add(0, PLAY_ID, 0, "Play");
						break;
					case AbstractElement.TYPE_DOCUMENT:
						menu.add(0, OPEN_ID, 0, "Open");
						break;
					}
	
				}
				menu.add(0, ERASE_ID, 0, "Erase file");
			}
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		// acmi is only checked for null; the row acted on is contextData, captured when the menu
		// was built.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		switch (item.getItemId()) {
		case STOP_ACTIVE_ID:
			if (acmi != null) {
				DownloadData dd = contextData;
				if (dd != null && dd.thread != null) {
					// thread is set only for rows built from the service's running threads.
					dd.thread.cancel(MediaEntry.STATUS_CANCELLED);
				}
			}
			return(true);

		case ERASE_ID:
			if (acmi != null) {
				DownloadData dd = contextData;
				if (dd != null) {
					eraseFile(dd.getEntry());
				}
			}
			break;
			
		case RESTART_ID:
			if (acmi != null) {
				final DownloadData dd = contextData;
				AbstractDocumentEpisode adem = null;
				// Episodes and documents are looked up by their own database method; any other
				// type leaves adem null and nothing is started.
				switch (dd.getEntry().getEntryType()) {
				case AbstractElement.TYPE_EPISODE:
					adem = Zenveria.databaseManager.getEpisode(dd.contentSourceSlug, dd.slug, dd.user);
					break;
				case AbstractElement.TYPE_DOCUMENT:
					adem = Zenveria.databaseManager.getDocument(dd.contentSourceSlug, dd.slug, dd.user);
					break;
				}
				if (adem != null) {
					// The runnable rebuilds the list after the download has been started.
					startDownload(adem, true, new Runnable() {
						public void run() {
							fillDownloadData();
						}
					});
				}
			}
			return(true);
			
		case PLAY_ID:
			DownloadData dd = contextData;
			// Goes through the string overload, which plays only if the episode is found in the
			// database.
			play(dd.contentSourceSlug, dd.slug, dd.user);
			break;
			
		case OPEN_ID:
			dd = contextData;
			Document doc = Zenveria.databaseManager.getDocument(dd.contentSourceSlug, dd.slug, dd.user);
			if (doc != null) {
				openPdf(doc);
			}
			break;
		}
		// Erase, Play and Open fall through to the superclass result, while Stop and Restart
		// return true directly.
		return(super.onContextItemSelected(item));
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_DELETENOW_CONFIRM:
				// Kept after the first load so later dialog creations reuse the same array.
				if (eraseItems == null) {
					eraseItems = getResources().getStringArray(R.array.erase_download_array);
				}
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.dialog_erase_title)
					.setItems(eraseItems, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// in case something is actively downloading, stop all downloads
							if (Zenveria.isDownloadServiceInitialized()) {
								Zenveria.getDownloadService().stopAllDownloads();
							}
							// which is the index of the tapped entry in eraseItems.
							Zenveria.deleteDownloadedFiles(which);
							handler.sendEmptyMessage(MSG_REFILLDOWNLOADED);
			            }
					})
					.create();
				break;
				
			default:
				dialog = super.onCreateDialog(id);
		}

		return(dialog);
	}

	/**
	 * Reads downloadData directly, so notifyDataSetChanged must follow each fill; an empty list is
	 * shown as one placeholder row.
	 */
	class MediaManagerActivityListAdapter extends BaseAdapter {

		public int getCount() {
			// For example, 0 entries gives a count of 1, for the placeholder, and 3 entries gives
			// 3.
			return(downloadData.isEmpty()?1:downloadData.size());
		}

		public DownloadData getItem(int position) {
			return(downloadData.isEmpty()?null:downloadData.get(position));
		}

		/**
		 * Every row reports id 0, so ids carry no meaning here.
		 */
		public long getItemId(int position) {
			return(0);
		}

		public boolean isEnabled(int position) {
			// The placeholder row is disabled so it cannot be clicked or long pressed.
			return(downloadData.isEmpty()?false:super.isEnabled(position));
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			DownloadData dd = getItem(position);
			if (dd == null) {
				// A recycled TextView is kept as the placeholder; any other view, or none, is
				// replaced by inflating the empty layout.
				if (row instanceof TextView) {
					;
				} else {
					row = getLayoutInflater().inflate(R.layout.empty_downloads_item, null);
				}
			} else {
				// A data row needs a fresh inflate when there is nothing to recycle or the
				// recycled view is the placeholder, since only data rows carry a ViewHolder tag.
				if (row == null || row instanceof TextView) {
					LayoutInflater inflater = getLayoutInflater();
					row = inflater.inflate(R.layout.mediamanager_row, null);
	
					ViewHolder holder = new ViewHolder(row);
					row.setTag(holder);
					
					// With a maximum of 100, the progress value is the percentage directly.
					holder.getProgressBar().setMax(100);
				}
			 	
			 	ViewHolder holder = (ViewHolder)row.getTag();
			 	holder.getPublished().setText(dd.published);
			 	
				if (dd.type == DownloadData.DOWNLOADDATA_DOWNLOADING) {
					holder.getDownloadingRow().setVisibility(View.VISIBLE);
				 	holder.getDownloadedRow().setVisibility(View.GONE);					

					MediaEntry entryData = null;
					DownloadThread task = dd.thread;
					if (task != null) {
						entryData = task.getEpisodeMediaEntry();
						// Progress fields change only while the service reports the entry as
						// downloading; otherwise they keep their earlier text and value.
						if (entryData != null && DownloadService.isDownloading(entryData)) {
							long flen = entryData.getFileSize();
							int percentDownloaded = 0;
							if (flen > 0) {
								// The product is computed in long; for example, 2,500,000 of
								// 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25.
								percentDownloaded = (int)((entryData.getBytesDownloaded() * 100) / flen); 
								holder.getProgressBar().setProgress(percentDownloaded);
							} else
								holder.getProgressBar().setProgress(0);
							// A size of 0 or 1 shows "0%"; with size 1 the bar still gets the
							// computed percentage.
							if (flen <= 1)
								holder.getPercent().setText("0%");
							else
								holder.getPercent().setText(percentDownloaded + "%");
							holder.getBytes().setText(Formatter.formatFileSize(MediaManagerActivity.this, entryData.getBytesDownloaded()));
						}
					}
				} else {
					holder.getDownloadingRow().setVisibility(View.GONE);
					holder.getDownloadedRow().setVisibility(View.VISIBLE);
					
					// Any status not matched below, including unknown, shows the incomplete label.
					if (dd.getStatus() == MediaEntry.STATUS_WAITING_FOR_CONNECTION) {
						holder.getStatus().setText(wifiOnlyDownload?R.string.mma_waiting_for_wifi:R.string.mma_waiting_for_network);
					} else if (dd.getStatus() == MediaEntry.STATUS_SUCCEEDED) {
						holder.getStatus().setText(R.string.mma_downloadcomplete);
					} else if (dd.getStatus() == MediaEntry.STATUS_NO_SPACE) {
						holder.getStatus().setText(R.string.mma_nospace);						
					} else if (dd.getStatus() == MediaEntry.STATUS_REQUESTING) {
						holder.getStatus().setText(R.string.mma_pending);
					} else {
						holder.getStatus().setText(R.string.mma_downloadincomplete);
					}
				}
				
				String info = null;
				MediaEntry eme = dd.getEntry();
				String title = dd.title;

				View cm = holder.getCompatibilityModeView();
				TextView subtitle = holder.getSubInfoView();
				// The subtitle is set only when neither the content source slug nor the user is
				// "###"; otherwise the recycled view keeps its previous subtitle text.
				if (!"###".equals(eme.contentSourceSlug) && !"###".equals(eme.user)) {
					cm.setVisibility(View.GONE);
					
					// In medialite mode no source name is looked up, so only a user name can
					// appear.
					if (!Zenveria.isMedialite()) {
						String csSlug = eme.contentSourceSlug;
						info = Zenveria.contentSourceManager.getContentSourceNameBySlug(csSlug);
					}
					// A non default user is appended after a slash, for example "Source Name/u1",
					// or shown alone when there is no source name.
					if (eme.user != null && !ContentSource.isDefaultUser(eme.user) && !ContentSource.isDefaultUser(eme.user)) {
						if (info != null) {
							info = info + "/" + eme.user;
						} else {
							info = eme.user;
						}
					}
					if (info != null) {
						subtitle.setText(info);
					} else {
						subtitle.setText("");
					}
				}
				// The compatibility mode view is hidden on every data row, whichever branch ran
				// above.
				cm.setVisibility(View.GONE);
				
				holder.getTitle().setText(title);

				ImageView imageView = holder.getImageView();
				String imgUrl = images.get(dd);
				if (imageView != null) {
					int imageViewSize = Zenveria.getDeviceSpecificBehavour().getChannelEpisodeIconSize();
					// When there is no URL or the fetch returns false, the default thumbnail is
					// set.
					if (imgUrl == null || !Zenveria.getDrawableManager().fetchDrawableOnThread(imgUrl, imageViewSize, imageView, this, false)) {
						imageView.setImageDrawable(DrawableManager.getDefautThumb());
					}
				}
			}
			return(row);
		}
	}
	
    /**
     * Each view lookup runs findViewById once per row and caches the result, so recycled rows skip
     * the search.
     */
    private class ViewHolder {
		private ImageView imageView;
		private TextView subInfo;
		private View downloadingRow = null;
		private View downloadedRow = null;
		private TextView title = null;
		private ProgressBar progressBar = null;
		private TextView bytes = null;
		private TextView percent = null;
		private TextView status = null;
		private TextView published = null;
		private View compatibilityMode = null;
		private View row;

    	public ViewHolder(View row) {
    		this.row = row;
    	}

    	public ImageView getImageView() {
			if (imageView == null) {
				imageView = (ImageView)row.findViewById(R.id.image);
			}
			return imageView;
		}

		public View getDownloadingRow() {
			if (downloadingRow == null) {
				downloadingRow = row.findViewById(R.id.downloading_row);
			}
			return downloadingRow;
		}

		public View getCompatibilityModeView() {
			if (compatibilityMode == null) {
				compatibilityMode = row.findViewById(R.id.compatibility_mode);
			}
			return compatibilityMode;
		}

		public TextView getSubInfoView() {
			if (subInfo == null) {
				subInfo = (TextView)row.findViewById(R.id.content_source_user);
			}
			return subInfo;
		}

		public View getDownloadedRow() {
			if (downloadedRow == null) {
				downloadedRow = row.findViewById(R.id.downloaded_row);
			}
			return downloadedRow;
		}

		public TextView getTitle() {
			if (title == null) {
				title = (TextView)row.findViewById(R.id.episodetitle);
			}
			return title;
		}

		public ProgressBar getProgressBar() {
			if (progressBar == null) {
				progressBar = (ProgressBar)row.findViewById(R.id.downloadprogress);
			}
			return progressBar;
		}

		public TextView getBytes() {
			if (bytes == null) {
				bytes = (TextView)row.findViewById(R.id.bytes);
			}
			return bytes;
		}

		public TextView getPercent() {
			if (percent == null) {
				percent = (TextView)row.findViewById(R.id.percent);
			}
			return percent;
		}

		public TextView getStatus() {
			if (status == null) {
				status = (TextView)row.findViewById(R.id.status);
			}
			return status;
		}

		public TextView getPublished() {
			if (published == null) {
				published = (TextView)row.findViewById(R.id.published);
			}
			return published;
		}
    }

    /**
     * Row model: type tells active from stored entries, thread is set only for active ones, and
     * publishedLong is the key used by the date sort.
     */
    private class DownloadData extends ZenveriaActivity.DownloadInfo {
        static final int DOWNLOADDATA_DOWNLOADED = 0;
        static final int DOWNLOADDATA_DOWNLOADING = 1;

		int type;
		DownloadThread thread;
		String published;
		Long publishedLong;
		MediaEntry entry;

		public DownloadData(int type, MediaEntry mediaEntry, String title) {
			super(mediaEntry, title);
			this.type = type;
			this.entry = mediaEntry;
		}
		
		public MediaEntry getEntry() {
			return(entry);
		}
		
		/**
		 * A null parse result gives empty text; on an exception the error is logged and the text
		 * is emptied.
		 */
		void setPublished(String published) {
			try {
				publishedLong = Utils.timeStringToLong(published);
				this.published = (publishedLong != null)?Utils.getFormattedDate(publishedLong):"";
			} catch (Exception e) {
				Zenveria.error("MediaManagerActivity.DownloadData.setPublished: could not parse " + published + "; " + e);
				this.published = "";
			}
		}
	
		int getStatus() {
			// With no entry, the status is unknown, which falls into the "other" sort group and the
			// incomplete label.
			return(entry!=null?entry.getDownloadStatus():MediaEntry.STATUS_UNKNOWN);
		}

		/**
		 * Used in log output; it shows only the type and slug.
		 */
		public String toString() {
			return("MMA.DownloadData[type=" + type + " slug=" + slug + "]");
		}
    }

	/**
	 * Created with no explicit Looper, so it runs on the thread that built the activity, where
	 * touching the list and adapter is allowed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_NOTIFYDATASETCHANGED:
				fillDownloadData();
				if (adapter != null) adapter.notifyDataSetChanged();
				break;
				
			case MSG_REFILLDOWNLOADED:
				fillDownloadData();
				if (adapter != null) adapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * Removing the pending message first merges repeated requests into one refill.
	 */
	protected void sendRefillDownloaded() {
		handler.removeMessages(MSG_REFILLDOWNLOADED);
		handler.sendEmptyMessage(MSG_REFILLDOWNLOADED);
	}
	
	/**
	 * Starting a preload changes the set of active downloads, so the list is rebuilt.
	 */
	protected void onPreloadStarted(String csSlug, String slug, String user) {
		super.onPreloadStarted(csSlug, slug, user);
		sendRefillDownloaded();
	}

	protected void onPreloadStopped(String csSlug, String slug, String user) {
		super.onPreloadStopped(csSlug, slug, user);
		sendRefillDownloaded();
	}

	/**
	 * Queues a refill through the handler instead of rebuilding the list directly.
	 */
	public void doAfterErase() {
		sendRefillDownloaded();
	}
	
	/**
	 * Runs on the main thread through the handler; it clears all three shared collections first,
	 * so each call reflects only the current service and database state.
	 */
	private void fillDownloadData() {
		downloadData.clear();
		usedSlugs.clear();
		images.clear();
		
		if (Zenveria.isDownloadServiceInitialized()) {
			DownloadService downloadService = Zenveria.getDownloadService();
			// The service's sync object is held while iterating its thread list, so code using the
			// same lock cannot change the list mid loop.
			synchronized (downloadService.getSyncObject()) {
				List<DownloadThread> tasks = downloadService.getDownloadThreads();
				Iterator<DownloadThread> i = tasks.iterator();
				while (i.hasNext()) {
					DownloadThread task = i.next();
					MediaEntry entry = task.getEntry();
					DownloadData dd = new DownloadData(DownloadData.DOWNLOADDATA_DOWNLOADING, entry, task.title);
					dd.thread = task;
					// Active rows take their published date from the database, while stored rows
					// read it from the cursor.
					dd.setPublished(Zenveria.databaseManager.getPublishedDate(entry.contentSourceSlug, entry.slug, entry.user));
					downloadData.add(dd);

					String imgUrl = Zenveria.databaseManager.getImageUrl(dd.contentSourceSlug, dd.slug, dd.user);
					if (imgUrl != null) images.put(dd, imgUrl);
					
					// Recording the key lets the database pass below skip the same entry.
					usedSlugs.add(dd.contentSourceSlug + dd.slug + dd.user);
				}
			}
		}
		
		// Columns are found by name; getColumnIndex returns -1 for any column the cursor lacks.
		Cursor c = Zenveria.databaseManager.getDownloadedEntries();
		int i_slug = c.getColumnIndex("slug");
		int i_name = c.getColumnIndex("name");
		int i_url = c.getColumnIndex("url");
		int i_published = c.getColumnIndex("published");
		int i_contentsource = c.getColumnIndex("contentsource");
		int i_user = c.getColumnIndex("user");
		int i_imageurl = c.getColumnIndex("imageurl");
		int i_type = c.getColumnIndex("type");
		// Sorted on its own so active downloads stay at the top no matter their status.
		ArrayList<DownloadData> completeIncompleate = new ArrayList<DownloadData>();
		while (c.moveToNext()) {
			String slug = c.getString(i_slug);
			String contentsource = c.getString(i_contentsource);
			String url = c.getString(i_url);
			String user = c.getString(i_user);
			String name = c.getString(i_name);
			String imgUrl = c.getString(i_imageurl);
			int type = c.getInt(i_type);
			
			// A row matching an active download is skipped, and a repeated database key keeps only
			// its first row.
			if (!usedSlugs.contains(contentsource + slug + user)) {
				MediaEntry entry = MediaManager.getEpisodeMediaEntry(contentsource, slug, user, url, type, false);
				DownloadData dd = new DownloadData(DownloadData.DOWNLOADDATA_DOWNLOADED, entry, name);
				dd.setPublished(c.getString(i_published));
				completeIncompleate.add(dd);
				
				if (imgUrl != null) images.put(dd, imgUrl);

				usedSlugs.add(contentsource+slug+user);
			}
		}
		// Closed after the loop; an exception inside the loop would leave it open.
		c.close();
		
		// sort by status (waiting for network, pending, complete, others, no space), then newest first
		Collections.sort(completeIncompleate, new Comparator<DownloadData>() {
			// Waiting for a connection, requesting and succeeded take positions 0, 1 and 2, any
			// other status takes 3, and no space goes last at 4. For example, pending sorts before
			// complete, and no space sorts after an incomplete status such as failed.
			final int[] order = 
					{
						MediaEntry.STATUS_WAITING_FOR_CONNECTION,
						MediaEntry.STATUS_REQUESTING,
						MediaEntry.STATUS_SUCCEEDED
					};
			
			// The existing order comment gives the positions; this method maps a status to them by
			// linear search over order.
			private int getPosition(int status) {
				switch(status) {
				case MediaEntry.STATUS_NO_SPACE:
					return(order.length+1);
				}
				for (int i = 0; i < order.length; i++) {
					if (order[i] == status) return(i);
				}
				return(order.length);
			}
			
			public int compare(DownloadData object1, DownloadData object2) {
				int s1 = object1.getStatus();
				int s2 = object2.getStatus();
				int pos1 = getPosition(s1);
				int pos2 = getPosition(s2);
				// Statuses in the same position group fall back to date order; otherwise the lower
				// position comes first.
				return(pos1 == pos2?compareByDate(object1, object2):(pos1 - pos2));
			}

			// Negating compareTo puts larger timestamps first; a missing date sorts before any
			// dated entry, so null against 5 returns -1.
			private int compareByDate(DownloadData object1, DownloadData object2) {
				if (object1.publishedLong == null) {
					return(object2.publishedLong == null?0:-1);
				} else if (object2.publishedLong == null) {
					return(1);
				} else {
					return(-object1.publishedLong.compareTo(object2.publishedLong));
				}
			}
		});
		// Stored entries are appended after the active ones added at the top.
		downloadData.addAll(completeIncompleate);
		
		// A zero divider hides the line around the lone placeholder; the saved height is restored
		// only if the divider is still zero.
		if (downloadData.isEmpty()) {
			list.setDividerHeight(0);
		} else {
			if (list.getDividerHeight() == 0)
				list.setDividerHeight(defaultDividerHeight);
		}
	}

	/**
	 * Nothing happens when the episode is not in the database.
	 */
	private void play(String contentSourceSlug, String slug, String user) {
		Episode e = Zenveria.databaseManager.getEpisode(contentSourceSlug, slug, user);
		if (null != e) {
			play(e);
		}
	}

	/**
	 * pos indexes downloadData; episodes open their detail activity with the title extra,
	 * documents open as PDF when found, and other types do nothing.
	 */
	public void onItemClick(AdapterView<?> l, View v, int pos, long id) {
		if (!downloadData.isEmpty()) {

			DownloadData dd = downloadData.get(pos);
			int type = dd.getEntry().getEntryType();
			switch (type) {
			case AbstractElement.TYPE_EPISODE:
				Intent intent = IntentHelper.createIntent(this, EpisodeShowActivity.class, dd.contentSourceSlug, dd.slug, dd.user);
				intent.putExtra("title", dd.title);
				startActivity(intent);
				break;
	
			case AbstractElement.TYPE_DOCUMENT:
				Document doc = Zenveria.databaseManager.getDocument(dd.contentSourceSlug, dd.slug, dd.user);
				if (doc != null) {
					openPdf(doc);
				}
				break;
				
			default:
			}
		}
	}

	/**
	 * Uses the keyboard or trackball selection; null views and id 0 are passed because onItemClick
	 * uses only the position.
	 */
	public void playSelected() {
		if (list != null) {
			int pos = list.getSelectedItemPosition();
			if (pos != AdapterView.INVALID_POSITION) {
				onItemClick(null, null, pos, 0);
			}
		}
	}
}
