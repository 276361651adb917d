/*
 * Base activity that the app's screens extend, holding the work they share. onCreate measures the
 * screen and registers the exit receiver for the activity's whole life; onResume registers a
 * second receiver that routes app broadcasts to overridable hooks, and onPause unregisters it.
 * Dialogs are built by id in onCreateDialog and filled in onPrepareDialog from fields such as
 * loadingEpisode, resumeEpisode, pendingPdf and entryToErase, which are set just before
 * showDialogSafe. Calls that may wait on the player or download service, or on the network, run on
 * new threads and report back through handler. Subclasses call setupMediaController after their
 * layout is set, since it looks up the now-playing views by id.
 */
package com.zenveria.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenveria.android.EpisodeShowActivity;
import com.zenveria.android.HomeActivity;
import com.zenveria.android.ImageViewActivity;
import com.zenveria.android.MediaManager;
import com.zenveria.android.PreferencesActivity;
import com.zenveria.android.R;
import com.zenveria.android.VideoActivity;
import com.zenveria.android.Zenveria;
import com.zenveria.android.downloader.PdfDownloadThread;
import com.zenveria.android.media.PlaybackActionListener;
import com.zenveria.android.media.PlayerManager;
import com.zenveria.android.network.DeviceSyncService2;
import com.zenveria.android.network.NetworkManager;
import com.zenveria.android.pieces.AbstractDocumentEpisode;
import com.zenveria.android.pieces.AbstractElement;
import com.zenveria.android.pieces.ContentSource;
import com.zenveria.android.pieces.Document;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.pieces.MediaEntry;
import com.zenveria.android.syssvc.WakefulIntentService2;
import com.zenveria.android.utils.Hasher;
import com.zenveria.android.utils.IntentHelper;

import java.io.File;
import java.io.IOException;
import java.util.TimerTask;

/**
 * Base of the app's screens: app broadcasts and their hooks, the now-playing bar, playback with
 * its purchase gate and resume prompt, downloads, PDFs, source authentication, banners and the
 * shared options menu. Dialog ids 0 to 12 and options menu ids 1 to 6 belong to this class.
 */
public class ZenveriaActivity extends Activity implements View.OnClickListener, PlaybackActionListener {

	/**
	 * dismissDialogs sweeps every id from 0 to LAST_BASE_DIALOG, including the unused 7 and 12, so
	 * any dialog a subclass numbers in that range is dismissed by the sweep too.
	 */
	private static final int DIALOG_LOADING_PLAYER = 1;
	private static final int DIALOG_NO_NETWORK = 2;
	private static final int DIALOG_PLAYER_ERROR = 3;
	private static final int DIALOG_REQUIRES_AUTH = 4;
	private static final int DIALOG_RESUME = 5;
	private static final int DIALOG_MUST_PURCHASE = 6;
	private static final int DIALOG_PDF_CHOICE = 8;
	private static final int DIALOG_NO_PDF_VIEWER = 9;
	private static final int DIALOG_LOADING = 10;
	private static final int DIALOG_ERASE_CONFIRM = 11;
	private static final int LAST_BASE_DIALOG = 12;

	/**
	 * Item ids only; the menu's order comes from the order arguments (10 to 85) in
	 * onPrepareOptionsMenu.
	 */
	private static final int MENU_HOME = 1;
	private static final int MENU_UPDATEALL = 5;
	private static final int MENU_SEND_LOG = 3;
	private static final int MENU_NOWPLAYING = 4;
	private static final int MENU_SETTINGS = 6;

	/**
	 * Key under which the log reader runs while the loading-player dialog shows; LoadingDialog
	 * stops it with the same key.
	 */
	private static final String LOG_READER_RUNNER_KEY = ZenveriaActivity.class.getName();

	/**
	 * Created while the activity is built on the UI thread, so worker threads hand their UI work
	 * back through it.
	 */
	protected Handler handler = new Handler();
	/**
	 * True from onPause until the end of the next onResume.
	 */
	protected boolean wasPaused = false;
	/**
	 * Pixel size and orientation at creation time; they are not updated afterwards.
	 */
	protected int screenWidth;
	protected int screenHeight;
	protected boolean portrait;
	/**
	 * postBannerImpression reads the banner URL from it when it is set.
	 */
	protected DrawableManager.SetBannerCall callObject;
	protected View banner;

	private AsyncTask<?, ?, ?> bannerLoadingTask;

	private MediaController mediaController;
	private View nowPlayingView;
	private View floatingPlayPause;
	private View floatingPlayPauseContainer;
	/**
	 * The service instance whose control the bar currently holds; cleared in setupMediaController
	 * so a newly found controller is bound again.
	 */
	private PlayerManager boundPlayerManager;

	// State read by the dialogs when they are prepared or clicked
	private Episode loadingEpisode;
	/**
	 * True from onPlayStart until the loading dialog is dismissed; onResume uses it to clear a
	 * dialog whose end broadcast was missed.
	 */
	private boolean loadingPlayerShown = false;
	private String playerErrorTitle;
	private String playerErrorMessage;
	private ContentSource authSource;
	private Episode resumeEpisode;
	/**
	 * Bookmark in milliseconds, shown in the resume question through stringForTime.
	 */
	private int resumeBookmark;
	private Episode purchaseEpisode;
	private Document pendingPdf;
	private MediaEntry entryToErase;
	/**
	 * The PDF download in progress, if any. Cancelling or starting another one changes this field,
	 * and the listener of the old download compares against it to drop its result.
	 */
	private PdfDownloadThread pdfDownloadThread;

