/*
 * Android Application subclass that holds the app's process-wide state in static fields and sets
 * it up once in onCreate. onCreate reads build resources (mcode, tablet flag) to derive the
 * per-build prefs file name, download paths and device behavior, opens the database, loads
 * persisted flags, registers receivers, schedules an hourly alarm and may start the battery saver
 * thread. The static setters write each flag back to that prefs file at once while settings is
 * non-null, and onTerminate writes five of them again. PlayerManager and DownloadService are
 * started on demand, and their getters sleep until setPlayerManager or setDownloadService supplies
 * the instance. The setVisibleActivity overloads feed isForeground, which the battery saver thread
 * polls to stop an idle player in the background and keep its episode for resume.
 */
package com.zenveria.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.admob.android.ads.AdView;
import com.zenveria.android.ad.AdManager;
import com.zenveria.android.database.DataModel;
import com.zenveria.android.database.DatabaseManager;
import com.zenveria.android.device.DeviceSpecificBehavoir;
import com.zenveria.android.device.mobile.MobileSpecificBehavior;
import com.zenveria.android.device.tablet.TabletSpecificBehavior;
import com.zenveria.android.downloader.DownloadService;
import com.zenveria.android.media.LogReaderThread;
import com.zenveria.android.media.PlayerManager;
import com.zenveria.android.network.NetworkManager;
import com.zenveria.android.pieces.AbstractElement;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.receiver.OnAlarmReceiver;
import com.zenveria.android.telephony.ZenveriaPhoneStateListener;
import com.zenveria.android.ui.DrawableManager;
import com.zenveria.android.ui.ZenveriaActivity;
import com.zenveria.android.utils.CustomThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Timer;

public class Zenveria extends Application {

	/**
	 * Listens on the default shared prefs, not the per-build file, and acts on two keys. For the
	 * wifi-download key it forwards the change only when the download service is not yet running
	 * and the database has entries waiting for wifi. The forwarding thread starts the service,
	 * which blocks in getDownloadService. An earlier pending forwarder is interrupted first, so
	 * only the newest event is delivered. The null check on databaseManager covers a change
	 * arriving before onCreate opens it or after onTerminate clears it.
	 */
	final private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
			
