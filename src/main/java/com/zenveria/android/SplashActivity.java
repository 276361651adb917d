/*
 * Runs the startup sequence behind the splash screen. onCreate lays out the screen, then either
 * asks for a customization code or calls doBackgroundTasks, which does all network, database and
 * file work on a thread named "Splash". That thread reports progress only through message codes
 * sent to handler, which turns each into a status line, toast or dialog on the UI thread. Between
 * steps the thread checks the canceled flag, which the Back key sets, and broadcasts the exit
 * intent instead of going on. The sequence ends in completeSplashActivity, which picks the next
 * activity and finishes this one, or in the upgrade or cannot-start dialog, whose buttons complete
 * or exit.
 */
package com.zenveria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.zenveria.android.database.DatabaseManager;
import com.zenveria.android.media.PlayerManager;
import com.zenveria.android.network.NetworkManager;
import com.zenveria.android.pieces.Channel;
import com.zenveria.android.pieces.ContentSource;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.ui.DrawableManager;
import com.zenveria.android.utils.IntentHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
	/**
	 * Message codes for handler. The splash thread only sends these, and handleMessage turns each
	 * into UI work on the main thread.
	 */
	private static final int MSG_REFRESHTOKEN = 0;
	private static final int MSG_DELETEOLDFILES = 1;
	private static final int MSG_GETBOUNDUSERS = 2;
	private static final int MSG_CHECKEXTSTORAGE = 3;
	private static final int MSG_CHECKEXTSTORAGE_FAILED = 4;
	private static final int MSG_GETCONTENTSOURCES = 5;
	private static final int MSG_TOAST_CONTENTSOURCES_NONETWORKCONNECTION = 6;
	private static final int MSG_SHOW_ONUPGRADE = 7;
	private static final int MSG_DOWNLOADSPLASH = 8;
	private static final int MSG_CLEANUPDB = 9;
	private static final int MSG_GETSTARTUPOBJECT = 10;
	private static final int MSG_CUSTOMIZATION_INVALID = 11;
	private static final int MSG_USING_DEFAULT_MCODE = 12;
	private static final int MSG_GO_OFFLINE = 14;

	/**
	 * Dialog ids passed to showDialog or showDialogSafe and resolved in onCreateDialog.
	 * DIALOG_ENTER_CUSTOM_MCODE is also the id that createMcodeDialog's listeners pass to
	 * dismissDialog.
	 */
	private static final int DIALOG_ONUPGRADE_MESSAGE = 0;
	private static final int DIALOG_ENTER_CUSTOM_MCODE = 1;
	private static final int DIALOG_CANT_START_APPLICATION = 2;
	/**
	 * Used as the menu item id and matched again in onOptionsItemSelected.
	 */
	private static final int MENU_OFFLINE = Menu.FIRST;

	/**
	 * Assigned in onCreate before doBackgroundTasks can start, so the handler cases that set
	 * status text always find it set.
	 */
	private TextView status = null;
	/**
	 * Overwritten in onCreate with NetworkManager.isNetworkConnected() and cleared by
	 * offlineReceiver. getContentSources passes it to fillContentSources, so an offline broadcast
	 * before that step changes how sources are filled.
	 */
	private boolean isNetworkConnected = true;

	/**
	 * Written by loadNewBootImage's timer task and read by the boot-impression task. If it is
	 * still empty at that point it becomes "boot".
	 */
	private String splashUrl = null;

	private boolean canceled = false;  // will be set true if BACK key is pressed, we stop all background tasks 
	/**
	 * Limits the offline toast to one per activity instance, whether onCreate's check or
	 * offlineReceiver triggers it.
	 */
	private boolean offlineMessageWasShown = false;
	/**
	 * Set before any code prompt is shown. doBackgroundTasks runs again after the prompt closes,
	 * and this flag stops it from prompting a second time.
	 */
	private boolean alreadyAskedForMcode = false;

	/**
	 * Built with the no-argument constructor while the activity is being created, so it is bound
	 * to the main looper and handleMessage may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_REFRESHTOKEN:
				status.setText(R.string.splash_contactingservers);
				break;
			case MSG_DELETEOLDFILES:
				status.setText(R.string.splash_deleteoldfiles);
				break;
			case MSG_GETBOUNDUSERS:
				status.setText(R.string.splash_getboundusers);
				break;
			case MSG_CHECKEXTSTORAGE:
				status.setText(R.string.splash_checkextstorage);
				break;
			case MSG_CHECKEXTSTORAGE_FAILED:
				Toast.makeText(SplashActivity.this, R.string.err_nosdcard, Toast.LENGTH_LONG).show();
				break;
			case MSG_GETCONTENTSOURCES:
				status.setText(R.string.splash_getcontentsources);
				break;
			case MSG_TOAST_CONTENTSOURCES_NONETWORKCONNECTION:
				Toast.makeText(SplashActivity.this.getApplicationContext(), R.string.err_splash_noconnection, Toast.LENGTH_LONG).show(); 
				break;
			case MSG_SHOW_ONUPGRADE:
				// Goes through showDialogSafe, so an exception from showDialog is logged rather
				// than thrown out of handleMessage. The dialog's Okay button is what then calls
				// completeSplashActivity.
				showDialogSafe(DIALOG_ONUPGRADE_MESSAGE);
				break;
			case MSG_DOWNLOADSPLASH:
				status.setText(R.string.splash_downloadsplash);
				break;
			case MSG_CLEANUPDB:
				status.setText(R.string.splash_cleanupdb);
				break;
			case MSG_GETSTARTUPOBJECT:
				status.setText(R.string.splash_getstartupobject);
				break;
			case MSG_CUSTOMIZATION_INVALID:
				Toast.makeText(SplashActivity.this, R.string.customization_code_invalid, Toast.LENGTH_LONG).show();
				break;
			case MSG_USING_DEFAULT_MCODE:
				Toast.makeText(SplashActivity.this, R.string.using_default_code, Toast.LENGTH_LONG).show();
				break;
			case MSG_GO_OFFLINE:
				status.setText(R.string.splash_going_offline);
				break;
			}
		}
	};

	/**
	 * Registered in onResume and unregistered in onPause, so it only hears broadcasts while this
	 * activity is in the foreground.
	 */
	protected BroadcastReceiver offlineReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			isNetworkConnected = false;
			showOfflineMessage();
		}
	};

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it finishes the activity whenever
	 * that action arrives during the activity's life.
	 */
	protected BroadcastReceiver onExit = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to come before setContentView, or Android throws, which is why
		// it comes first here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Clears any forced-offline state left from before, so during the splash only the menu
		// item can set it again.
		Zenveria.setForceOffline(false);
		
		setContentView(R.layout.splash);
		findViewById(R.id.main).setBackgroundColor(getResources().getColor(R.color.splash_bcg_color));
		// Shows the bitmap already cached on the file system, if any. loadNewBootImage later
		// downloads a newer one and calls this again.
		setSplashImage();
		setBetaIndicator();
				
		status = (TextView) findViewById(R.id.splashstatus);
		status.setTextColor(getResources().getColor(R.color.splash_text_color));
				/**
		* First step: check if network is connected
		*/
		isNetworkConnected = NetworkManager.isNetworkConnected();
		// The sorting preference defaults to true when unset, and it is pushed into
		// DatabaseManager before any step reads channel content.
		boolean orderBy = Zenveria.getSettings().getBoolean("pref_key_sorting", true);
		DatabaseManager.setChannelContentOrderByPublishedDesc(orderBy);
		
		if (!isNetworkConnected) {
			// offline now, showing message
			showOfflineMessage();
		}

		// getDownloadService is called on a thread of its own so its startup does not hold up
		// onCreate. The splash thread calls it again later to restart downloads.
		new Thread() {
			@Override
			public void run()  {
				Zenveria.getDownloadService();// start download service
			}
		}.start();
		
		/* If a custom mCode is expected, wait to the user to enter it */
		if (Zenveria.isCustomizeMcodeOnStart() && Zenveria.customizationMCode == null) {
			// Prompt case: background work is put off until the dialog's OK, Cancel or cancel
			// listener calls doBackgroundTasks.
			alreadyAskedForMcode = true;
			showDialog(DIALOG_ENTER_CUSTOM_MCODE);
		}
		else {
			/** start to running background tasks */
			doBackgroundTasks();
		}

		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(onExit, new IntentFilter("com.zenveria.android.intent.Exit") );
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(onExit);
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();
		
		// Paired with unregisterReceiver in onPause.
		registerReceiver(offlineReceiver, new IntentFilter("com.zenveria.android.intent.OfflineBroadcast"));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only records the press, and super.onKeyDown still gets the key. The splash thread
		// notices the flag at its next check and broadcasts exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			canceled = true;
		}
		
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onPause() {
		super.onPause();
		
		unregisterReceiver(offlineReceiver);
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Analytics session, paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, Zenveria.FLURRY_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Each call starts a new thread, and this can happen more than once: from onCreate, from the
	 * code dialog's listeners, or again after a prompt raised inside the thread. A false result
	 * from registerDefaultContentSource gates all later steps, and the thread ends at whichever
	 * step raises a dialog or completes the activity.
	 */
	private void doBackgroundTasks() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// wait for network manager creation 
				while (Zenveria.getNetworkManager() == null) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {

					}
				}

				// First of several canceled checks. Each one stops the chain at that point and
				// broadcasts exit instead of running the next step.
				if (canceled) {
					sendBroadcast(Zenveria.INTENT_EXIT);
				} else {  
					/**
					 * 2nd step: retrieve local settings/flags and refresh token from service
					 */
					SplashActivity.this.refreshToken();					
					Zenveria.getNetworkManager().startPostActionsWhenOnlineThread();
					Zenveria.getNetworkManager().startPostImpressionsWhenOnlineThread();
					cleanupDB();
					fillUserAgentFromWebView();
					
					if (canceled) {
						sendBroadcast(Zenveria.INTENT_EXIT);
					} 
					else {

						// alreadyAskedForMcode is already true after onCreate's prompt, so this
						// raises the prompt at most once. Raising it ends this thread. The
						// dialog's listeners then start a new doBackgroundTasks, which finds the
						// flag set and goes on to registration.
						ContentSource customizedContentSource = loadPrefsForMcode();
						if (customizedContentSource != null && customizedContentSource.promptForCustomSource && 
								!alreadyAskedForMcode && Zenveria.customizationMCode == null) {
							alreadyAskedForMcode = true;
							// showDialog must run on the UI thread, hence the post.
							handler.post(new Runnable()	{
								public void run() {
									showDialogSafe(DIALOG_ENTER_CUSTOM_MCODE);
								}
							});
						}
						else {
							
							/**
							* 3rd step: add content source into local db (if it's allowed/defined) 
							*  and set it as 'DEFAULT'
							*/
							boolean csLoaded = registerDefaultContentSource();
	
							// A false csLoaded skips every step below and falls through to the
							// else that shows DIALOG_CANT_START_APPLICATION.
							if (canceled) {
								sendBroadcast(Zenveria.INTENT_EXIT);
							} else if (csLoaded){
								/**
								* 4th step: fill all content sources from local db
								*/
								getContentSources();
								
								
								if (canceled) {
									sendBroadcast(Zenveria.INTENT_EXIT);
								} else {
									/** get startup object */ 
									getStartupObject();
									
									
									// Read once and reused. It triggers peformSelfUpdate here and
									// upgradeFilePlaces after the storage check, so file places
									// move only in runs that updated the database.
									boolean dbRequireUpdete = Zenveria.databaseManager.requireSelfUpdate();
									
									if (dbRequireUpdete) {
										Zenveria.databaseManager.peformSelfUpdate();
									}
									
									/**
									* 5th step: perform post-upgrade operations for file storage
									*/
									checkExternalStorageState();
									// Sent here and again inside deleteOldFiles when auto-delete
									// is on, so the status line shows the file step even when only
									// the upgrade runs.
									handler.sendEmptyMessage(MSG_DELETEOLDFILES);
									if (dbRequireUpdete) {
										FileUpdateUtils.upgradeFilePlaces();
									}
									
									/*
									 * check the files cleanup policy and delete the old files
									 */
									deleteOldFiles();
									
									if (canceled) {
										sendBroadcast(Zenveria.INTENT_EXIT);
									} else {
										// csLoaded being true means registerDefaultContentSource
										// saw a non-null default source, which this line and the
										// impression task depend on.
										if (Zenveria.contentSourceManager.getDefaultContentSource().postImpressionON) {
											// post boot impression
											Zenveria.networkTimer.schedule(new TimerTask() {
												@Override
												public void run() {
													// Example: no splash URL found, so the impression is
													// posted with the url "boot".
													if (TextUtils.isEmpty(splashUrl)) {
														splashUrl = "boot";
													}
													Time time = new Time("UTC");
													time.setToNow();
													// Because the Time was built for "UTC", this yields
													// an RFC 3339 date-time in UTC. The false argument
													// asks for the time of day as well as the date.
													String timeStr = time.format3339(false);
													ContentSource defaultCS = Zenveria.contentSourceManager.getDefaultContentSource();
													
													// The built-in "__zenveria__" source posts under the
													// system context, not a user name.
													String username = "__zenveria__".equals(defaultCS.slug) ? "app_context_system" : defaultCS.getActiveUserName(); 
													
													Zenveria.getNetworkManager().postImpression(null, username, timeStr, 
															defaultCS.slug, defaultCS.slug, splashUrl);
												}
											}, 100);
										}
										// Comes after the storage check and does nothing when
										// external storage is not ready.
										createNomediaFile();
										
										showNotificationIfRequired();
										
										if (canceled) {
											sendBroadcast(Zenveria.INTENT_EXIT);
										} else {
											// The dialog needs both fields to be non-null. On that
											// route restartSuspendedByErrors is not called, and
											// the dialog's Okay button completes the activity
											// instead.
											if (Zenveria.onUpgradeDialogTitle != null && Zenveria.onUpgradeDialogMessage != null) {
												handler.sendEmptyMessage(MSG_SHOW_ONUPGRADE);
											} else {
												
												Zenveria.getDownloadService().restartSuspendedByErrors();
												
												completeSplashActivity();
											}
										}
									}
								}
							} else {
								// Reached when registration failed: a launch URL without four path
								// segments, Medialite with no default mcode, or no default source
								// loaded.
								handler.post(new Runnable()	{
									public void run() {
										showDialogSafe(DIALOG_CANT_START_APPLICATION);
									}
								});
							}
						}
					}
				}
			}
		}, "Splash").start();	
	}

	// load preferences related to mcode, regardless if it has been validated so far
	protected ContentSource loadPrefsForMcode() {
		// Calls addContentSource over the network each time. It only copies the two prompt flags
		// into preferences and does not add the source to contentSourceManager, unlike
		// tryToSetDafaultMcode. Returns null when there is no mcode or the lookup gives null.
		if (Zenveria.getMcode() != null) {
			ContentSource _contentSource = Zenveria.getNetworkManager().addContentSource(Zenveria.getMcode());					
			
			if (_contentSource != null) {
				Zenveria.setPrefsForMcode(_contentSource.promptForCustomSource, _contentSource.addContentSourceMethodAtRoot);
				return _contentSource;
			}
			else {
				return null;
			}
		}	
		else {
			// no mCode available
			return null;
		}
		
	}

	private void refreshToken() {
		// 1. refresh token from web service
		handler.sendEmptyMessage(MSG_REFRESHTOKEN);

		// Runs on the splash thread. The status message is sent first so the step is shown while
		// the call runs.
		Zenveria.getNetworkManager().refreshToken(true);
	}

	private void deleteOldFiles() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The default is Settings' default, "7" days. "M" or "X", in any case, turns auto-delete
		// off. Any other value must parse as a whole number of days, or parseLong throws.
		String oldFileIntervalString = prefs.getString("pref_key_autodelete" , PreferencesActivity.PREFERENCE_DELETEAUDIOAFTER_DEFAULT);

		// The case is folded before comparing, so "m" and "x" also turn auto-delete off.
		if (!"M".equals(oldFileIntervalString.toUpperCase()) &&
				!"X".equals(oldFileIntervalString.toUpperCase())) { 		// disabled?
			handler.sendEmptyMessage(MSG_DELETEOLDFILES);
			// backward compatibility: map 14X into 14
			if ("14X".equals(oldFileIntervalString)) {
				oldFileIntervalString = "14";
			}

			// Days to milliseconds. Example: "14X" maps to "14", giving 14 × 86400000 = 1209600000
			// ms as the age passed to deleteOldFiles.
			long oldFileInterval = Long.parseLong(oldFileIntervalString) * 86400000L;
			// delete old files if any
			FileUpdateUtils.moveBaseFilesToCache();
			FileUpdateUtils.deleteOldFiles(oldFileInterval);
		}
	}

	private void createNomediaFile() {
		// A .nomedia file tells Android's media scanner to skip that folder. createNewFile returns
		// false without an error when the file exists, so repeat launches leave the markers as
		// they are.
		if (Zenveria.isExternalStorageReady) {
			File dir = new File(Environment.getExternalStorageDirectory() + "/mediaflyav/cache/");
			dir.mkdirs();
			File nomedia = new File(dir, ".nomedia");
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				Zenveria.error("SplashActivity.createNomediaFile for cache: " + e);
			}
			
			dir = new File(Environment.getExternalStorageDirectory() + "/mediaflyav/system/");
			dir.mkdirs();
			nomedia = new File(dir, ".nomedia");
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				Zenveria.error("SplashActivity.createNomediaFile for cache: " + e);
			}
		}
	}

	/**
	 * 
	 * @return true if contentsource is registered (from preferences or from launch URL), otherwise false 
	 */
	private boolean registerDefaultContentSource() {

		// The default source is chosen in priority order: the launch URI, then the customization
		// code, then the configured mcode if defaultMCode is still null.
		Intent launchIntent = getIntent();
		Uri uri = launchIntent.getData();
		if (uri != null) {		// started by URL?
			String launchUrl = uri.toString();
			uri = Uri.parse(launchUrl);
			List<String> pathSegments = uri.getPathSegments();
			// Exactly four path segments are needed. Example: the path /a/CODE/b/SLUG splits into
			// [a, CODE, b, SLUG], so the mcode is index 1 and the slug is index 3.
			if (pathSegments.size() != 4) {
				handler.post(new Runnable() {

					public void run() {
						Toast.makeText(SplashActivity.this, "Invalid Zenveria launch URL", Toast.LENGTH_LONG).show();
					}

				});
				return false;
			}

			try {
				String mcode = pathSegments.get(1);		// 1st path element is mcode
				String slug = pathSegments.get(3);		// slug of episode is 4th path element

				// The result is ignored here. If the lookup fails, the fallback below may still
				// register the configured mcode.
				tryToSetDafaultMcode(mcode);
			} catch (NoSuchElementException e) {
				// skip if we can't get mcode
			}
		} else if (Zenveria.isCustomizeMcodeOnStart() || Zenveria.isAddContentSourceMethodAtRoot()) {
			if (Zenveria.customizationMCode != null) {
				// Skips the network lookup when the code is already the default. On failure the
				// saved code is cleared so the next launch does not retry it, and a toast tells
				// the user.
				if (!Zenveria.customizationMCode.equals(Zenveria.defaultMCode)) {
					if (!tryToSetDafaultMcode(Zenveria.customizationMCode)) {
						Zenveria.saveCustomizationMCodeToPrefs(null);
						handler.sendEmptyMessage(MSG_CUSTOMIZATION_INVALID);
					}
				}
			} else {
				// No code was entered. The user is told the default is used, except when the
				// add-at-root method is on.
				if (!Zenveria.isAddContentSourceMethodAtRoot()) {
					handler.sendEmptyMessage(MSG_USING_DEFAULT_MCODE); 
				}
			}
		}
			
		// if no default mCode has been set so far, try the configured mCode
		if (Zenveria.defaultMCode == null && Zenveria.getMcode() != null) {
			// Only after a successful registration are the prompt flags copied from the source
			// that is now the default.
			if (tryToSetDafaultMcode(Zenveria.getMcode())) {
				ContentSource _contentSource = Zenveria.contentSourceManager.getDefaultContentSource();
				Zenveria.setPrefsForMcode(_contentSource.promptForCustomSource, _contentSource.addContentSourceMethodAtRoot);
			}
		}
		
		/*
		Medialite can either require an mCode or not, 
		depending upon the programmers preference.  
		If no mCode is supplied then no bindings are created
		 */
		boolean rightCSLoaded = !(Zenveria.defaultMCode == null && Zenveria.isMedialite());

		// Example: Medialite with defaultMCode null gives false and skips the boot image. Every
		// other case goes on to load the default source.
		if (rightCSLoaded) {
			ContentSource defaultCS = Zenveria.contentSourceManager.getDefaultContentSource();
			if (defaultCS == null) {
				// content source not loaded, network is down etc...
				return false;
			}

			// Example: slug "news" gives the config "news/".
			final String config = defaultCS.slug + "/";
			loadNewBootImage(config);
		}

		return rightCSLoaded;
	}

	/**
	 * On success the source is added to contentSourceManager, and both the mcode and the slug are
	 * saved to preferences. On a null lookup nothing is saved and false is returned, so the caller
	 * picks the fallback.
	 */
	private boolean tryToSetDafaultMcode(String mcode) {

		handler.sendEmptyMessage(MSG_GETCONTENTSOURCES);
		ContentSource defaultContentSource = Zenveria.getNetworkManager().addContentSource(mcode);
		if (defaultContentSource != null) {

			Zenveria.contentSourceManager.addContentSource(defaultContentSource);
			Zenveria.saveDefaultMCodeToPrefs(mcode);
			Zenveria.saveDefaultContentSourceSlugToPrefs(defaultContentSource.slug);

			return true;
		} else {
			return false;
		}

	}

	// downloads the new boot image in the background
	private void loadNewBootImage(final String config) {
		// The download runs on the timer thread. Only setSplashImage is posted back, since it
		// touches views, and any exception it throws is caught there.
		Zenveria.networkTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(MSG_DOWNLOADSPLASH);
				// if theres a new booting image
				splashUrl = DrawableManager.getSplashUrl(config);	
				DrawableManager.getSplashFromNetwork(config);	// load the image from network

				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							setSplashImage();
						}
						catch(Exception e) {}
					}
				});
			}
		}, 0);	
	}

	private void getContentSources() {
		handler.sendEmptyMessage(MSG_GETCONTENTSOURCES);
		
		// A false return only raises a toast. The splash chain still goes on.
		if (!Zenveria.contentSourceManager.fillContentSources(isNetworkConnected)) {
			handler.sendEmptyMessage(MSG_TOAST_CONTENTSOURCES_NONETWORKCONNECTION);
		}
	}

	private void getStartupObject() {
		// The whole step is skipped once the tutorial has run.
		if (!Zenveria.hasTutorialRun) {
			handler.sendEmptyMessage(MSG_GETSTARTUPOBJECT);
			
			String typeAndSlug = Zenveria.getNetworkManager().getStartupSlugAndType();

			try {	
				if (!TextUtils.isEmpty(typeAndSlug))    {
					// Example: "channel,intro" gives type "channel" and slug "intro". Episode
					// information for "intro" is then fetched from the default source under the
					// system context. Any exception ends the step silently.
					StringTokenizer tok = new StringTokenizer(typeAndSlug, ",");

					// The reply is expected as "type,slug". If the comma is missing, the second
					// nextToken throws and the catch swallows it before either is set.
					String type = tok.nextToken();
					Zenveria.startupObjectSlug = tok.nextToken();
					Zenveria.startupObjectType = type;

					ContentSource defaultCS = Zenveria.contentSourceManager.getDefaultContentSource();

					Zenveria.getNetworkManager().getDocumentEpisodeInformation(Zenveria.startupObjectSlug, defaultCS.slug, "app_context_system");
				}
			}
			catch(Exception e)  {   }
		}
	}

	private void checkExternalStorageState() {
		handler.sendEmptyMessage(MSG_CHECKEXTSTORAGE);

		// Only reports. No step is skipped here, and createNomediaFile checks
		// isExternalStorageReady again on its own.
		if (!Zenveria.isExternalStorageReady) {
			handler.sendEmptyMessage(MSG_CHECKEXTSTORAGE_FAILED);
		} 
	}

	/**
	 * A WebView has to be built on the UI thread, hence the post. Zenveria.userAgent is filled in
	 * asynchronously, so steps after this call on the splash thread can't count on it being set.
	 */
	private void fillUserAgentFromWebView() {
		handler.post(new Runnable() {
			public void run() {
				WebView webview = new WebView(SplashActivity.this);	        	
				Zenveria.userAgent = webview.getSettings().getUserAgentString();
			}
		});

	}

	private void showNotificationIfRequired() {
		// Acts only when a player already exists and is playing. It builds an ongoing,
		// non-clearable notification that reopens the loaded episode and hands it to
		// turnOnForeground.
		if (Zenveria.isPlayerManagerInitialized()) {
			PlayerManager playerManager =Zenveria. getPlayerManager();
			if (playerManager.isPlayerPlaying()) {
				Episode ep = playerManager.getLoadedEpisode();
				CharSequence notTitle = ep.title;	// @todo: localize

				Notification note = new Notification(R.drawable.notification_player, 
						"Playing " + notTitle, System.currentTimeMillis());
				Intent intent = IntentHelper.createIntent(this, EpisodeShowActivity.class, 
						ep.contentSourceSlug, ep.slug, ep.getUser());

				intent.putExtra("title", ep.title);

				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
				note.setLatestEventInfo(this, ep.title, Zenveria.EMAIL_SUBJECT, pendingIntent);
				note.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
				playerManager.turnOnForeground(note);
			}
		}
	}

	/**
	 * Called from the handler and from posted runnables. Any exception from showDialog is logged
	 * with the dialog id and not rethrown.
	 */
	protected void showDialogSafe(int dialogID) {
		try  {
			showDialog(dialogID);
		}
		catch(Exception e)  {
			Zenveria.error(this + " safeShowDialog(" + dialogID + "):" + e);
			e.printStackTrace();
		}
	}

	void showOfflineMessage() {
		// The flag is set on the calling thread before the toast is posted, so a second call made
		// in the meantime shows nothing.
		if (!offlineMessageWasShown) {
			offlineMessageWasShown = true;
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SplashActivity.this, R.string.err_offline, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	private void setSplashImage() {
		// A null bitmap leaves the current image in place. This is called from onCreate and from
		// the boot-image task.
		Bitmap splashBitmap = DrawableManager.getSplashFromFileSystem();

		if (splashBitmap != null) {
			ImageView splashImage = (ImageView)findViewById(R.id.splashimage);
			splashImage.setImageBitmap(splashBitmap);
			splashImage.postInvalidate();
		}
	}

	/**
	 * Shown only when no default mcode is set and EMAIL_SUBJECT is "Zenveria Beta".
	 */
	private void setBetaIndicator() {
		if (Zenveria.defaultMCode == null && Zenveria.EMAIL_SUBJECT.equals("Zenveria Beta")) {
			findViewById(R.id.beta_indicator).setVisibility(View.VISIBLE);
		}
	}

	private void cleanupDB() {
		// The three tables are emptied and the flag is then cleared, so the next launch skips this
		// step.
		if (Zenveria.cleanupDb) {
			handler.sendEmptyMessage(MSG_CLEANUPDB);
			Zenveria.databaseManager.deleteAllChannelShowEpisode();
			Zenveria.databaseManager.deleteAllEpisodeMedia();
			Zenveria.databaseManager.deleteAllMediaModes();
			Zenveria.setShouldDBCleanupOnNextLaunch(false);
		}

	}

	/**
	 * 
	 * finishes current activity allowing to run the main home activity
	 */

	private void completeSplashActivity() {

		Intent i = null;
		// Non-Medialite builds go to HomeActivity. Medialite builds open the bindings screen at
		// "__root__" when the default source needs binding, and otherwise run the root channel
		// directly. This is reached from the splash thread or from the upgrade dialog's button.
		if (!Zenveria.isMedialite()) {
			i = new Intent(this, HomeActivity.class);
		} else {

			ContentSource defaultSource = Zenveria.contentSourceManager.getDefaultContentSource();
			if (defaultSource.isRequireBinding()) {
				i = new Intent(this, ContentSourcesBindingsActivity.class);
				i.putExtra("slug", "__root__");
				i.putExtra("contentsource", defaultSource.slug);
			} else { // zero binding, try to run the root channel
				i = IntentHelper.createRunChannelActivityIntent(this, defaultSource.slug, "__root__", defaultSource.getActiveUserName());
				Channel rootChannel = Zenveria.databaseManager.getRootChannel(defaultSource.slug, defaultSource.getActiveUserName());
				// The hints are added only when the root channel is stored locally. Otherwise the
				// intent is sent without them.
				if (rootChannel != null) {
					i.putExtra("AUTOSTART_CHANNEL", rootChannel.isAutoStart());
					i.putExtra("CHANNEL_VIEW_HINT", rootChannel.getListViewHint());
				}
			}
		}
		startActivity(i);
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;

		switch(id) {

		case DIALOG_ONUPGRADE_MESSAGE:
			dialog = new AlertDialog.Builder(this)
			.setTitle(Zenveria.onUpgradeDialogTitle)
			.setMessage(Zenveria.onUpgradeDialogMessage)
			.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// Both fields are cleared, so a later check in the same process goes straight
					// to completeSplashActivity.
					Zenveria.onUpgradeDialogMessage = null;
					Zenveria.onUpgradeDialogTitle = null;
					
					completeSplashActivity();
				} 
			}).create();
			break;
		case DIALOG_ENTER_CUSTOM_MCODE:
			/* use custom layouts, it looks professional */
			dialog = createMcodeDialog(); 
			break;
		case DIALOG_CANT_START_APPLICATION:
			builder = new AlertDialog.Builder(this)
					.setTitle("No content provider")
					.setMessage("Application can't register any content provider. It may be caused by poor network connection. Please try again later")
					.setPositiveButton("Close", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// The exit broadcast also reaches onExit. finish() is called here as
							// well.
							sendBroadcast(Zenveria.INTENT_EXIT);
			                finish();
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

	private Dialog createMcodeDialog() {
		final Dialog mcodeDialog = new Dialog(this);

		mcodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		mcodeDialog.setContentView(R.layout.mcode_entry);
		
		TextView label = (TextView)mcodeDialog.findViewById(R.id.label);
		label.setText(R.string.customization_mcode_label);
		
		final EditText mcode = (EditText)mcodeDialog.findViewById(R.id.mcode);
		
		Button okBtn = (Button)mcodeDialog.findViewById(R.id.btn_ok);
		okBtn.setText(R.string.customization_ok_button_label);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The work runs on networkTimer. It saves the entered code, with empty text saved
				// as null, and starts doBackgroundTasks from there.
				Zenveria.networkTimer.schedule(new TimerTask() {
					public void run() 
					{						
						dismissDialog(DIALOG_ENTER_CUSTOM_MCODE);
						String mCodeStr = mcode.getText().toString();
						Zenveria.saveCustomizationMCodeToPrefs(mCodeStr.length() == 0 ? null : mCodeStr);
						doBackgroundTasks();
					}
				}, 0);
				
			}
		});
		Button cancelBtn = (Button)mcodeDialog.findViewById(R.id.btn_cancel);
		// Cancel and a back-key cancel both dismiss the dialog and start background work without
		// saving a code.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				dismissDialog(DIALOG_ENTER_CUSTOM_MCODE);
				doBackgroundTasks();
			}
		});
		mcodeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dismissDialog(DIALOG_ENTER_CUSTOM_MCODE);
				doBackgroundTasks();
				
			}
		});
		return mcodeDialog;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens, so the item is gone once force-offline is on.
		menu.clear();
		
		if (!Zenveria.isForceOffline()) {
			menu.add(Menu.NONE, MENU_OFFLINE, Menu.NONE, R.string.menu_go_offline).setIcon(android.R.drawable.presence_offline);
		}
    	
    	return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_OFFLINE) {
			// Only sets the flag and the status text. The running splash thread carries on.
			Zenveria.setForceOffline(true);
			handler.sendEmptyMessage(MSG_GO_OFFLINE);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
