package com.zenveria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zenveria.android.utils.IntentHelper;

import server.StubServer;

/** Steps of the tests: what a user does on the screens, what the server took, and the process around them. */
public class UserSteps {
	public static final String USER = "app_context_system";

	/** Opens the screen's options menu and picks the item; null if the menu has none with that title. */
	public static MenuItem item(Activity a, String title) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString()))
				return menu.getItem(i);
		return null;
	}

	public static ActivityController<PreferencesActivity> openSettings(Activity from) throws Exception {
		assertTrue(from.onOptionsItemSelected(item(from, "Options")));
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(PreferencesActivity.class, started).setup();
	}

	/** Clicks the preference as its screen does; returns what it started, if anything. */
	public static Intent click(PreferenceActivity settings, String key) throws Exception {
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		AppHost.idle(0);
		return shadowOf(settings).getNextStartedActivity();
	}

	/** Creates and shows the screen that was started. */
	public static Activity open(Intent started) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(cls, started).setup().get();
		AppHost.idle(500);
		return a;
	}

	/** Picks the entry in the list preference's dialog. */
	public static void choose(PreferenceActivity settings, String key, String entry) throws Exception {
		ListPreference list = (ListPreference) settings.findPreference(key);
		list.performClick(settings.getPreferenceScreen());
		// the dialog closes itself through its window, which is attached once the looper runs
		AppHost.idle(0);
		shadowOf((AlertDialog) list.getDialog()).clickOnItem(Arrays.asList(list.getEntries()).indexOf(entry));
		AppHost.idle(0);
	}

	/** Opens a channel of Acme TV as its list does and waits for the row. */
	public static Activity channel(String slug, final String row) throws Exception {
		final Activity a = Robolectric.buildActivity(ChannelActivity.class,
				IntentHelper.createRunChannelActivityIntent(RuntimeEnvironment.getApplication(), "acme", slug, USER)).setup().get();
		assertTrue(row, AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.visibleTexts(a).contains(row);
			}
		}, 30000));
		return a;
	}

	/** Taps the row of the channel's list that shows the text. */
	public static void tap(Activity channel, String row) throws Exception {
		AdapterView<?> list = (AdapterView<?>) channel.findViewById(R.id.channel);
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(row)) {
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				AppHost.idle(0);
				return;
			}
		throw new AssertionError("no row " + row);
	}

	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** The device's player plays every media file, each a minute long. */
	public static void player() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
	}

	/** The actions the server took from this device for the episode, in order. */
	public static List<String> actions(String slug) throws Exception {
		List<String> found = new ArrayList<String>();
		for (Map<String, String> m : StubServer.shared().getActions())
			if (slug.equals(m.get("slug")) && Zenveria.deviceId.equals(m.get("_device")))
				found.add(m.get("action"));
		return found;
	}

	public static void waitForAction(final String slug, final String action) throws Exception {
		assertTrue(slug + " " + action, AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return actions(slug).contains(action);
			}
		}, 30000));
	}

	/** The download status stored for an Acme TV episode (-1: none). */
	public static int downloadStatus(String slug) {
		Cursor c = Zenveria.databaseManager.getEpisodeMediaEntries("acme", slug, USER);
		try {
			return c.moveToFirst() ? c.getInt(c.getColumnIndex("downloadstatus")) : -1;
		} finally {
			c.close();
		}
	}

	public static void waitForDownloadStatus(final String slug, final int status) throws Exception {
		assertTrue(slug + " " + status, AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return downloadStatus(slug) == status;
			}
		}, 30000));
	}

	/** Downloads the episode from its information page, as its menu does. */
	public static void download(String slug) throws Exception {
		Activity page = Robolectric.buildActivity(EpisodeShowActivity.class,
				IntentHelper.createIntent(RuntimeEnvironment.getApplication(), EpisodeShowActivity.class, "acme", slug, USER)).setup().get();
		AppHost.idle(200);
		MenuItem download = item(page, "Download");
		assertNotNull(download);
		page.onOptionsItemSelected(download);
		AppHost.idle(0);
	}
}
