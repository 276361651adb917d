package com.zenveria.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zenveria.android.downloader.DownloadService;
import com.zenveria.android.media.PlayerManager;
import com.zenveria.android.network.BackgroundUpdateHelper;

import server.StubServer;

/**
 * The host's part of playback: the device's player (Robolectric's MediaPlayer plays what it is
 * told a file holds), a user's taps through the screens, and the start and end of the process.
 */
public class PlaybackHost {
	/**
	 * A new process: what an earlier run left in memory (the player service, the download service
	 * and its queue, the media entries, the flag of a device sync under way) is gone, and the
	 * device's player plays every media file, each a minute long.
	 */
	public static void newProcess() throws Exception {
		try {
			end();
		} catch (RuntimeException alreadyGone) {
			Zenveria.setPlayerManager(null);
		}
		Zenveria.setDownloadService(null);
		((Collection<?>) field(DownloadService.class, "downloads")).clear();
		((AtomicBoolean) field(BackgroundUpdateHelper.class, "isDeviceSyncRunning")).set(false);
		((Map<?, ?>) field(MediaManager.class, "episodeMedia")).clear();
		((Collection<?>) field(MediaManager.class, "emptyEntries")).clear();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
	}

	private static Object field(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	public static String url(String mediaName) throws Exception {
		return StubServer.shared().getBaseUrl() + "/media/" + mediaName;
	}

	/** Starts the app and opens the channels named, each from the list of the one before. */
	public static Activity openChannel(String... names) throws Exception {
		Activity a = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		for (String name : names)
			a = AppHost.next(click(a, name), 30000);
		return a;
	}

	/** Waits for the row that shows the text in the screen's list and clicks it. */
	public static Activity click(final Activity a, final String text) throws Exception {
		return press(a, text, false);
	}

	/** Waits for the row that shows the text in the screen's list and holds it, for its menu. */
	public static Activity longClick(final Activity a, final String text) throws Exception {
		return press(a, text, true);
	}

	private static Activity press(final Activity a, final String text, boolean hold) throws Exception {
		final AdapterView<?>[] list = new AdapterView<?>[1];
		final int[] pos = new int[1];
		assertTrue(text, AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				View l = a.findViewById(R.id.channel);
				list[0] = (AdapterView<?>) (l.isShown() ? l : a.findViewById(R.id.home));
				for (pos[0] = 0; list[0].getAdapter() != null && pos[0] < list[0].getAdapter().getCount(); pos[0]++)
					if (texts(list[0].getAdapter().getView(pos[0], null, list[0])).contains(text))
						return true;
				return false;
			}
		}, 30000));
		if (hold) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			list[0].getChildAt(pos[0] - list[0].getFirstVisiblePosition()).performLongClick();
		} else
			list[0].performItemClick(list[0].getAdapter().getView(pos[0], null, list[0]), pos[0], list[0].getAdapter().getItemId(pos[0]));
		return a;
	}

	private static List<String> texts(View v) {
		List<String> t = new ArrayList<String>();
		if (v instanceof TextView)
			t.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				t.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return t;
	}

	/** Waits until the player's ongoing notification says the text. */
	public static void waitForNotification(final String ticker) throws Exception {
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(ticker, AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Notification n : shadowOf(nm).getAllNotifications())
					if (n.tickerText != null && ticker.equals(n.tickerText.toString()))
						return true;
				return false;
			}
		}, 30000));
	}

	/** Waits until the server has the action for the episode, and returns it. */
	public static Map<String, String> waitForAction(final String slug, final String action) throws Exception {
		final List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		assertTrue(slug + " " + action, AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (Map<String, String> m : StubServer.shared().getActions())
					if (slug.equals(m.get("slug")) && action.equals(m.get("action")) && m.get("_device").equals(Zenveria.deviceId))
						found.add(m);
				return !found.isEmpty();
			}
		}, 30000));
		return found.get(found.size() - 1);
	}

	/** Waits until the condition holds. */
	public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		assertTrue(what, AppHost.idleUntil(condition, 30000));
	}

	/**
	 * The process ends: Android destroys its services. A play thread still at work ends with a
	 * broadcast to the screens, which they take first, while the app is still there.
	 */
	public static void end() {
		if (Zenveria.isPlayerManagerInitialized()) {
			try {
				Field f = PlayerManager.class.getDeclaredField("playThread");
				f.setAccessible(true);
				Thread play = (Thread) f.get(Zenveria.getPlayerManager());
				for (long until = System.currentTimeMillis() + 15000; play != null && play.isAlive() && System.currentTimeMillis() < until; play.join(10))
					shadowOf(Looper.getMainLooper()).idle();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Zenveria.getPlayerManager().onDestroy();
		}
		if (Zenveria.isDownloadServiceInitialized())
			Zenveria.getDownloadService().onDestroy();
	}
}
