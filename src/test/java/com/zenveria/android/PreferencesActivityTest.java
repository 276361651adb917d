/*
 * Drives the settings screen through the UserSteps helpers. Each test starts the app through
 * AppHost, opens PreferencesActivity from an options menu, and clicks or chooses preferences. It
 * then checks what changed: preference summaries, dialogs and toasts through Robolectric shadows,
 * StubServer's recorded actions and file requests, the stored download status, or the Zenveria
 * statics. PreferencesActivity is the same class whether it is opened from Home or from a channel
 * screen, and the first test checks both routes.
 */
package com.zenveria.android;

import static com.zenveria.android.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zenveria.android.pieces.MediaEntry;

import server.StubServer;

/** Settings (J26), reached from the options menu, and what its preferences change. */
@RunWith(AppTestRunner.class)
public class PreferencesActivityTest {
	@Test
	public void optionsMenusOpenSettingsAndEachOfItsScreens() throws Exception {
		// An ACTION_MAIN intent without a category is enough for AppHost to run the launch and
		// return the screen the splash hands over to.
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		// item returns null when no menu title matches, so this shows Home's own menu has no Home
		// entry.
		assertNull(item(home, "Home"));
		// The controller is kept rather than only its activity, so the test can pause and resume
		// settings around the auto-download screen below.
		ActivityController<PreferencesActivity> controller = openSettings(home);
		PreferencesActivity settings = controller.get();
		// click returns the intent the preference started, and open builds that activity and idles
		// 500 ms so its list texts have appeared.
		assertTrue(AppHost.visibleTexts(open(click(settings, "pref_key_linkedaccounts"))).contains("Link an account"));
		assertEquals(DownloadManagerActivity.class.getName(), click(settings, "pref_key_preloaderstatus").getComponent().getClassName());
		assertTrue(AppHost.visibleTexts(open(click(settings, "pref_key_contentsources"))).contains("Radio Library"));

		// when auto-downloads are updated: a choice ticked there shows in the summary back here
		Intent config = click(settings, "pref_key_updateautodownloadconfig");
		// Settings is paused before the next screen is built, as it would be when covered, so that
		// the later resume is a real return to it.
		controller.pause();
		ActivityController<UpdateDownloadConfigActivity> configScreen = Robolectric.buildActivity(UpdateDownloadConfigActivity.class, config).setup();
		ListView choices = (ListView) configScreen.get().findViewById(R.id.list);
		// The adapter builds row 0 directly, without a layout pass, so its checkbox can be clicked
		// before the list has been drawn.
		View wifi = choices.getAdapter().getView(0, null, choices);
		assertEquals("On Wi-Fi", ((TextView) wifi.findViewById(R.id.text)).getText().toString());
		((CheckBox) wifi.findViewById(R.id.checkbox)).performClick();
		// The config screen is paused, stopped and destroyed before settings resumes, so settings
		// only comes back after it has fully closed.
		configScreen.pause().stop().destroy();
		controller.resume();
		// On resume the summary shows the ticked choice after the *BETA* prefix.
		assertEquals("*BETA* On Wi-Fi", settings.findPreference("pref_key_updateautodownloadconfig").getSummary().toString());

		click(settings, "pref_key_about");
		// About shows an AlertDialog, which getLatestAlertDialog returns.
		assertEquals("About Zenveria", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		click(settings, "pref_key_version");
		// The version dialog is read through getLatestDialog and its tv_core view.
		assertEquals("1.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_core)).getText().toString());

		// the channel screens have the same menu item
		Activity acme = channel(Zenveria.CHANNEL_SLUG_ROOT, "News");
		// A non-null preference shows that the screen opened from a channel's menu is the same
		// settings screen.
		assertNotNull(openSettings(acme).get().findPreference("pref_key_wifidownload"));
	}

	@Test
	public void autoPlayNoneChosenInSettingsStopsAfterTheEpisode() throws Exception {
		// Every media file now lasts 60000 ms, so the idle below, 61 s of main-looper time,
		// carries playback past its end.
		player();
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		PreferencesActivity settings = openSettings(home).get();
		// choose opens the list preference's dialog and clicks the entry at its index in
		// getEntries.
		choose(settings, "pref_key_autoplaynext", "None");
		assertEquals("None", settings.findPreference("pref_key_autoplaynext").getSummary().toString());

		Activity talk = channel("talk", "Acme Talk: Rivers");
		tap(talk, "Acme Talk: Rivers");
		// Polls StubServer until it has a play action for this slug from this device.
		waitForAction("acme-talk-003", "play");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		waitForAction("acme-talk-003", "end");
		// 3000 ms gives the app room to start a next episode if it were going to, so the empty
		// check that follows means something.
		AppHost.idle(3000);
		// "Next in channel", the default, would play Acme Talk: Bridges now
		assertTrue(actions("acme-talk-002").isEmpty());
		assertFalse(Zenveria.getPlayerManager().isPlayerPlaying());
	}

	@Test
	public void downloadSettingsChosenInSettingsDecideWhenAndWhichFileDownloads() throws Exception {
		// The active network is a connected TYPE_MOBILE one, so Wi-Fi only must hold downloads
		// back until it is switched off.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		PreferencesActivity settings = openSettings(home).get();
		// Wi-Fi only on
		click(settings, "pref_key_wifidownload");
		// Changing the download size shows a toast, checked below, about removing incomplete
		// downloads.
		choose(settings, "pref_key_downloads_advanced_downloadsize", "Small files (save space and data)");
		assertTrue(ShadowToast.showedToast("Removing incomplete downloads to prevent them from becoming corrupt."));

		channel("news-daily", "Daily News: Thursday");
		// download opens the episode page and picks its Download menu item.
		download("daily-news-004");
		// on a mobile network the download waits for Wi-Fi
		waitForDownloadStatus("daily-news-004", MediaEntry.STATUS_WAITING_FOR_CONNECTION);
		AppHost.idle(1000);
		// Idling 1000 ms first gives a download that wrongly started time to reach StubServer.
		assertFalse(StubServer.shared().getFileRequests().toString().contains("/media/daily-news-004"));

		// Wi-Fi only off: the waiting download goes on over the mobile network
		click(settings, "pref_key_wifidownload");
		// Once Wi-Fi only is switched off, the download that was waiting must now complete.
		waitForDownloadStatus("daily-news-004", MediaEntry.STATUS_SUCCEEDED);
		// small files: the media mode under 150 kbps, where large files would take the 400 kbps one
		String files = StubServer.shared().getFileRequests().toString();
		// The full request list is the failure message, so a wrong file name shows which file was
		// asked for.
		assertTrue(files, files.contains("/media/daily-news-004-140k.mp4"));
		assertFalse(files, files.contains("daily-news-004-400k"));
	}

	@Test
	public void resetClearsTheCustomizationAndExits() throws Exception {
		// A launch URL with mcode RADIO makes radio the default content source, which Reset must
		// then clear.
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_VIEW, Uri.parse("http://zenveria.com/mcode/RADIO/episode/morning-radio-001")));
		assertEquals("radio", Zenveria.contentSourceManager.getDefaultContentSourceSlug());

		PreferencesActivity settings = openSettings(home).get();
		// Reset is picked from the settings screen's own options menu, and true means the activity
		// handled it.
		assertTrue(settings.onOptionsItemSelected(item(settings, "Reset")));
		// 200 ms lets work posted by Reset run before the preferences and statics are read.
		AppHost.idle(200);
		assertFalse(Zenveria.settings.contains("defaultmcode"));
		assertFalse(Zenveria.settings.contains("defaultcontentsourceslug"));
		assertNull(Zenveria.defaultMCode);
		assertTrue(settings.isFinishing());
		// Reset closes the screen settings was opened from as well as settings itself.
		assertTrue(home.isFinishing());
	}
}
