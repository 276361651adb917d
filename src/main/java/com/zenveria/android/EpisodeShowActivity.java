/*
 * Shows the detail page for one episode or show, picked by a slug, content source and user name
 * taken from the launching intent or from saved state. On every resume, and after playback,
 * preload, update, erase and download events, initWithSlugData rebuilds the page. It looks the
 * slug up in the database as an episode and then as a show, and fills headers, image, premium
 * label, date, buttons, descriptions, supporting items and bookmark. When show details are
 * missing, one background request per loaded slug fetches them and queues another rebuild through
 * the handler. The options menu and an add/remove dialog offer downloads, auto-download toggling,
 * erasing, recent episodes and subscription changes. Their network work runs on shared timers and
 * their UI updates are posted back to the handler.
 */
package com.zenveria.android;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zenveria.android.downloader.DownloadThread;
import com.zenveria.android.pieces.AbstractConsumableElement;
import com.zenveria.android.pieces.ContentSource;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.pieces.MediaEntry;
import com.zenveria.android.pieces.Show;
import com.zenveria.android.pieces.SupportingItem;
import com.zenveria.android.ui.DrawableManager;
import com.zenveria.android.ui.MediaController;
import com.zenveria.android.ui.ZenveriaActivity;
import com.zenveria.android.utils.Compatibility;
import com.zenveria.android.utils.IntentHelper;
import com.zenveria.android.utils.Utils;

import java.util.ConcurrentModificationException;
import java.util.TimerTask;

///==============================================
/// Episode Show Activity
//===============================================

public class EpisodeShowActivity extends ZenveriaActivity implements View.OnClickListener, View.OnFocusChangeListener 
{						
	/**
	 * Menu item ids that onOptionsItemSelected dispatches on; MENU_DOWNLOAD carries both the start
	 * and the restart label.
	 */
	private static final int MENU_DOWNLOAD = 8;
	private static final int MENU_ADDREMOVE = 9;
	private static final int MENU_TURN_AUTODOWNLOAD_ON = 10;
	private static final int MENU_TURN_AUTODOWNLOAD_OFF = 11;
	private static final int MENU_ERASE_DOWNLOADED = 12;
	private static final int MENU_RECENT_EPISODES = 13;
	
	/**
	 * Id passed to showDialogSafe, onCreateDialog, onPrepareDialog and dismissDialog for the
	 * add/remove subscription dialog.
	 */
	private static final int DIALOG_ADDREMOVE_ID = 16;

	private String slug;
	/**
	 * Element found for the current slug. initWithSlugData keeps the previous value when both
	 * database lookups miss, so an element fetched from the network by
	 * loadEpisodeAndInitWithSlugData survives the rebuild.
	 */
	private AbstractConsumableElement se = null;
	/**
	 * When se is a show, this becomes the show's first episode; when se is an episode, show is
	 * looked up by its showSlug. refreshShowInfo may replace show from a timer thread.
	 */
	private Episode episode = null;
	private Show show = null;
	/**
	 * Used until initData reads the "activeusername" extra; a bundle without that key sets it to
	 * null.
	 */
	private String activeUserName = "app_context_system";
	private String source = null;
	private ContentSource contentSource = null;
	/**
	 * Recomputed by setIsDownloadEnabled on each rebuild that has an episode; read by the download
	 * button and the options menu.
	 */
	private boolean isDownloadEnabled = true;
	
	/**
	 * Guards refreshShowInfo so at most one show request is made between calls to initData, which
	 * clears it; without it the rebuild queued after the request would ask again.
	 */
	private boolean isInfoRetrieved = false;
	
	protected static final int DOWNLOAD_MANAGER_ID = 14;
	private static final int MENU_STOP_DOWNLOAD    = 15;

	/**
	 * Views are looked up on the first rebuild and cached here; later rebuilds reuse them.
	 */
	private TextView        ce_smallHeader 					= null;
	private TextView 		ce_mediumHeader					= null;
	private ImageView       ce_imageView 					= null;		
	private TextView        ce_publishedField 				= null;
	private TextView 		ce_episodeDescription			= null;
	private TextView 		ce_showDescription				= null;
	private LinearLayout    ce_supportingItems 				= null;
	private ImageView		ce_supportingItemsToggleImage	= null;
	private LinearLayout	ce_supportingItemsButton		= null;
	private ImageButton 	ce_playButton 					= null;
	private ImageButton 	ce_downloadButton 				= null;
	private ImageButton 	ce_shareButton 					= null;
	private TextView        ce_bookmark						= null;
	private TextView 		ce_premiumModel					= null;
	
