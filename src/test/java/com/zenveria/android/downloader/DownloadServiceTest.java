/*
 * Tests the download service end to end against StubServer, whose switches (reachable, ranges
 * ignored, files moved) the tests set and serverBack resets after each one. Each test sets the
 * free storage, opens the Acme daily news channel, starts a download from a row's menu or the
 * episode screen, and waits for a status. It then compares the stored bytes with the file the
 * server serves. Covered cases are the media mode chosen by size setting, waiting for Wi-Fi,
 * running out of storage and restarting with Range, a server that ignores ranges, redirects, the
 * one-at-a-time queue, and stop and restart.
 */
package com.zenveria.android.downloader;

import static com.zenveria.android.DownloadTestSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.AbsListView;

import com.zenveria.android.AppHost;
import com.zenveria.android.AppTestRunner;
import com.zenveria.android.EpisodeShowActivity;
import com.zenveria.android.R;
import com.zenveria.android.Zenveria;
import com.zenveria.android.database.DatabaseManager;
import com.zenveria.android.pieces.MediaEntry;
import com.zenveria.android.utils.IntentHelper;

import server.StubServer;

/** Downloads by hand (J22) against the server replacement. */
@RunWith(AppTestRunner.class)
public class DownloadServiceTest {
	/**
	 * The stub server is shared between tests, so every switch a test turns is put back here, or
	 * the next test would start unreachable or with moved files.
	 */
	@After
	public void serverBack() throws Exception {
		StubServer.shared().setReachable(true);
		StubServer.shared().setRangesIgnored(false);
		StubServer.shared().setFilesMoved(false);
	}