			if ("pref_key_wifidownload".equals(key)) {
				if (!isDownloadServiceInitialized()) {
					if ((null != databaseManager) && (databaseManager.isEntriesWaitingWifiPresent())){
						if (null != notifyDownloadServiceThread) {
							notifyDownloadServiceThread.interrupt();
						}
						notifyDownloadServiceThread = new CustomThread("notifyDownloadServiceThread") {
							@Override
							protected void perform() throws InterruptedException {
								final DownloadService downloadService = Zenveria.getDownloadService();
								// Checked after the blocking service start, so a forwarder
								// superseded by a newer event while it waited can stop before
								// delivering.
								checkInterrupted();
								downloadService.onSharedPreferenceChanged(sharedPreferences, key);
							}
						};
						notifyDownloadServiceThread.start();
					}
				}
			}
			// The battery saver thread is restarted or stopped to match the new value of this key.
			if ("pref_key_battery_save_mode".equals(key)) {
				configureBatterySaveThread();
			}
		}
	};

	static public final String APPLICATION_NAME = "mediaflyav";
	static public final String APPLICATION_NAME_LONG = "Zenveria Mobile Video+Audio";
	/**
	 * Example values: FILE_PATH_BASE is "/mediaflyav/", FILE_PATH_CACHE is "/mediaflyav/cache/"
	 * and FILE_PATH_CACHE_IMAGES is "/mediaflyav/cache/images/".
	 */
	static public final String FILE_PATH_BASE = "/" + APPLICATION_NAME + "/";
	static public final String FILE_PATH_CACHE = FILE_PATH_BASE + "cache/";
	static public final String FILE_PATH_CACHE_IMAGES = FILE_PATH_CACHE + "images/";
	static public final String FILE_PATH_SYSTEM = FILE_PATH_BASE + "system/";

	/**
	 * With DEBUG false, log() never writes anything, while error() always does.
	 */
	static public final boolean DEBUG=false;
	static public final boolean LOG=false;
	
	static public final int VERSION_BETA=1;
	
	/**
	 * Both are created when the class loads, before onCreate runs, so they exist even while
	 * settings and databaseManager are still null.
	 */
	static public final DataModel dataModel = new DataModel();
	static public final ContentSourceManager contentSourceManager = new ContentSourceManager();
	
	static public final String CHANNEL_SLUG_ROOT = "__root__";
	static public final String CHANNEL_SLUG_ALL = "__all__";

	static public final long DEFAULT_OLD_FILE_INTERVAL_DAYS = 14L;

	static public final int ERASE_ALL = 0;
	static public final int ERASE_COMPLETE = 1;
	static public final int ERASE_INCOMPLETE = 2;
	
	/**
	 * Null when the build's mcode resource is empty. It feeds getPrefsName, BUILD_DESCRIPTOR and
	 * isMedialite, so it must be set before any of those is used.
	 */
	static private String mcode=null;
	static private boolean customizeMcodeOnStart=false;
	static private boolean isCandyUiDefault;
	static private boolean allowAds;
	static private boolean isTablet;
	static public String BUILD_DESCRIPTOR;
	static public String EMAIL_SUBJECT; 
	static public String FILE_PATH_DOWNLOADS;
	static public String FILE_PATH_PDFS;

	static private String appId;
	static private String sharedSecret;
	public static HashMap<String, String> flurryMap = new HashMap<String, String>();

	public static final String FLURRY_KEY_URL = "url";
	public static final String FLURRY_EVENT_SHARE = "Share";

	public static String TAG;
	
	static public String FLURRY_KEY;
	
	static public final String PREFERENCES_KEY_LASTVERSIONCODE = "lastversioncode";
	public static final String PREFERENCES_KEY_LASTFULLUPDATE = "lastFullUpdate";
	static public final String PREFERENCES_KEY_HASTUTORIALRUN = "hasTutorialRun";
	public static final String PREFERENCES_KEY_HASCHANNELINSTRUCTIONSSHOWN = "hasChannelInstructionsShown";
	public static final String PREFERENCES_KEY_NUMPLEASEDOWNLOADSHOWN = "numPleaseDownloadShown";
	public static final String PREFERENCES_KEY_DEBUGINFO = "debuginfo";
	public static final String PREFERENCES_KEY_TRIGGERDBCLEANUPONNEXTLAUNCH = "triggerdbcleanup";
	public static final String PREFERENCES_KEY_DEFAULTMCODE = "defaultmcode";
	public static final String PREFERENCES_KEY_DEFAULTUSER = "defaultuser";
	public static final String PREFERENCES_KEY_DEFAULTCONTENTSOURCESLUG = "defaultcontentsourceslug";
	public static final String PREFERENCE_KEY_UPDATEAUTODOWNLOADCONFIG = "updatedownloadconfig";

	/**
	 * A value of -1 means no full update has been recorded. onCreate loads the stored value, and
	 * setLastDeviceSyncTime and onTerminate write it back.
	 */
	public static long lastFullUpdateOnPopularChannels=-1;
	public static long lastTokenRefreshTime=-1;
	public static boolean hasTutorialRun=false;
	public static boolean hasChannelInstructionsShown=false;
	public static int numPleaseDownloadShown=0;
	public static String startupObjectType = null;
	public static String startupObjectSlug = null;
	public static String deviceId = null;
	public static String userAgent = "Mozilla/5.0 (Linux; U; Android 1.0; en-us; dream) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2";
	public static final String PREFERENCES_KEY_SORTING = "pref_key_sorting";
	
	private static final String PREFERENCES_KEY_PROMPT_FOR_MCODE = "PREFERENCES_KEY_PROMPT_FOR_MCODE";
	private static final String PREFERENCES_KEY_CUSTOMIZATION_MCODE = "PREFERENCES_KEY_CUSTOMIZATION_MCODE";  //The current customization MCode
	private static final String PREFERENCES_KEY_SHOW_DOWNLOADS_IN_COMPATIBILITY_MODE_MESSAGE = "SHOW_DOWNLOADS_IN_COMPATIBILITY_MODE_MESSAGE";
	
	private static final String PREFERENCES_KEY_ADD_MCODE_AT_ROOT = "PREFERENCES_KEY_ADD_MCODE_AT_ROOT";
	private static final String PREFERENCES_KEY_DEVICE_ID = "deviceId";
	static private ZenveriaActivity rootActivity;
	static private ZenveriaActivity visibleActivity;
	static private Activity anotherVisibleActivity;
	
	static public final String PRELOADER_TYPE_SHOW = "s";
	static public final String PRELOADER_TYPE_CHANNEL = "c";
	
	public static final int CONNECTION_MAXBITRATE[] = { 600, 300, 150 };
	public static final int CONNECTION_MAXFRAMERATE = 15;
	
	public static final int CONNECTION_WIFI = 0;
	public static final int CONNECTION_EDGE = 2;
	
	public static final String DEBUG_CONTENT_SOURCE = "d3bug";
	
	static public final String INTENT_BUNDLE_KEY_CHANNEL_VIEW_HINT = "CHANNEL_VIEW_HINT";
	static public final String INTENT_BUNDLE_KEY_PROGRESS_VALUE = "pvalue";
	static public final String INTENT_BUNDLE_KEY_PROGRESS_CHANNEL = "pchannel";
	static public final String INTENT_BUNDLE_KEY_PROGRESS_NUMCHANNELS = "pnumchannels";
	static public final String INTENT_BUNDLE_KEY_ERROR = "error";
	static public final String INTENT_BUNDLE_KEY_EPISODE = "episode";
	static public final String INTENT_BUNDLE_KEY_TITLE = "title";
	static public final String INTENT_BUNDLE_KEY_TITLE2 = "title2";
	static public final String INTENT_BUNDLE_KEY_SLUG = "slug";
	static public final String INTENT_BUNDLE_KEY_ASSOCIATE_CODE = "associate_code";
	static public final String INTENT_BUNDLE_KEY_URL = "url";
	static public final String INTENT_BUNDLE_KEY_AUTOSTART_CHANNEL = "AUTOSTART_CHANNEL";
	static public final String INTENT_BUNDLE_KEY_OPENED_FROM_SEARCH = "OPENED_FROM_SEARCH";
	static public final String INTENT_BUNDLE_KEY_IMAGEURL = "imageurl";
	static public final String INTENT_BUNDLE_KEY_USER = "user";
	static public final String INTENT_BUNDLE_KEY_PAUSE_AFTER_INIT = "PAUSE_AFTER_INIT";
	static public final String INTENT_BUNDLE_KEY_ACTIVEUSER_NAME = "activeusername";
	static public final String INTENT_BUNDLE_KEY_CONTENTSOURCE = "contentsource";

	static public final String BROADCAST_DO_CHANNEL_SYNC_PROGRESS = "com.zenveria.android.intent.DoChannelSyncBroadcast";
	static public final String BROADCAST_DO_CHANNEL_SYNC_STARTING = "com.zenveria.android.intent.DoChannelSyncStartingBroadcast";
	static public final String BROADCAST_DO_CHANNEL_SYNC_ENDING = "com.zenveria.android.intent.DoChannelSyncEndingBroadcast";
	static public final String BROADCAST_DO_CHANNEL_UPDATE_NOTIFICATION = "com.zenveria.android.intent.DoChannelUpdateNotificationBroadcast";
	static public final String BROADCAST_SHOW_INFORMATION_FOR_EPISODE = "com.zenveria.android.intent.ShowInformationForEpisodeBroadcast";
	static public final String BROADCAST_OFFLINE="com.zenveria.android.intent.OfflineBroadcast";
	static public final String BROADCAST_UPDATE_FAILED="com.zenveria.android.intent.UpdateFailed";
	static public final String BROADCAST_SHOWEP_REMOVED = "com.zenveria.android.intent.ShowEpRemovedBroadcast";
	static public final String BROADCAST_ONPLAY_START = "com.zenveria.android.intent.OnPlayStartBroadcast";
	static public final String BROADCAST_ONSTREAM_STOP_UPDATES = "com.zenveria.android.intent.OnStreamStopUpdates";
	static public final String BROADCAST_ONPLAYER_STARTED = "com.zenveria.android.intent.OnPlayerStartedBroadcast";
	static public final String BROADCAST_ONPLAYER_STOPPED = "com.zenveria.android.intent.OnPlayerStoppedBroadcast";
	static public final String BROADCAST_ONPLAYER_ERROR = "com.zenveria.android.intent.OnPlayerErrorBroadcast";
	static public final String BROADCAST_ONPLAY_END = "com.zenveria.android.intent.OnPlayEndBroadcast";
	static public final String BROADCAST_DELETE_BAD_FILE = "com.zenveria.android.intent.OnDeleteBadFile";
	static public final String BROADCAST_PRELOAD_STARTED = "com.zenveria.android.intent.PreloadStartedBroadcast";
	static public final String BROADCAST_PRELOAD_STOPPED = "com.zenveria.android.intent.PreloadStoppedBroadcast";
	static public final String BROADCAST_IMAGE_FETCHED = "com.zenveria.android.intent.ImageFetchedBroadcast";
	static public final String BROADCAST_EXIT = "com.zenveria.android.intent.Exit";

	/**
	 * Each intent is a single shared static instance, so any extras a caller puts on one stay on
	 * it for every later broadcast of that intent.
	 */
	static public final Intent INTENT_DO_CHANNEL_SYNC_PROGRESS = new Intent(BROADCAST_DO_CHANNEL_SYNC_PROGRESS);
	public static final Intent INTENT_DO_CHANNEL_SYNC_ENDING = new Intent(BROADCAST_DO_CHANNEL_SYNC_ENDING);
	static public final Intent INTENT_SHOW_INFORMATION_FOR_EPISODE = new Intent(BROADCAST_SHOW_INFORMATION_FOR_EPISODE);
	static public final Intent INTENT_OFFLINE = new Intent(BROADCAST_OFFLINE);
	static public final Intent INTENT_UPDATE_FAILED = new Intent(BROADCAST_UPDATE_FAILED);
	static public final Intent INTENT_SHOWEP_REMOVED = new Intent(BROADCAST_SHOWEP_REMOVED);
	static public final Intent INTENT_ONPLAY_START = new Intent(BROADCAST_ONPLAY_START);
	static public final Intent INTENT_ONSTREAM_STOP_UPDATES = new Intent(BROADCAST_ONSTREAM_STOP_UPDATES);
	static public final Intent INTENT_ONPLAYER_STARTED = new Intent(BROADCAST_ONPLAYER_STARTED);
	static public final Intent INTENT_ONPLAYER_STOPPED = new Intent(BROADCAST_ONPLAYER_STOPPED);
	static public final Intent INTENT_ONPLAYER_ERROR = new Intent(BROADCAST_ONPLAYER_ERROR);
	static public final Intent INTENT_ONPLAY_END = new Intent(BROADCAST_ONPLAY_END);
	static public final Intent INTENT_DELETE_BAD_FILE = new Intent(BROADCAST_DELETE_BAD_FILE);
	static public final Intent INTENT_IMAGE_FETCHED = new Intent(BROADCAST_IMAGE_FETCHED);
	static public final Intent INTENT_EXIT = new Intent(BROADCAST_EXIT);
		
	static final public String TYPE_VIDEO="video";
	static final public String TYPE_HTML="html";
	static final public String TYPE_AUDIO="audio";
	static final public String TYPE_PDF="pdf";
	
	static public final String ACTION_PLAY="play";
	static public final String ACTION_STOP="stop";
	static public final String ACTION_VIEW="view";
	static public final String ACTION_ERROR="error";
	static public final String ACTION_PLAYING="playing";
	static public final String ACTION_END="end";
	static public final String ACTION_SEEKSTART="seekstart";
	static public final String ACTION_SEEKEND="seekend";
	
	static public final int MEGABYTE=1048576;
	/**
	 * 5 × 1048576 = 5242880 bytes.
	 */
	static public final int FREE_SPACE_LIMIT = MEGABYTE * 5;
	
	/**
	 * Built once when the class loads. getBytesAvailable calls restat before reading it, so its
	 * figures are current at each call.
	 */
	static private StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());

	public static final Timer uiTimer = new Timer("[Zenveria.uiTimer]");
	public static final Timer networkTimer = new Timer("[Zenveria.networkTimer]");
	public static final ZenveriaPhoneStateListener telephonyStateListener = new ZenveriaPhoneStateListener();
	public static TelephonyManager telephonyManager=null;
	
	static private Zenveria self;

	/**
	 * Created eagerly. The exit receiver sets it to null, and getNetworkManager then builds a
	 * fresh one on the next call.
	 */
	static private NetworkManager networkManager = new NetworkManager();
	/**
	 * Both stay null until their service passes itself to setPlayerManager or setDownloadService.
	 * The blocking getters poll these fields.
	 */
	static private PlayerManager playerManager = null;
	static private DownloadService downloadService = null;
	public static DatabaseManager databaseManager = null;
	/**
	 * Null before onCreate and again after onTerminate. Every static setter checks it, so a call
	 * outside that window only updates the in-memory field.
	 */
	public static SharedPreferences settings=null;
	public static NotificationManager notificationManager=null;
	public static boolean isScreenOn=true;
	public static ConnectivityManager connectivityManager = null;
	public static boolean isExternalStorageReady = true;
	public static boolean isDebugInfoEnabled = false;
	public static String defaultMCode = null;
	public static String customizationMCode = null;
	public static boolean isPlayerShowing = false;
	public static boolean isPlayerForcedHidden=false;
	public static boolean canUserSeekPaskBufferOnStreaming = false;
	public static boolean cleanupDb = false;
	public static boolean showDownloadsInCompatibilityModeMessage;
	public static String esaOrPlay = "Start playback";
	public static boolean wrapLongTitles = false;
	/**
	 * In-memory form of the pipe-separated string stored under
	 * PREFERENCE_KEY_UPDATEAUTODOWNLOADCONFIG. onCreate and saveUpdateDownloadConfig both clear
	 * and refill it.
	 */
	public static ArrayList<String> updateDownloadConfigList = new ArrayList<String>();
	public static boolean audioVersionNoteAlreadyShown = false;
	public static String onUpgradeDialogTitle = null;
	public static String onUpgradeDialogMessage = null;
	//*************************************************************************
	//Wifi/Connectivity stuff
	//*************************************************************************
	protected BroadcastReceiver onScreenOnReceiver=new BroadcastReceiver(){
		// Keeps isScreenOn in step with the system screen-on broadcast. The receiver below does
		// the same for screen-off.
		public void onReceive(Context context, Intent intent) {
			Zenveria.isScreenOn=true;
		}
	};
	protected BroadcastReceiver onScreenOffReceiver=new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			Zenveria.isScreenOn=false;
		}
	};
	
	/**
	 * Last headset state seen, starting false. The current state must be recorded before an unplug
	 * can count as a transition.
	 */
	private boolean headsetPlugged;
	protected BroadcastReceiver onHeadSetReceiver=new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			// A "state" of 0 means unplugged, and any other value means plugged in.
			int state = intent.getExtras().getInt("state");
			try{
				boolean plugging = state != 0;
				// Only a change from plugged to unplugged pauses anything. An audio episode pauses
				// through the player manager, and any other episode pauses VideoActivity's static
				// videoView if it is playing.
				if ((headsetPlugged) && (!plugging)){
					// Checking initialization first keeps getPlayerManager from starting the
					// service and blocking inside the receiver when nothing has played.
					if (Zenveria.isPlayerManagerInitialized()){
						PlayerManager pm = Zenveria.getPlayerManager();
						if (pm.getLastPlayedEpisode().isAudio){
							if ((pm!=null) && (pm.isPlayerPlaying())){
								pm.pause();
							}
						}else{
							if ((VideoActivity.videoView!=null) && (VideoActivity.videoView.isPlaying())){
								VideoActivity.videoView.pause();
							}
						}
					}
				}
				// Recorded even when nothing was paused, so the next broadcast is compared against
				// the latest state.
				headsetPlugged = plugging;
			}catch(Exception e){e.printStackTrace();}
		}
	};
	
	private static boolean forceOffline = false;

	private CustomThread notifyDownloadServiceThread;
	private static boolean addContentSourceMethodAtRoot = false;

	//Episode to resume on returning to the foreground.
	private static Episode episodeToResumeOnForeground = null;
	
	/**
	 * On the app's exit broadcast, drops the network manager (it is recreated lazily), clears the
	 * drawable manager's visible target and frees the caches.
	 */
	protected BroadcastReceiver onExit=new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			networkManager = null;
			if (null != drawableManager) {
				drawableManager.setCurrentlyVisible(null);
			}
			clearMemory();
		}
	};	
	private final BroadcastReceiver broadcastReceiverWIFI = new BroadcastReceiver()
	{
	  @Override
	public void onReceive(Context context, Intent intent)
	  {
		// Runs on each connectivity change. A running download service simply re-evaluates its
		// downloads. Otherwise the service is started on a background thread, and only when
		// entries are waiting for wifi, because getDownloadService blocks until the service
		// arrives. The notifyDownloadServiceThread field is shared with the prefs listener, so an
		// event from either source interrupts a forwarder still pending from the other.
		if (isDownloadServiceInitialized()) {
			getDownloadService().updateDownloads();
		}else{
			if (databaseManager.isEntriesWaitingWifiPresent()){
				if (null != notifyDownloadServiceThread) {
					notifyDownloadServiceThread.interrupt();
				}
				notifyDownloadServiceThread = new CustomThread("notifyDownloadServiceThread") {
					@Override
					protected void perform() throws InterruptedException {
						final DownloadService downloadService = Zenveria.getDownloadService();
						checkInterrupted();
						downloadService.updateDownloads();
					}
				};
				notifyDownloadServiceThread.start();
			}
		}
	  }
	};
	
	//*************************************************************************
	//*END Wifi/Connectivity stuff
	//*************************************************************************
		
	public Zenveria(){
		super();
		// Setting self here, before onCreate, lets getInstance and the other static helpers work
		// from the moment the Application object exists.
		self = this;
	}
	
	/**
	 * Sends through the application context, so no activity needs to be alive.
	 */
	static public void sendTheBroadcast(Intent intent){
		getInstance().sendBroadcast(intent);
	}
	
	/**
	 * Set in onCreate from the tablet flag, and null until then.
	 */
	private static DeviceSpecificBehavoir SPECIFIC_BEHAVOUR = null;
	static public DeviceSpecificBehavoir getDeviceSpecificBehavour(){
		return SPECIFIC_BEHAVOUR;
	}

	/**
	 * Each build and form factor gets its own prefs file. For example, no mcode on a phone gives
	 * "ZenveriaMobilePrefs", and mcode "abc" on a tablet gives "abcTabletPrefs".
	 */
	private String getPrefsName(){
		String ret = "";
		if (mcode==null){
			ret="Zenveria";
		}else{
			ret=mcode;
		}
		ret = ret + (isTablet ? "Tablet" : "Mobile");
		ret=ret+"Prefs";
		return ret;
	}
	
	/**
	 * On the first call the build default is written into the default prefs, so the settings
	 * screen and every later read see a stored value rather than the default alone.
	 */
	public static final boolean isCandyUI(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(self);
		if (!settings.contains("pref_use_candy_ui")){
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("pref_use_candy_ui", isCandyUiDefault);
			editor.commit();
		}
		return settings.getBoolean("pref_use_candy_ui", isCandyUiDefault);
	}
	
	static public Context getInstance(){
		return self;
	}
	
	/**
	 * Registration is on the default prefs, so changes to keys in the per-build settings file do
	 * not reach the listener.
	 */
	final private void registerDefaultSharedPrefsListener() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
	}

	final private void unregisterDefaultSharedPrefsListener() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		Resources res = getResources();
		
		// Registered before anything else is set up. The listener's null check on databaseManager
		// covers a change fired in that gap.
		registerDefaultSharedPrefsListener();
		
		appId = res.getString(R.string.zenveria_app_id);
		sharedSecret = res.getString(R.string.zenveria_shared_secret);
		
		TAG = res.getString(R.string.tag);
		// mcode and isTablet must be read before BUILD_DESCRIPTOR, the download paths and
		// getPrefsName, because all of them are derived from these two values.
		mcode = res.getString(R.string.mcode);
		// An empty mcode resource means no mcode, so isMedialite returns false and names fall back
		// to "Zenveria".
		if (mcode.length() == 0) {
			mcode = null;
		}
		isCandyUiDefault = res.getBoolean(R.bool.is_candy_ui_default);
		isTablet = res.getBoolean(R.bool.is_tablet);
		// Example: no mcode on a phone gives "Zenveriamobile", and downloads then go to
		// "/mediaflyav/downloads/Zenveriamobile/".
		BUILD_DESCRIPTOR = mcode==null?"Zenveria":mcode;
		BUILD_DESCRIPTOR+=isTablet?"tablet":"mobile";
				
		FILE_PATH_DOWNLOADS = Zenveria.FILE_PATH_BASE + "downloads/" + Zenveria.BUILD_DESCRIPTOR + "/";
		// Example: with no mcode on a phone, PDFs go to
		// "/mediaflyav/downloads/pdfs/Zenveriamobile/".
		FILE_PATH_PDFS = Zenveria.FILE_PATH_BASE + "downloads/pdfs/" + Zenveria.BUILD_DESCRIPTOR + "/";
		
		if (isTablet) {
			SPECIFIC_BEHAVOUR = new TabletSpecificBehavior();			
		} else {
			SPECIFIC_BEHAVOUR = new MobileSpecificBehavior();
		}
		
		FLURRY_KEY = res.getString(R.string.flurry_key);
		EMAIL_SUBJECT = res.getString(R.string.app_name);
		customizeMcodeOnStart = res.getBoolean(R.bool.customize_mcode_on_start);
		allowAds = res.getBoolean(R.bool.allow_ads);
		
		// The drawable manager is created before the default thumbnail is set on it. Its init call
		// waits until the database is open.
		drawableManager = new DrawableManager();

		dataModel.registerReceivers(this);
		
		drawableManager.setDefaultThumb(getResources().getDrawable(R.drawable.defaultthumb));
		
		SPECIFIC_BEHAVOUR.setScreenParams(getResources());
		
		databaseManager = new DatabaseManager(this);
		databaseManager.open();
		drawableManager.init(databaseManager);
				
		// Opened only once mcode and isTablet are known, because getPrefsName reads both of them
		// to pick the file.
		settings = getSharedPreferences(getPrefsName(), MODE_PRIVATE);
	    // A stored ID always wins. Without one, ANDROID_ID is tried, and a generated ID replaces
	    // it when it is null or equals either listed value, compared ignoring case.
	    deviceId = settings.getString(PREFERENCES_KEY_DEVICE_ID, null);
	    if (deviceId == null) {
	    	deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);  
			if ((deviceId == null) || ("9774d56d682e549c".equalsIgnoreCase(deviceId)) || ("dead00beef".equalsIgnoreCase(deviceId))) {
	    		deviceId = generateDeviceID();
	    	} 
	    	{
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(PREFERENCES_KEY_DEVICE_ID, deviceId);
				editor.commit();
	    	}
	    }
		
		isExternalStorageReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(telephonyStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connectivity changes drive broadcastReceiverWIFI, which may start the download service
		// for entries waiting on wifi.
		registerReceiver(broadcastReceiverWIFI, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
    notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Missing keys fall back to the defaults given here: -1, false or 0.
		lastFullUpdateOnPopularChannels = settings.getLong(PREFERENCES_KEY_LASTFULLUPDATE, -1);
		hasTutorialRun = settings.getBoolean(PREFERENCES_KEY_HASTUTORIALRUN, false);
		hasChannelInstructionsShown = settings.getBoolean(PREFERENCES_KEY_HASCHANNELINSTRUCTIONSSHOWN, false);
		numPleaseDownloadShown = settings.getInt(PREFERENCES_KEY_NUMPLEASEDOWNLOADSHOWN, 0);
		isDebugInfoEnabled = settings.getBoolean(PREFERENCES_KEY_DEBUGINFO, false);
		String dmc = settings.getString(PREFERENCES_KEY_DEFAULTMCODE, null);
		// Without a stored value, defaultMCode keeps whatever it already held, which is null after
		// class load.
		if (dmc != null) {
			defaultMCode = dmc;
		}
		
		customizationMCode = settings.getString(PREFERENCES_KEY_CUSTOMIZATION_MCODE, null);
		// A stored empty string is treated as no customization mcode.
		// saveCustomizationMCodeToPrefs(null) removes the key and resets the field to null.
		if ((customizationMCode != null) && (customizationMCode.length() == 0)) {
			saveCustomizationMCodeToPrefs(null);
		}
		
		String dSlug = settings.getString(PREFERENCES_KEY_DEFAULTCONTENTSOURCESLUG, null);
		if (dSlug != null) {
			contentSourceManager.setDefaultContentSourceSlug(dSlug);
		}
		
		cleanupDb = settings.getBoolean(PREFERENCES_KEY_TRIGGERDBCLEANUPONNEXTLAUNCH, false);
		showDownloadsInCompatibilityModeMessage = settings.getBoolean(PREFERENCES_KEY_SHOW_DOWNLOADS_IN_COMPATIBILITY_MODE_MESSAGE, false);
		
		// Example: a stored "a|b" gives the list [a, b]. StringTokenizer skips empty tokens, so
		// "a||b" also gives [a, b], and the default "" gives an empty list.
		String updateDownloadConfig = settings.getString(PREFERENCE_KEY_UPDATEAUTODOWNLOADCONFIG, "");
		updateDownloadConfigList.clear();
		StringTokenizer tok = new StringTokenizer(updateDownloadConfig, "|");
		while (tok.hasMoreTokens()) {
			String config = tok.nextToken();
			updateDownloadConfigList.add(config);
		}
				
        // Unlike the values above, these two come from the default prefs file.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        esaOrPlay = prefs.getString("pref_key_esaorplay", "Start playback");
        wrapLongTitles = prefs.getBoolean("pref_key_wraplongtitles", false);

        try {
        	// Examples: "1.5" and "2.2" set the flag, and "2.1" leaves it false. A three-part
        	// release such as "2.3.3" fails parseFloat, so the catch leaves the flag false.
        	float version = Float.parseFloat(Build.VERSION.RELEASE);
        	if ((version <= 1.5) || (version >= 2.2)) {
        		canUserSeekPaskBufferOnStreaming = true;
        	}
        } catch (Exception e) {
        	//Assume false
        }
        		
        registerReceiver(onScreenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(onScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(onHeadSetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        registerReceiver(onExit, new IntentFilter(BROADCAST_EXIT));
		
		//setup update async
		scheduleAlarm(this);

        FileUpdateUtils.onUpgrade();
		
        // Done last, so the thread's first check sees the receivers and settings already in place.
        configureBatterySaveThread();
	}    

	public static String getSharedSecret() {
		return sharedSecret;
	}

	private static BatterySaveThread batterySaveThread;
	
	/**
	 * Any running saver thread is interrupted first, and a new one starts only when the preference
	 * is on. Turning the preference off therefore just stops the old thread.
	 */
	private void configureBatterySaveThread() {
		if (null != batterySaveThread) {
			batterySaveThread.interrupt();
		}
		if (isBatterySaveMode()) {
			batterySaveThread = new BatterySaveThread();
			batterySaveThread.start();
		}
	}
	
	static final boolean isBatterySaveMode() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(self);
		return settings.getBoolean("pref_key_battery_save_mode", false);
	}
	
	/**
	 * Wakes every minute. If the app is in the background with no player playing, it polls every
	 * 200 ms for up to 10 seconds (at most 50 polls) and calls doOnBackground only if that state
	 * still holds afterwards. If an activity becomes visible or playback starts during the poll,
	 * the inner loop ends early and nothing is stopped.
	 */
	class BatterySaveThread extends CustomThread {
		
		private static final long sec = 1000L;
		private static final long min = 60 * sec;
		private static final long delay = sec / 5L;
		private final long timeout = 10 * sec;

		public BatterySaveThread() {
			super("DoOnBackgroundThread");
		}

		@Override
		protected void perform() throws InterruptedException {
			// isRun is a field of CustomThread. The loop keeps running until that flag is cleared
			// or an interrupt ends perform.
			isRun = true;
			while (isRun) {
				waitFor(min);
				checkInterrupted();
				if (condition()) {
					for (long time = 0; (time < timeout) && condition(); time += delay) {
						waitFor(delay);
						checkInterrupted();
					}
					checkInterrupted();
					if (condition()) {
						doOnBackground();
					}
				}
			}
		}
		
		/**
		 * Checks isPlayerManagerInitialized before getPlayerManager, so the condition never starts
		 * the player service itself.
		 */
		private boolean condition() {
			return !isForeground() && (!isPlayerManagerInitialized() || !getPlayerManager().isPlayerPlaying());
		}
	}
	
	public static String getAppId() {
		return appId;
	}

	/**
	 * The per-build prefs value overrides the build resource default. settings must already be set
	 * by onCreate.
	 */
	static public boolean isCustomizeMcodeOnStart() {
		return settings.getBoolean(PREFERENCES_KEY_PROMPT_FOR_MCODE, customizeMcodeOnStart);
	}
	
	public static String getMcode() {
		return mcode;
	}
	
	public static Resources getApplicationResources() {
		return self.getResources();
	}
	
	/**
	 * Decimal strings of random non-negative longs are joined until at least 16 characters are
	 * collected. The first 16 are kept and "GEN" is prefixed, giving a 19-character ID.
	 */
	private final String generateDeviceID(){
		String result="";
		Random r = new Random();
		while (result.length() < 16) {
			long x = r.nextLong();
			x = Math.abs(x); //Make it non-negative
			result = result + Long.toString(x);
		}
		result = "GEN" + result.substring(0,16);
		return result;
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		
		unregisterDefaultSharedPrefsListener();
		
		unregisterReceiver(broadcastReceiverWIFI);
		
		if (settings==null){
			settings = getSharedPreferences(getPrefsName(), MODE_PRIVATE);
		}
		if (null != settings){
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(PREFERENCES_KEY_LASTFULLUPDATE, lastFullUpdateOnPopularChannels);
			editor.putBoolean(PREFERENCES_KEY_HASTUTORIALRUN, hasTutorialRun);
			editor.putBoolean(PREFERENCES_KEY_HASCHANNELINSTRUCTIONSSHOWN, hasChannelInstructionsShown);
			editor.putInt(PREFERENCES_KEY_NUMPLEASEDOWNLOADSHOWN, numPleaseDownloadShown);
			editor.putBoolean(PREFERENCES_KEY_DEBUGINFO, isDebugInfoEnabled);
			editor.commit();
		}
		
		settings=null;
		
		if (telephonyManager!=null && telephonyStateListener != null) {
			telephonyManager.listen(telephonyStateListener, PhoneStateListener.LISTEN_NONE);	
			telephonyManager=null;
		}
			
		if (downloadService != null) {
			Intent intent = new Intent(this, DownloadService.class);
			stopService(intent);
		}
		if (playerManager != null) {
			Intent intent = new Intent(this, PlayerManager.class);
			stopService(intent);
		}
		if (databaseManager != null){
			databaseManager.close();
			databaseManager = null;
		}
		
		unregisterReceiver(onScreenOnReceiver);
		unregisterReceiver(onScreenOffReceiver);
		unregisterReceiver(onHeadSetReceiver);
		unregisterReceiver(onExit);
	}

	/**
	 * Returns null when the package lookup fails, after logging the error.
	 */
	public String getApplicationVersion() {
		String version = null;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package name not found", e);
		}
		return version;
	}

	/**
	 * Each message is prefixed with the calling thread's name.
	 */
	static public void log(final String str) {
		if (DEBUG) { 
			Log.d(TAG, Thread.currentThread().getName() + ": " + str); 
		}
	}
	
	static public void error(final String str) {
		Log.e(TAG, Thread.currentThread().getName() + ": "  + str);
	}

	private static DrawableManager drawableManager = null;

	public static DrawableManager getDrawableManager() {
		return drawableManager;
	}

	/**
	 * Recreates the manager if the exit receiver dropped it, so callers always get a non-null
	 * instance.
	 */
	public static NetworkManager getNetworkManager() {
		if (networkManager == null) {
			networkManager = new NetworkManager();
		}
		return networkManager;
	}
	
	public static long getLastDeviceSyncTime() {
		return lastFullUpdateOnPopularChannels;
	}

	/**
	 * The same pattern is used by every setter below: the static field is always updated, and the
	 * value is committed to the per-build prefs only while settings is non-null.
	 */
	public static void setLastDeviceSyncTime(long time) {
		lastFullUpdateOnPopularChannels = time;
		if (settings != null){
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(PREFERENCES_KEY_LASTFULLUPDATE, lastFullUpdateOnPopularChannels);
			editor.commit();
		}
	}
	
	/**
	 * Keys each element by its slug, so for a duplicate slug the later element replaces the
	 * earlier one. Every list item is cast to AbstractElement, so any other item type throws
	 * ClassCastException.
	 */
	public static void addToDataMap(final HashMap<String, AbstractElement> dataMap, final LinkedList<?> list) {
		final Iterator<?> iter = list.iterator();
		while (iter.hasNext()) {
			final AbstractElement element = (AbstractElement) iter.next();
			dataMap.put(element.slug, element);
		}
	}
	
	/**
	 * A null element is ignored instead of being stored.
	 */
	public static void addToDataMap(final HashMap<String, AbstractElement> dataMap, final AbstractElement element) {
		if (element != null) {
			dataMap.put(element.slug, element);
		}
	}

	public static void setTutorialHasRun(){
		hasTutorialRun=true;
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(PREFERENCES_KEY_HASTUTORIALRUN, true);
			editor.commit();
		}
	}
	
	public static void setShowDebugInfo(boolean b){
		isDebugInfoEnabled = b;
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(PREFERENCES_KEY_DEBUGINFO, isDebugInfoEnabled);
			editor.commit();
		}
	}
	
	static public void setChannelInstructionsShown(){
		hasChannelInstructionsShown=true;
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(PREFERENCES_KEY_HASCHANNELINSTRUCTIONSSHOWN, true);
			editor.commit();
		}
	}

	static public void setShouldDBCleanupOnNextLaunch(boolean b){
		cleanupDb=b;
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(PREFERENCES_KEY_TRIGGERDBCLEANUPONNEXTLAUNCH, b);
			editor.commit();
		}
	}
	
	static public void setShowDownloadsInCompatibilityModeMessage(boolean b) {
		showDownloadsInCompatibilityModeMessage = b;
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(PREFERENCES_KEY_SHOW_DOWNLOADS_IN_COMPATIBILITY_MODE_MESSAGE, b);
			editor.commit();
		}		
	}

	static public void incrementPleaseDownloadShown(){
		numPleaseDownloadShown++;
		if (settings!=null){
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(PREFERENCES_KEY_NUMPLEASEDOWNLOADSHOWN, numPleaseDownloadShown);
			editor.commit();
		}
	}

	/**
	 * For each media row with the given status that has a filename, deletes the file (the result
	 * of delete is not checked) and, when the row has a slug, erases its media descriptor. Rows
	 * without a filename are left untouched.
	 */
	static public void deleteDownloadedFiles(int status){
		Cursor c = databaseManager.getEpisodeMediaByStatus(status);
		int idxslug = c.getColumnIndex("slug");
		int idxcsslug = c.getColumnIndex("contentsource");
		int idxuser = c.getColumnIndex("user");
		int idxFilename = c.getColumnIndex("filename");
		int idxtype = c.getColumnIndex("type");
		while (c.moveToNext()){
			String filename = c.getString(idxFilename);
			if (filename!=null){
				File f = new File(filename);
				f.delete();
				String slug = c.getString(idxslug);
				String csSlug = c.getString(idxcsslug);
				String user = c.getString(idxuser);
				int type = c.getInt(idxtype);
				if (slug!=null){
					MediaManager.eraseEpisodeMediaDescriptor(csSlug, slug, user, type);	
				}
			}
		}
		c.close();
	}
	
	/**
	 * Strips only trailing '\r' and '\n'. Examples: "abc\r\n" gives "abc", "\n\n" gives "", and
	 * "a\nb" is returned unchanged. A null argument throws NullPointerException at length().
	 */
	public static String removeTrailingNewlines(String argStr)
	{
		int size = argStr.length();
		int i = size;
		while (i > 0) {
			char last = argStr.charAt(i - 1); 
			if ((last != '\r') && (last != '\n')) {
				break;
			}
			i--;
		}
		if (i < size) {
			argStr = argStr.substring(0, i);
		}
		return argStr;
	}
	
	/**
	 * Maps each stored value to the display string at the same index, so the display array must be
	 * at least as long as the values array. Example: values {x, y}, display {X, Y} and list [x, y]
	 * give "*BETA* X, Y". An unknown value adds only its separator, and an empty list gives
	 * "Manual only".
	 */
	public static String getUpdateDownloadConfigSummary(final Context context) {
		StringBuilder sb = new StringBuilder();
		String[] values = context.getResources().getStringArray(R.array.pref_updateautodownloadconfig_values);
		String[] display = context.getResources().getStringArray(R.array.pref_updateautodownloadconfig_display);
		boolean isFirst = true;
		
		int configSize = updateDownloadConfigList.size();
		for (int i = 0; i < configSize; i++) {
			if (!isFirst) {
				sb.append(", ");
			} else {
				sb.append("*BETA* ");
			}
			String value = updateDownloadConfigList.get(i);
			boolean found = false;
			int j = 0;
			for (j = 0; j < values.length; j++) {
				if (values[j].equals(value)) {
					found = true;
					break;
				}
			}
			if (found) {
				sb.append(display[j]);
			}
			isFirst = false;
		}
		if (isFirst) {
			sb.append("Manual only");
		}
		
		return sb.toString();
	}

	static public ArrayList<String> getUpdateDownloadConfig() {
		return updateDownloadConfigList;
	}
	
	/**
	 * values and selected are parallel arrays, and selected.length drives the loop. Example:
	 * values {a, b, c} with selected {true, false, true} gives the list [a, c] and stores "a|c",
	 * which onCreate splits back into the same list.
	 */
	static public void saveUpdateDownloadConfig(final String[] values, final boolean[] selected) {
		updateDownloadConfigList.clear();
		boolean isFirst = true;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				if (!isFirst) { 
					sb.append('|');
				}
				sb.append(values[i]);
				isFirst = false;
				updateDownloadConfigList.add(values[i]);
			}
		}

		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(PREFERENCE_KEY_UPDATEAUTODOWNLOADCONFIG, sb.toString());
			editor.commit();
		}
	}
	
	/**
	 * A null mcode removes the key, while a non-null one is stored as given. An empty string is
	 * stored too, but onCreate turns it back into null on the next launch.
	 */
	static public void saveCustomizationMCodeToPrefs(final String mcode) {
		customizationMCode = mcode;
		
		if (settings != null) {			
			SharedPreferences.Editor editor = settings.edit();
			if (mcode == null) {
				editor.remove(PREFERENCES_KEY_CUSTOMIZATION_MCODE);
			} else {
				editor.putString(PREFERENCES_KEY_CUSTOMIZATION_MCODE, mcode);
			}
			editor.commit();
		}
	}

	static public void saveDefaultMCodeToPrefs(final String mcode) {
		defaultMCode = mcode;
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(PREFERENCES_KEY_DEFAULTMCODE, mcode);
			editor.commit();
		}
	}
	
	static public void saveDefaultContentSourceSlugToPrefs(final String slug) {
		contentSourceManager.setDefaultContentSourceSlug(slug);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(PREFERENCES_KEY_DEFAULTCONTENTSOURCESLUG, slug);
			editor.commit();
		}
	}
	
	public static void saveSortingToPrefs(final boolean sorting) {
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(PREFERENCES_KEY_SORTING, sorting);
			editor.commit();
		}
	}
	
	/**
	 * If no instance is set yet, starts the service and sleeps in 250 ms steps until
	 * setPlayerManager supplies it. Interrupts are swallowed, so the loop keeps waiting. The
	 * caller is blocked for that whole time.
	 */
	public static PlayerManager getPlayerManager() {
		if (playerManager == null) {
			self.startService(new Intent(self, PlayerManager.class));
			while (playerManager == null) {
				try{
					Thread.sleep(250);
				}catch(InterruptedException e){}
			}
		}
		return playerManager;
	}
	
	public static boolean isPlayerManagerInitialized() {
		return (playerManager != null);
	}
	
	/**
	 * Works the same way as getPlayerManager, but polls every 500 ms until setDownloadService
	 * supplies the instance.
	 */
	public static DownloadService getDownloadService() {
		if (downloadService == null) {
			self.startService(new Intent(self, DownloadService.class));
			while (downloadService == null) {
				try{
					Thread.sleep(500);
				}catch(InterruptedException e){}
			}
		}
		return downloadService;
	}

	public static boolean isDownloadServiceInitialized() {
		return (downloadService != null);
	}
	
	/**
	 * Returns 0 when the service is not running, without starting it.
	 */
	public static int countActiveDownloads() {
		return (downloadService == null)?0:downloadService.countActiveDownloads();
	}
	
	public static void clearMemory(){
		dataModel.clearCache();
		drawableManager.clearCache();
		SQLiteDatabase.releaseMemory();
	}
	
	@Override
	public void onLowMemory() {
		clearMemory();
	}
	
	public static SharedPreferences getSettings() {
		return settings;
	}
	
	/**
	 * True exactly when the build's mcode resource was non-empty.
	 */
	static public boolean isMedialite(){
		if (mcode==null){
			return false;
		}else{
			return true;
		}
	}

	static public boolean isTablet() {
		return isTablet;
	}
	
	/**
	 * When ads are allowed, adds an AdView wired to an AdManager listener to the activity's
	 * ad_holder layout. The main view's layout is refreshed either way. Any exception, such as a
	 * missing view, is swallowed, so the activity carries on without an ad.
	 */
	static public final void setupAds(Activity a){
		try{
			if (allowAds){
				AdView adView = new AdView(a);
				AdManager adMgr = new AdManager();
				adView.setAdListener(adMgr);
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
				adView.setLayoutParams(lp);
				LinearLayout adHolder = (LinearLayout)a.findViewById(R.id.ad_holder);
				adHolder.addView(adView);
				adView.setEnabled(true);
			}
			a.findViewById(R.id.main).requestLayout();
		}catch(Exception e){}
	}

	/**
	 * @return available file size in bytes 
	 */
	public static long getBytesAvailable() {
		// Both factors are cast to long before multiplying. For example, 4096-byte blocks ×
		// 1,000,000 blocks = 4,096,000,000, which would overflow an int.
		stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());
		return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
	}
	
	public static void setPlayerManager(PlayerManager pm) {
		playerManager = pm;
	}

	public static void setDownloadService(DownloadService ds) {
		downloadService = ds;
	}
	
	private static LogReaderThread logReaderThread;
	private static String logReaderRunnerKey;

	/**
	 * Starting a new reader interrupts any earlier one. Its key is recorded, so only a stop call
	 * with the latest key takes effect.
	 */
	public static void startLogReaderThread(final String runnerKey) {
		if (logReaderThread != null) {
			logReaderThread.interrupt();
		}
		logReaderRunnerKey = runnerKey;
		logReaderThread = new LogReaderThread();
		logReaderThread.start();
	}
			
	public static void stopLogReaderThread(final String runnerKey) {
		// TextUtils.equals treats two nulls as equal, and a stop with a different key does
		// nothing.
		if (TextUtils.equals(logReaderRunnerKey, runnerKey) && logReaderThread != null) {
			logReaderThread.interrupt();			
			logReaderThread = null;
		}
	}

	/**
	 * Makes the shown activity both visible and root. wasBackground must be read before
	 * visibleActivity changes. A saved episode resumes only when coming back from the background,
	 * and it is cleared on any show. When the current visible activity is hidden, the battery
	 * saver thread is woken; hiding any other activity changes nothing.
	 */
	public static synchronized void setVisibleActivity(ZenveriaActivity activity, boolean isVisible) {
		if (isVisible) {
			boolean wasBackground = !isForeground();
			visibleActivity = activity;
			rootActivity = activity;
			if (isVisible) {
				if (wasBackground && (episodeToResumeOnForeground != null)) {
					activity.playOnResume(episodeToResumeOnForeground);
				}
				episodeToResumeOnForeground = null;
			}
 		} else if (visibleActivity == activity) {
			visibleActivity = null;
			if (null != batterySaveThread) {
				batterySaveThread.wakeUp();
			}
 		}
	}

	public static ZenveriaActivity getVisibleActivity() {
		return visibleActivity;
	}
	
	public static ZenveriaActivity getRootActivity() {
		return rootActivity;
	}
	
	/**
	 * Used for activities that are not ZenveriaActivity. A saved episode resumes through the root
	 * activity whenever one of these is shown, with no background check.
	 */
	public static synchronized void setVisibleActivity(Activity activity, boolean isVisible) {
		if (isVisible) {
			anotherVisibleActivity = activity;
			
			if (isVisible && (episodeToResumeOnForeground != null)) {
				getRootActivity().playOnResume(episodeToResumeOnForeground);
				episodeToResumeOnForeground = null;
			}
		} else if (anotherVisibleActivity == activity) {
			anotherVisibleActivity = null;
			if (null != batterySaveThread) {
				batterySaveThread.wakeUp();
			}
		}
	}
	
	/**
	 * Hiding the video screen, while it is the one recorded as visible, saves the loaded episode so
	 * the next foreground show can resume it.
	 */
	static public synchronized void setVisibleActivity(VideoActivity activity, boolean isVisible) {
		if (isVisible) {
			anotherVisibleActivity = activity;
		} else if (anotherVisibleActivity == activity) {
			anotherVisibleActivity = null;
			PlayerManager manager = getPlayerManager();
			episodeToResumeOnForeground = manager.getLoadedEpisode();
		}
	}
	
	/**
	 * The app counts as in the foreground while either tracked slot holds an activity.
	 */
	public static boolean isForeground() {
		return (visibleActivity != null) || (anotherVisibleActivity != null);
	}
		
	/**
	 * Acts only on a player that exists but is not playing: its loaded episode is kept for resume
	 * and playback is stopped. A playing player is left alone.
	 */
	static void doOnBackground() {
		if (isPlayerManagerInitialized()) {
			PlayerManager manager = getPlayerManager();
			if (manager.isPlayerInitialized()) {
				if (!manager.isPlayerPlaying()) {
					episodeToResumeOnForeground = manager.getLoadedEpisode();
					manager.stop();
				}
			}
		}
	}

	/**
	 * The downloads are re-evaluated on a new thread, because getDownloadService may block while
	 * the service starts.
	 */
	public static void setForceOffline(boolean isForceOffline) {
		forceOffline = isForceOffline;
		new Thread() {
			public void run() {
				getDownloadService().updateDownloads();
			};
		}.start();
	}
	
	public static boolean isForceOffline() {
		return forceOffline;
	}

	/**
	 * Read from the per-build prefs, defaulting to false. settings must be non-null.
	 */
	public static boolean isAddContentSourceMethodAtRoot() {
		return settings.getBoolean(PREFERENCES_KEY_ADD_MCODE_AT_ROOT, false);
	}
	
	/**
	 * Both flags are written in a single commit. This needs settings to be set, so it must not run
	 * before onCreate or after onTerminate.
	 */
	public static void setPrefsForMcode(final boolean promptForCustomSource, final boolean addContentSourceMethodAtRoot) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREFERENCES_KEY_PROMPT_FOR_MCODE, promptForCustomSource);
		editor.putBoolean(PREFERENCES_KEY_ADD_MCODE_AT_ROOT, addContentSourceMethodAtRoot);
		editor.commit();
	}
	
	static public Calendar scheduleAlarm(Context context)
	{
		// Find firing time (4 minutes past the next hour)
		Calendar nextHour = Calendar.getInstance();
		// Example: called at 14:37:22, this gives 15:37:22, and the lines below turn it into
		// 15:04:00. Milliseconds are not cleared, so the current millisecond value is kept.
		nextHour.add(Calendar.HOUR_OF_DAY, 1);
		nextHour.set(Calendar.MINUTE, 4);
		nextHour.set(Calendar.SECOND, 0);
		
		// Schedule alarm
		AlarmManager mgr = (AlarmManager)context.getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(context,OnAlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		// The same broadcast target and request code 0 yield a matching PendingIntent, so each
		// launch replaces the previous schedule rather than adding another one.
		mgr.cancel(pi); //Cancel any existing alarms
		// RTC_WAKEUP lets the alarm wake the device, and the system may shift each hourly firing.
		mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextHour.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, pi);
		return nextHour;
	}

}