	/**
	 * Exit closes every screen, visible or not, so it stays registered from create to destroy.
	 */
	private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * The app's broadcasts while this screen is resumed, dispatched to the hooks.
	 */
	private final BroadcastReceiver appReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any action not matched below is ignored; this chain must keep in step with the
			// filter built in onResume.
			String action = intent.getAction();
			if (Zenveria.BROADCAST_OFFLINE.equals(action)) {
				onOffline();
			} else if (Zenveria.BROADCAST_DO_CHANNEL_SYNC_ENDING.equals(action)) {
				onDoFullUpdateSaved();
			} else if (Zenveria.BROADCAST_PRELOAD_STARTED.equals(action)) {
				// getStringExtra returns null for an extra the sender left out, so the hooks can
				// receive nulls.
				onPreloadStarted(intent.getStringExtra(Zenveria.INTENT_BUNDLE_KEY_CONTENTSOURCE), intent.getStringExtra(Zenveria.INTENT_BUNDLE_KEY_SLUG), intent.getStringExtra(Zenveria.INTENT_BUNDLE_KEY_USER));
			} else if (Zenveria.BROADCAST_PRELOAD_STOPPED.equals(action)) {
				onPreloadStopped(intent.getStringExtra(Zenveria.INTENT_BUNDLE_KEY_CONTENTSOURCE), intent.getStringExtra(Zenveria.INTENT_BUNDLE_KEY_SLUG), intent.getStringExtra(Zenveria.INTENT_BUNDLE_KEY_USER));
			} else if (Zenveria.BROADCAST_ONPLAYER_STARTED.equals(action)) {
				OnPlayerStarted(intent.getStringExtra(Zenveria.INTENT_BUNDLE_KEY_SLUG), intent.getStringExtra(Zenveria.INTENT_BUNDLE_KEY_TITLE));
			} else if (Zenveria.BROADCAST_ONPLAYER_STOPPED.equals(action)) {
				OnPlayerStopped(intent.getStringExtra(Zenveria.INTENT_BUNDLE_KEY_SLUG));
			} else if (Zenveria.BROADCAST_SHOW_INFORMATION_FOR_EPISODE.equals(action)) {
				onShowInfoForEpisode();
			} else if (Zenveria.BROADCAST_ONPLAY_START.equals(action)) {
				// The whole intent is passed because the episode travels as a parcelable extra
				// that needs its class loader set.
				onPlayStart(intent);
			} else if (Zenveria.BROADCAST_ONPLAY_END.equals(action)) {
				onPlayEnd();
			} else if (Zenveria.BROADCAST_ONPLAYER_ERROR.equals(action)) {
				onPlayerError(intent.getStringExtra(Zenveria.INTENT_BUNDLE_KEY_TITLE), intent.getStringExtra(Zenveria.INTENT_BUNDLE_KEY_ERROR));
			} else if (Zenveria.BROADCAST_DELETE_BAD_FILE.equals(action)) {
				onDeleteBadFile();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses toggle the title bar spinner while they load.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Filled before the subclass builds its UI, which sizes banners and grids from them.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// A square screen counts as landscape.
		portrait = screenWidth < screenHeight;

		// Paired with the unregister in onDestroy.
		registerReceiver(exitReceiver, new IntentFilter(Zenveria.BROADCAST_EXIT));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Built on each resume, with the same actions appReceiver dispatches.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Zenveria.BROADCAST_OFFLINE);
		filter.addAction(Zenveria.BROADCAST_DO_CHANNEL_SYNC_ENDING);
		filter.addAction(Zenveria.BROADCAST_PRELOAD_STARTED);
		filter.addAction(Zenveria.BROADCAST_PRELOAD_STOPPED);
		filter.addAction(Zenveria.BROADCAST_ONPLAYER_STARTED);
		filter.addAction(Zenveria.BROADCAST_ONPLAYER_STOPPED);
		filter.addAction(Zenveria.BROADCAST_SHOW_INFORMATION_FOR_EPISODE);
		filter.addAction(Zenveria.BROADCAST_ONPLAY_START);
		filter.addAction(Zenveria.BROADCAST_ONPLAY_END);
		filter.addAction(Zenveria.BROADCAST_ONPLAYER_ERROR);
		filter.addAction(Zenveria.BROADCAST_DELETE_BAD_FILE);
		registerReceiver(appReceiver, filter);

		// The end of a load may have been broadcast while this screen was paused.
		if (loadingPlayerShown && !(Zenveria.isPlayerManagerInitialized() && Zenveria.getPlayerManager().isPlayerLoading())) {
			_dismissDialog(DIALOG_LOADING_PLAYER);
		}
		updateNowPlaying();

