/*
 * Runs the home screen: a list or grid of every content source followed by three fixed rows for
 * popular channels, the user's own channels and search. The shared field contentSourcesSize drives
 * both the adapter's row count and the position tests, so for N sources rows 0..N-1 are sources, N
 * is popular, N+1 is my channels and N+2 is search. createUI builds either the candy grid or the
 * device-specific list, and onResume reloads sources, refreshes the count and posts a redraw
 * through the handler. Clicks and long presses first pass through getRealPosition, then open
 * channel, search, link or binding screens, or remove a source.
 */
package com.zenveria.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zenveria.android.device.AdapterAdapter;
import com.zenveria.android.pieces.Channel;
import com.zenveria.android.pieces.ContentSource;
import com.zenveria.android.pieces.User;
import com.zenveria.android.ui.ZenveriaActivity;
import com.zenveria.android.utils.Compatibility;
import com.zenveria.android.utils.IntentHelper;

import java.util.TimerTask;

public class HomeActivity extends ZenveriaActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final boolean LOG = false;
	
	/**
	 * What values the handler below switches on; only the offline toast and the redraw are sent
	 * from within this class.
	 */
	private final static int MSG_SHOWUPDATEAVAILABLE = 0;
	private final static int MSG_NOTIFYDATASETCHANGED = 1;
	private static final int MSG_NOT_ALLOWED_IN_OFFLINE = 2;
	
	/**
	 * The first two are options-menu item ids, REMOVE_CONTENTSOURCE_ID is the context-menu item id
	 * and DIALOG_PLEASE_GET_VIDEO is a dialog id for onCreateDialog.
	 */
	private static final int EXIT_ID = 8;
	private static final int DOWNLOAD_MANAGER_ID = 9;
    private static final int REMOVE_CONTENTSOURCE_ID = 7;
	private static final int DIALOG_PLEASE_GET_VIDEO = 16;
	
	/**
	 * Both banner texts are used by the candy banner and by initBanner for the device-specific
	 * banner.
	 */
	private final static String title1 = "Zenveria Mobile";
	private final static String title2 = "Video + Audio";
    /**
     * Set by onCreateContextMenu for the long-pressed row and read later by onContextItemSelected;
     * it stays null when the pressed row is not a content source.
     */
    private ContentSource activeCsForRemoval;

    /**
     * Decides the layout, the adapter's view style and whether getRealPosition maps positions, so
     * createUI must be rerun whenever it changes.
     */
    private boolean isCandyUiUsed;

    private AdapterView<?> homeList = null;
    /**
     * Cached source count read by the adapter and the isPositionFor tests; it is zero until the
     * first onResume, so the adapter shows just the three fixed rows before that.
     */
    private int contentSourcesSize = 0;
    private ContentSource zenveriaSource = null;
	private String updateVersion = null;
    /**
     * Column count taken from resources by orientation; used to wrap the adapter on tablets and to
     * build the device-specific home view.
     */
    private int colCount;
    private boolean isXlarge;
    /**
     * Either a HomeActivityAdapter or, on tablets, an AdapterAdapter wrapping one; the observer
     * and every notifyDataSetChanged go through this reference.
     */
    private BaseAdapter adapter = null;
    /**
     * Appended to the active account name to title the my-channels row.
     */
    private String acctNameSuffix = null;
    private LayoutInflater inflater = null;

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // The default source supplies the popular, my-channels and search rows and the banner
        // impression slug.
        zenveriaSource = Zenveria.contentSourceManager.getDefaultContentSource();

        inflater = getLayoutInflater();
        acctNameSuffix = getResources().getString(R.string.home_userschannelssuffix);
        // The candy UI is used only when the global flag and the resource flag are both true.
        isCandyUiUsed = Zenveria.isCandyUI() && getResources().getBoolean(R.bool.is_home_candy_ui_enabled);

        createUI();
	}

    /**
     * Can run a second time from onResume, so the old list's context-menu registration and the old
     * adapter's observer are dropped first; otherwise the discarded adapter would keep the
     * observer registered.
     */
    private void createUI(){
        if(homeList != null){
            unregisterForContextMenu(homeList);
        }
        if(adapter != null){
            adapter.unregisterDataSetObserver(dataSetObserver);
        }
        adapter = null;

        // Replaces the whole view tree, so every view lookup below finds the new layout's views.
        setContentView(isCandyUiUsed ? R.layout.candy_channel : R.layout.home_channel);
        Zenveria.setupAds(this);
        setupMediaController();

        // Each branch must assign both adapter and homeList, because the lines after it
        // dereference both.
        if(isCandyUiUsed){
            createCandyChannelView();
        } else {
            createChannelView();
        }
        adapter.registerDataSetObserver(dataSetObserver);

        if (!homeList.isFocused()) {
            homeList.requestFocus();
        }

        homeList.setOnItemClickListener(this);
        registerForContextMenu(homeList);
        // When nothing is selected in a plain list, row 1 is placed 200 pixels below the top.
        if (homeList.getSelectedItemId() == AdapterView.INVALID_ROW_ID && homeList instanceof ListView) {
            ((ListView) homeList).setSelectionFromTop(1, 200);
        }

        // Shows the offline marker only while forced offline mode is on.
        findViewById(R.id.offline).setVisibility(Zenveria.isForceOffline() ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the candy grid from the layout's channel view, with a banner that starts hidden and
     * whose loading task is handed to the drawable manager.
     */
    private void createCandyChannelView() {
        AdapterView<BaseAdapter> adapterView = (AdapterView<BaseAdapter>)findViewById(R.id.channel);
        adapterView.setOnItemClickListener(this);
        // Width equal to height counts as landscape here, because only a strictly narrower width
        // is portrait.
        final boolean isPortrait = screenWidth < screenHeight;
        callObject = createBannerCallObject(null, screenWidth, isPortrait, "app_context_system");
        final View banner = findViewById(R.id.banner);
        banner.setVisibility(View.GONE);
        final ImageView bannerImage = (ImageView)banner.findViewById(R.id.banner_image);
        ((TextView)banner.findViewById(R.id.banner_text1)).setText(title1);
        ((TextView)banner.findViewById(R.id.banner_text2)).setText(title2);
        // The call object is marked before setBanner receives it, and the returned loading task is
        // kept through setBannerLoadingTask.
        callObject.setVisibleAfter(true);
        setBannerLoadingTask(Zenveria.getDrawableManager().setBanner(banner, bannerImage, callObject));

        adapter = new HomeActivityAdapter(true);
        adapterView.setAdapter(adapter);
        homeList = adapterView;
    }

    /**
     * Builds the non-candy view: the list comes from device-specific behaviour, and the banner and
     * adapter are attached by that same behaviour.
     */
    private void createChannelView() {
        adapter = new HomeActivityAdapter(false);
        colCount = getResources().getInteger(portrait ? R.integer.home_columns_port : R.integer.home_columns_land);
        if (Zenveria.isTablet()) {
            // On tablets the plain row adapter is wrapped with the column count, so the view sees
            // the wrapper rather than HomeActivityAdapter.
            adapter = new AdapterAdapter(this, adapter, colCount);
        }

        homeList = Zenveria.getDeviceSpecificBehavour().getHomeScreenView(this, colCount);
        homeList.setVisibility(View.VISIBLE);
        // initBanner must run before setBannerAndAdapter, which receives the banner field it sets.
        initBanner();
        Zenveria.getDeviceSpecificBehavour().setBannerAndAdapter(homeList, banner, adapter);
    }

    /**
     * Turns a clicked or pressed view position into an adapter row; the candy grid passes
     * positions through unchanged, while the other layout delegates the mapping to device-specific
     * behaviour.
     */
    protected int getRealPosition(int pos) {
        return isCandyUiUsed ? pos : Zenveria.getDeviceSpecificBehavour().getRealHomeScreenItemPosition(homeList, pos);
    }

    @Override
    protected void onResume() {
        // The candy setting is re-read only after a pause, and the UI is rebuilt before
        // super.onResume when it has changed.
        if(wasPaused){
            final boolean isCandy = Zenveria.isCandyUI() && getResources().getBoolean(R.bool.is_home_candy_ui_enabled);
            if(isCandyUiUsed != isCandy){
                isCandyUiUsed = isCandy;
                createUI();
            }
        }
        super.onResume();
        // With no users loaded for the default source, bound users come from the database and the
        // active user from preferences.
        if(zenveriaSource.getUserCount() == 0){
            zenveriaSource.fillBoundUsersFromDatabase();
            Zenveria.contentSourceManager.loadActiveUserForDefaultCSFromPreferences();
        }
        // Sources are reloaded when the manager is empty or holds only the default source.
        if(Zenveria.contentSourceManager.isEmptyOrContainsZenveriaCSOnly()){
            Zenveria.contentSourceManager.fillContentSourcesFromDatabase();
        }
        // The count must be refreshed before the redraw below, because getCount and the position
        // tests read this field.
        contentSourcesSize = Zenveria.contentSourceManager.getContentSourceCount();
        Zenveria.getDrawableManager().setCurrentlyVisible("home");
        postBannerImpression("app_context_system", zenveriaSource.slug);
        // The redraw is queued on the handler, so it runs after onResume returns rather than
        // inside it.
        handler.sendEmptyMessage(MSG_NOTIFYDATASETCHANGED);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the visible marker on pause pairs with setting it to "home" in onResume.
        Zenveria.getDrawableManager().setCurrentlyVisible(null);
        dismissDialogs();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Flurry:
        FlurryAgent.onStartSession(this, Zenveria.FLURRY_KEY);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Flurry:
        FlurryAgent.onEndSession(this);
    }
	
// ON ITEM CLICK:
	@Override	
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Example with two sources: positions 0 and 1 open a source, 2 opens popular channels, 3
		// opens my channels and 4 opens search; the tests are checked in that order.
		int position = getRealPosition(pos);
		
		if(isPositionForContentSources(position)) {
			ContentSource source = Zenveria.contentSourceManager.getContentSource(position);

			// Sources that need binding open the bindings screen at the root slug instead of a
			// channel.
			if(source.isRequireBinding()){
				Intent intent = new Intent(HomeActivity.this, ContentSourcesBindingsActivity.class);
				intent.putExtra("slug", "__root__");
				intent.putExtra("contentsource", source.slug);
				startActivity(intent);
			} else {
				// When authentication is needed and not done, the auth dialog is shown instead;
				// onAuthenticationSucced then opens the channel.
				if(!source.requiresAuthentication() || source.authenticated){
                    Intent intent = IntentHelper.createRunChannelActivityIntent(HomeActivity.this, source.slug, "__root__", source.getActiveUserName());
                    Channel root = Zenveria.databaseManager.getRootChannel(source.slug, source.getActiveUserName());
                    // Autostart and view-hint extras are added only when a root channel is stored
                    // for this source and user.
                    if(root != null){
                        intent.putExtra("AUTOSTART_CHANNEL", root.isAutoStart());
                        intent.putExtra("CHANNEL_VIEW_HINT", root.getListViewHint());
                    }
					startActivity(intent);
                } else {
                    showRequiresAuthDialog(source);
                }
			}
		}
		 else if(isPositionForPopularChannels(position)) {
		 	// Popular channels open the default source under the system context name rather than a
		 	// real account.
		 	Intent intent = IntentHelper.createRunChannelActivityIntent(HomeActivity.this, zenveriaSource.slug, "__root__", "app_context_system");
             Channel root = Zenveria.databaseManager.getRootChannel(zenveriaSource.slug, "app_context_system");
             if(root != null){
                 intent.putExtra("AUTOSTART_CHANNEL", root.isAutoStart());
                 intent.putExtra("CHANNEL_VIEW_HINT", root.getListViewHint());
             }
		 	startActivity(intent);
		 }
		 
		else if(isPositionForSearch(position)) {
			// Offline, the handler shows a toast instead of starting search.
			if (!Zenveria.isForceOffline()) {
				Intent intent = new Intent(HomeActivity.this, SearchActivity.class);
				intent.putExtra("activeusername", "app_context_system");
				intent.putExtra("contentsource", zenveriaSource.slug);
				startActivity(intent);
			} else {
				handler.sendEmptyMessage(MSG_NOT_ALLOWED_IN_OFFLINE); 
			}
		} else if(isPositionForMyZenveriaChannels(position)) {
			User defaultUser = zenveriaSource.getActiveUser();

			// Without an active user the link screen opens, which also needs the network and is
			// blocked offline.
			if(defaultUser == null) {
				if (!Zenveria.isForceOffline()) {
					Intent intent = new Intent(this, LinkActivity.class);
					startActivity(intent);
				} else {
					handler.sendEmptyMessage(MSG_NOT_ALLOWED_IN_OFFLINE); 
				}
			} else {
				// Re-selects the active user by its account name before the channel opens under
				// that account.
				zenveriaSource.setActiveUserByName(defaultUser.accountName);
				Intent intent = IntentHelper.createRunChannelActivityIntent(HomeActivity.this, zenveriaSource.slug, "__root__", defaultUser.accountName);
                Channel root = Zenveria.databaseManager.getRootChannel(zenveriaSource.slug, defaultUser.accountName);
                if(root != null){
                    intent.putExtra("AUTOSTART_CHANNEL", root.isAutoStart());
                    intent.putExtra("CHANNEL_VIEW_HINT", root.getListViewHint());
                }
                startActivity(intent);
			}
		}
	}
	
// OPTIONS / CONTEXT MENUS
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);

		// The download manager item appears unless the build is Medialite with caching off for the
		// default source.
		if (!Zenveria.isMedialite() || Zenveria.contentSourceManager.getDefaultContentSource().contentCachingAllowed) {
			Compatibility.setShowAsAction(menu.add(Menu.NONE, DOWNLOAD_MANAGER_ID, 30, R.string.menu_downloadmanager).setIcon(R.drawable.ic_menu_downloadmgr));
		}
		
		// Sort orders 30 and 90 put the download item before the exit item.
		Compatibility.setShowAsAction(menu.add(Menu.NONE, EXIT_ID, 90, R.string.str_exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel));

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case EXIT_ID:
			// Exit is done by broadcasting the app's exit intent rather than calling finish on
			// this activity.
			sendBroadcast(Zenveria.INTENT_EXIT);
			result = true;			
			break;
        case DOWNLOAD_MANAGER_ID: {
                startActivity(new Intent(this, DownloadManagerActivity.class));
                result = true;
            }
            break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Items the superclass added are cleared, so the menu offers only the removal entry or
        // stays empty.
        menu.clear();
        if (!Zenveria.isForceOffline()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int pos = getRealPosition(info.position);
            if (info != null && isPositionForContentSources(pos)) {
                activeCsForRemoval = Zenveria.contentSourceManager.getContentSource(pos);
               // The default content source can never be removed; only other sources get the
               // removal item.
               if (activeCsForRemoval != null && !activeCsForRemoval.equals(Zenveria.contentSourceManager.getDefaultContentSource())) {
                   menu.add(Menu.NONE, REMOVE_CONTENTSOURCE_ID, 0, "Remove content source");
               }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case REMOVE_CONTENTSOURCE_ID: {
                // Copied into a final local so the timer task keeps this source even if a later
                // long press changes the field.
                final ContentSource source = activeCsForRemoval;
                if (source != null) {
                    // The server request runs on the network timer thread; the list the adapter
                    // reads, its cached count and notifyDataSetChanged change together on the UI
                    // thread.
                    Zenveria.networkTimer.schedule(new TimerTask() {
                        public void run() {
                            Zenveria.getNetworkManager().removeContentSource(source);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Zenveria.contentSourceManager.removeContentSource(source);
                                    contentSourcesSize = Zenveria.contentSourceManager.getContentSourceCount();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                             // Runs on the timer thread right after the UI update is queued; when
                             // the removed source's code is the default code, both the stored
                             // default code and slug are cleared.
                             if(source.mCode.equals(Zenveria.defaultMCode)){
                                 Zenveria.saveDefaultMCodeToPrefs(null);
                                 Zenveria.saveDefaultContentSourceSlugToPrefs(null);
                             }
                        }
                    }, 0);
                }
                result = true;
            }
            break;
        default:
            result = super.onContextItemSelected(item);
            break;			
        }
        return result;
    }

    /**
     * The source rows come first, so any position below the count is a source index (count 3:
     * positions 0, 1, 2).
     */
    private boolean isPositionForContentSources(int position)
	{
		return contentSourcesSize > position;
	}
    
    /**
     * Each remaining test matches one exact offset past the last source: +0 popular, +1 my
     * channels, +2 search.
     */
    private boolean isPositionForPopularChannels(int position)
	{
		return contentSourcesSize == position;
	}
    
	private boolean isPositionForMyZenveriaChannels(int position)
	{
		return contentSourcesSize + 1 == position;
	}
	
    private boolean isPositionForSearch(int position)
	{
		return contentSourcesSize + 2 == position;
	}
	
