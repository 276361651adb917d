/*
 * Tests the work that the scheduled alarm triggers. With pref_key_maxpastdownloads at 2 and
 * auto-download turned on for Thursday's show, the test fires the next scheduled alarm's
 * PendingIntent by hand. It then polls until the device sync time has passed the firing time and
 * two episodes have status 1. While polling, it reads the sync notification's progress bar, then
 * checks the bar's steps, the channels the server was asked for, and which episodes downloaded.
 */
package com.zenveria.android.receiver;

import static com.zenveria.android.DownloadTestSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zenveria.android.AppHost;
import com.zenveria.android.AppTestRunner;
import com.zenveria.android.EpisodeShowActivity;
import com.zenveria.android.R;
import com.zenveria.android.Zenveria;
import com.zenveria.android.utils.IntentHelper;

import server.StubServer;

/** The hourly alarm (J25): the device sync with its notification, then the automatic downloads. */
@RunWith(AppTestRunner.class)
public class OnAlarmReceiverTest {
	@Before
	public void start() throws Exception {
		// 500 << 20 bytes is 524,288,000 bytes free, enough for both downloads.
		storageFree(500 << 20);
	}

	@Test
	public void theAlarmSyncsTheChannelsAndRunsTheAutoDownloads() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_maxpastdownloads", "2").commit();
		openAcmeChannel("news-daily", "Daily News: Thursday");
		Activity episode = Robolectric.buildActivity(EpisodeShowActivity.class, IntentHelper.createIntent(app, EpisodeShowActivity.class, "acme", "daily-news-004", USER)).setup().get();
		waitFor(episode, "Daily News: Thursday");
		menuItem(episode, "Turn auto-download on");
		// Turning auto-download on does not start a download by itself; the alarm does.
		assertEquals(-1, status("daily-news-004"));
		// Requests made before the alarm are skipped when the synced channels are counted.
		int before = StubServer.shared().getRequests().size();

		final long fired = System.currentTimeMillis();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarm is fired by sending its PendingIntent, as the system would when it goes off.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		final NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final List<Integer> progress = new ArrayList<Integer>();
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Notification sync = shadowOf(notes).getNotification(2349884);
				if (sync != null) {
					// The notification's RemoteViews are inflated into a view tree so that the
					// progress bar's value can be read.
					View shown = sync.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
					progress.add(((ProgressBar) shown.findViewById(R.id.progress)).getProgress());
				}
				// All three must hold: a sync finished after the alarm fired, and both newest
				// episodes are downloaded, all within 60000 ms.
				return Zenveria.getLastDeviceSyncTime() >= fired && status("daily-news-003") == 1 && status("daily-news-004") == 1;
			}
		}, 60000));
		// the bar went through Acme TV's four top-level channels
		assertTrue(progress.toString(), progress.containsAll(Arrays.asList(25, 50, 75)));
		TreeSet<String> synced = new TreeSet<String>();
		// Only the GetChannel requests for the acme source made after the alarm are counted.
		for (Map<String, String> r : StubServer.shared().getRequests().subList(before, StubServer.shared().getRequests().size()))
			if ("Zenveria.Channels.GetChannel".equals(r.get("_action")) && "acme".equals(r.get("source")))
				synced.add(r.get("channelSlug"));
		assertTrue(synced.toString(), synced.containsAll(Arrays.asList("__root__", "news", "news-daily", "talk")));
		// the two newest of the show, as pref_key_maxpastdownloads says
		assertEquals(1, status("daily-news-004"));
		assertEquals(1, status("daily-news-003"));
		// The third newest is beyond the limit of 2 and stays at -1.
		assertEquals(-1, status("daily-news-002"));
	}
}