		// Subclasses read wasPaused before calling super.onResume, so it is cleared only here.
		wasPaused = false;
		Zenveria.setVisibleActivity(this, true);
		// Runs on every resume but returns at once after the first time, because the tutorial flag
		// is set at its end.
		openStartupObject();
	}

	/**
	 * The first-run start-up item, which the splash fetched into the database under the system
	 * user, opens once in the screen the splash hands over to, as a tap on it in a channel would.
	 */
	private void openStartupObject() {
		// The startup item needs a slug and a first run; once hasTutorialRun is set, every later
		// call returns here.
		if (Zenveria.hasTutorialRun || Zenveria.startupObjectSlug == null) {
			return;
		}
		// Looked up in the default source under the default user.
		String source = Zenveria.contentSourceManager.getDefaultContentSource().slug;
		String user = ContentSource.DEFAULT_USER;
		// The type is compared ignoring case; any other type either plays or opens the episode
		// page, depending on esaOrPlay.
		if ("document".equalsIgnoreCase(Zenveria.startupObjectType)) {
			Document document = Zenveria.databaseManager.getDocument(source, Zenveria.startupObjectSlug, user);
			if (document != null) {
				openDocument(document);
			}
		} else if ("Start playback".equals(Zenveria.esaOrPlay)) {
			play(Zenveria.databaseManager.getEpisode(source, Zenveria.startupObjectSlug, user));
		} else {
			startActivity(IntentHelper.createIntent(this, EpisodeShowActivity.class, source, Zenveria.startupObjectSlug, user));
		}
		// Set even when the document was not found in the database, so the item is not tried
		// again.
		Zenveria.setTutorialHasRun();
	}

	@Override
	protected void onPause() {
		super.onPause();
		wasPaused = true;
		try {
			// Throws IllegalArgumentException if the receiver was never registered, which the
			// catch absorbs.
			unregisterReceiver(appReceiver);
		} catch (IllegalArgumentException e) {
			// not registered
		}
		Zenveria.setVisibleActivity(this, false);
	}

	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(exitReceiver);
		} catch (IllegalArgumentException e) {
			// not registered
		}
		if (bannerLoadingTask != null) {
			// true also interrupts the task's thread if it is running.
			bannerLoadingTask.cancel(true);
			bannerLoadingTask = null;
		}
		if (pdfDownloadThread != null) {
			// The thread is both told to stop and interrupted, which also reaches it while it
			// blocks.
			pdfDownloadThread.stopThread();
			pdfDownloadThread.interrupt();
			pdfDownloadThread = null;
		}
		super.onDestroy();
	}

	/**
	 * The media play key plays the screen's current selection.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key event counts, so holding the key does not start playback again and
		// again.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && event.getRepeatCount() == 0) {
			playSelected();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// ---------------------------------------------------------------------------------------
	// Options menu
	// ---------------------------------------------------------------------------------------

	/**
	 * Subclasses add their items after calling this on every opening, so the menu is cleared
	 * first.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Without clearing, each opening would add the items again, since onPrepareOptionsMenu
		// runs on every opening.
		menu.clear();
		// The home screen itself gets no Home item.
		if (!(this instanceof HomeActivity)) {
			menu.add(Menu.NONE, MENU_HOME, 10, R.string.menu_home);
		}
		if (isEpisodeLoaded() && (mediaController != null || nowPlayingView != null)) {
			// The label names the action the tap will take: show when the user has hidden the bar,
			// hide otherwise.
			menu.add(Menu.NONE, MENU_NOWPLAYING, 20, Zenveria.isPlayerForcedHidden ? R.string.menu_nowplaying_show : R.string.menu_nowplaying_hide).setIcon(R.drawable.ic_menu_play);
		}
		// Sync is offered only when the app is not forced offline.
		if (!Zenveria.isForceOffline()) {
			menu.add(Menu.NONE, MENU_UPDATEALL, 50, R.string.menu_updateall).setIcon(R.drawable.ic_menu_devicesync);
		}
		menu.add(Menu.NONE, MENU_SETTINGS, 80, R.string.home_options).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, MENU_SEND_LOG, 85, R.string.menu_send_log);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_HOME:
			Intent home;
			if (Zenveria.isMedialite()) {
				ContentSource cs = Zenveria.contentSourceManager.getDefaultContentSource();
				// In that mode home is the root channel of the default source for its active user.
				home = IntentHelper.createRunChannelActivityIntent(this, cs.slug, Zenveria.CHANNEL_SLUG_ROOT, cs.getActiveUserName());
			} else {
				home = new Intent(this, HomeActivity.class);
			}
			// Brings an existing home screen to the front and finishes the screens above it rather
			// than stacking another.
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(home);
			return true;
		case MENU_NOWPLAYING:
			// A static flag, so hiding the bar here hides it on every screen that calls
			// updateNowPlaying.
			Zenveria.isPlayerForcedHidden = !Zenveria.isPlayerForcedHidden;
			updateNowPlaying();
			return true;
		case MENU_UPDATEALL:
			// Starts a full device sync through the service helper.
			WakefulIntentService2.sendWakefulWork(this, DeviceSyncService2.class);
			return true;
		case MENU_SETTINGS:
			startActivity(new Intent(this, PreferencesActivity.class));
			return true;
		case MENU_SEND_LOG:
			LogHelper.sendLog(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ---------------------------------------------------------------------------------------
	// Dialogs
	// ---------------------------------------------------------------------------------------

	/**
	 * Shows a dialog, logging the error instead of throwing if it cannot be shown.
	 */
	protected void showDialogSafe(int id) {
		try {
			showDialog(id);
		} catch (Exception e) {
			// The error is logged with the activity and dialog id instead of propagating.
			Zenveria.error(this + " showDialogSafe(" + id + "):" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Removes the dialog so the next showDialog rebuilds it through onCreateDialog.
	 */
	protected void _dismissDialog(int id) {
		try {
			// removeDialog drops the saved instance, so the next show builds a fresh dialog
			// instead of reusing the old one.
			removeDialog(id);
		} catch (IllegalArgumentException e) {
			// never shown
		}
		// Ends the log reader that onPlayStart started together with this dialog.
		if (id == DIALOG_LOADING_PLAYER) {
			loadingPlayerShown = false;
			Zenveria.stopLogReaderThread(LOG_READER_RUNNER_KEY);
		}
	}

	/**
	 * Dismisses the base dialogs; a dialog that was never created throws, which is ignored.
	 */
	protected void dismissDialogs() {
		// Each id from 0 through 12 is tried in turn; ids whose dialog was never created throw and
		// are skipped.
		for (int id = 0; id <= LAST_BASE_DIALOG; id++) {
			try {
				dismissDialog(id);
				// Same cleanup as in _dismissDialog for the loading-player dialog.
				if (id == DIALOG_LOADING_PLAYER) {
					loadingPlayerShown = false;
					Zenveria.stopLogReaderThread(LOG_READER_RUNNER_KEY);
				}
			} catch (IllegalArgumentException e) {
				// never created
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_LOADING_PLAYER:
			// Receives its episode in onPrepareDialog, on every showing.
			return new LoadingDialog(this);
		case DIALOG_NO_NETWORK:
			return new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setView(getLayoutInflater().inflate(R.layout.offline_message, null))
				.setPositiveButton(R.string.dialog_ok, null)
				.create();
		case DIALOG_PLAYER_ERROR:
			// Empty title and message are set now so the dialog has title and message views that
			// onPrepareDialog can fill on each showing.
			return new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle("")
				.setMessage("")
				.setPositiveButton(R.string.dialog_ok, null)
				.create();
		case DIALOG_REQUIRES_AUTH:
			return createAuthDialog();
		case DIALOG_RESUME:
			return createResumeDialog();
		case DIALOG_MUST_PURCHASE:
			return new DialogMustPurchase(this);
		case DIALOG_PDF_CHOICE:
			return new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setMessage(R.string.str_pdf_downloadfullorviewtextonly)
				.setPositiveButton(R.string.ca_downloadfull, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// pendingPdf is read on click, so it is the document from the most recent
						// openPdf.
						if (pendingPdf != null) {
							downloadPdf(pendingPdf);
						}
					}
				})
				.setNegativeButton(R.string.ca_viewtextonly, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (pendingPdf != null) {
							viewUrl(pendingPdf.url);
						}
					}
				})
				.create();
		case DIALOG_NO_PDF_VIEWER:
			return new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setMessage(R.string.ca_nopdfviewer)
				.setPositiveButton(R.string.ca_getpdfviewer, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens an app market search for a PDF viewer.
						viewUrl("market://search?q=pdf+viewer");
					}
				})
				.setNegativeButton(R.string.dialog_cancel, null)
				.create();
		case DIALOG_LOADING:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.loading));
			progress.setIndeterminate(true);
			// Cancelling the spinner with the back key lands here.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Backing out of a PDF download stops it.
					if (pdfDownloadThread != null) {
						pdfDownloadThread.stopThread();
						pdfDownloadThread.interrupt();
						pdfDownloadThread = null;
					}
				}
			});
			return progress;
		case DIALOG_ERASE_CONFIRM:
			return new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.dialog_erase_title)
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cleared after the erase, so a second confirmation without a new
						// eraseFile call does nothing.
						if (entryToErase != null) {
							erase(entryToErase);
							entryToErase = null;
						}
					}
				})
				.setNegativeButton(R.string.button_no, null)
				.create();
		}
		// Ids this class does not know go to the default, so subclasses can handle them.
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_LOADING_PLAYER:
			((LoadingDialog) dialog).setEpisode(loadingEpisode);
			break;
		case DIALOG_PLAYER_ERROR:
			// Nulls from the broadcast become empty strings.
			dialog.setTitle(playerErrorTitle == null ? "" : playerErrorTitle);
			((AlertDialog) dialog).setMessage(playerErrorMessage == null ? "" : playerErrorMessage);
			break;
		case DIALOG_RESUME:
			if (resumeEpisode != null) {
				dialog.setTitle(resumeEpisode.title);
				TextView question = (TextView) dialog.findViewById(R.id.question);
				if (question != null) {
					// Example: a bookmark of 125000 ms replaces "XXX" with "02:05".
					question.setText(getString(R.string.resume_question).replace("XXX", MediaController.stringForTime(resumeBookmark)));
				}
			}
			break;
		case DIALOG_MUST_PURCHASE:
			// Both the offer and the message come from purchaseEpisode, set by showMustPurchase.
			if (purchaseEpisode != null) {
				DialogMustPurchase purchase = (DialogMustPurchase) dialog;
				purchase.setInfo(purchaseEpisode);
				purchase.setMessage(getMustPurchaseMessage(purchaseEpisode));
			}
			break;
		}
	}

	private Dialog createAuthDialog() {
		final View view = getLayoutInflater().inflate(R.layout.auth_usernamepassword, null);
		return new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(authSource != null ? authSource.title : null)
			.setView(view)
			.setPositiveButton(R.string.menu_contentsource_login, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The user name is trimmed; the password is taken exactly as typed.
					String user = ((EditText) view.findViewById(R.id.auth_usernamepassword_login)).getText().toString().trim();
					String password = ((EditText) view.findViewById(R.id.auth_usernamepassword_password)).getText().toString();
					if (authSource != null) {
						authenticate(authSource, user, password);
					}
				}
			})
			.setNegativeButton(R.string.dialog_cancel, null)
			.create();
	}

	private Dialog createResumeDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.resume_dialog);
		// Yes resumes at the bookmark, No restarts from the beginning; each closes the dialog
		// before starting playback.
		dialog.findViewById(R.id.button_yes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if (resumeEpisode != null) {
					play(resumeEpisode, false);
				}
			}
		});
		dialog.findViewById(R.id.button_no).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if (resumeEpisode != null) {
					play(resumeEpisode, true);
				}
			}
		});
		return dialog;
	}

	// ---------------------------------------------------------------------------------------
	// Broadcast hooks
	// ---------------------------------------------------------------------------------------

	protected void onOffline() {
		// Any screen shows the no-network dialog when the offline broadcast arrives; subclasses
		// may override.
		showDialogSafe(DIALOG_NO_NETWORK);
	}

	/**
	 * Empty hooks; subclasses override the ones they need.
	 */
	protected void onDoFullUpdateSaved() {
	}

	protected void onPreloadStarted(String contentSourceSlug, String slug, String user) {
	}

	protected void onPreloadStopped(String contentSourceSlug, String slug, String user) {
	}

	/**
	 * The bar is refreshed whenever the player starts or stops, whatever the slug.
	 */
	public void OnPlayerStarted(String slug, String title) {
		updateNowPlaying();
	}

	public void OnPlayerStopped(String slug) {
		updateNowPlaying();
	}

	/**
	 * Opens the information page of the episode loaded in the player.
	 */
	protected void onShowInfoForEpisode() {
		// Checking initialization first keeps getPlayerManager from being called before the
		// service exists.
		if (Zenveria.isPlayerManagerInitialized()) {
			Episode e = Zenveria.getPlayerManager().getLoadedEpisode();
			if (e != null) {
				startActivity(IntentHelper.createIntent(this, EpisodeShowActivity.class, e.contentSourceSlug, e.slug, e.getUser()));
			}
		}
	}

	private void onPlayStart(Intent intent) {
		Episode episode = null;
		try {
			// Without the class loader, the Episode parcelable in the extras could not be
			// unmarshalled.
			intent.setExtrasClassLoader(Episode.class.getClassLoader());
			episode = (Episode) intent.getParcelableExtra(Zenveria.INTENT_BUNDLE_KEY_EPISODE);
		} catch (Exception e) {
			Zenveria.error("ZenveriaActivity.onPlayStart: " + e);
		}
		// If the extra is missing or unreadable, the episode the player is loading is used
		// instead.
		if (episode == null && Zenveria.isPlayerManagerInitialized()) {
			episode = Zenveria.getPlayerManager().getLoadingEpisode();
		}
		loadingEpisode = episode;
		// The flag and the log reader are set up before the dialog is shown, so _dismissDialog can
		// undo both.
		loadingPlayerShown = true;
		Zenveria.startLogReaderThread(LOG_READER_RUNNER_KEY);
		showDialogSafe(DIALOG_LOADING_PLAYER);
		updateNowPlaying();
	}

	private void onPlayEnd() {
		// A load that ends removes the loading dialog and refreshes the bar.
		_dismissDialog(DIALOG_LOADING_PLAYER);
		updateNowPlaying();
	}

	private void onPlayerError(String title, String error) {
		// The error dialog replaces the loading dialog; title and message are read in
		// onPrepareDialog.
		_dismissDialog(DIALOG_LOADING_PLAYER);
		playerErrorTitle = title;
		playerErrorMessage = error;
		showDialogSafe(DIALOG_PLAYER_ERROR);
	}

	/**
	 * A downloaded file that ended early is erased so the episode streams or downloads again.
	 */
	private void onDeleteBadFile() {
		if (Zenveria.isPlayerManagerInitialized()) {
			PlayerManager pm = Zenveria.getPlayerManager();
			// The loaded episode if there is one, else the one played last.
			Episode e = pm.getLoadedEpisode() != null ? pm.getLoadedEpisode() : pm.getLastPlayedEpisode();
			if (e != null) {
				MediaEntry entry = MediaManager.getEpisodeMediaEntry(e, false);
				// Only a file that was fully downloaded is deleted.
				if (entry != null && entry.isDownloaded()) {
					entry.deleteFile();
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// Now-playing bar
	// ---------------------------------------------------------------------------------------

	/**
	 * Binds the now-playing views of the current layout, if it has any. The controller is bound
	 * to the player once the player service exists.
	 */
	protected void setupMediaController() {
		// Any of these views may be absent from the layout, and each later use checks for null.
		mediaController = (MediaController) findViewById(R.id.mediacontroller);
		nowPlayingView = findViewById(R.id.nowplaying);
		floatingPlayPause = findViewById(R.id.floatingPlayPause);
		floatingPlayPauseContainer = findViewById(R.id.floatingPlayPauseContainer);
		// Cleared so updateNowPlaying binds this controller to the player again.
		boundPlayerManager = null;
		if (nowPlayingView != null) {
			nowPlayingView.setOnClickListener(this);
		}
		if (floatingPlayPause != null) {
			floatingPlayPause.setOnClickListener(this);
		}
		if (mediaController != null) {
			// Next and previous go through listeners bound to this activity, which also enables
			// those buttons.
			mediaController.setPrevNextListeners(new ZenveriaNextListener(this), new ZenveriaPrevListener(this));
		}
		updateNowPlaying();
	}

	public void hideMediaControls() {
		if (mediaController != null) {
			mediaController.hide();
		}
		// Hides every part of the now-playing UI and clears the shared showing flag.
		showView(nowPlayingView, false);
		showView(floatingPlayPauseContainer, false);
		Zenveria.isPlayerShowing = false;
	}

	/**
	 * The bar shows while an episode is loaded, unless the user hid it from the menu; the floating
	 * play/pause button stands in for it then.
	 */
	private void updateNowPlaying() {
		// A layout with none of these views has nothing to update.
		if (mediaController == null && nowPlayingView == null && floatingPlayPauseContainer == null) {
			return;
		}
		boolean loaded = isEpisodeLoaded();
		if (loaded && mediaController != null) {
			PlayerManager pm = Zenveria.getPlayerManager();
			// The control is an inner object of the service, so a new service needs a new one.
			if (boundPlayerManager != pm) {
				// The control is created from the service instance, so it acts on that service.
				mediaController.setMediaPlayer(pm.new ZenveriaMediaPlayerControl());
				boundPlayerManager = pm;
			}
		}
		// The bar shows only while an episode is loaded and the user has not hidden it.
		boolean showBar = loaded && !Zenveria.isPlayerForcedHidden;
		// The now-playing view is toggled if the layout has one, else the controller itself.
		showView(nowPlayingView != null ? nowPlayingView : mediaController, showBar);
		if (mediaController != null) {
			if (showBar) {
				mediaController.show();
			} else {
				mediaController.hide();
			}
		}
		// The floating button shows only while an episode is loaded and the bar is hidden.
		showView(floatingPlayPauseContainer, loaded && Zenveria.isPlayerForcedHidden);
		if (floatingPlayPause != null) {
			// The selected state mirrors playback, so the drawable can show pause while playing.
			floatingPlayPause.setSelected(loaded && Zenveria.getPlayerManager().isPlayerPlaying());
		}
		// Shared flag read elsewhere in the app, set to what this screen shows.
		Zenveria.isPlayerShowing = showBar;
	}

	private static void showView(View view, boolean visible) {
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Never starts the player service: getPlayerManager would wait forever on the UI thread.
	 */
	private static boolean isEpisodeLoaded() {
		// The second call is reached only after the first returns true.
		return Zenveria.isPlayerManagerInitialized() && Zenveria.getPlayerManager().isEpisodeLoaded();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nowplaying:
			if (mediaController != null) {
				// Tapping the bar shows the controller again and restarts its polling.
				mediaController.show();
			}
			break;
		case R.id.floatingPlayPause:
			if (Zenveria.isPlayerManagerInitialized()) {
				PlayerManager pm = Zenveria.getPlayerManager();
				boolean playing = pm.isPlayerPlaying();
				if (playing) {
					pm.pause();
				} else {
					pm.resume();
				}
				// The button is set to the new state right away rather than waiting for a
				// broadcast.
				v.setSelected(!playing);
			}
			break;
		}
	}

	// ---------------------------------------------------------------------------------------
	// Playback
	// ---------------------------------------------------------------------------------------

	/**
	 * Premium content that must be purchased never plays; an episode with a bookmark asks whether
	 * to resume. May be called from any thread.
	 */
	public void play(final Episode episode) {
		if (episode == null) {
			return;
		}
		// Calls from other threads are re-posted to the UI thread, since dialogs below need it.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {
				public void run() {
					play(episode);
				}
			});
			return;
		}
		// Unplayable episodes end in the purchase dialog or a toast.
		if (!episode.isPlayable()) {
			showMustPurchase(episode);
			return;
		}
		// The loaded episode just continues.
		if (!(isEpisodeLoaded() && episode.equals(Zenveria.getPlayerManager().getLoadedEpisode()))) {
			MediaEntry entry = MediaManager.getEpisodeMediaEntry(episode, false);
			// Example: a 125000 ms bookmark on an episode not fully experienced asks to resume at
			// "02:05"; a bookmark of 0 or a fully experienced episode plays at once.
			if (entry != null && entry.getBookmark() > 0 && entry.getExperiencedStatus() != MediaEntry.EXPERIENCED_STATUS_FULL) {
				resumeEpisode = episode;
				resumeBookmark = entry.getBookmark();
				showDialogSafe(DIALOG_RESUME);
				return;
			}
		}
		// No bookmark, or the episode is already loaded, so no question is asked.
		play(episode, false);
	}

	/**
	 * Hands the episode to the player service on a worker thread, since reaching the service may
	 * wait for it to start. Video in the foreground comes back through startVideo.
	 */
	protected void play(final Episode episode, final boolean playFromStart) {
		if (episode == null) {
			return;
		}
		// Checked again here because the resume dialog and subclasses call this overload directly.
		if (!episode.isPlayable()) {
			showMustPurchase(episode);
			return;
		}
		// A new thread per call; nothing here waits for it or keeps it.
		new Thread("ZenveriaActivity.play") {
			@Override
			public void run() {
				// May block until the player service is available, which is why this runs off the
				// UI thread.
				PlayerManager pm = Zenveria.getPlayerManager();
				if (playFromStart) {
					pm.playFromBeginning(episode);
				} else {
					pm.play(episode);
				}
			}
		}.start();
	}

	/**
	 * Restores the episode that was stopped while the app was in the background, loaded and
	 * paused at its bookmark.
	 */
	public void playOnResume(final Episode episode) {
		if (episode == null || !episode.isPlayable()) {
			return;
		}
		new Thread("ZenveriaActivity.playOnResume") {
			@Override
			public void run() {
				// Same threading as play, with the arguments described in this method's comment.
				Zenveria.getPlayerManager().play(episode, false, true);
			}
		}.start();
	}

	public void startVideo(Episode episode, String url, boolean pauseAfterInit) {
		final Intent intent = new Intent(this, VideoActivity.class);
		// Identifies the episode by source, slug and user, and also passes the episode itself and
		// the stream URL.
		intent.putExtra(Zenveria.INTENT_BUNDLE_KEY_SLUG, episode.slug);
		intent.putExtra(Zenveria.INTENT_BUNDLE_KEY_CONTENTSOURCE, episode.contentSourceSlug);
		intent.putExtra(Zenveria.INTENT_BUNDLE_KEY_USER, episode.getUser());
		intent.putExtra(Zenveria.INTENT_BUNDLE_KEY_URL, url);
		intent.putExtra(Zenveria.INTENT_BUNDLE_KEY_EPISODE, episode);
		intent.putExtra(Zenveria.INTENT_BUNDLE_KEY_PAUSE_AFTER_INIT, pauseAfterInit);
		// startActivity runs on the UI thread, directly or posted through handler.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			startActivity(intent);
		} else {
			handler.post(new Runnable() {
				public void run() {
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Empty here; the media play key calls it, so screens that have a selection override it.
	 */
	public void playSelected() {
	}

	public void playbackFinished() {
		// Always posted, so a caller on any thread gets the bar refreshed on the UI thread.
		handler.post(new Runnable() {
			public void run() {
				updateNowPlaying();
			}
		});
	}

	/**
	 * The purchase dialog needs an episode or show to offer; otherwise only the message shows.
	 */
	private void showMustPurchase(Episode episode) {
		String ppvModel = episode.ppvModel;
		// Example: a ppvModel containing "Show" offers a purchase only if the episode's show is in
		// the database; a null ppvModel never offers one.
		boolean canOffer = ppvModel != null && (ppvModel.contains("Episode")
				|| (ppvModel.contains("Show") && Zenveria.databaseManager.getShowForItem(episode) != null));
		if (canOffer) {
			purchaseEpisode = episode;
			showDialogSafe(DIALOG_MUST_PURCHASE);
		} else {
			// Nothing to offer, so only the message shows.
			Toast.makeText(this, getMustPurchaseMessage(episode), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * "XXX" in the message is replaced by the provider of the episode's source.
	 */
	private String getMustPurchaseMessage(Episode episode) {
		ContentSource cs = Zenveria.contentSourceManager.getContentSourceBySlug(episode.contentSourceSlug);
		// A source with no provider, or none found, uses the default provider string.
		String provider = (cs != null && !TextUtils.isEmpty(cs.provider)) ? cs.provider : getString(R.string.ca_mustpurchase_default_provider);
		return getString(R.string.ca_mustpurchase).replace("XXX", provider);
	}

	// ---------------------------------------------------------------------------------------
	// Downloads, PDFs, erasing
	// ---------------------------------------------------------------------------------------

	/**
	 * Reaching the download service may wait for it to start, so the request runs on its own
	 * thread; after then runs on the UI thread.
	 */
	protected void startDownload(final AbstractDocumentEpisode element, final boolean downloadErasedFiles, final Runnable after) {
		new Thread("ZenveriaActivity.startDownload") {
			@Override
			public void run() {
				try {
					Zenveria.getDownloadService().startDownload(element, downloadErasedFiles);
				} catch (IOException e) {
					Zenveria.error("ZenveriaActivity.startDownload: " + e);
					// The failure shows a toast on the UI thread; the thread continues to the
					// after step.
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(ZenveriaActivity.this, R.string.err_cant_setup_download, Toast.LENGTH_LONG).show();
						}
					});
				}
				// after runs on the UI thread whether the request succeeded or not.
				if (after != null) {
					handler.post(after);
				}
			}
		}.start();
	}

	/**
	 * A fully downloaded PDF (here or by the download service) opens in a viewer; otherwise the
	 * user picks between downloading it and viewing it online.
	 */
	protected void openPdf(Document document) {
		if (document == null || TextUtils.isEmpty(document.url)) {
			return;
		}
		// The path is the same whether or not the file exists; existence and completeness are
		// judged below.
		File file = getPdfFile(document);
		MediaEntry entry = MediaManager.getEpisodeMediaEntry(document, false);
		// Either a complete local file or a media entry marked downloaded counts as available.
		if (PdfDownloadThread.isFullyLoaded(file) || (entry != null && entry.isDownloaded())) {
			viewPdf(file);
		} else {
			// Saved for the dialog's buttons, which read it when tapped.
			pendingPdf = document;
			showDialogSafe(DIALOG_PDF_CHOICE);
		}
	}

	/**
	 * Opens a document as a tap on it in a channel does: PDFs through openPdf, images in the image
	 * viewer, YouTube links in the YouTube app, anything else in a viewer for its URL.
	 */
	protected void openDocument(Document document) {
		String docType =  document.getDocType();
		String url = document.url;
		// Type names are compared ignoring case.
		if (docType.equalsIgnoreCase("pdf")){
			openPdf(document);
		} else if (docType.equalsIgnoreCase("image")){
			Intent imageIntent = new Intent(this , ImageViewActivity.class);
			imageIntent.putExtra(Zenveria.INTENT_BUNDLE_KEY_IMAGEURL, url);
			startActivity(imageIntent);
		} else if (docType.equalsIgnoreCase("html") && Uri.parse(url).getHost().contains("youtube.com") && !url.contains("user/examplechannel") ) {
				// The id runs from after "v=" to the first "&": for "watch?v=abc&t=5" it is "abc".
				String videoId = url.substring(url.indexOf("v=") + 2);
				if (videoId.indexOf('&') != -1) {
					videoId = videoId.substring(0, videoId.indexOf('&'));
				}     										
				// The YouTube app is tried first; without it the watch page opens in whatever
				// handles the web link.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" +  videoId)));
				}catch (ActivityNotFoundException e) {
					Zenveria.error(getString(R.string.err_unknowntype));
					Intent yt = new Intent(Intent.ACTION_VIEW);
					yt.setData(Uri.parse("http://www.youtube.com/watch?v=" + videoId));
					startActivity(yt);
				}     										

		}else {
			// Any other type goes to whatever handles its URL; with no handler, a short toast.
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setData(Uri.parse(url));   					
			try {
				startActivity(viewIntent);
			}catch (ActivityNotFoundException e) {
				Zenveria.error(getString(R.string.err_unknowntype));
				Toast.makeText(this, R.string.err_unknowntype, Toast.LENGTH_SHORT ).show();				
			}

		}
	}

	/**
	 * Same place as PdfDownloadThread and MediaEntry use for documents.
	 */
	private static File getPdfFile(Document document) {
		// Named by a hash of the URL, so the same URL always maps to the same file.
		return new File(Environment.getExternalStorageDirectory() + Zenveria.FILE_PATH_PDFS, Hasher.getHashFromString(document.url) + ".pdf");
	}

	private void downloadPdf(final Document document) {
		// The old download is told to stop; when its listener posts, the field no longer matches,
		// so its result is dropped.
		if (pdfDownloadThread != null) {
			pdfDownloadThread.stopThread();
			pdfDownloadThread.interrupt();
		}
		final PdfDownloadThread thread = new PdfDownloadThread("PdfDownloadThread");
		thread.setDocument(document);
		// A download that was cut short goes on after the bytes already stored.
		thread.setResumePosition(getPdfFile(document).length());
		thread.setListener(new PdfDownloadThread.DownloadListener() {
			// Runs on the download thread, not the UI thread.
			public void notifyDownloadFinished(Document doc, final boolean success) {
				if (success) {
					// Waits for the download service, which is fine on this thread.
					MediaManager.markAsDownloaded(doc);
				}
				handler.post(new Runnable() {
					public void run() {
						// Only the current download may dismiss the dialog and open the file.
						if (pdfDownloadThread != thread) {
							// cancelled or replaced
							return;
						}
						pdfDownloadThread = null;
						_dismissDialog(DIALOG_LOADING);
						if (success) {
							viewPdf(getPdfFile(document));
						} else {
							Toast.makeText(ZenveriaActivity.this, R.string.err_cant_setup_download, Toast.LENGTH_LONG).show();
						}
					}
				});
			}

			public void notifyDownloadProgress(Document doc, long totalRead, long totalLength) {
			}
		});
		// Set before the thread starts, so the listener's identity check can match this thread.
		pdfDownloadThread = thread;
		showDialogSafe(DIALOG_LOADING);
		thread.start();
	}

	private void viewPdf(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/pdf");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No app handles PDFs, so the user is offered a search for one.
			showDialogSafe(DIALOG_NO_PDF_VIEWER);
		} catch (RuntimeException e) {
			// Any other failure to start the viewer is logged and shown as a short toast.
			Zenveria.error("ZenveriaActivity.viewPdf: " + e);
			Toast.makeText(this, R.string.err_unknowntype, Toast.LENGTH_SHORT).show();
		}
	}

	private void viewUrl(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Zenveria.error(getString(R.string.err_unknowntype));
			Toast.makeText(this, R.string.err_unknowntype, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Asks first; a confirmed erase ends in doAfterErase.
	 */
	protected void eraseFile(MediaEntry entry) {
		if (entry == null) {
			return;
		}
		// Held for the confirmation dialog's Yes button.
		entryToErase = entry;
		showDialogSafe(DIALOG_ERASE_CONFIRM);
	}

	private void erase(MediaEntry entry) {
		File file = entry.getFile();
		if (entry.getEntryType() == AbstractElement.TYPE_DOCUMENT && file != null) {
			// the expected-size companion of a PDF goes too
			PdfDownloadThread.deletePdfFile(file);
		}
		// The file goes first, then its stored descriptor, then the subclass hook.
		entry.deleteFile();
		MediaManager.eraseEpisodeMediaDescriptor(entry.contentSourceSlug, entry.slug, entry.user, entry.getEntryType());
		doAfterErase();
	}

	/**
	 * Hook for subclasses to refresh after an erase.
	 */
	protected void doAfterErase() {
	}

	// ---------------------------------------------------------------------------------------
	// Content source authentication
	// ---------------------------------------------------------------------------------------

	protected void showRequiresAuthDialog(ContentSource contentSource) {
		// Read by createAuthDialog for the title and by its Login button.
		authSource = contentSource;
		// Rebuilt each time, so it has the source's title and empty fields.
		removeDialog(DIALOG_REQUIRES_AUTH);
		showDialogSafe(DIALOG_REQUIRES_AUTH);
	}

	/**
	 * Online the server checks the credentials, which are then stored; offline they are checked
	 * against the stored ones. The hooks run on the UI thread.
	 */
	private void authenticate(final ContentSource cs, final String user, final String password) {
		// The loading dialog covers the check until the result is posted back.
		showDialogSafe(DIALOG_LOADING);
		new Thread("ZenveriaActivity.authenticate") {
			@Override
			public void run() {
				boolean success;
				// Online, the server's status decides, and success stores the login and password.
				if (!Zenveria.isForceOffline() && NetworkManager.isNetworkConnected()) {
					String status = Zenveria.getNetworkManager().authenticateContentSource(cs, user, password);
					success = NetworkManager.STATUS_OK.equals(status);
					if (success) {
						cs.authenticated = true;
						cs.saveLogin(user);
						cs.savePassword(password);
					}
				} else {
					// Offline, both the stored login and the stored password must match.
					success = cs.checkLogin(user) && cs.checkPassword(password);
					if (success) {
						cs.authenticated = true;
					}
				}
				// A final copy, since the Runnable can only read final locals.
				final boolean ok = success;
				handler.post(new Runnable() {
					public void run() {
						_dismissDialog(DIALOG_LOADING);
						if (ok) {
							onAuthenticationSucced(cs, user, password);
						} else {
							onAuthenticationFailed(cs);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Hook for subclasses, called on the UI thread after a successful login.
	 */
	protected void onAuthenticationSucced(ContentSource contentSource, String user, String password) {
	}

	/**
	 * Default failure handling: a long toast; subclasses may override.
	 */
	protected void onAuthenticationFailed(ContentSource contentSource) {
		Toast.makeText(this, R.string.err_invalid_auth, Toast.LENGTH_LONG).show();
	}

	// ---------------------------------------------------------------------------------------
	// Banner
	// ---------------------------------------------------------------------------------------

	protected DrawableManager.SetBannerCall createBannerCallObject(String source, int width, boolean portrait, String user) {
		// Subclasses may override to supply a different call object.
		return new DrawableManager.SetBannerCall(source, width, portrait, user);
	}

	/**
	 * Kept so the load is cancelled with the screen.
	 */
	public void setBannerLoadingTask(AsyncTask<?, ?, ?> task) {
		// A different task replaces the old one, which is cancelled; passing the same task again
		// keeps it running.
		if (bannerLoadingTask != null && bannerLoadingTask != task) {
			bannerLoadingTask.cancel(true);
		}
		bannerLoadingTask = task;
	}

	/**
	 * Posted like the boot impression, only for sources that collect impressions.
	 */
	protected void postBannerImpression(final String user, String source) {
		// A null source means the default source.
		final ContentSource cs = (source == null) ? Zenveria.contentSourceManager.getDefaultContentSource() : Zenveria.contentSourceManager.getContentSourceBySlug(source);
		if (cs == null || !cs.postImpressionON) {
			return;
		}
		String url = (callObject != null) ? callObject.getBannerUrl() : null;
		// An empty or missing banner URL is reported as "banner".
		final String bannerUrl = TextUtils.isEmpty(url) ? "banner" : url;
		Zenveria.networkTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The timestamp is the current UTC time in RFC 3339 form, with date and time.
				Time time = new Time("UTC");
				time.setToNow();
				String timeStr = time.format3339(false);
				Zenveria.getNetworkManager().postImpression(null, user, timeStr, cs.slug, cs.slug, bannerUrl);
			}
		}, 100);
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * What a download row of the download manager identifies.
	 */
	public static class DownloadInfo {
		public String contentSourceSlug;
		public String slug;
		public String user;
		public String title;

		/**
		 * With a null entry, the three identifying fields stay null and only the title is set.
		 */
		public DownloadInfo(MediaEntry entry, String title) {
			if (entry != null) {
				this.contentSourceSlug = entry.contentSourceSlug;
				this.slug = entry.slug;
				this.user = entry.user;
			}
			this.title = title;
		}
	}
}