// HANDLER
	private Handler handler = new Handler() {
		// The Handler is created while the activity is constructed, so these messages run on the
		// UI thread where views and dialogs may be touched.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOWUPDATEAVAILABLE:
				// The dialog text and the update URL both use updateVersion, which must be set
				// before this message is handled.
				new AlertDialog.Builder(HomeActivity.this)
						.setTitle("Update available")
						.setMessage("A new version of Zenveria Mobile Video+Audio is available: "
								+ updateVersion
								+ ". We highly recommend you update. Update now?")
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Yes sets RESULT_OK and opens the update URL in a viewer;
										// No sets RESULT_CANCELED.
										setResult(RESULT_OK);

										String url = Zenveria.getNetworkManager().getUpdateUrl(updateVersion);
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse(url));
										startActivity(intent);
									}
								})
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										setResult(RESULT_CANCELED);										
									}
								}).show();

				break;
			case MSG_NOTIFYDATASETCHANGED:
				// The adapter can be null here, between createUI dropping the old one and building
				// the new one.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
            case MSG_NOT_ALLOWED_IN_OFFLINE:
                Toast.makeText(getApplicationContext(), "Not allowed in offline mode", Toast.LENGTH_SHORT).show();
            break;
			default:
			}
		}
	};

    // redraws the home list whenever the adapter data changes
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        // List-type views get invalidateViews so their rows are rebuilt from the adapter; any
        // other AdapterView is only redrawn.
        public void onChanged() {
            if (homeList != null) {
                if (homeList instanceof AbsListView) {
                    ((AbsListView) homeList).invalidateViews();
                } else {
                    homeList.invalidate();
                }
            }
        }
    };

	/**
	 * Builds the non-cancelable offer dialog for DIALOG_PLEASE_GET_VIDEO; other ids go to the
	 * superclass.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_PLEASE_GET_VIDEO:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"We have made the Video+Audio " + 
					"version free!  " +  
					"This version, Zenveria Audio, " +
					"will stop being supported " +
					"soon.")
					.setCancelable(false)
					.setPositiveButton("Get Video+Audio (free!)", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The positive button dismisses the dialog and opens a market search
							// for the video package.
							dialog.dismiss();
							HomeActivity.this.startActivity(
									new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.zenveria.android.video")));
						}
					})
					.setNegativeButton("Later", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			dialog = builder.create();			
			break;			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
	
	/**
	 * Exceptions while building the banner are printed and swallowed, so createChannelView still
	 * finishes; banner keeps whatever value it had before.
	 */
	private void initBanner(){
		try {
			final boolean isPortrait = screenWidth < screenHeight;
			callObject = createBannerCallObject(null, screenWidth, isPortrait, "app_context_system");
			banner = Zenveria.getDeviceSpecificBehavour().initBanner(this, title1, title2, callObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	@Override
	protected void onAuthenticationSucced(ContentSource source, String username, String password) {
		// Opens the root channel under the username that just authenticated, with the same extras
		// as a direct click.
		super.onAuthenticationSucced(source, username, password);
        Intent intent = IntentHelper.createRunChannelActivityIntent(HomeActivity.this, source.slug, "__root__", username);
        Channel root = Zenveria.databaseManager.getRootChannel(source.slug, username);
        if(root != null){
            intent.putExtra("AUTOSTART_CHANNEL", root.isAutoStart());
            intent.putExtra("CHANNEL_VIEW_HINT", root.getListViewHint());
        }
        startActivity(intent);
	}
	
	/**
	 * Supplies the home rows; the row kind comes only from position and the outer
	 * contentSourcesSize, so the count and the tests always agree.
	 */
	class HomeActivityAdapter extends BaseAdapter {
        private final boolean isCandyUiUsed;

        public HomeActivityAdapter(boolean isCandyUiUsed){
            this.isCandyUiUsed = isCandyUiUsed;
        }

		@Override
		public int getCount() {
			// Three fixed rows follow the sources: with 4 sources the count is 7.
			return 3 + contentSourcesSize;
		}

		@Override
		public Object getItem(int position) {
			// No item objects or ids are supplied; clicks are dispatched by position alone.
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return 0;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
            return isCandyUiUsed ? getCandyView(position, convertView, parent) : getUsualView(position, convertView);
        }

        /**
         * Reuses the recycled cell when given, sizes it for the parent and orientation, then fills
         * it for the row kind.
         */
        private View getCandyView(final int position, final View convertView, final ViewGroup parent) {
            final View root;
            if (convertView == null) {
                root = inflater.inflate(R.layout.candy_home_item, null);
            } else {
                root = convertView;
            }

            final boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            final int densityDpi = getResources().getDisplayMetrics().densityDpi;
            final int iconSize = CandyUIAdapter.calculateAndSetViewSize(parent, root, isLandscape);

            final ImageView imageView = (ImageView)root.findViewById(R.id.image);
            final ImageView lock = (ImageView)root.findViewById(R.id.lock);

            final View infoContainer = root.findViewById(R.id.info_container);
            final TextView title = (TextView)root.findViewById(R.id.title);
            final TextView description = (TextView)root.findViewById(R.id.description);

            // Title and description sizes are computed from the parent, the icon size and the
            // screen density.
            final int titleSize = CandyUIAdapter.calculateTitleSize(parent, iconSize, densityDpi);
            final int descriptionSize = CandyUIAdapter.calculateDescriptionSize(parent, iconSize, densityDpi);
            title.setTextSize(titleSize);
            description.setTextSize(descriptionSize);

            // The info container height follows the title size: a title size of 14 gives 14 * 4 +
            // 5 = 61.
            final int containerSize = titleSize * 4 + 5;
            ViewGroup.LayoutParams layoutParams = infoContainer.getLayoutParams();
            layoutParams.height = containerSize;
            infoContainer.setLayoutParams(layoutParams);

            // Reset first because a recycled cell may still show the lock from a source row.
            lock.setVisibility(View.GONE);

            if(isPositionForContentSources(position)) {
                final ContentSource source = Zenveria.contentSourceManager.getContentSource(position);
                if(source != null) {
                    if (imageView != null) {
                        // The icon request is capped at 300 (iconSize 480 asks for 300); when
                        // fetchDrawableOnThread returns false, the popular-channels image is used
                        // as a placeholder.
                        if (!Zenveria.getDrawableManager().fetchDrawableOnThread(source.imageUrl, Math.min(300, iconSize), imageView, this, false)) {
                            imageView.setImageResource(R.drawable.popularchannels);
                        }
                    }
                    title.setText(source.title);
                    description.setText(source.description);
                    // Made visible again because a recycled cell from my channels or search had it
                    // hidden.
                    description.setVisibility(View.VISIBLE);

                    // The lock shows when login is required, or when bindings are supported and
                    // unbound users are not allowed.
                    if (source.requiresAuthentication() || (source.supportsUserBindings && !source.allowsUnboundUsers)) {
                        lock.setVisibility(View.VISIBLE);
                    }
                }
            }
            else if(isPositionForPopularChannels(position)){
                imageView.setImageResource(R.drawable.popularchannels);
                title.setText(R.string.home_popularchannels);
                Zenveria.getDeviceSpecificBehavour().adjustDescriptionViewForPopularChannels(description);
            }
            else if(isPositionForMyZenveriaChannels(position)){
                imageView.setImageResource(R.drawable.mychannels);
                String boundUserAcctName;
                User defaultUser = zenveriaSource.getActiveUser();
                if(defaultUser != null) {
                    boundUserAcctName = defaultUser.accountName;
                    // A user with no account name falls back to the generic title and shows a long
                    // toast, and that happens each time this cell is bound.
                    if(boundUserAcctName != null) {
                        title.setText(boundUserAcctName + acctNameSuffix);
                    } else {
                        title.setText(R.string.home_mymediaflychannels);
                        Toast.makeText(getApplicationContext(), "Sorry! I couldn't find your Zenveria username. Please try restarting.", Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    title.setText(R.string.home_mymediaflychannels);
                }
                description.setVisibility(View.GONE);
            }
            else if(isPositionForSearch(position)){
                imageView.setImageResource(R.drawable.search);
                title.setText(R.string.home_search);
                description.setVisibility(View.GONE);
            }

            if(root != null){
                // The row position is stored as the view tag.
                root.setTag(position);
            }

            return root;
		}

        /**
         * Plain-row counterpart of getCandyView: it reuses the recycled row, resets the lock and
         * fills the row for its kind.
         */
        private View getUsualView(final int position, final View convertView){
			View unitView;
			if (convertView == null) {
				unitView = inflater.inflate(R.layout.home_row, null);
			} else {
				unitView = convertView;
			}
			final View contentSourceView = unitView.findViewById(R.id.content_source);
			final ImageView imageView = (ImageView)contentSourceView.findViewById(R.id.image);
			final View lock = unitView.findViewById(R.id.lock);
			
			TextView textView;

			lock.setVisibility(View.GONE);
			
			if(isPositionForContentSources(position)) {
				final ContentSource source = Zenveria.contentSourceManager.getContentSource(position);
				if(source != null) {
					if (imageView != null) {
						// One device-specific size is used both for the fetch request and for the
						// icon holder's width and height, so image and frame match.
						final int screenImageViewWidthHeight = Zenveria.getDeviceSpecificBehavour().getContentSourceIconSize();
						if (!Zenveria.getDrawableManager().fetchDrawableOnThread(source.imageUrl, screenImageViewWidthHeight, imageView, this, false)) {
							imageView.setImageResource(R.drawable.popularchannels);
						}
						
						final View iconHolder = unitView.findViewById(R.id.icon_holder);
						if (iconHolder != null) {
							final ViewGroup.LayoutParams lp = iconHolder.getLayoutParams();
							lp.width = screenImageViewWidthHeight;
							lp.height = screenImageViewWidthHeight;
							iconHolder.setLayoutParams(lp);
						}
					}
					
					textView = (TextView)contentSourceView.findViewById(R.id.bigtext);
					textView.setText(source.title);

					textView = (TextView)contentSourceView.findViewById(R.id.smalltext);
					textView.setText(source.description);
					// Restored to visible because recycled rows from my channels or search had it
					// hidden.
					textView.setVisibility(View.VISIBLE);

					if (source.requiresAuthentication() || (source.supportsUserBindings && !source.allowsUnboundUsers)) {
						lock.setVisibility(View.VISIBLE);
					}
				}
			} else if(isPositionForPopularChannels(position)){
				imageView.setImageResource(R.drawable.popularchannels);
				textView = (TextView)contentSourceView.findViewById(R.id.bigtext);
				textView.setText(R.string.home_popularchannels);
				final View descView = contentSourceView.findViewById(R.id.smalltext);
				Zenveria.getDeviceSpecificBehavour().adjustDescriptionViewForPopularChannels(descView);
			}
			else if(isPositionForMyZenveriaChannels(position)){
				imageView.setImageResource(R.drawable.mychannels);
				textView = (TextView)contentSourceView.findViewById(R.id.bigtext);
				String boundUserAcctName;
				final User defaultUser = zenveriaSource.getActiveUser();
				if (defaultUser != null) {
					boundUserAcctName = defaultUser.accountName;
					if (boundUserAcctName != null) {
						textView.setText(boundUserAcctName + acctNameSuffix);
					}
					else {
						textView.setText(R.string.home_mymediaflychannels);
						Toast.makeText(getApplicationContext(), "Sorry! I couldn't find your Zenveria username. Please try restarting.", Toast.LENGTH_LONG).show();
					}
				}
				else {
					textView.setText(R.string.home_mymediaflychannels);
				}
				// These rows have no description, so the small text is hidden.
				contentSourceView.findViewById(R.id.smalltext).setVisibility(View.GONE);
			}
			else if(isPositionForSearch(position)){
				imageView.setImageResource(R.drawable.search);
				textView = (TextView)contentSourceView.findViewById(R.id.bigtext);
				textView.setText(R.string.home_search);

				contentSourceView.findViewById(R.id.smalltext).setVisibility(View.GONE);
			}

			if (unitView != null) {
				// Same position tag as the candy cells.
				unitView.setTag(position);
			}
			return unitView;
		}
	}
}
