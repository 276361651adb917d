/*
 * Shows one level of a content source's channel tree, as a list or grid or as the alternate
 * "candy" layout, and routes taps and menu choices to playback, documents, sub-channels,
 * subscriptions, downloads and sharing. Elements live in the shared `data` list, which every
 * adapter reads and only `updateData` refills. On resume the list comes either straight from the
 * data-model cache or from `QueryTask`, and after that a background refresh asks the network for
 * new content when the list is empty or older than 30 seconds. Network results come back as
 * broadcasts that trigger a reload. Timer threads and background tasks reach the UI only through
 * `handler` messages. `onResume` registers the receivers and the database listener, and `onPause`
 * removes them.
 */
package com.zenveria.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zenveria.android.database.DatabaseManager;
import com.zenveria.android.device.DeviceSpecificBehavoir;
import com.zenveria.android.downloader.DownloadThread;
import com.zenveria.android.network.NetworkManager;
import com.zenveria.android.pieces.AbstractConsumableElement;
import com.zenveria.android.pieces.AbstractDocumentEpisode;
import com.zenveria.android.pieces.AbstractElement;
import com.zenveria.android.pieces.Channel;
import com.zenveria.android.pieces.ContentSource;
import com.zenveria.android.pieces.Document;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.pieces.MediaEntry;
import com.zenveria.android.pieces.Show;
import com.zenveria.android.pieces.User;
import com.zenveria.android.ui.AddMcodeDialog;
import com.zenveria.android.ui.ZenveriaActivity;
import com.zenveria.android.utils.Compatibility;
import com.zenveria.android.utils.IntentHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Item clicks drive navigation. The scroll callbacks and the database event callback are
 * implemented but do nothing; the activity still adds itself to the database manager's listeners
 * in `onResume` and removes itself in `onPause`.
 */
public class ChannelActivity extends ZenveriaActivity implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		DatabaseManager.DBEventListener {
	private static final boolean LOG = false;

	// Meanings for menu items
	protected final static int DEBUG_MEDIAOPTIONS_ID = 24;
	/**
	 * Option-menu and context-menu item IDs share one number space, so `onContextItemSelected` and
	 * `onOptionsItemSelected` can switch on them without clashes; the values only need to be
	 * distinct from each other and from `MENU_DOWNLOAD`/`MENU_STOP_DOWNLOAD`.
	 */
	protected final static int ADDREMOVE_ID = 19;
	protected final static int TURN_AUTODOWNLOAD_ON_ID = 17;
	protected final static int TURN_AUTODOWNLOAD_OFF_ID = 18;
    protected final static int DOWNLOAD_MANAGER_ID = 16;
	protected final static int PLAY_ID = 11;
	protected final static int PLAY_RECENT_ID = 12;
	protected final static int LOGOUT_ID = 8;
	protected final static int LOGIN_ID = 9;
    protected final static int ZENVERIA_HOME_ID = 10;
	protected final static int INFO_ID = 14;
    protected final static int EXIT_ID = 15;
	protected final static int RECENT_EPISODES_ID = 21;
	protected final static int SHARE_ID = 20;
	protected final static int EMAIL_LINK_ID = 23;
	protected final static int SORTING_ID = 22;
	protected final static int SEARCH_ID = 25;

	// Messages for handler
	private static final int MSG_NOTIFYDATASETCHANGED = 0;
	/**
	 * Message codes for `handler`; background threads send these instead of touching views. The
	 * values only have to be distinct within this set.
	 */
	private static final int MSG_HIDE_DIALOG_LOADING_PLAYER = 1;
	private static final int MSG_HIDE_DIALOG_LOADING_CHANNELS = 2;
	private static final int MSG_SHOW_DIALOG_CONTENTSOURCE_LOGOFF = 3;
	private static final int MSG_HIDE_DIALOG_CONTENTSOURCE_LOGOFF = 4;
	private static final int MSG_SHOW_DIALOG_LOADING_CHANNELS = 5;
	private static final int MSG_SHOW_DIALOG_GET_SOURCE_CREDENTIALS = 6;
	private static final int MSG_SHOWCHANNELINSTRUCTIONSIFNOTYETSHOWN = 7;
	private static final int MSG_CANT_UNSUBSCRIBE_EPISODE = 8;
	private static final int MSG_EXEC_QUERY = 9;
	private static final int MSG_CANT_UNSUBSCRIBE_SHOW = 10;
	private static final int MSG_INVALIDATE = 11;

	/**
	 * 30000 ms. `refreshChannelEpisodeList` asks the network again only when `data` is empty or
	 * the last request is older than this; for example, a refresh 10 s after the previous one is
	 * skipped, and one after 45 s goes ahead.
	 */
	private static final int REFRESH_TIMEOUT = 30*1000;
	
	/**
	 * Bundle key for the selected row, saved in `onSaveInstanceState` and read back into
	 * `lastSelection` for `setInitialFocusHack`.
	 */
	private static final String EXTRA_SELECTED_INDEX = "EXTRA_SELECTED_INDEX";
	
	// Dialog IDs
	private static final int DIALOG_LOADING_CHANNELS = 16;
	/**
	 * Managed dialog IDs for `showDialogSafe`/`onCreateDialog`; `dismissDialogs` tears each of
	 * them down.
	 */
	private static final int DIALOG_GET_SOURCE_CREDENTIALS = 17;
	private static final int DIALOG_CONTENTSOURCE_LOGOUT = 14;
	private static final int DIALOG_LOAD_ANOTHER_CHANNEL = 20;
	private static final int DIALOG_TURN_AUTODOWNLOAD_ON = 21;
	private static final int DIALOG_ADDREMOVE_ID = 15;
	private static final int DIALOG_ADD_MCODE = 22;
	
	/**
	 * Context-menu IDs added by `addLoadMenu` for starting or stopping a download.
	 */
	protected static final int MENU_DOWNLOAD = 26;
	protected static final int MENU_STOP_DOWNLOAD = 27;
	
	/**
	 * Static, so it is shared by every instance: once one channel screen has shown the offline
	 * message, the others stay quiet until a refresh finds the network connected and resets it to
	 * false.
	 */
	static boolean networkMessageWasShown = false;

	/**
	 * `slug` names the channel shown here; "__root__" marks the top level. These four values are
	 * read from the launch or saved bundle and written back in `onSaveInstanceState`.
	 */
	protected String slug = null;
	protected String title = null;
	protected String title2 = null;
	protected String source = null;
	
	/**
	 * Resolved from `source` in `onCreate`; most menu, dialog and auth paths dereference it.
	 */
	private ContentSource contentSource = null;

	/**
	 * Kept so `onPause` and `onDestroy` can cancel a running load; once cancelled, its
	 * `onPostExecute` skips the update.
	 */
	private QueryTask queryTask = null;

	/**
	 * These three describe the element whose context menu was built last. `onCreateContextMenu`
	 * sets them, and the auto-download items, the confirmation dialog and `turnDownload` read them
	 * later; `Preloader` may fill in the title.
	 */
	private String autoDownloadSlug = null;
	private String autoDownloadTitle = null;
	private boolean autoDownloadIsChannel;
	/**
	 * The last `Preloader` started; each new preload replaces it, and it is cancelled when the
	 * activity finishes or is destroyed.
	 */
	private Preloader subchannelPreloader;
	private String loadAnotherChannelDialogText;
	/**
	 * Set by the add/remove context item and read in `onPrepareDialog` to find the episode the
	 * dialog acts on.
	 */
	private String addRemoveEpisodeSlug = null;
	protected String activeUserName;
	
	// current error string to show on dialog
	private String errorStr = null;