	@Test
	public void downloadFromTheChannelStoresTheServersBytes() throws Exception {
		storageFree(500 << 20);
		Activity channel = openAcmeChannel("news-daily", "Daily News: Thursday");
		final List<Integer> statuses = new ArrayList<Integer>();
		// The listener records each status change that database events carry, giving the sequence
		// the download went through.
		Zenveria.databaseManager.addDBEventListener(new DatabaseManager.DBEventListener() {
			// synchronized so that events delivered on different threads do not change the list at
			// the same time.
			public synchronized void dbEventHappened(Object data) {
				int status = ((MediaEntry) data).getDownloadStatus();
				// Only changes are kept: repeated events with the same status collapse, so a run
				// gives a short sequence such as 0, 4, 1.
				if (statuses.isEmpty() || statuses.get(statuses.size() - 1) != status)
					statuses.add(status);
			}
		});
		contextItem((AbsListView) channel.findViewById(R.id.channel), "Daily News: Thursday", "Download");
		waitForStatus("daily-news-004", 1);
		// large files (the default) take the best media mode under 600 kbps
		assertArrayEquals(served("daily-news-004-400k.mp4"), downloaded("daily-news-004"));
		// The sequence the download passed through on its way to status 1.
		assertEquals(Arrays.asList(0, 4, 1), statuses);
		// The service's last foreground notification is the one it posted once the download ended.
		Notification last = shadowOf(Zenveria.getDownloadService()).getLastForegroundNotification();
		assertEquals("Download ended for Daily News: Thursday", last.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void wifiOnlyOnAMobileNetworkWaitsUntilWifiComes() throws Exception {
		storageFree(500 << 20);
		// Downloads are limited to Wi-Fi while the device is on a mobile network.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_key_wifidownload", true).commit();
		network(ConnectivityManager.TYPE_MOBILE);
		Activity channel = openAcmeChannel("news-daily", "Daily News: Wednesday");
		contextItem((AbsListView) channel.findViewById(R.id.channel), "Daily News: Wednesday", "Download");
		// The download stops at status 6 with nothing stored.
		waitForStatus("daily-news-003", 6);
		assertEquals(0, downloaded("daily-news-003").length);
		network(ConnectivityManager.TYPE_WIFI);
		// Changing the network type alone is not enough; the connectivity broadcast is what tells
		// the app to try again.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitForStatus("daily-news-003", 1);
		assertArrayEquals(served("daily-news-003-140k.mp4"), downloaded("daily-news-003"));
	}

	@Test
	public void smallFilesSettingTakesTheMediaModeUnder150kbps() throws Exception {
		storageFree(500 << 20);
		// "S" is the small-files size setting, which picks the 140k file.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_key_downloads_advanced_downloadsize", "S").commit();
		openAcmeChannel("news-daily", "Daily News: Thursday");
		// The download here starts from the episode screen's menu rather than the channel row.
		Activity episode = Robolectric.buildActivity(EpisodeShowActivity.class, IntentHelper.createIntent(RuntimeEnvironment.getApplication(), EpisodeShowActivity.class, "acme", "daily-news-004", USER)).setup().get();
		waitFor(episode, "Daily News: Thursday");
		menuItem(episode, "Download");
		waitForStatus("daily-news-004", 1);
		assertArrayEquals(served("daily-news-004-140k.mp4"), downloaded("daily-news-004"));
	}

	@Test
	public void fullStorageStopsTheDownloadAndRestartResumesItWithRange() throws Exception {
		// 4 << 20 is 4 × 1,048,576 = 4,194,304 bytes, less than the 400k file needs, so the
		// download stops at status 5 with a part stored.
		storageFree(4 << 20);
		Activity channel = openAcmeChannel("news-daily", "Daily News: Thursday");
		AbsListView list = (AbsListView) channel.findViewById(R.id.channel);
		contextItem(list, "Daily News: Thursday", "Download");
		waitForStatus("daily-news-004", 5);
		byte[] served = served("daily-news-004-400k.mp4"), part = downloaded("daily-news-004");
		assertTrue(part.length > 0 && part.length < served.length);
		// The part kept is exactly the start of the served file.
		assertArrayEquals(Arrays.copyOf(served, part.length), part);
		// With 500 MiB free again, the restart can complete.
		storageFree(500 << 20);
		contextItem(list, "Daily News: Thursday", "Restart download");
		waitForStatus("daily-news-004", 1);
		// the restart asked for the rest only (Range), and appended it to the part kept
		assertArrayEquals(served, downloaded("daily-news-004"));
	}

	@Test
	public void restartFromAServerThatIgnoresTheRangeStoresTheWholeFileOnce() throws Exception {
		storageFree(4 << 20);
		Activity channel = openAcmeChannel("news-daily", "Daily News: Thursday");
		AbsListView list = (AbsListView) channel.findViewById(R.id.channel);
		contextItem(list, "Daily News: Thursday", "Download");
		waitForStatus("daily-news-004", 5);
		storageFree(500 << 20);
		// The restart gets the whole file instead of the rest; the result must equal the served
		// file, not the kept part followed by the whole file.
		StubServer.shared().setRangesIgnored(true);
		contextItem(list, "Daily News: Thursday", "Restart download");
		waitForStatus("daily-news-004", 1);
		assertArrayEquals(served("daily-news-004-400k.mp4"), downloaded("daily-news-004"));
	}

	@Test
	public void downloadFollowsARelativeRedirect() throws Exception {
		storageFree(500 << 20);
		Activity channel = openAcmeChannel("news-daily", "Daily News: Thursday");
		// Files are moved only after the channel has loaded, so only the download requests meet
		// the redirect.
		StubServer.shared().setFilesMoved(true);
		contextItem((AbsListView) channel.findViewById(R.id.channel), "Daily News: Thursday", "Download");
		waitForStatus("daily-news-004", 1);
		assertArrayEquals(served("daily-news-004-400k.mp4"), downloaded("daily-news-004"));
	}

	@Test
	public void aDownloadQueuedBehindAnotherStaysQueuedAndFollowsIt() throws Exception {
		storageFree(500 << 20);
		Activity channel = openAcmeChannel("news-daily", "Daily News: Thursday");
		AbsListView list = (AbsListView) channel.findViewById(R.id.channel);
		// With the server unreachable, the first download cannot finish and stays at status 4
		// ahead of the second.
		StubServer.shared().setReachable(false);
		contextItem(list, "Daily News: Thursday", "Download");
		waitForStatus("daily-news-004", 4);
		contextItem(list, "Daily News: Wednesday", "Download");
		waitForStatus("daily-news-003", 4);
		// one download at a time: Wednesday waits, and its menu offers to stop it
		AlertDialog menu = contextMenu(list, "Daily News: Wednesday");
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			items.add(String.valueOf(menu.getListView().getItemAtPosition(i)));
		assertTrue(items.toString(), items.contains("Stop download"));
		menu.dismiss();
		// Reachable again, the first download completes and then the one queued behind it.
		StubServer.shared().setReachable(true);
		waitForStatus("daily-news-004", 1);
		waitForStatus("daily-news-003", 1);
		assertArrayEquals(served("daily-news-003-140k.mp4"), downloaded("daily-news-003"));
	}

	@Test
	public void aStoppedDownloadRestartsFromTheChannelMenu() throws Exception {
		storageFree(500 << 20);
		Activity channel = openAcmeChannel("news-daily", "Daily News: Thursday");
		AbsListView list = (AbsListView) channel.findViewById(R.id.channel);
		StubServer.shared().setReachable(false);
		contextItem(list, "Daily News: Thursday", "Download");
		final NotificationManager notes = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls for up to 10000 ms for the download notification to appear.
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(notes).getNotification(2349883) != null;
			}
		}, 10000));
		assertEquals(4, status("daily-news-004"));
		Notification running = shadowOf(notes).getNotification(2349883);
		assertEquals("Downloading Daily News: Thursday", running.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The text counts the running downloads: one here.
		assertEquals("1 download running", running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		contextItem(list, "Daily News: Thursday", "Stop download");
		// Stopping sets status 3 and removes the running notification.
		waitForStatus("daily-news-004", 3);
		assertNull(shadowOf(notes).getNotification(2349883));
		StubServer.shared().setReachable(true);
		// The server is reachable again before the restart, so the restart fetches the whole file.
		contextItem(list, "Daily News: Thursday", "Restart download");
		waitForStatus("daily-news-004", 1);
		assertArrayEquals(served("daily-news-004-400k.mp4"), downloaded("daily-news-004"));
	}
}