	/**
	 * Pixel size of the default display, read once in onCreate; used for the portrait test, the
	 * image size and the dialog width.
	 */
	private int screenWidth;
	private int screenHeight;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.esa);
	
		Zenveria.setupAds(this);
		
		setupMediaController();	
		// initData must run before the banner call because createBannerCallObject reads source and
		// activeUserName, and initDisplayWidthAndHeight must supply the width and orientation; the
		// page content itself is filled later in onResume.
		initData(savedInstanceState);
		initDisplayWidthAndHeight();
		// Example: a 720 by 1280 display gives isPortrait true; 1280 by 720 gives false.
		boolean isPortrait = (screenWidth < screenHeight);
		callObject = createBannerCallObject(source, screenWidth, isPortrait, activeUserName);		
		
		View bannerLayout = findViewById(R.id.banner);
		// The banner starts hidden; the drawable manager receives the layout, image and call
		// object, and the returned task is kept through setBannerLoadingTask.
		bannerLayout.setVisibility(View.GONE);
		ImageView bannerImage = (ImageView)bannerLayout.findViewById(R.id.banner_image);
		TextView bannerText1 = (TextView)bannerLayout.findViewById(R.id.banner_text1);
		bannerText1.setText("Information");
		callObject.setVisibleAfter(true);		
		setBannerLoadingTask(Zenveria.getDrawableManager().setBanner(bannerLayout, bannerImage, callObject));
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		// Re-reads slug, source and user from the new intent; onResume then rebuilds the page.
		// When the new intent has no extras, initData falls back to getIntent(), which still
		// returns the first intent because setIntent is not called here.
		initData(intent.getExtras());
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period is one analytics session.
		FlurryAgent.onStartSession(this, Zenveria.FLURRY_KEY);
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	
	private void initData(Bundle savedInstanceState)
	{
		// Reset so the new slug may trigger one fresh show request in refreshShowInfo(), and so a
		// new intent's page shows nothing of the previous slug's element, episode or show.
		isInfoRetrieved = false;
		se = null;
		episode = null;
		show = null;

		// get data from saved state if found
		Bundle extras = (savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState;
		// A restored bundle is preferred over the intent; both use the keys written by
		// onSaveInstanceState. With no extras at all, the previous slug, source and user are kept.
		if (extras != null) {
			activeUserName = extras.getString("activeusername");
			slug = extras.getString("slug");
			source = extras.getString("contentsource");
			contentSource = Zenveria.contentSourceManager.getContentSourceBySlug(source);			
		}

	}	
	
	private void initDisplayWidthAndHeight()
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	/**
	 * Looks up the slug in the db as an episode or a show and fills the UI controls
	 * with its data, the related show and the first episode of a show, if any.
	 */
	private void initWithSlugData() 
	{
		// Tries the slug as an episode first, with the user name, then as a show, which is looked
		// up without a user.
		AbstractConsumableElement e = Zenveria.databaseManager.getEpisode(source, slug, activeUserName);
		if (e == null) {
			// it is possible the slug is for a show
			e = Zenveria.databaseManager.getShow(source, slug);
		}
		// If both lookups miss, se stays as it was; if se is still null, nothing on the page
		// changes.
		if (e != null) {
			se = e;
		}	
		
		if (se != null)
		{
			// If Episode exists, we should have "about this episode" data to show
			
			if (se.isEpisode()) {
				episode = (Episode)se;
				if (episode.showSlug != null) {
					// The show is looked up under the episode's own content source slug, not the
					// page's source.
					show = Zenveria.databaseManager.getShow(episode.contentSourceSlug, episode.showSlug);
				}
				// Passing false means a show request is made only when the show is missing or
				// lacks a title or description.
				refreshShowInfo(false);
			} else if (se.isShow()) {
				show = (Show) se;
				if (episode == null) {
					// initData clears episode, so this lookup runs on rebuilds of a show page
					// until an episode is found; later rebuilds keep the episode already found.
					episode = Zenveria.databaseManager.getShowFirstEpisode(show.contentSourceSlug, show.slug, activeUserName);
				}
				// A show with no episode in the database forces one show request, even when its
				// title and description are present.
				refreshShowInfo(episode == null);
			}

			if (ce_smallHeader == null) {
				ce_smallHeader = (TextView) findViewById(R.id.smallheader);
			}
			if (ce_mediumHeader == null) {
				ce_mediumHeader = (TextView) findViewById(R.id.mediumheader);
			}
			
			// Title wrapping follows a global setting on each rebuild, so a changed setting takes
			// effect on the next resume.
			if (Zenveria.wrapLongTitles) {
				ce_smallHeader.setSingleLine(false);
				ce_mediumHeader.setSingleLine(false);
			} else {
				ce_smallHeader.setSingleLine(true);
				ce_mediumHeader.setSingleLine(true);
			}			
			
			if (episode!=null && episode.title != null) {
				ce_mediumHeader.setText(episode.title);
			}
			if (show!=null && show.title !=null) {
				ce_smallHeader.setText(show.title);
			}
			
			if (ce_imageView == null) {
				ce_imageView = (ImageView) findViewById(R.id.image);
			}
			
			if (ce_imageView != null) {
				// The image box is 46 percent of the shorter screen side: a 720 by 1280 display
				// gives (int)(0.46 × 720) = 331 pixels for both maximum width and height.
				int size = (int)(0.46*Math.min(screenWidth, screenHeight));
				ce_imageView.setMaxWidth(size);
				ce_imageView.setMaxHeight(size);
				// When fetchDrawableOnThread returns false, the default large thumbnail is set
				// right away; the URL comes from se, so a show page shows the show's image.
				if (!Zenveria.getDrawableManager().fetchDrawableOnThread(se.imageUrl, size, ce_imageView, null, true)) {
					ce_imageView.setImageResource(R.drawable.defaultthumb_large);
				}			
			}
			
			if (ce_premiumModel == null) {
				ce_premiumModel = (TextView) findViewById(R.id.ppv);
			}
			// Without an episode the model is 0 and the label is hidden; values outside 0 to 3
			// leave the label's visibility and text as they were.
			int model = (episode==null) ? 0 : episode.getPremiumModel();
			switch (model) {
				case 0:
					ce_premiumModel.setVisibility(View.GONE);
					break;
				case 1:
					ce_premiumModel.setVisibility(View.VISIBLE);
					ce_premiumModel.setText("Premium Ready");
					break;
				case 2:
					ce_premiumModel.setVisibility(View.VISIBLE);
					ce_premiumModel.setText("Premium Preview");
					break;
				case 3:
					ce_premiumModel.setVisibility(View.VISIBLE);
					ce_premiumModel.setText("Purchase Required");
					break;
			}

			if (ce_publishedField == null) {
				ce_publishedField = (TextView) findViewById(R.id.published);
			}
			if (episode!=null && episode.getPublished() != null) {
				String formatted = Utils.getFormattedDate(episode.getPublished());
				// Hidden both when there is no published date and when formatting yields an empty
				// string.
				if (!TextUtils.isEmpty(formatted)) {
					ce_publishedField.setVisibility(View.VISIBLE);
					ce_publishedField.setText(formatted);
				} else {
					ce_publishedField.setVisibility(View.GONE);
				}
			} else {
				ce_publishedField.setVisibility(View.GONE);
			}

			if (ce_downloadButton == null) {
				ce_downloadButton = (ImageButton) findViewById(R.id.downloadbutton);
			}
			
			if (ce_playButton == null) {
				ce_playButton = (ImageButton) findViewById(R.id.playbutton);
			}			
			
			if (ce_shareButton == null) {
				ce_shareButton = (ImageButton) findViewById(R.id.sharebutton);
			}			
			
			if (episode!=null) {
				// Play needs a non-empty media URL; the listener is attached in either case.
				boolean canPlay = !TextUtils.isEmpty(episode.url);
				ce_playButton.setVisibility(canPlay ? View.VISIBLE : View.GONE);
				ce_playButton.setOnClickListener(this);
				
				setIsDownloadEnabled(episode);
				
				// hide the download button if there is no media file OR media is downloaded OR if the current source does not allow caching
				if (isDownloadEnabled && (MediaManager.canStartDownload(episode) || MediaManager.canRestartDownload(episode))) {
					ce_downloadButton.setVisibility(View.VISIBLE);
				} else {
					ce_downloadButton.setVisibility(View.GONE);
				}	
				ce_downloadButton.setOnClickListener(this);
								
				ce_shareButton.setVisibility(View.VISIBLE);
				ce_shareButton.setOnClickListener(this);

			} else {
				// With no episode there is nothing to play, download or share, so all three
				// buttons are hidden.
				ce_downloadButton.setVisibility(View.GONE);
				ce_playButton.setVisibility(View.GONE);
				ce_shareButton.setVisibility(View.GONE);
			}

			if (ce_episodeDescription == null) {
				ce_episodeDescription = (TextView) findViewById(R.id.episodedescription);
			}
			if (episode!=null) { 
				ce_episodeDescription.setText(episode.description);
			}
			else { 
				ce_episodeDescription.setText("No episode description."); 
			}

			if (ce_showDescription == null) {
				ce_showDescription = (TextView) findViewById(R.id.showdescription);
			}
			if (show!=null) {
				ce_showDescription.setText(show.description);
			} else {
				ce_showDescription.setText("No show description.");
			}
			
			if (ce_supportingItems == null) {
				ce_supportingItems = (LinearLayout) findViewById(R.id.supportingitems_list);
			}			
			
			if (ce_supportingItemsToggleImage == null) {
				ce_supportingItemsToggleImage = (ImageView)findViewById(R.id.supportingitemstoggleimage);
			}
			
			if (ce_supportingItemsButton == null) {
				ce_supportingItemsButton = (LinearLayout)findViewById(R.id.supportingitems_button);
			}
			
			
			// The toggle row gets focus handling so onFocusChange can swap its background, and its
			// clicks reach onClick, which opens or closes the list.
			ce_supportingItemsButton.setFocusable(true);
			ce_supportingItemsButton.setOnFocusChangeListener(this);
			ce_supportingItemsButton.setOnClickListener(this);	
			
			// The count is the number of cursor rows, even if building the rows stopped early.
			int suppItemsCount = buildSupportingItemsList(ce_supportingItems);
			if (suppItemsCount > 0) {
				ce_supportingItems.setVisibility(View.VISIBLE);
				ce_supportingItemsButton.setVisibility(View.VISIBLE);
			} else {
				ce_supportingItems.setVisibility(View.GONE);
				ce_supportingItemsButton.setVisibility(View.GONE);
			}
			
			if (show != null) {
				ce_showDescription.setText(show.description);
			} else {
				ce_showDescription.setText("No show description.");
			}
			
			// The list starts collapsed after each rebuild; the hide is posted, so it runs after
			// the visibility set just above.
			hideSupportingItems();	
			
			if (ce_bookmark == null) {
				ce_bookmark = (TextView) findViewById(R.id.bookmark);
			}	
			// The bookmark and its label show only when the episode has a media entry; the
			// position is formatted by MediaController.stringForTime.
			MediaEntry mediaEntry = getEpisodeMediaEntry();
			if (mediaEntry != null) {
				ce_bookmark.setText(MediaController.stringForTime(mediaEntry.getBookmark()));
				findViewById(R.id.bookmark_label).setVisibility(View.VISIBLE);
				ce_bookmark.setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.bookmark_label).setVisibility(View.GONE);
				ce_bookmark.setVisibility(View.GONE);
			}


			final ScrollView main = (ScrollView)findViewById(R.id.scrollview);
			// Posted so the scroll to the top runs after this rebuild's view changes instead of
			// during them.
			main.post(new Runnable() {
		        public void run() {
		        	main.scrollTo(0,0);
		        }
		    });			
			
		}
	}
	
	private MediaEntry getEpisodeMediaEntry() {
		MediaEntry mediaEntry = null;
		
		if (episode != null) {
			// A null result hides the bookmark, leaves out the erase menu item, and leaves
			// download rules to the URL and source checks.
			mediaEntry = MediaManager.getEpisodeMediaEntry(episode, false);
		}
		return mediaEntry;
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		// Keys match those read by initData, so a recreated activity shows the same page; a null
		// slug or source is left out and reads back as null.
		if (slug != null)
		{
			outState.putString("slug", slug);
		}		
		outState.putString("activeusername", activeUserName);
		
		if (source != null)
		{
			outState.putString("contentsource", source);
		}
		
		// The add/remove dialog is dismissed whenever state is saved, as in onPause.
		dismissDialogs();
	}
	

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// The tag "esa" plus the slug marks this page as visible to the drawable manager, and
		// onPause clears it. Rebuilding on each resume picks up changes made while the page was
		// hidden.
		Zenveria.getDrawableManager().setCurrentlyVisible("esa" +slug);
		initWithSlugData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Zenveria.getDrawableManager().setCurrentlyVisible(null); // stop loading images for the current page
		dismissDialogs();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		MenuItem item;

		boolean result = super.onPrepareOptionsMenu(menu);
		
		// Download and auto-download items appear only when the source allows caching, and at most
		// one of start, restart or stop is offered, checked in that order. Order values place
		// erase (5) before auto-download (15), recent episodes (25), the download manager (30) and
		// add/remove (40); download items use Menu.NONE.
		if (contentSource.contentCachingAllowed) {
			if(isDownloadEnabled)
			{
				if (MediaManager.canStartDownload(episode)) {
					item = menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, R.string.esa_download);
					item.setIcon(android.R.drawable.ic_menu_save);
					Compatibility.setShowAsAction(item);
				} else if (MediaManager.canRestartDownload(episode)) {
					item = menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, R.string.esa_restart_download);
					item.setIcon(android.R.drawable.ic_menu_save);
					Compatibility.setShowAsAction(item);
				} else if (MediaManager.canStopDownload(episode)) {
					item = menu.add(Menu.NONE, MENU_STOP_DOWNLOAD, Menu.NONE, R.string.esa_stop_download);
					item.setIcon(android.R.drawable.ic_menu_save);
					Compatibility.setShowAsAction(item);
				}	
	
			}
			
			// Auto-download items need an episode and a show with a slug.
			if (episode != null && show!=null && show.slug != null) {
					// When no content source slug is known, "__zenveria__" is used for the preload
					// lookup.
					boolean isPreload = Zenveria.databaseManager.isPreload(show.slug, activeUserName, (source == null) ? "__zenveria__" : source);
					// The item always offers the opposite of the current preload state, so it
					// works as a toggle.
					if (isPreload) {
						item = menu.add(Menu.NONE, MENU_TURN_AUTODOWNLOAD_OFF, 15, R.string.esa_turnautodownload_off);
						item.setIcon(android.R.drawable.ic_delete);
						Compatibility.setShowAsAction(item);
					} else {
						item = menu.add(Menu.NONE, MENU_TURN_AUTODOWNLOAD_ON, 15, R.string.esa_turnautodownload_on);
						item.setIcon(R.drawable.greencheckmark);
						Compatibility.setShowAsAction(item);
					}						

			}
		}
		
		
		if (show != null) {
			item = menu.add(Menu.NONE, MENU_RECENT_EPISODES, 25, R.string.esa_recentepisodes);
			item.setIcon(android.R.drawable.ic_menu_more);
			Compatibility.setShowAsAction(item);
		}		

		// Only offer erasing when the media has been downloaded
		MediaEntry mediaEntry = getEpisodeMediaEntry();
		if (mediaEntry != null  && mediaEntry.isDownloaded()) {
			item = menu.add(Menu.NONE, MENU_ERASE_DOWNLOADED, 5, R.string.esa_erase_downloaded);
			item.setIcon(android.R.drawable.ic_menu_delete);
			Compatibility.setShowAsAction(item);
		}

		// A non-default page user, online, with a source that supports subscriptions, gets the
		// remove label. Otherwise the add label appears only when the source's own active user is
		// not the default one. Both use MENU_ADDREMOVE, and onPrepareDialog picks the matching
		// section.
		if (!Zenveria.isForceOffline() && !ContentSource.isDefaultUser(activeUserName) && contentSource.supportsSubscriptions) {
			item = menu.add(Menu.NONE, MENU_ADDREMOVE, 40, R.string.esa_remove);
			item.setIcon(android.R.drawable.ic_menu_delete);
			Compatibility.setShowAsAction(item);
		} else {
			if (contentSource.supportsSubscriptions && !ContentSource.isDefaultUser(contentSource.getActiveUserName())) {
				item = menu.add(Menu.NONE, MENU_ADDREMOVE, 40, R.string.esa_add);
				item.setIcon(android.R.drawable.ic_menu_add);
				Compatibility.setShowAsAction(item);
			}
		}
		
		// Removes the item with id 4, if present, after the superclass has prepared the menu.
		menu.removeItem(4);

		// Only add download manager menu item if not Medialite or the default content source enables content caching
		if (!Zenveria.isMedialite() || Zenveria.contentSourceManager.getDefaultContentSource().contentCachingAllowed) {
			item = menu.add(Menu.NONE, DOWNLOAD_MANAGER_ID, 30, R.string.menu_downloadmanager);
			item.setIcon(R.drawable.ic_menu_downloadmgr);
			Compatibility.setShowAsAction(item);
		}
		
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) {
		case MENU_DOWNLOAD:
			if (episode != null) {
				// The runnable given to startDownload rebuilds the page, the same callback the
				// download button uses.
				startDownload(episode, true, new Runnable() {
					public void run() {
						initWithSlugData();
					}
				});
			}
			break ;		
		case MENU_ADDREMOVE:
			showDialogSafe(DIALOG_ADDREMOVE_ID);
			break;
		case MENU_TURN_AUTODOWNLOAD_ON:
			// Creates a preload entry for the show under the page's user and source, passing the
			// show title and "s"; onPrepareOptionsMenu reads it back through isPreload.
			Zenveria.databaseManager.createPreloaderEntry(show.slug, activeUserName, source, show.title, "s");
			break;
		case MENU_TURN_AUTODOWNLOAD_OFF:
			Zenveria.databaseManager.deletePreloaderEntry(show.slug, activeUserName, source);
			break;
			
		case MENU_ERASE_DOWNLOADED:
			MediaEntry mediaEntry = getEpisodeMediaEntry();
			if (mediaEntry != null) {
				// After the file is deleted, a rebuild is queued on the handler so the bookmark,
				// buttons and erase item match the removed download.
				mediaEntry.deleteFile();		
				handler.post(new Runnable()
				{
					public void run() {
						initWithSlugData();
					}
				});	
			}

			
			break;
			
		case MENU_RECENT_EPISODES:
			// The item is added only when show is non-null in onPrepareOptionsMenu, so show.slug
			// and show.title are read directly here.
			Intent i = IntentHelper.createRunRecentEpisodesActivityIntent(this, source, show.slug,  activeUserName);			
			i.putExtra("title", getString(R.string.esa_recentepisodes));
			i.putExtra("title2", show.title);			
			startActivity(i);
			break ;
		case DOWNLOAD_MANAGER_ID:			
			// Returns true at once and skips the superclass handler; every other case falls
			// through to super.
			startActivity(new Intent(this, DownloadManagerActivity.class));
			return true;		
		case MENU_STOP_DOWNLOAD:
			if (episode != null) {
				// The running thread is found by the episode's source, slug and user; when none is
				// found, nothing happens.
				DownloadThread dt = Zenveria.getDownloadService().getDownloadThread(episode.contentSourceSlug, episode.slug, episode.getUser());
				if (dt != null) {
					dt.cancel(MediaEntry.STATUS_CANCELLED);
				}
			}
			break;
		}		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPreloadStopped(String contentSourceSlug, String slug,  String user) {
		super.onPreloadStopped(contentSourceSlug, slug, user);
		// Only preload events for this page's slug trigger a rebuild; the event's source and user
		// are not compared. The rebuild is queued on the handler.
		if (this.slug != null && this.slug.equals(slug)) {
			handler.post(new Runnable() {
				public void run() {
					initWithSlugData();
				}
			});
		}
	}
	
	@Override
	protected void onPreloadStarted(String contentSourceSlug, String slug,  String user) {
		super.onPreloadStarted(contentSourceSlug, slug, user);
		// Same rule as onPreloadStopped: a matching slug queues one rebuild on the handler.
		if (this.slug != null && this.slug.equals(slug)) {
			handler.post(new Runnable() {
				public void run() {
					initWithSlugData();
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_ADDREMOVE_ID:
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.esa_options_addremove);
			// Portrait or square screens get a full-width dialog; landscape gets three quarters of
			// the width, e.g. 3 × 1280 / 4 = 960 pixels on a 1280 by 720 display.
			if (screenWidth <= screenHeight) {
				dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			} else {			
				dialog.getWindow().setLayout(3 * screenWidth / 4, LayoutParams.WRAP_CONTENT);
			}			
			break ;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}		
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		boolean wantToSubscribe;
		switch(id) {
		case DIALOG_ADDREMOVE_ID:
			// A page opened for the default user gets the add section, any other user the remove
			// section; the choice is made each time the dialog is prepared.
			wantToSubscribe = ContentSource.isDefaultUser(activeUserName);
			// Where the user is not logged in ...
			final View addLinear = dialog.findViewById(R.id.add);
			View removeLinear = dialog.findViewById(R.id.remove);
			if (wantToSubscribe) {
				addLinear.setVisibility(View.VISIBLE);
				removeLinear.setVisibility(View.GONE);			
				TextView tv = (TextView)dialog.findViewById(R.id.add_to);
				// The add section names the content source's active user, not the page's user.
				tv.setText(contentSource.getActiveUserName());
				
				Button btnAddAdd = (Button)dialog.findViewById(R.id.addadd);
				final RadioButton addShowRB = (RadioButton) dialog.findViewById(R.id.addshow);
				// Radio buttons are hidden for a missing show or episode.
				if (show==null) { addShowRB.setVisibility(View.GONE); }
				final RadioButton addEpOnlyRB = (RadioButton) dialog.findViewById(R.id.addepisode);
				if (episode==null) { addEpOnlyRB.setVisibility(View.GONE); }
				btnAddAdd.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) 
					{
						// Any state other than the show option being checked subscribes to the
						// episode.
						boolean addShowSelected = addShowRB.isChecked();
						
						if (addShowSelected) {
							// Subscription calls run on the network timer with no delay, off the
							// UI thread, and the dialog is dismissed at once without waiting for
							// the result.
							Zenveria.networkTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									contentSource.subscribeUserForShow(show.slug, contentSource.getActiveUserName());
								}
							}, 0);

						}
						else {
							Zenveria.networkTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									contentSource.subscribeUserForEpisode(episode.slug, contentSource.getActiveUserName());							
								}
							}, 0);
						}

						dismissDialog(DIALOG_ADDREMOVE_ID);
					}
				});
			} else {
				addLinear.setVisibility(View.GONE);
				removeLinear.setVisibility(View.VISIBLE);
				// Both remove buttons route to onClick, which matches them by view id; a disabled
				// button ignores clicks.
				Button removeEpBtn = (Button)dialog.findViewById(R.id.removeepisode);				
				if (episode != null) {						
					removeEpBtn.setEnabled(true);
					removeEpBtn.setOnClickListener(this);
				} else {
					removeEpBtn.setEnabled(false);
				}									
				removeEpBtn.setOnClickListener(this);				
				Button removeShowBtn = (Button)dialog.findViewById(R.id.removeshow);
				if (show != null) {
					removeShowBtn.setEnabled(true);
					removeShowBtn.setOnClickListener(this);

				} else {
					removeShowBtn.setEnabled(false);
				}
			}
			break;
		}
	}

	public void onFocusChange(View v, boolean isFocused) {
		switch (v.getId()) {
		// The three buttons share one background pair: the on image when focused, the off image
		// otherwise.
		case R.id.aboutthisepisodebutton:
		case R.id.aboutthisshowbutton:
		case R.id.supportingitems_button:
			if (isFocused) {
				v.setBackgroundResource(R.drawable.aboutthis_on);
			} else {
				v.setBackgroundResource(R.drawable.aboutthis_off);
			}
			break;
		}
	}
	
	private void onPlayButtonClick() {
		// Calls play unless this same episode is already playing: with the player uninitialized,
		// idle or holding another episode, play runs; with this episode playing, nothing happens.
		if (!Zenveria.isPlayerManagerInitialized() || !Zenveria.getPlayerManager().isPlayerPlaying() || !episode.equals(Zenveria.getPlayerManager().getLoadedEpisode())) { 
			play(episode);
		}
	}


	// ///////////////////////////////////////////////
	// //////////// Buttons and Touches ////////////
	// ///////////////////////////////////////////////

	public void onClick(View v) {
		// The superclass sees every click first; the view id then selects the action.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.playbutton:
			onPlayButtonClick();
			break;
		case R.id.downloadbutton:
			// If neither a start nor a restart is possible, the button opens the download manager
			// instead.
			final boolean start = MediaManager.canStartDownload(episode);
			final boolean restart = MediaManager.canRestartDownload(episode);

			if (start || restart) {
                startDownload(episode, true, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        initWithSlugData();
                    }
                });
			} else {
				startActivity(new Intent(this, DownloadManagerActivity.class));
			}
			break;
		case R.id.sharebutton:
			// Sharing needs a show slug. The text is a fixed base address followed by the show
			// slug, '#' and the episode slug, so show "abc" with episode "ep1" ends in "abc#ep1".
			if (episode.showSlug != null) {
				Intent i=new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				String title = episode.title;
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
			    StringBuilder urlB = new StringBuilder(100);
			    urlB.append("http://www.podcasts.example/Podcasts/Feeds/");
			    urlB.append(episode.showSlug).append('#').append(episode.slug);
			    String url = urlB.toString();
			    i.putExtra(Intent.EXTRA_TEXT, url);
			    try
				{
					startActivity(Intent.createChooser(i, "Share this podcast"));					
					// The shared analytics map is cleared first so the event carries only this
					// URL.
					Zenveria.flurryMap.clear();
				    Zenveria.flurryMap.put("url", url);					    
					FlurryAgent.onEvent("Share", Zenveria.flurryMap);
				} catch (ActivityNotFoundException e)
				{
					// ActivityNotFoundException means no app could take the share intent; the user
					// sees a toast instead.
					Toast.makeText(this, "We can't find a way to share this media. Sorry!", Toast.LENGTH_LONG).show();
				}			
			}
			break;
		case R.id.supportingitems_button:
			// isShown reflects the current visibility, so each click flips the list and its arrow.
			if (ce_supportingItems.isShown()) {
				hideSupportingItems();
			} else {
				showSupportingItems();
			}
			break;
		case R.id.removeepisode:			
			// Unsubscribing runs on the network timer; a failure posts a toast, and the removal
			// broadcast is sent in both cases.
			Zenveria.networkTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// unsubscribe from episode
					boolean unsubscribed;
					unsubscribed = ContentSource.unsubscribeUserFromEpisode(episode);
					if (!unsubscribed) {
						postCantUnsubscribeMsg();
					}
					sendBroadcast(Zenveria.INTENT_SHOWEP_REMOVED);
				}
			},
					0);

			dismissDialog(DIALOG_ADDREMOVE_ID);
			break;
		case R.id.removeshow:
			Zenveria.networkTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The episode is unsubscribed only after the show unsubscription succeeds; a
					// failed show removal posts a toast and sends no broadcast.
					boolean unsubscribeSucceeded = contentSource.unsubscribeUserFromShow(activeUserName, show.slug);
					if (unsubscribeSucceeded) {
						if (null != episode) {
							boolean episodeUnsubscribeSucceeded = ContentSource.unsubscribeUserFromEpisode(episode);

							if (!episodeUnsubscribeSucceeded) {
								postCantUnsubscribeMsg();
							}
						}
						sendBroadcast(Zenveria.INTENT_SHOWEP_REMOVED);
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(
										EpisodeShowActivity.this,
										"Could not remove show. Please verify your Internet connection and try again.",
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}

			}, 0);

			dismissDialog(DIALOG_ADDREMOVE_ID);
		}
	}
 
	private void postCantUnsubscribeMsg() {
        // Toasts go through the handler because both callers run on the network timer thread.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(EpisodeShowActivity.this, R.string.couldnt_remove_episode_verify_internet, Toast.LENGTH_LONG).show();
            }
        });
	}
		
	
	private void showSupportingItems() {
		// Posted through the handler, like hideSupportingItems, so the two run in the order they
		// were requested.
		handler.post(new Runnable() {
			public void run() {
				ce_supportingItems.setVisibility(View.VISIBLE);
				ce_supportingItemsToggleImage.setImageResource(R.drawable.arrowcircledown);
			}
		});
	}
	

	
	private void hideSupportingItems() {
		handler.post(new Runnable() {
			public void run() {
				ce_supportingItems.setVisibility(View.GONE);
				ce_supportingItemsToggleImage.setImageResource(R.drawable.arrowcircleright);
			}
		});		
	}
	
	// ///////////////////////////////////////////////
	// /////////////// Overridden Activity Methods /////////
	// ///////////////////////////////////////////////
	// If the information on the current page has been modified, update it here


	@Override
	protected void onDoFullUpdateSaved()
	{
		super.onDoFullUpdateSaved();
		
		// Takes the slug from the loaded element before the rebuild, so later lookups use that
		// element's own slug.
		if (se != null)
		{
			slug = se.slug;
		}
		handler.post(new Runnable()
		{
			public void run()
			{
				initWithSlugData();
			}
		});
	}

	
	@Override
	public void OnPlayerStarted(String slug, String title)
	{
		super.OnPlayerStarted(slug, title);
		// Playback start and stop both queue a rebuild, so the bookmark and buttons follow the
		// player state.
		handler.post(new Runnable()
		{
			public void run()
			{
				initWithSlugData();
			}
		});		
	}
	
	@Override
	public void OnPlayerStopped(String slug)
	{
		super.OnPlayerStopped(slug);
		handler.post(new Runnable()
		{
			public void run()
			{
				initWithSlugData();
			}
		});		
	}
	
	@Override
	protected void onShowInfoForEpisode()
	{
		// Does nothing until the player manager exists.
		if (Zenveria.isPlayerManagerInitialized())
		{
			Episode e = Zenveria.getPlayerManager().getLoadedEpisode();
			
			// Do not reload the info page for the episode if already being shown, nor with no
			// episode loaded.
			
			if (e != null && !(TextUtils.equals(e.slug, slug) && TextUtils.equals(source, e.contentSourceSlug) && TextUtils.equals(activeUserName, e.getUser())))
			{
				slug = e.slug;
				source = e.contentSourceSlug;
				activeUserName = e.getUser();
				// Reloads only when the player's loaded episode differs from this page by slug,
				// source or user.
				loadEpisodeAndInitWithSlugData();
			}			
		}	
	}
	
	
	private void loadEpisodeAndInitWithSlugData()
	{
		// Load the episode for the current slug and source, then refresh the page
		Zenveria.uiTimer.schedule(new TimerTask()
		{
			@Override
			public void run() 
			{
				if (slug != null)
				{
					se = Zenveria.databaseManager.getEpisode(source, slug, activeUserName);
					// episode might not be in the db, get from network then...
					if (se == null) {
						se = Zenveria.getNetworkManager().getDocumentEpisodeInformation(slug, source, activeUserName);						
					}

				}
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						initWithSlugData();
					}				
				});
			}
		}, 0);
	}
	
	private void refreshShowInfo(boolean forceRefresh)
	{
		// Get latest show info
		boolean needToRefresh = false;
		String showSlug = null;
		// Example: an episode page whose show is not loaded uses episode.showSlug and needs a
		// refresh; a loaded show with a title but a null description also needs one.
		if(show == null)
		{
			if(episode != null)
			{
				needToRefresh = true;
				showSlug = episode.showSlug;
			}				
		}
		else if(show.slug != null)
		{
			needToRefresh = (show.title == null) || (show.description == null);
			showSlug = show.slug;
		}
		
		needToRefresh = needToRefresh || forceRefresh;				
		

		// isInfoRetrieved is set before scheduling, so the rebuild this request queues cannot
		// schedule a second one; it also stays set in offline mode and when the request returns
		// null.
		if(!isInfoRetrieved && needToRefresh && showSlug != null)
		{
			final String slug = showSlug;
			isInfoRetrieved = true;
			if (!Zenveria.isForceOffline())
			{
				Zenveria.networkTimer.schedule(new TimerTask()
				{					
					@Override
					public void run()
					{											
						// Runs on the network timer after a 1 ms delay; a null result leaves show
						// unchanged and queues no rebuild.
						Show newShow = Zenveria.getNetworkManager().getShowInformation(slug, source, activeUserName, 1);
						if (newShow != null)
						{
							show = newShow;	
							handler.post(new Runnable() {
								public void run() {									
									initWithSlugData();
								}
							});
							
						}
					}
				}, 1); // once refreshed, initWithSlugData() will be called.
			}
		}
	}
	
	private int buildSupportingItemsList(LinearLayout list) {
		int number = 0;
		
		if (episode != null) {		
		
			// Supporting items are looked up by the episode slug alone.
			Cursor c =  Zenveria.databaseManager.getSupportingItems(episode.slug);
			number = c.getCount();
			if ( number > 0 ){			
				final LayoutInflater inflater = getLayoutInflater();
				// Old rows are removed only when new rows exist; with zero items the old rows
				// stay, but the caller hides the list.
				list.removeAllViews();
			
				try
				{
					while(c.moveToNext() ) {		
						final SupportingItem si = SupportingItem.parseFromDbCursor(c);	
						LinearLayout row = (LinearLayout) inflater.inflate(R.layout.supportingitem_row, null);
						// set thumbnail
						ImageView imageView = (ImageView) row.findViewById(R.id.image);
						if(imageView != null)
						{
							// Every row's thumbnail uses the episode's image at 55 pixels, or the
							// default thumbnail when the fetch returns false.
							if (!Zenveria.getDrawableManager().fetchDrawableOnThread(episode.imageUrl, 55, imageView, null, true)) {
								imageView.setImageDrawable(DrawableManager.getDefautThumb());
							}
						}



						TextView bigText = (TextView) row.findViewById(R.id.bigtext);
						bigText.setText(si.title);

						// The parsed item is kept as the row's tag; a click opens a new page of
						// this activity for the item's slug under the same source and user.
						row.setTag(si);
						row.setOnFocusChangeListener(this);
						row.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v) {
								Zenveria.log("ESA.onClick: supportingitem_row");

								Intent intent = IntentHelper.createIntent(EpisodeShowActivity.this, EpisodeShowActivity.class, source, si.slug, activeUserName);
								startActivity(intent);
							}
						});
						list.addView(row);
					}
				} catch (ConcurrentModificationException e)
				{
					// ignored: the list is left as built so far
				} catch (IndexOutOfBoundsException e)
				{
					// ignored: the list is left as built so far
				}
			}
			// Closed after the rows are built, or right away when there are none.
			c.close();
		}
		return number;

	}
	
	/**
	 * Download is allowed only with an episode, a non-empty episode url, and a content source that
	 * allows caching. When a media entry exists, its download must also not have succeeded.
	 */
	private void setIsDownloadEnabled(Episode episode)
	{
		// Starts true, and each later check can only clear it, so their order does not change the
		// result; e.g. an entry with STATUS_SUCCEEDED makes it false even when caching is allowed.
		isDownloadEnabled = true;
		if(episode == null)
		{
			isDownloadEnabled = false;
		}
		else
		{
			MediaEntry entry = getEpisodeMediaEntry();
			if(entry != null)
			{
				isDownloadEnabled = (MediaEntry.STATUS_SUCCEEDED != entry.getDownloadStatus());
			}
			
			if ((contentSource != null) 
					&& !contentSource.contentCachingAllowed)
			{
				isDownloadEnabled = false;
			}			
			
			if (TextUtils.isEmpty(episode.url))
			{
				isDownloadEnabled = false;
			}
		}
	}

	@Override
	protected void dismissDialogs() {				
		try {
			// dismissDialog throws IllegalArgumentException when the dialog was never shown;
			// swallowing it lets onPause and onSaveInstanceState call this unconditionally.
			dismissDialog(DIALOG_ADDREMOVE_ID);
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	public void playSelected() {
		// Acts only when the play button exists and is visible, which initWithSlugData allows only
		// for an episode with a non-empty URL.
		if ((ce_playButton != null) && ce_playButton.getVisibility() == View.VISIBLE ) {
			onPlayButtonClick();
		}		
	}	
	
	
}