	protected int screenHeight;
	protected int screenWidth;
	protected BaseAdapter adapter = null;
	/**
	 * Starts at 0, so the first age check in `refreshChannelEpisodeList` passes; the sort toggle
	 * sets it back to 0 to force a reload.
	 */
	private long lastRefreshTimestamp;
	/**
	 * Chooses the layout in `createUI` and the position mapping in `getRealPosition`; `onResume`
	 * recomputes it and rebuilds the UI if it changed.
	 */
	private boolean isCandyUiUsed;

	
	/**
	 * Registered on the current adapter in `createUI`, so any adapter change also queues a view
	 * redraw through `handler`.
	 */
	private DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			invalidateChannelView();
		}	
	};
	/**
	 * Handed by reference to whichever adapter is built, so `updateData` changes content in place
	 * without recreating adapters.
	 */
	protected final ArrayList<AbstractElement> data = new ArrayList<AbstractElement>();
	protected AdapterView<?> channelView;
	/**
	 * One-shot flag from the launch extras; `autoStartIfNeeded` clears it the first time it plays
	 * an episode.
	 */
	private boolean autoStartChannel = false;
	private String viewHint = "list";
	/**
	 * -1 means no saved selection; otherwise the position restored by `setInitialFocusHack`.
	 */
	private int lastSelection = -1;
    private boolean isRootActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Hides the title-bar spinner until a `Preloader` turns it on.
		setProgressBarIndeterminateVisibility(false);

		// Set the sorting from shared prefs
		boolean orderBy = Zenveria.getSettings().getBoolean("pref_key_sorting", true);
		// The global order is set from preferences before any query runs, so the first load is
		// already sorted.
		DatabaseManager.setChannelContentOrderByPublishedDesc(orderBy);
		
		// Saved state wins over intent extras, so a recreated activity shows the same channel and
		// user as before.
		Bundle bundleToUse = savedInstanceState != null ? savedInstanceState : this.getIntent().getExtras();
		if (bundleToUse != null) {
			source = bundleToUse.getString("contentsource");
			
			contentSource = Zenveria.contentSourceManager.getContentSourceBySlug(source);

			activeUserName = bundleToUse.getString("activeusername");
			User user = null;
			if (!ContentSource.isDefaultUser(activeUserName)) {
				// there's a real user. Need to verify b/c user can cross the scope of a contentsource
				user = contentSource.setActiveUserByName(activeUserName);
			}
			// When no user object is obtained (the default user, or a name `setActiveUserByName`
			// does not return a user for), the screen falls back to the "app_context_system"
			// context.
			if (user == null) {
				activeUserName = "app_context_system";
			}
			
			slug = bundleToUse.getString("slug");
			title = bundleToUse.getString("title");
			title2 = bundleToUse.getString("title2");
			autoStartChannel = bundleToUse.getBoolean("AUTOSTART_CHANNEL", false);
			// The extra may be missing; the null check below then falls back to "list".
			viewHint = bundleToUse.getString("CHANNEL_VIEW_HINT");
			lastSelection = bundleToUse.getInt(EXTRA_SELECTED_INDEX, -1);
		}

		if (viewHint == null) {
			viewHint = "list";

		}
		
		// True only on the "__root__" channel of the default content source; this is what makes
		// the add-mcode cell possible via `hasAddMcodeAtRoot`.
		isRootActivity = "__root__".equals(slug) && Zenveria.contentSourceManager.getDefaultContentSource().slug.equals(contentSource.slug);

		// Without a passed title, the source title is used. The system user on the "__zenveria__"
		// source gets the popular-channels subtitle, and a named user gets a subtitle of their
		// name plus a suffix, for example "demo" plus `ca_channelssuffix`.
		if (title == null) {
			boolean isDefaultUser = "app_context_system".equals(activeUserName);
			boolean isHomeTransit = "__zenveria__".equals(contentSource.slug) && isDefaultUser;
			title = contentSource.title;
			if (isDefaultUser) {
				if (isHomeTransit) {
					title2 = getString(R.string.home_popularchannels);
				}
			} else {
				title2 = activeUserName + getString(R.string.ca_channelssuffix);
			}
		} 
		// Candy UI is used when the app-wide flag is on or the channel asks for the "visualFlow"
		// hint.
		isCandyUiUsed = Zenveria.isCandyUI() || viewHint.equals("visualFlow");
		// Screen size must be known before `createUI`, because the column count and the banner
		// depend on orientation.
		updateScreenSize();
		createUI();
		
		// Bound-user credentials are checked before source-level authentication; only one of the
		// two prompts is shown.
		if (contentSource.needsToAuthBoundUser()) {
			showDialogSafe(DIALOG_GET_SOURCE_CREDENTIALS);
		} else if (contentSource.requiresAuthentication() && !contentSource.authenticated)  {
			showRequiresAuthDialog(contentSource);
		}
	}

	/**
	 * Reloads only for update broadcasts about this screen's own slug;
	 * `updateAdapterAndNotify(false)` then refreshes `data` and may auto-start playback.
	 */
	protected final BroadcastReceiver doChannelUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentSlug = intent.getStringExtra("slug");
			if (slug.equals(intentSlug)) {
				updateAdapterAndNotify(false);
			}
		}
	};

	/**
	 * Same slug filter as above, but it reports a failed update, so the reload shows a failure
	 * toast and skips auto-start.
	 */
	protected final BroadcastReceiver doChannelUpdateFailedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentSlug = intent.getStringExtra("slug");
			if (slug.equals(intentSlug)) {
				updateAdapterAndNotify(true);
			}
		}
	};

	/**
	 * Removal broadcasts are not filtered by slug, because a removed episode or show may be listed
	 * under any channel.
	 */
	protected final BroadcastReceiver doShowEpRemovedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
				updateAdapterAndNotify(false);
		}
	};

	/**
	 * `createUI` can run again from `onResume`, so it first detaches the context menu and the
	 * observer from the old view and adapter. Both branches below assign `adapter` and
	 * `channelView`, which the lines after them depend on.
	 */
	private void createUI() {
		if (channelView != null) {
			unregisterForContextMenu(channelView);
		}
		if (adapter != null) {
			adapter.unregisterDataSetObserver(dataSetObserver);
		}
		adapter = null;
		setContentView(isCandyUiUsed ? R.layout.candy_channel : R.layout.home_channel);
		Zenveria.setupAds(this);
		setupMediaController();
		if (isCandyUiUsed) {
			createCandyChannelView();
		} else {
			createChannelView();
		}
		adapter.registerDataSetObserver(dataSetObserver);
		if (!channelView.isFocused()) {
			channelView.requestFocus();
		}
		// The offline marker follows the forced-offline setting each time the UI is built.
		findViewById(R.id.offline).setVisibility(Zenveria.isForceOffline() ? View.VISIBLE : View.GONE);
	}

	protected void createChannelView() {
        Tracer tracer = Tracer.getTracer("ChannelActivity.createChannelView()");
		DeviceSpecificBehavoir strategy = Zenveria.getDeviceSpecificBehavour();
		
		// Portrait when width is smaller than height; for example, 480x800 takes
		// `channels_columns_port`.
		final boolean port = screenWidth < screenHeight;
		
		int colCount = getResources().getInteger(port?R.integer.channels_columns_port:R.integer.channels_columns_land);

		AbsListView list = strategy.getChannelScreenView(this, colCount);
		list.setVisibility(View.VISIBLE);
		list.setOnItemClickListener(this);
		list.setOnScrollListener(this);
		
		// The banner must exist before `setBannerAndAdapter`, which receives both it and the
		// adapter.
		initBanner();
		
		// The device strategy builds the adapter over the shared `data`; the last argument tells
		// it to add the extra add-mcode cell at the root.
		adapter = strategy.getChannelAdapter(this, activeUserName, data, colCount, hasAddMcodeAtRoot());
		strategy.setBannerAndAdapter(list, banner, adapter);

		registerForContextMenu(list);
		
		channelView = list;
        tracer.logTrace();
	}

	/**
	 * True only for the root screen and only when the app places the add-content-source action
	 * there; the extra cell then sits just past the last `data` index.
	 */
	private boolean hasAddMcodeAtRoot() {
		return isRootActivity && Zenveria.isAddContentSourceMethodAtRoot();
	}
	
	protected void createCandyChannelView() {
		// Candy layout: the adapter view comes from the inflated layout rather than from the
		// device strategy.
		@SuppressWarnings("unchecked")
		AdapterView<BaseAdapter> adapterView = (AdapterView<BaseAdapter>)findViewById(R.id.channel);
		adapterView.setOnItemClickListener(this);

		final boolean port = screenWidth < screenHeight;
		
		callObject = createBannerCallObject(source, screenWidth, port, activeUserName);
        View view = findViewById(R.id.banner);
        // The banner starts hidden; the call object is flagged visible-after before the drawable
        // manager loads the banner image into it.
        view.setVisibility(View.GONE);
        ImageView candyImage = (ImageView)view.findViewById(R.id.banner_image);
        if (title != null) {
            ((TextView)view.findViewById(R.id.banner_text1)).setText(title);
        }
        if (title2 != null) {
            ((TextView)view.findViewById(R.id.banner_text2)).setText(title2);
        }

        callObject.setVisibleAfter(true);
        setBannerLoadingTask(Zenveria.getDrawableManager().setBanner(view, candyImage, callObject));
		
		// Candy positions map one-to-one onto `data`, which is why `getRealPosition` passes them
		// through unchanged.
		adapter = new CandyUIAdapter(this, data, hasAddMcodeAtRoot());
		adapterView.setAdapter(adapter);

        registerForContextMenu(adapterView);

		channelView = adapterView;
	}

	/**
	 * Raw pixel size of the default display, used for orientation checks and dialog widths.
	 */
	private void updateScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
	}

    @Override
    protected void onStart() {
        Tracer tracer = Tracer.getTracer("ChannelActivity.onStart()");
        super.onStart();
        // The analytics session opened here is closed in `onStop`.
        FlurryAgent.onStartSession(this, Zenveria.FLURRY_KEY);
        tracer.logTrace();
    }
    
    @Override
    protected void onStop() {
        Tracer tracer = Tracer.getTracer("ChannelActivity.onStop()");
        super.onStop();
        FlurryAgent.onEndSession(this);
        tracer.logTrace();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("slug", slug);
		outState.putString("activeusername", activeUserName);
		outState.putString("contentsource", source);
		if (title != null) {
			outState.putString("title", title);
		}
		if (title2 != null) {
			outState.putString("title2", title2);
		}
		outState.putBoolean("AUTOSTART_CHANNEL", autoStartChannel);
		outState.putString("CHANNEL_VIEW_HINT", viewHint);
		if (channelView != null) {
			outState.putInt(EXTRA_SELECTED_INDEX, channelView.getSelectedItemPosition());
		}
        // Open managed dialogs are torn down so they are not restored with the saved state.
        dismissDialogs();
	}

    @Override
    protected void onResume() {
    	// `wasPaused` comes from the base activity; the layout is rebuilt only when the candy
    	// setting changed while the screen was away.
    	if (wasPaused) {
    		boolean isCandyUiCh = Zenveria.isCandyUI() || viewHint.equals("visualFlow");
    		if (isCandyUiUsed != isCandyUiCh) {
    			isCandyUiUsed = isCandyUiCh;
        		createUI();
    		}
    	}
        Tracer tracer = Tracer.getTracer("ChannelActivity.onResume()");
        // The listener is added here and removed in `onPause`.
        Zenveria.databaseManager.addDBEventListener(this);
        super.onResume();

        // Tells the drawable manager which screen is showing, keyed "ca" plus the slug; `onPause`
        // clears it.
        Zenveria.getDrawableManager().setCurrentlyVisible("ca"+slug);
        
        // A screen still waiting for authentication does not query yet; the auth callbacks send
        // `MSG_EXEC_QUERY` once login succeeds.
        if (isLoadable()) {
        	executeQueryTask();
        }
        
		// These three registrations are undone one for one in `onPause`; adding a receiver here
		// needs a matching unregister there.
		registerReceiver(doShowEpRemovedReceiver, new IntentFilter("com.zenveria.android.intent.ShowEpRemovedBroadcast"));
		registerReceiver(doChannelUpdateReceiver, new IntentFilter("com.zenveria.android.intent.DoChannelUpdateNotificationBroadcast"));
		registerReceiver(doChannelUpdateFailedReceiver, new IntentFilter("com.zenveria.android.intent.UpdateFailed"));

		postBannerImpression(activeUserName, source);
		handler.sendEmptyMessage(MSG_INVALIDATE);

        // The credentials dialog comes back on each resume for as long as bound-user
        // authentication is still needed.
        if (contentSource != null && contentSource.needsToAuthBoundUser()) {
            showDialogSafe(DIALOG_GET_SOURCE_CREDENTIALS);
        }
        
        tracer.logTrace();
    }

    /**
     * `&&` binds tighter than `||`: loadable with no source, or when no bound user needs auth and
     * the source either needs no auth or is already authenticated. For example,
     * requiresAuthentication true with authenticated false gives false.
     */
    private boolean isLoadable() {
    	return contentSource == null || !contentSource.needsToAuthBoundUser() && 
        	(!contentSource.requiresAuthentication() || contentSource.authenticated );
    }
    

    @Override
    protected void onPause() {
       Tracer tracer = Tracer.getTracer("ChannelActivity.onPause()");
       // Everything is inside one try, so an exception from any teardown step is logged instead of
       // crashing; the steps after the failing one are then skipped.
       try {
	            super.onPause();
	    		unregisterReceiver(doShowEpRemovedReceiver);
	    		unregisterReceiver(doChannelUpdateReceiver);
	    		unregisterReceiver(doChannelUpdateFailedReceiver);

	    		if (queryTask != null) {
	    			queryTask.cancel(true);
	    		}
	
	    		// The preloader is cancelled here only when the activity is finishing; `onDestroy`
	    		// cancels it in any case.
	    		if (isFinishing()) {
		    		if (subchannelPreloader != null) {
		    			subchannelPreloader.cancel(true);
		    		}
	    		}
	
	            Zenveria.databaseManager.removeDBEventListener(this);
	            Zenveria.getDrawableManager().setCurrentlyVisible(null);
	    		dismissDialogs();
        }
        catch (Exception e) {
            Zenveria.error("ChannelActivity.onPause()" + e);
            e.printStackTrace();
        }
        tracer.logTrace();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The download-manager item is hidden only in the medialite build when the default source
        // does not allow content caching.
        if (!Zenveria.isMedialite() || Zenveria.contentSourceManager.getDefaultContentSource().contentCachingAllowed) {
        	Compatibility.setShowAsAction(menu.add(0, DOWNLOAD_MANAGER_ID, 30 , R.string.menu_downloadmanager).setIcon(R.drawable.ic_menu_downloadmgr));
        }
        // Login and logout items are hidden when offline is forced and for the system user on the
        // "__zenveria__" source.
        boolean isHomeTransit = "__zenveria__".equals(contentSource.slug) && ContentSource.isDefaultUser(activeUserName);
		if (!Zenveria.isForceOffline() && !isHomeTransit) {
	        // User and source logout share `LOGOUT_ID`; `onOptionsItemSelected` repeats the same
	        // checks in the same order to decide which one runs.
	        if (contentSource.canLogoutUser()) {
	            Compatibility.setShowAsAction(menu.add(0, LOGOUT_ID, 40, R.string.menu_contentsource_logout).setIcon(R.drawable.logout));
	        } else if (contentSource.canLogoutSource()) {
	        	Compatibility.setShowAsAction(menu.add(0, LOGOUT_ID, 40, R.string.menu_contentsource_logout).setIcon(R.drawable.logout));
	        }
	        if (contentSource.canLoginUser()) {
	        	Compatibility.setShowAsAction(menu.add(0, LOGIN_ID, 40, R.string.menu_contentsource_login).setIcon(R.drawable.login));
	        } else if (contentSource.canLoginSource()) {
	        	Compatibility.setShowAsAction(menu.add(0, LOGIN_ID, 40, R.string.menu_contentsource_login).setIcon(R.drawable.login));
	        }
		}
        
    	Compatibility.setShowAsAction(menu.add(0, EXIT_ID, 90, R.string.str_exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel));
	
		
		if (!Zenveria.isForceOffline() && contentSource != null && contentSource.isSearchable) {
			Compatibility.setShowAsAction(menu.add(0, SEARCH_ID, 70, R.string.menu_search).setIcon(R.drawable.ic_menu_search));
        }
		
		// Set menu title based on sort state
		// We show the option to change to other order
    	boolean proposeOrderByOldest = Zenveria.getSettings().getBoolean("pref_key_sorting", true);

    	// The label offers the opposite of the current order: preference true (newest first) shows
    	// the "oldest" option.
    	Compatibility.setShowAsAction(menu.add(0, SORTING_ID, 95, proposeOrderByOldest?R.string.channel_sorting_oldest:R.string.channel_sorting_latest).setIcon(R.drawable.ic_menu_sort_by_size));

        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean retValue;
		switch (item.getItemId()) {
		case LOGOUT_ID:
            // User logout is a network call, so it runs on the network timer thread; the failure
            // toast is posted to `handler` because that thread cannot touch views.
            if (contentSource.canLogoutUser()) {
                Zenveria.networkTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
			            boolean success = logOut();
			            if (success) {
			            	finish();
			            } else {
			            	handler.post(new Runnable() {
			            		public void run() {
			            			Toast.makeText(ChannelActivity.this, R.string.str_couldnotlogout, Toast.LENGTH_LONG).show();
			            		}
			            	});
            			}
                    }
                }, 0L);
            } else if (contentSource.canLogoutSource()) {
                // Source-level logout is only local: the authenticated flag is cleared and the
                // screen closes.
                contentSource.authenticated = false;
                finish();
            }
            retValue = true;
    		break;
		case LOGIN_ID:
            if (contentSource.canLoginUser()) {
                // User login moves to the bindings screen with this channel's slug and user, and
                // closes this screen.
                Intent activity = new Intent(this, ContentSourcesBindingsActivity.class);
                activity.putExtra("slug", slug);
                activity.putExtra("activeusername", activeUserName);
                activity.putExtra("contentsource", contentSource.slug);
                startActivity(activity);

                this.finish();
                
            } else if (contentSource.canLoginSource()) {
                showRequiresAuthDialog(contentSource);
            }
            retValue = true;
    		break;
        case ZENVERIA_HOME_ID:
             startActivity(new Intent(this, HomeActivity.class));
             retValue = true;
             break;
        case ChannelActivity.EXIT_ID:
			sendBroadcast(Zenveria.INTENT_EXIT);
            retValue = true;
        	break;
		case ChannelActivity.DOWNLOAD_MANAGER_ID:
			startActivity(new Intent(this, DownloadManagerActivity.class));
			retValue = true;
			break;
		case ChannelActivity.SORTING_ID:
			// Flips the stored order and the global query order together. The timestamp reset
			// makes the next refresh ignore the 30-second window and reload right away.
			boolean ifDesc = Zenveria.getSettings().getBoolean("pref_key_sorting", true);
	    	Zenveria.saveSortingToPrefs(!ifDesc);
	    	DatabaseManager.setChannelContentOrderByPublishedDesc(!ifDesc);
			lastRefreshTimestamp = 0;
			refreshChannelEpisodeList();
			retValue = true;
			break;
		case SEARCH_ID:
			Intent search = new Intent(this, SearchActivity.class);
			search.putExtra("contentsource", contentSource.slug);
			search.putExtra("activeusername", activeUserName);
		    startActivity(search);
		    retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
		}
	    
        return retValue;
    }
    
	protected int getRealPosition(int pos) {
		// Candy positions are used as they are; list and grid positions are mapped to a `data`
		// index by the device strategy.
		return isCandyUiUsed ? pos : Zenveria.getDeviceSpecificBehavour().getRealChannelScreenItemPosition(channelView, pos);
	}

    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		pos = getRealPosition(pos);
		// With add-mcode at the root, a position equal to or past `data.size()` is the extra cell;
		// for example, with 5 elements position 5 opens the add-mcode dialog.
		if (pos >= data.size() && hasAddMcodeAtRoot()) {
			doAddMcode();
		} else {
			doOnItemClick(pos);
		}
	}

	private void doAddMcode() {
		showDialog(DIALOG_ADD_MCODE);
	}
	
	protected void doOnItemClick(int pos) {
        Tracer tracer = Tracer.getTracer("ChannelActivity.onItemClick()" + pos);
        // Dispatches on element type. An episode plays directly when the global mode is "Start
        // playback". A document opens. A channel with a list hint other than "none" opens a new
        // channel screen. A "none" channel flagged auto-start is preloaded and its first episode
        // played. Every other element opens its details screen. A null element or slug does
        // nothing.
        AbstractElement element = data.get(pos);
		String slug = element != null ? element.slug : null;		
		if (slug != null) {
			if (element instanceof Episode && "Start playback".equals(Zenveria.esaOrPlay)) {
				play((Episode) element);
			} else {
				if (element instanceof Document) {
					openDocument((Document) element);
				} else {
					String name = element.title;
					if (element instanceof Channel) {
						Channel channel = (Channel)element;
						// A channel with hint "none" that is not auto-start does nothing on click.
						if ( !channel.getListViewHint().equals("none")) {
							Intent intent = IntentHelper.createRunChannelActivityIntent(this, source, slug, activeUserName);
							intent.putExtra("AUTOSTART_CHANNEL", channel.isAutoStart());
							intent.putExtra("CHANNEL_VIEW_HINT", channel.getListViewHint());
							intent.putExtra("title", name);
							startActivity(intent);
						} else if (channel.isAutoStart()) {
							// The channel title is shown in the load-another-channel dialog while
							// `Preloader` fetches the sub-channel if it is not cached.
							loadAnotherChannelDialogText = element.title;
							subchannelPreloader = new Preloader(channel.slug, new Runnable() {
								@Override
								public void run() {
					   				// Runs on the UI thread from `Preloader.onPostExecute`, after
					   				// the channel is in the database; nothing plays if it has no
					   				// episode.
					   				Episode e = Zenveria.databaseManager.getFirstChildEpisodeForChannel(channel.slug, activeUserName, source);
					   				if (e != null) {
										play(e);
									}
								}
							}, true);
							subchannelPreloader.execute();
						}
					} else {
						Intent intent = IntentHelper.createIntent(this, EpisodeShowActivity.class, source, slug, activeUserName);
						intent.putExtra("title", name);
						startActivity(intent);
					}
				}
			}
		}
        tracer.logTrace();
	}

	/**
	 * Required by `OnScrollListener`; no scroll behaviour is attached.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Cleared after the superclass call, so the menu holds only the items added below.
		menu.clear();
		if (menuInfo != null) {
			int pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			pos = getRealPosition(pos);
			// Skips the add-mcode cell, which has no element behind it.
			if (data.size() != pos || !hasAddMcodeAtRoot()) { // ignore for addMcode item
			    AbstractElement element = data.get(pos);
				String slug = element != null ? element.slug : null;		
			    if (slug != null) {
			        if (element instanceof Episode) {
			        	Episode episode = (Episode) element;
			        	int premiumModelType = episode.getPremiumModel();
			        	// Episodes whose premium model is 3 get no play or download items, but
			        	// keep the information and other items.
			        	if (premiumModelType != 3) {
			        		menu.add(0, ChannelActivity.PLAY_ID, 0, R.string.str_play);
			        		addLoadMenu(menu, episode);
			        	}
			            menu.add(0, ChannelActivity.INFO_ID, 20, R.string.str_information);
			        	String showSlug = episode.showSlug;
			        	if (showSlug != null) {
			        		String downloadModel = episode.getShowDownloadModel();
			        		if ("DownloadableShareable".equals(downloadModel)) {
								// Recording the show here is what lets the auto-download items act
								// on it later, once the user picks one.
								autoDownloadSlug = showSlug;
								autoDownloadTitle = episode.getShowTitle();
								autoDownloadIsChannel = false;
				        		if (!Zenveria.databaseManager.isPreloadShow(activeUserName, episode)) {
				        			menu.add(0, TURN_AUTODOWNLOAD_ON_ID, 30, R.string.channel_turnautodownload_on);
				        		} else {
				        			menu.add(0, TURN_AUTODOWNLOAD_OFF_ID, 30, R.string.channel_turnautodownload_off);
				        		}
			        		}
			        	}
			        	if (showSlug != null) {
			        		menu.add(0, RECENT_EPISODES_ID, 60, R.string.channel_recenteps);	
			        	}
	
			        	// "Remove" is offered when online to a named user of a source with
			        	// subscriptions; "add" is offered when this screen runs as the system user
			        	// but the source has a named active user.
			        	if (!Zenveria.isForceOffline() && !ContentSource.isDefaultUser(activeUserName) && contentSource.supportsSubscriptions) {
			        	    menu.add(0, ChannelActivity.ADDREMOVE_ID, 40, R.string.esa_remove).setIcon(android.R.drawable.ic_menu_delete);
			        	} else if (contentSource.supportsSubscriptions && !ContentSource.isDefaultUser(contentSource.getActiveUserName())) {
			        	    menu.add(0, ChannelActivity.ADDREMOVE_ID, 40, R.string.esa_add).setIcon(android.R.drawable.ic_menu_add);
			        	}
			        	menu.add(0, SHARE_ID,  50, R.string.esa_share).setIcon(android.R.drawable.ic_menu_share);
			        	
			        	if (Zenveria.isDebugInfoEnabled && !episode.isAudio) {
				        	menu.add(0, ChannelActivity.DEBUG_MEDIAOPTIONS_ID, 100, R.string.str_debug_mediaoptions);
			        	}
			        } else if (element instanceof Channel) {
			        	Channel channel = (Channel) element;
			        	// A channel with view hint "item" plays as a single item; other channels
			        	// offer "play recent" and, where caching is allowed, an auto-download
			        	// toggle.
			        	if ("item".equals(channel.getViewHint())) {
	    		            menu.add(0, ChannelActivity.PLAY_RECENT_ID, 0, R.string.str_play);
	    		        } else {
	    		            menu.add(0, ChannelActivity.PLAY_RECENT_ID, 0, R.string.str_playrecent);
	    		            
	    		            
	    		            if (contentSource.contentCachingAllowed) {
	    		            	String channelSlug = element.slug;
	    		            	if (channelSlug != null) {
									autoDownloadSlug = channelSlug;
									autoDownloadTitle = element.title;
									autoDownloadIsChannel = true;
									boolean isPreload = Zenveria.databaseManager.isPreload(channelSlug, activeUserName, source);
									if (isPreload) {
			    		            	menu.add(0, ChannelActivity.TURN_AUTODOWNLOAD_OFF_ID, 20, R.string.channel_turnautodownload_off);
									} else {
			    		            	menu.add(0, ChannelActivity.TURN_AUTODOWNLOAD_ON_ID, 20, R.string.channel_turnautodownload_on);
			    		            }
	    		            	}
	    		            }
	    		        }
	    		    } else if (element instanceof Document) {
	    		    	Document document = (Document) element;
	    		    	String docType =  document.getDocType();
	    		    	// Only downloadable PDF documents get download items; every document gets
	    		    	// the e-mail link item.
	    		    	if (docType.equalsIgnoreCase("pdf") && document.isDownloadable()){
	    		    		addLoadMenu(menu, (AbstractDocumentEpisode) element);
	    		    	}
		            	menu.add(0, ChannelActivity.EMAIL_LINK_ID, 0, R.string.str_emaillink);
	    	        }
			    }
			}
		}
	}

	/**
	 * Only the "DownloadableShareable" model gets download items, and at most one is added: start,
	 * restart or stop, checked in that order.
	 */
	private void addLoadMenu(ContextMenu menu, AbstractDocumentEpisode episode) {
		String downloadModel = episode.getDownloadModel();
		if ("DownloadableShareable".equals(downloadModel)) {
			if (MediaManager.canStartDownload(episode)) {
				menu.add(0, MENU_DOWNLOAD, 10, R.string.esa_download);
			} else if ( MediaManager.canRestartDownload(episode) ) {
				menu.add(0, MENU_DOWNLOAD, 10, R.string.esa_restart_download);
			} else if (MediaManager.canStopDownload(episode)) {
				menu.add(0, MENU_STOP_DOWNLOAD, 10, R.string.esa_stop_download);
			}
		}
	}

	

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item != null) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			if (info != null) {
				// The position is mapped the same way as in `onItemClick`, so the element matches
				// the row whose menu was opened.
				int pos = getRealPosition(info.position);
				String name;
				AbstractElement element = data.get(pos);
				String slug =element != null ? element.slug : null;
				Intent intent;
				if (slug != null) {
					switch (item.getItemId()) {
		            case ChannelActivity.PLAY_ID:
						play((Episode) element);
						return true;
		            case ChannelActivity.PLAY_RECENT_ID:
		            	// Same preload-then-play path as an auto-start sub-channel: the dialog
		            	// shows the channel title until the first child episode is played.
		            	loadAnotherChannelDialogText = element.title;
		            	final String channelSlug = slug;
						subchannelPreloader = new Preloader(slug, new Runnable() {
							@Override
							public void run() {
				   				Episode episode = Zenveria.databaseManager.getFirstChildEpisodeForChannel(channelSlug, activeUserName, source);
				   				play(episode);
							}
						}, true);
						subchannelPreloader.execute();
						return true;
		            case ChannelActivity.INFO_ID:
						name = element.title;
				        intent = IntentHelper.createIntent(this, EpisodeShowActivity.class, source, slug, activeUserName);
						intent.putExtra("title", name);
				        startActivity(intent);
						return true;

       				// Autodownloads
		            case TURN_AUTODOWNLOAD_ON_ID:
	            		// Turning on auto-download for a whole channel asks for confirmation
	            		// first; for a show it starts at once.
	            		if (autoDownloadIsChannel) {
							showDialogSafe(DIALOG_TURN_AUTODOWNLOAD_ON);
						} else {
							turnDownload(true);
						}
    		            return true;
		            case TURN_AUTODOWNLOAD_OFF_ID:
		            	turnDownload(false);
						return true;

       				// Add/Remove shows/events
		            case ChannelActivity.ADDREMOVE_ID:
		            	addRemoveEpisodeSlug = slug;
			        	showDialogSafe(DIALOG_ADDREMOVE_ID);
        		        return true;
		            case SHARE_ID:
						if (element instanceof Episode) {
							Episode episode = (Episode) element;
							// Share episode
							Intent share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_SUBJECT, episode.title);
							StringBuilder url = new StringBuilder(100);
							url.append("http://www.podcastfeeds.example/Podcasts/Feeds/").append(episode.showSlug).append('#').append(episode.slug);
							String urlS = url.toString();
							share.putExtra(Intent.EXTRA_TEXT, urlS);
							try {
								startActivity(Intent.createChooser(share, getString(R.string.str_share)));
								
								Zenveria.flurryMap.clear();
								Zenveria.flurryMap.put("url", urlS);
								
								FlurryAgent.onEvent("Share", Zenveria.flurryMap);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(this, R.string.err_cannotshare, Toast.LENGTH_LONG).show();
							}
    					}
			            return true;
		            case RECENT_EPISODES_ID:
		            	AbstractDocumentEpisode docEp = (AbstractDocumentEpisode)element;
		            	String showslug = docEp.showSlug;
		            	String showname = docEp.getShowTitle();
						intent = IntentHelper.createRunRecentEpisodesActivityIntent(this, source, showslug, activeUserName);
						intent.putExtra("title", getString(R.string.esa_recentepisodes));
						intent.putExtra("title2", showname);
						startActivity(intent);
		                return true;
		            case EMAIL_LINK_ID:
		            	name = element.title;
		            	String url = ((AbstractConsumableElement)element).url;
		            	// Body: two blank lines, "<link-to text> <title>: <url>", two more blank
		            	// lines, then the footer string; the "message/rfc822" type points the
		            	// chooser to mail apps.
		            	StringBuilder body = new StringBuilder();
		            	String separator = System.getProperty("line.separator");
		            	body.append(separator).append(separator);
		            	body.append(getString(R.string.ca_email_linkto)).append(' ').append(name).append(": ").append(url).append(separator);
		            	body.append(separator).append(separator);
		            	body.append(getString(R.string.ca_email_poweredbymediafly));
		            	Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		            	sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
		            	sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, name);
		            	sendIntent.setType("message/rfc822");
		            	startActivity(Intent.createChooser(sendIntent, getString(R.string.ca_email_emaillink)));
		                return true;
		            //debug
		            case DEBUG_MEDIAOPTIONS_ID:
		            	debug(slug);
		                return true;
				    	// Downloads
		            case MENU_DOWNLOAD:
	            		if (element instanceof AbstractDocumentEpisode) {
	            			AbstractDocumentEpisode ep = (AbstractDocumentEpisode) element;
	            			// The callback redraws the list so the row's download state updates.
	            			startDownload(ep, true, new Runnable() { @Override public void run() { invalidateChannelView(); } } );
	            		}
		               return true;
		            case MENU_STOP_DOWNLOAD:
		            	if (element instanceof Episode) {
		            		final Episode episode = (Episode) element;
			            	// The running download is found by source, episode slug and user; if
			            	// none is running, nothing happens. This case then falls through to
			            	// the superclass.
			            	DownloadThread downloadThread =  Zenveria.getDownloadService().getDownloadThread(episode.contentSourceSlug, episode.slug, episode.getUser());
			            	if (downloadThread != null) {
			            		downloadThread.cancel(MediaEntry.STATUS_CANCELLED);
			            	}
		            	}
		            	break;
		            default:
		            	break;
		            }
				}
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Debug tool. It lists the media modes stored for an episode as "<bitrate>kbps <framerate>
	 * fps", keeping the URL of the first row for each distinct label. Picking a label cancels any
	 * running player and starts `VideoActivity` with that URL, and a toast names the mode matching
	 * the episode's best URL.
	 */
	private void debug(final String slug) {
		Cursor cursor = Zenveria.databaseManager.getMediaModes(slug);
		if (cursor.getCount() > 0) {
			String url = null;
			int bestUrlIndex = -1;
			Episode episode = Zenveria.databaseManager.getEpisode(source, slug, activeUserName);
			String bestURL = episode.getBestUrl(false);
			final ArrayList<String> modes = new ArrayList<String>(3);
			final ArrayList<String> urls = new ArrayList<String>(3);
			
			// `moveToNext` starts from before the first row, so `c` counts every cursor row,
			// including rows whose label was already in the list.
			for (int c=0; cursor.moveToNext(); c++) {
				int bitrate = cursor.getInt(cursor.getColumnIndex("bitrate"));
				float framerate = cursor.getFloat(cursor.getColumnIndex("framerate"));
				
				StringBuilder modeStr = new StringBuilder(20);
				modeStr.append(bitrate).append("kbps ").append(framerate).append(" fps");
				String mode = modeStr.toString();
				
				if (!modes.contains(mode)) {
					modes.add(mode);
					url = cursor.getString(cursor.getColumnIndex("url"));
					urls.add(url);
					
					if (url.equals(bestURL)) {
						bestUrlIndex = c;
					}			
				}
			}
			
			CharSequence[] modesList = new CharSequence[modes.size()];
			
			new AlertDialog.Builder(this)
				.setTitle("Pick your mode")
				.setItems(modes.toArray(modesList), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					if (Zenveria.isPlayerManagerInitialized()) {
						Zenveria.getPlayerManager().cancel();
					}
					Intent videoIntent= new Intent(getApplicationContext(), VideoActivity.class);
					videoIntent.putExtra("slug", slug);
					videoIntent.putExtra("contentsource", source);
					videoIntent.putExtra("user", activeUserName);
					videoIntent.putExtra("url", urls.get(item) );
					startActivity(videoIntent);
				}
			}).show();
			
			StringBuilder best = new StringBuilder(30);
			// The toast counts from 1; for example, bestUrlIndex 0 shows "Best URL: 1".
			if (bestUrlIndex > -1) {
				best.append("Best URL: ").append(bestUrlIndex+1).append(" (").append(modes.get(bestUrlIndex)).append(')');
			} else {
				best.append("Could not find best media mode, using default");
			}
			Toast.makeText(getApplicationContext(), best.toString(), Toast.LENGTH_LONG).show();
	
		} else {
			new AlertDialog.Builder(this).setTitle("No Media Modes")
					.setMessage("No media modes for this video.").setIcon(R.drawable.icon)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	
		// The cursor is closed after either branch; the dialogs keep only the copied lists.
		cursor.close();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per ID here; text that changes between shows is set in
        // `onPrepareDialog`.
        Dialog dialog;
		switch (id) {
    	case DIALOG_CONTENTSOURCE_LOGOUT: {
    		Dialog logoffDialog = new Dialog(this);
    		logoffDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		logoffDialog.setContentView(R.layout.loading);
    		TextView logoffText = (TextView)logoffDialog.findViewById(R.id.loadingtext);
    		logoffText.setText(R.string.str_loggingout);
    		dialog = logoffDialog;
    		break; }
    	case DIALOG_ADDREMOVE_ID:
    		Dialog addRemoveDialog = new Dialog(this);
    		addRemoveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		addRemoveDialog.setContentView(R.layout.esa_options_addremove);
    	
    		// Portrait uses the full width; landscape uses three quarters, for example 800 px wide
    		// gives 600.
    		if (screenWidth <= screenHeight) {
                addRemoveDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            } else {
                addRemoveDialog.getWindow().setLayout(screenWidth*3/4, LayoutParams.WRAP_CONTENT);
            }

    		dialog = addRemoveDialog;
    		break;
    	case DIALOG_LOAD_ANOTHER_CHANNEL: {
    		// Back is ignored and the cancel button is hidden, so the preload dialog closes only
    		// when `Preloader.onPostExecute` dismisses it.
    		Dialog loadingDialog = new Dialog(this) {
    			@Override
    			public void onBackPressed() {
    				// don't do anything - disable Dialog back button behaviour
    			}
    		};
    		loadingDialog.setContentView(R.layout.loading_media);
    		loadingDialog.setTitle(R.string.loading);
    		ImageView image = (ImageView)loadingDialog.findViewById(R.id.image);
    		image.setVisibility(View.GONE);
    		
    		Button cancel = (Button)loadingDialog.findViewById(R.id.cancel);
    		cancel.setVisibility(View.GONE);

    		dialog = loadingDialog;
    		break; 
    	}
    	case DIALOG_LOADING_CHANNELS:
    		Dialog loadingDialog = new Dialog(this);
    		loadingDialog.setContentView(R.layout.loading_media);
    		loadingDialog.setTitle(R.string.loading);
    		ImageView image = (ImageView)loadingDialog.findViewById(R.id.image);
    		image.setVisibility(View.GONE);
    		
    		Button cancel = (Button)loadingDialog.findViewById(R.id.cancel);
    		cancel.setVisibility(View.GONE);

    		// Cancelling the channel-loading dialog, for example with Back, closes the whole
    		// screen.
    		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				finish();
    			}
    		});

			dialog = loadingDialog;
    		break;
    	case DIALOG_TURN_AUTODOWNLOAD_ON: {
    		// The placeholder in this text is replaced with the current title in
    		// `onPrepareDialog`.
    		String msg = getResources().getString(R.string.channel_turnautodownload_on_warning);
    		dialog = new AlertDialog.Builder(this)
    			.setMessage(msg)
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						turnDownload(true);
						dialog.dismiss();
					}
				})
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /* User clicked Cancel */
                    	dialog.dismiss();
                    }
                })
				.create();
    		break; }
    	case DIALOG_GET_SOURCE_CREDENTIALS: {
        	// Only the "Pin" authentication model builds a dialog; any other model leaves the
        	// result null.
        	User user = contentSource.getUserByName(activeUserName);
        	if ("Pin".equals(user.getAuthenticationModel())) {
        		final Dialog getCredentialsDialog = new Dialog(this);
        		getCredentialsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        		getCredentialsDialog.setContentView(R.layout.auth_pin);
        		
        		TextView text = ((TextView)getCredentialsDialog.findViewById(R.id.pin_text));
        		text.setText("Please enter your PIN for " + activeUserName + " user:");
	        	getCredentialsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					finish();
				}
			});
        		
        		Button login = (Button)getCredentialsDialog.findViewById(R.id.btn_login);
        		login.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
	        			EditText editText = (EditText)getCredentialsDialog.findViewById(R.id.pin);
	        			final String pin = editText.getText().toString().trim();
	        			// The dialog is closed before checking; on failure `onAuthResult` shows it
	        			// again with an error line.
	        			getCredentialsDialog.dismiss();

	        			// Online, the PIN is checked by the server on the network timer thread;
	        			// offline, it is checked against the user object.
	        			if (NetworkManager.isNetworkConnected()) {
	        				Zenveria.networkTimer.schedule(new TimerTask() {
		        				@Override
		        				public void run() {
									handler.sendEmptyMessage(MSG_SHOW_DIALOG_LOADING_CHANNELS);

									String result = Zenveria.getNetworkManager().authenticateUserForSourceWithPin(contentSource, user.accountName, pin);
									boolean authenticated = false;
									if ("ok".equals(result)) {
										// After an "ok" answer the bound users are reloaded, and
										// the PIN is saved only if no bound user still needs
										// authentication; otherwise the result counts as a
										// failure.
										contentSource.loadBoundUsers();
										handler.sendEmptyMessage(MSG_HIDE_DIALOG_LOADING_CHANNELS);
										if (!contentSource.needsToAuthBoundUser()) {
											contentSource.getActiveUser().savePin(pin);
											authenticated = true;
		        						}
		        					}
									onAuthResult(authenticated);
		        				}
		        			}, 0L);
	        			} else {
	        				onAuthResult(user.authWithPin(pin));
	        			}
        			}
        		});
        		
        		Button logoff = (Button)getCredentialsDialog.findViewById(R.id.btn_reset);
        		logoff.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				// The reset button logs the user out and sends them back to pick a
        				// binding.
        				resetPin(contentSource);
	        		}
        		});
        		
        		dialog = getCredentialsDialog;
        		break;
        	}
        	dialog = null;
        	break;
    	}
    	case DIALOG_ADD_MCODE:
			dialog = new AddMcodeDialog(this, new Runnable() {
				@Override
				public void run() {
					// In the medialite build a changed mcode needs a restart, so a toast is posted
					// and the exit broadcast is sent.
					if (Zenveria.isMedialite()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ChannelActivity.this, "Please restart applcation to use updated mcode", Toast.LENGTH_LONG).show();
							}
						});
						sendBroadcast(Zenveria.INTENT_EXIT);
					}
				}
			});
			break;
		default: {
			dialog = super.onCreateDialog(id);
		}
    	}
		return dialog;	
	}
	
	/**
	 * Can be called from the network timer thread, so it only sends handler messages. A failure
	 * sets `errorStr`, which `onPrepareDialog` shows in the reshown credentials dialog.
	 */
	void onAuthResult(boolean authenticated) {
		if (!authenticated) {
			errorStr = getResources().getString(R.string.err_invalid_auth);
			// reshow dialog
			handler.sendEmptyMessage(MSG_HIDE_DIALOG_LOADING_CHANNELS);
			handler.sendEmptyMessage(MSG_SHOW_DIALOG_GET_SOURCE_CREDENTIALS);
		} else {
			handler.sendEmptyMessage(MSG_EXEC_QUERY);
		}
	}
	
	/**
	 * Logs out on the network timer thread; on success it closes this screen, clears the source's
	 * active user and opens the bindings screen at "__root__".
	 */
	void resetPin(final ContentSource contentSource) {
		 Zenveria.networkTimer.schedule(new TimerTask() {
		     
			 @Override
		     public void run() {
		     	boolean success = ChannelActivity.this.logOut();
				if (success) {
					ChannelActivity.this.finish();
					contentSource.setActiveUserNone();
	                Intent activity = new Intent(ChannelActivity.this, ContentSourcesBindingsActivity.class);
	                activity.putExtra("slug", "__root__");
	                activity.putExtra("contentsource", contentSource.slug);
	                startActivity(activity);
				}
		     }
		 }, 0L);
    }

	/**
	 * Turning on first makes sure the show or channel is loaded, then in `doAfter` stores the
	 * preloader entry (type "c" for a channel, "s" for a show) and asks the network manager to
	 * check auto-downloads. Turning off just deletes the entry. The redraw runs right away in both
	 * cases, before the preload has finished.
	 */
	private void turnDownload(final boolean turnON) {
		if (turnON) {
			subchannelPreloader = new Preloader(autoDownloadSlug, new Runnable() {		
				@Override
				public void run() {
						Zenveria.databaseManager.createPreloaderEntry(autoDownloadSlug, activeUserName, source, autoDownloadTitle, autoDownloadIsChannel ? "c" : "s");
						Zenveria.getNetworkManager().checkAutodownloadsAsync(source, activeUserName);
				}
			}, autoDownloadIsChannel);
			subchannelPreloader.execute();
		} else {
			Zenveria.databaseManager.deletePreloaderEntry(autoDownloadSlug, activeUserName, source);
		}
		invalidateChannelView();
	}

	protected void invalidateChannelView() {
		handler.sendEmptyMessage(MSG_INVALIDATE);
	}

	private void executeQueryTask() {
		// A cache hit fills the list at once and starts a refresh thread; a miss loads through
		// `QueryTask`, whose `onPostExecute` also starts a refresh.
		if (isInCache(source, slug, activeUserName)) {
			// Cached data is taken right away; a refresh runs afterwards
			updateData(loadData(source, slug, activeUserName), true);
            
		} else {
			// Also executes refresh
			queryTask = new QueryTask();
			queryTask.execute();
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TURN_AUTODOWNLOAD_ON:
    		String msg = getResources().getString(R.string.channel_turnautodownload_on_warning);
    		// The "XXX" placeholder becomes the title recorded by the context menu or filled in by
    		// `Preloader`.
    		msg = msg.replace("XXX", autoDownloadTitle);
    		((AlertDialog) dialog).setMessage(msg);
    		
			break;
		case DIALOG_GET_SOURCE_CREDENTIALS:
            TextView error = (TextView)dialog.findViewById(R.id.error);
			if (errorStr != null) {
				error.setText(errorStr);
				error.setVisibility(View.VISIBLE);
            } else { 
				error.setVisibility(View.GONE);
			}
			break;
		case DIALOG_LOADING_CHANNELS:
			TextView loadingText = (TextView)dialog.findViewById(R.id.loadingtext);

			if (title != null) { 
				loadingText.setText(title);
			} else {
				loadingText.setText(R.string.loading);
			}
			break;
		case DIALOG_ADDREMOVE_ID:
			String episodeSlug = null;
			String showSlug = null;
			// The system-user screen shows the "add" panel; a named-user screen shows the "remove"
			// panel.
			final boolean wantToSubscribe = ContentSource.isDefaultUser(activeUserName);
			
			final Episode episode = Zenveria.databaseManager.getEpisode(source, addRemoveEpisodeSlug, activeUserName);
			if (episode != null) {
				episodeSlug = episode.slug;
				showSlug = episode.showSlug;
			}
			
			// If the episode can no longer be found, the dialog closes without showing a panel.
			if (episodeSlug == null) {
				dialog.dismiss();
				break;
			}

			final String finalShowSlug = showSlug;
			View remove = dialog.findViewById(R.id.remove);
			if (wantToSubscribe) {
				remove.setVisibility(View.GONE);
			} else {			
				remove.setVisibility(View.VISIBLE);
				
				Button btnEpisode = (Button)dialog.findViewById(R.id.removeepisode);
				btnEpisode.setEnabled(true);
				btnEpisode.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
				        Zenveria.networkTimer.schedule(new TimerTask() {
		                    @Override
		                    public void run() {
		                    	// The removal broadcast is sent whether or not unsubscribing
		                    	// worked, so the list reloads in both cases.
		                    	if (!ContentSource.unsubscribeUserFromEpisode(episode)) {
		                    		handler.sendEmptyMessage(MSG_CANT_UNSUBSCRIBE_EPISODE);
		        				}
		        				sendBroadcast(Zenveria.INTENT_SHOWEP_REMOVED);
		                    }
		                }, 0L);
		            	dialog.dismiss();
				    }
				});
				
				Button btnShow = (Button)dialog.findViewById(R.id.removeshow);
				if (finalShowSlug != null) {
					btnShow.setEnabled(true);
					btnShow.setOnClickListener(new View.OnClickListener() {
					    @Override
					    public void onClick(View v) {
					        Zenveria.networkTimer.schedule(new TimerTask() {
					            @Override
					            public void run() {
					            	// The episode is unsubscribed only after the show is removed;
					            	// if the show cannot be removed, a toast reports it and
					            	// nothing is broadcast.
					            	boolean removed = contentSource.unsubscribeUserFromShow(activeUserName, finalShowSlug);
									if (removed) {
										if (episode != null) {
					    	            	if (!ContentSource.unsubscribeUserFromEpisode(episode)) {
					    	            		handler.sendEmptyMessage(MSG_CANT_UNSUBSCRIBE_EPISODE);
					    					}
										}
				    					sendBroadcast(Zenveria.INTENT_SHOWEP_REMOVED);
									} else {
										handler.sendEmptyMessage(MSG_CANT_UNSUBSCRIBE_SHOW);
									}
			            		}
					        }, 0L);
			            	dialog.dismiss();
					    }
					});
				} else {
					btnShow.setEnabled(false);
				}
			}

			View add = dialog.findViewById(R.id.add);
			if (wantToSubscribe) {
				add.setVisibility(View.VISIBLE);
				
	             TextView addToView = (TextView)dialog.findViewById(R.id.add_to);
	             // The subscription goes to the source's active user, not to the system context
	             // this screen runs in.
	             addToView.setText(contentSource.getActiveUserName());				
				
				Button btnAddAdd = (Button)dialog.findViewById(R.id.addadd);
				btnAddAdd.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
				        RadioButton addShowRB = (RadioButton)dialog.findViewById(R.id.addshow);
				        final boolean isShowChecked = addShowRB.isChecked();
				        // The radio button chooses between subscribing to the whole show and to
				        // the single episode.
				        if (isShowChecked) {
					        Zenveria.networkTimer.schedule(new TimerTask() {
					            @Override
					            public void run() {
					    			contentSource.subscribeUserForShow(finalShowSlug, contentSource.getActiveUserName());
					            }
					        }, 0L);
	
				        } else {
					        Zenveria.networkTimer.schedule(new TimerTask() {
					            @Override
					            public void run() {
					            	contentSource.subscribeUserForEpisode(episode.slug, contentSource.getActiveUserName());
					            }
					        }, 0L);
				        }
	
		            	dialog.dismiss();
				    }
				});
			} else {
				add.setVisibility(View.GONE);
			}

			break;
		case DIALOG_LOAD_ANOTHER_CHANNEL:
			TextView loadingText2 = (TextView)dialog.findViewById(R.id.loadingtext);

			if (loadAnotherChannelDialogText != null) { 
				loadingText2.setText(loadAnotherChannelDialogText);
			} else {
				loadingText2.setText(R.string.loading);
			}
			break;
		}			
	}

	@Override
	protected void dismissDialogs() {
		super.dismissDialogs();
		try {
			dismissDialog(DIALOG_CONTENTSOURCE_LOGOUT);
		} catch (IllegalArgumentException e) {
			// not exists
		}
		try {
			dismissDialog(DIALOG_LOADING_CHANNELS);
		} catch (IllegalArgumentException e) {
			// not exists
		}
		try {
			dismissDialog(DIALOG_ADDREMOVE_ID);
		} catch (IllegalArgumentException e) {
			// not exists
		}
		try {
			dismissDialog(DIALOG_LOAD_ANOTHER_CHANNEL);
		} catch (IllegalArgumentException e) {
			// not exists
		}
		try {
			removeDialog(DIALOG_TURN_AUTODOWNLOAD_ON);
		} catch (IllegalArgumentException e) {
			// not exists
		}
		try {
			removeDialog(DIALOG_GET_SOURCE_CREDENTIALS);
		} catch (IllegalArgumentException e) {
			// not exists
		}
	}

	@Override
	protected void onDoFullUpdateSaved() {
		super.onDoFullUpdateSaved();
		// A full update stored in the database reloads the list from the data model.
		updateAdapterAndNotify(false);
	}

	@Override
	protected void onOffline() {
		// Only show message once
		if (!ChannelActivity.networkMessageWasShown) {
			ChannelActivity.networkMessageWasShown = true;
			super.onOffline();
		}
		handler.sendEmptyMessage(MSG_HIDE_DIALOG_LOADING_PLAYER);
		handler.sendEmptyMessage(MSG_HIDE_DIALOG_LOADING_CHANNELS);
	}

	
	@Override
	protected void onPreloadStopped(String csSlug, String channelOrShowSlug, String user) {
		super.onPreloadStopped(csSlug, channelOrShowSlug, user);
		handler.sendEmptyMessage(MSG_INVALIDATE);
	}

	@Override
	protected void onPreloadStarted(String csSlug, String channelOrShowSlug, String user) {
		super.onPreloadStarted(csSlug, channelOrShowSlug, user);
		handler.sendEmptyMessage(MSG_INVALIDATE);
	}
	
	@Override
	public void OnPlayerStarted(String episodeSlug, String showSlug) {
		super.OnPlayerStarted(episodeSlug, showSlug);
		// The redraw runs 1000 ms after playback starts, through the UI timer and `handler`.
		Zenveria.uiTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(MSG_INVALIDATE);
			}
		}, 1000);
	}

    protected void updateAdapterAndNotify(final boolean failed) {
        Tracer tracer = Tracer.getTracer("ChannelActivity.updateAdapterAndNotify()");
		// Loads on the calling thread and then posts the list update to the UI thread. No
		// follow-up refresh is started, because this reload is itself the result of one.
		final List<AbstractElement> res = loadData(source, slug, activeUserName);
		tracer.logTrace();
		
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateData(res, false);
				
				// An empty list shows "no results" unless the update failed or the offline message
				// was already shown; a non-empty list may show the long-press hint once.
				if (data.size() == 0) {
					if (!failed && !ChannelActivity.networkMessageWasShown)
					{
						Toast.makeText(ChannelActivity.this, R.string.str_noresultsfound, Toast.LENGTH_LONG).show();
					}
				} else if (!Zenveria.hasChannelInstructionsShown) {
					handler.sendEmptyMessage(MSG_SHOWCHANNELINSTRUCTIONSIFNOTYETSHOWN);
				}

				if (failed) {
					Toast.makeText(ChannelActivity.this, R.string.channel_update_failed, Toast.LENGTH_SHORT).show();
				} else {
					autoStartIfNeeded();
				}
				// The loading dialog is hidden here after network results, since `QueryTask`
				// leaves it open when the cached list was empty.
				handler.sendEmptyMessage(MSG_HIDE_DIALOG_LOADING_CHANNELS);
            }
        });
    }


	/**
	 * Runs on a timer thread; the logging-out dialog is shown and hidden through `handler`. Only
	 * an "ok" answer counts as success, and only then is the user removed from the source.
	 */
	private boolean logOut() {
		handler.sendEmptyMessage(MSG_SHOW_DIALOG_CONTENTSOURCE_LOGOFF);
    	boolean retval = "ok".equals(Zenveria.getNetworkManager().unbindContentSourceUser(source, activeUserName));
    	if (retval) {
    		contentSource.removeUser(activeUserName);
    	}
    	handler.sendEmptyMessage(MSG_HIDE_DIALOG_CONTENTSOURCE_LOGOFF);
		return retval;
	}

	public void initBanner() {
        try {
            // Any exception leaves `banner` as it was; the error is only printed.
            final boolean port = screenWidth < screenHeight;
            callObject = createBannerCallObject(source, screenWidth, port, activeUserName);
            banner = Zenveria.getDeviceSpecificBehavour().initBanner(this, title, title2, callObject);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
	}
	

	/**
	 * Created on the thread that builds the activity, so messages run on the UI thread. Each
	 * message is handled inside a try so one failing case is logged without crashing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            Tracer tracer = Tracer.getTracer("ChannelActivity.handler.handleMessage()" + msg);
            try {
         		 switch (msg.what) {
 				 case MSG_NOTIFYDATASETCHANGED:
 					 if (adapter != null) {
 						 adapter.notifyDataSetChanged();
 					 }
 					 break;
 				 case MSG_HIDE_DIALOG_LOADING_PLAYER:
 					 removeDialog(MSG_HIDE_DIALOG_LOADING_PLAYER);
 					 break;
 				 case MSG_HIDE_DIALOG_LOADING_CHANNELS:
 					 _dismissDialog(DIALOG_LOADING_CHANNELS);
 					 break;
 				 case MSG_SHOW_DIALOG_CONTENTSOURCE_LOGOFF:
 					 showDialogSafe(DIALOG_CONTENTSOURCE_LOGOUT);
 					 break;
 				 case MSG_HIDE_DIALOG_CONTENTSOURCE_LOGOFF:
 					 _dismissDialog(DIALOG_CONTENTSOURCE_LOGOUT);
 					 break;
 				 case MSG_SHOW_DIALOG_LOADING_CHANNELS:
 					 showDialogSafe(DIALOG_LOADING_CHANNELS);
 					 break;
 				 case MSG_SHOW_DIALOG_GET_SOURCE_CREDENTIALS:
 					 showDialogSafe(DIALOG_GET_SOURCE_CREDENTIALS);
 					 break;
 				 case MSG_SHOWCHANNELINSTRUCTIONSIFNOTYETSHOWN:
 					 // Checked again because the message can be queued more than once before the
 					 // flag is set.
 					 if (!Zenveria.hasChannelInstructionsShown) {
 						 Toast.makeText(getApplicationContext(), R.string.instructions_channel_longpress, Toast.LENGTH_LONG).show();
 						 Zenveria.setChannelInstructionsShown();
 					 }
 					 break;
 				 case MSG_CANT_UNSUBSCRIBE_EPISODE:
 					Toast.makeText(ChannelActivity.this, R.string.couldnt_remove_episode_verify_internet, Toast.LENGTH_LONG).show();
 					break;
 				 case MSG_CANT_UNSUBSCRIBE_SHOW:
 					Toast.makeText(ChannelActivity.this, "Could not remove show. Please verify your Internet connection and try again.", Toast.LENGTH_LONG).show();
 					break;
 				 case MSG_EXEC_QUERY:
 					 executeQueryTask();
 					 break;
 				 case MSG_INVALIDATE:
 					// List and grid views redraw their child rows with `invalidateViews`; other
 					// adapter views are just invalidated.
 					if (channelView != null) {
 						if (channelView instanceof AbsListView) {
 							((AbsListView)channelView).invalidateViews();
 						} else {
 							channelView.invalidate();
 						}
 			        }
 					break;
 				 default:
 					 break;
 				 }
            }
            catch (Exception e) {
                Zenveria.error("ChannelActivity.handler:" + e);
                e.printStackTrace();
            }

            tracer.logTrace();
        }
	};
	

	/**
	 * Required by `DBEventListener`; database events do not change this screen.
	 */
	@Override
	public void dbEventHappened(Object arg) {
	}

	/**
	 * Loads the channel off the UI thread while the loading dialog is shown. Database errors are
	 * logged and give a null result, which `updateData` treats as empty; a corrupt database also
	 * flags a cleanup for the next launch.
	 */
	private class QueryTask extends AsyncTask<Void, Void, List<AbstractElement>> {
		
		@Override
		protected void onPreExecute() {
			handler.sendEmptyMessage(MSG_SHOW_DIALOG_LOADING_CHANNELS);
		}
		
		@Override
		protected List<AbstractElement> doInBackground(Void... args) {
    		try {
		        return loadData(source, slug, activeUserName);
			} catch (IllegalStateException e) {
				Zenveria.error("ChannelActivity.QueryTask.doInBackground: caught IllegalStateException: "+e);
			} catch (SQLiteDiskIOException e) {
				Zenveria.error("ChannelActivity.QueryTask.doInBackground: caught SQLiteDiskIOException: "+e);
			} catch (SQLiteDatabaseCorruptException e) {
				Zenveria.setShouldDBCleanupOnNextLaunch(true);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(List<AbstractElement> result) {
			// Cancelled tasks do nothing. With results, the dialog is hidden and auto-start is
			// tried; with none, the dialog stays until the refresh path hides it.
			if (!isCancelled()) {
				updateData(result, true);

				if (data.size() > 0) {
					handler.sendEmptyMessage(MSG_HIDE_DIALOG_LOADING_CHANNELS);
					autoStartIfNeeded();
				} 
			}
		}				
	}

	/**
	 * Protected hooks, so subclasses can read a different cache or data set while keeping the rest
	 * of the flow.
	 */
	protected boolean isInCache(String source, String slug, String activeUserName) {
		return Zenveria.dataModel.isInChannelCache(source, slug, activeUserName);
	}

	protected List<AbstractElement> loadData(String source, String slug, String activeUserName) {
		return Zenveria.dataModel.getChannel(source, slug, activeUserName);
	}


	// Syncing data update to avoid concurrent access from UI thread and the loading thread
	private Object dataUpdateMutex = new Object();
	
	/**
	 * Replaces `data` in place under the mutex, notifies the adapter and queues a redraw. When
	 * asked, it starts a plain thread for `refreshChannelEpisodeList` so a network request does
	 * not block the caller.
	 */
	private void updateData(List<AbstractElement> newValues, boolean runRefreshAfter) {
		synchronized (dataUpdateMutex) {
			data.clear();
			if (newValues != null) {
				data.addAll(newValues);
			}
			if (adapter != null) {
			    adapter.notifyDataSetChanged();
			}
			setInitialFocusHack();
			invalidateChannelView();
			
			if (runRefreshAfter) {
				new Thread() {@Override public void run() {refreshChannelEpisodeList(); } }.start();
			}
		}
	}
	
	
    // Hack to activate listview handler behaviour
    // We have to make sure the second item is selected
    private void setInitialFocusHack() {
        // Only applies to a `ListView` with nothing selected yet: it restores the saved row, or
        // else selects row 1, 200 px from the top.
        if (data.size() > 0 && channelView.getSelectedItemId() == AbsListView.INVALID_ROW_ID && channelView instanceof ListView) {
            if (lastSelection != AbsListView.INVALID_ROW_ID) {
                ((ListView)channelView).setSelectionFromTop(lastSelection, 200);
            } else {
                ((ListView)channelView).setSelectionFromTop(1, 200);
            }
        }
    }

	/**
	 * Refreshes only when the list is empty or stale. When a network is connected, it resets the
	 * offline flag, stamps the time and requests the channel, and the receivers registered in
	 * `onResume` react to the update or failure broadcast for this slug. Offline, it hides the
	 * loading dialog and shows the offline toast once. A fresh list just tries auto-start.
	 */
	private void refreshChannelEpisodeList() {
		Tracer tracer = Tracer.getTracer("ChannelActivity.refreshChannelEpisodeList()");
		// Do a refresh when no data exists or when data is old
		if (data.isEmpty() || (System.currentTimeMillis() - lastRefreshTimestamp) > REFRESH_TIMEOUT) {
			if (!Zenveria.isForceOffline()) {
				if (NetworkManager.isNetworkConnected()) {
					ChannelActivity.networkMessageWasShown = false;
					lastRefreshTimestamp = System.currentTimeMillis();
					loadFromNetwork(source, slug, activeUserName);
				} else {
					handler.sendEmptyMessage(MSG_HIDE_DIALOG_LOADING_CHANNELS);
					if (!ChannelActivity.networkMessageWasShown) {
						ChannelActivity.networkMessageWasShown = true;					
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), R.string.err_channel_offline, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			} else {
				handler.sendEmptyMessage(MSG_HIDE_DIALOG_LOADING_CHANNELS);
			}
		} else {
			autoStartIfNeeded();
		}
		tracer.logTrace();
	}

	protected void loadFromNetwork(String source, String slug, String activeUserName) {
        // The cache entry is dropped first, so the next `isInCache` check misses and the channel
        // is read again.
        Zenveria.dataModel.removeFromCache(source, slug, activeUserName);
        Zenveria.getNetworkManager().getChannelsAndEpisodes(slug, activeUserName, source);
	}
	
	@Override
	protected void onDestroy() {

		// Both tasks are cancelled whether or not `onPause` already did so.
		if (queryTask != null) {
			queryTask.cancel(true);
		}
		if (subchannelPreloader != null) {
			subchannelPreloader.cancel(true);
		}
		super.onDestroy();
	}
	
	/**
	 * The flag is cleared before scanning, so later refreshes do not start playback again. The
	 * first episode wins: for [channel, episode, episode] index 1 is clicked.
	 */
	private void autoStartIfNeeded() {
		if (autoStartChannel) {
			autoStartChannel = false;
			for (int i=0; i<data.size(); i++) {
				AbstractElement element = data.get(i);
				if (element.isEpisode()) {
					doOnItemClick(i);
					break;
				}
			}
		}
	}

	@Override
	public void playSelected() {
		if (channelView != null) {
			int pos = channelView.getSelectedItemPosition();
			// Nothing may be selected, and the add-mcode cell has no element; only an episode row is
			// played.
			if (pos != AdapterView.INVALID_POSITION && (pos = getRealPosition(pos)) < data.size()) { 
				AbstractElement element = data.get(pos);
				if (element.isEpisode()) {
			        // Goes through `doOnItemClick`, so the selected episode follows the same
			        // play-or-open rule as a tap.
			        doOnItemClick(pos);
				}
		    }
		}
	}
	
	/**
	 * Makes sure a channel or show is in local data before running `doAfter` on the UI thread.
	 * `onPreExecute` skips the network work when the data is already present; otherwise the
	 * load-another-channel dialog stays up until `onPostExecute`. A cancelled task does not run
	 * `doAfter`.
	 */
	private class Preloader extends AsyncTask<Void, Void, Void> {
		private String slug;
		private Runnable doAfter;
		private boolean loaded = false;
		private boolean isForChannelPreload;
		
		public Preloader(String slug, Runnable doAfter, boolean isChannelPreload) {
			this.slug = slug;
			this.doAfter = doAfter;
			this.isForChannelPreload = isChannelPreload;
		}
		
		@Override
    	protected void onPreExecute() {
    		setProgressBarIndeterminateVisibility(true);
    		
			boolean isNeedToLoad;
    		if (isForChannelPreload) {
    			// A channel needs loading when the data model returns null for it; a show needs
    			// loading when the database says it is not loaded.
    			isNeedToLoad = Zenveria.dataModel.getChannel(source, slug, activeUserName) == null;
    		} else {
    			isNeedToLoad = !Zenveria.databaseManager.isShowLoaded(source, slug);
    		}
    				
    		if (isNeedToLoad) {	
				showDialogSafe(DIALOG_LOAD_ANOTHER_CHANNEL);
    		} else {
    			loaded = true;
    		}
		}

	    @Override
	    protected Void doInBackground(Void...  params) {
	        if (!loaded) {
	        	if (isForChannelPreload) {
	        		Zenveria.getNetworkManager().loadChannelsSync(source, slug, activeUserName);
	        	} else {
	    			Show show = Zenveria.getNetworkManager().getShowInformation(slug, source, activeUserName, 0);
	    			// The show title is used only when the context menu left no title, so the
	    			// confirmation text has a name.
	    			if (show != null && 
	    					(autoDownloadTitle == null || autoDownloadTitle.length() == 0) ) {
	    				autoDownloadTitle = show.title;
	    			}
	        	}
	        }
	        return null;
	    }
		
		@Override
		protected void onPostExecute(Void result) {
			if (!loaded) {
				// Dismissed only when `onPreExecute` showed it; dismissing a dialog that was never
				// shown would throw.
				dismissDialog(DIALOG_LOAD_ANOTHER_CHANNEL);
			}
			setProgressBarIndeterminateVisibility(false);

			if (doAfter != null) {
				doAfter.run();
			}
		}
	}

	@Override
	protected void onAuthenticationSucced( ContentSource source, String username, String password) {
		super.onAuthenticationSucced(source, username, password);
		// A successful login runs the query the screen skipped in `onResume`.
		handler.sendEmptyMessage(MSG_EXEC_QUERY);
	}

	@Override
	protected void onAuthenticationFailed(ContentSource source) {
		super.onAuthenticationFailed(source);
		// The callback may arrive off the UI thread, so the auth prompt is posted to `handler`.
		handler.post(new Runnable() {
			@Override
			public void run() {
				showRequiresAuthDialog(contentSource);
			}
		});
 	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected boolean isRootActivity() {
		return isRootActivity;
	}

	@Override
	protected void play(Episode playingEpisode, boolean playFromStart) {
        super.play(playingEpisode, playFromStart);
        // Only playback from the start redraws the list.
        if (playFromStart) {
        	invalidateChannelView();
        }
	}
}
