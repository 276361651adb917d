/*
 * Exercises ChannelActivity against the shared StubServer. Each test starts the app from its
 * launcher through AppHost, opens a channel by slug with an IntentHelper intent, and idles the
 * main looper until some text is visible before acting. The helpers find a laid-out row by its
 * text, click or long-press it, and pick a context-menu entry from the latest AlertDialog.
 * channelLoads counts GetChannel requests in the server's request log to tell a reload from a
 * cached channel. The server and Zenveria's statics outlive a single test, so the @After hook puts
 * back reachability and the debug flag.
 */
package com.zenveria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenveria.android.device.AdapterAdapter;
import com.zenveria.android.device.tablet.TabletSpecificBehavior;
import com.zenveria.android.ui.DrawableManager;
import com.zenveria.android.utils.IntentHelper;
import server.StubServer;

/** Browsing channels (J6), the channel item context menu (J7) and the tablet layout, against the stand-in server. */
@RunWith(AppTestRunner.class)
public class ChannelBrowseTest {
	/**
	 * The same user goes into every channel intent and every database lookup below.
	 */
	private static final String USER = "app_context_system";

	/**
	 * Runs after failed tests too, so setReachable(false) and debug info turned on by one test
	 * don't leak into the next test, which shares the server and statics.
	 */
	@After
	public void serverBack() throws Exception {
		StubServer.shared().setReachable(true);
		Zenveria.isDebugInfoEnabled = false;
	}

	/**
	 * Returns the controller rather than the activity so that a test can pause and resume the
	 * screen later.
	 */
	private static ActivityController<ChannelActivity> open(Activity from, String slug, final String text) throws Exception {
		ActivityController<ChannelActivity> c = Robolectric.buildActivity(ChannelActivity.class,
				IntentHelper.createRunChannelActivityIntent(from, "acme", slug, USER)).setup();
		showing(c.get(), text);
		return c;
	}

	/**
	 * Polls the visible texts with about 50 ms of looper idling per round, for up to 20 s; the
	 * failure message names the awaited text.
	 */
	private static void showing(final Activity a, final String text) throws Exception {
		assertTrue(text, AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.visibleTexts(a).contains(text);
			}
		}, 20000));
	}

	/**
	 * Only children the AdapterView has laid out are searched, so an off-screen row gives null.
	 * findViewsWithText is a case-insensitive substring match, so "Talk" would also match "Acme
	 * Talk: Rivers"; the first child in layout order wins.
	 */
	private static View row(AdapterView<?> list, String text) {
		ArrayList<View> found = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			// found keeps results from earlier children, so checking it after each child ties the
			// match to this one.
			if (!found.isEmpty())
				return list.getChildAt(i);
		}
		return null;
	}

	private static void click(AdapterView<?> list, String text) {
		View row = row(list, text);
		// The listener expects an adapter position, not a child index, so the position is looked
		// up from the row.
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	/** Long-presses the row and picks the item of the context menu that shows. */
	private static Intent contextItem(ChannelActivity a, String text, String item) throws Exception {
		// The long press must be consumed. The menu that follows is then read as Robolectric's
		// latest AlertDialog, whose list items are MenuItems.
		assertTrue(row(a.channelView, text).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Clicks each entry whose title equals item exactly; if no title matches, nothing is
		// clicked.
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (item.equals(((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle().toString()))
				menu.getListView().performItemClick(null, i, 0);
		// Idling without sleep runs the handler's posted work. getNextStartedActivity removes the
		// intent it returns, so each call sees only later starts.
		AppHost.idle(0);
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Scans the whole request log, so callers compare against a baseline taken first instead of
	 * expecting an absolute count.
	 */
	private static int channelLoads(String slug) throws Exception {
		int n = 0;
		for (Map<String, String> r : StubServer.shared().getRequests())
			if ("Zenveria.Channels.GetChannel".equals(r.get("_action")) && slug.equals(r.get("channelSlug")))
				n++;
		return n;
	}

	@Test
	public void rootListsSubChannelsWithThumbnailsAndOpensOne() throws Exception {
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		// Waits for Guides before asserting on News and Talk.
		final ChannelActivity root = open(home, "__root__", "Guides").get();
		assertTrue(AppHost.visibleTexts(root).containsAll(Arrays.asList("News", "Talk", "Guides")));
		final ImageView thumb = (ImageView) row(root.channelView, "News").findViewById(R.id.image);
		// The thumbnail counts as loaded once the ImageView holds a drawable other than
		// DrawableManager's default thumb.
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return thumb.getDrawable() != null && thumb.getDrawable() != DrawableManager.getDefautThumb();
			}
		}, 10000));

		click(root.channelView, "News");
		// next idles until root starts an activity, then builds that activity from the started
		// intent.
		Activity news = AppHost.next(root, 5000);
		assertEquals("news", news.getIntent().getStringExtra("slug"));
		showing(news, "Weekend");
		assertTrue(AppHost.visibleTexts(news).contains("Daily"));
	}

	@Test
	public void mediaPlayKeyPlaysTheSelectedRowBelowTheBanner() throws Exception {
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		ChannelActivity talk = open(home, "talk", "Acme Talk: Rivers").get();
		ListView list = (ListView) talk.channelView;
		// The row's position is looked up from the laid-out view rather than assumed, then idled
		// so the selection applies before the key arrives.
		list.setSelection(list.getPositionForView(row(list, "Acme Talk: Rivers")));
		AppHost.idle(0);
		talk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
		PlaybackHost.waitForNotification("Playing Acme Talk: Rivers");
	}

	@Test
	public void debugMediaOptionsOpenThePickedModeBeforeAnythingHasPlayed() throws Exception {
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		Zenveria.setShowDebugInfo(true);
		ChannelActivity daily = open(home, "news-daily", "Daily News: Thursday").get();
		// Checked first so that the debug media options are shown to work while the player manager
		// is still uninitialized.
		assertFalse(Zenveria.isPlayerManagerInitialized());
		contextItem(daily, "Daily News: Thursday", "Media options (debug)");
		// Picks the first mode of the list that the debug item opens; the asserts below expect
		// VideoActivity with a daily-news-004- URL.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent video = shadowOf(daily).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getStringExtra("url"), video.getStringExtra("url").startsWith(PlaybackHost.url("daily-news-004-")));
	}

	@Test
	public void downloadModelsOfTheShowAndItsEpisodesAreStored() throws Exception {
		open(AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN)), "news-daily", "Daily News: Thursday");
		assertEquals("DownloadableShareable", Zenveria.databaseManager.getShowDownloadModel("daily-news", "acme"));
		assertEquals("DownloadableShareable", Zenveria.databaseManager.getEpisode("acme", "daily-news-004", USER).getDownloadModelToSave());
	}

	@Test
	public void sortItemReversesTheOrderAndIsKeptForTheNextChannel() throws Exception {
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		ChannelActivity talk = open(home, "talk", "Acme Talk: Weather").get();
		List<String> texts = AppHost.visibleTexts(talk);
		// Default order: Rivers before Weather. The sort item must flip this within 10 s.
		assertTrue(texts.indexOf("Acme Talk: Rivers") < texts.indexOf("Acme Talk: Weather"));

		assertTrue(shadowOf(talk).clickMenuItem(ChannelActivity.SORTING_ID));
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				List<String> t = AppHost.visibleTexts(talk);
				return t.indexOf("Acme Talk: Weather") < t.indexOf("Acme Talk: Rivers");
			}
		}, 10000));
		// Rebuilding the menu and idling makes the sort item's title follow the new order.
		talk.invalidateOptionsMenu();
		AppHost.idle(0);
		assertEquals("Newest first", shadowOf(talk).getOptionsMenu().findItem(ChannelActivity.SORTING_ID).getTitle().toString());

		// A different channel opened afterwards must list Monday before Tuesday, showing that the
		// choice carried over.
		texts = AppHost.visibleTexts(open(home, "news-daily", "Daily News: Monday").get());
		assertTrue(texts.indexOf("Daily News: Monday") < texts.indexOf("Daily News: Tuesday"));
	}

	@Test
	public void contextMenuOpensInformationRecentEpisodesShareAndEmailLink() throws Exception {
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		ChannelActivity talk = open(home, "talk", "Acme Talk: Rivers").get();

		// Each call long-presses afresh and returns the intent the chosen item started.
		Intent info = contextItem(talk, "Acme Talk: Rivers", "Information");
		assertEquals(EpisodeShowActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("acme-talk-003", info.getStringExtra("slug"));

		Intent recent = contextItem(talk, "Acme Talk: Rivers", "Recent episodes");
		assertEquals(RecentEpisodesActivity.class.getName(), recent.getComponent().getClassName());
		assertEquals("acme-talk", recent.getStringExtra("slug"));
		assertEquals("Acme Talk", recent.getStringExtra("title2"));

		// The started intent wraps the send intent in EXTRA_INTENT, as a chooser intent does.
		Intent share = contextItem(talk, "Acme Talk: Rivers", "Share").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Expected text: the show's feed URL, then # and the episode slug.
		assertEquals("http://www.podcastfeeds.example/Podcasts/Feeds/acme-talk#acme-talk-003", share.getStringExtra(Intent.EXTRA_TEXT));

		ChannelActivity guides = open(home, "guides", "Acme viewer guide").get();
		Intent email = contextItem(guides, "Acme viewer guide", "Email link").getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", email.getType());
		assertEquals("Acme viewer guide", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The guide's media link is built on the server's base URL, so the test compares against
		// getBaseUrl rather than a fixed host.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(StubServer.shared().getBaseUrl() + "/media/acme-guide.pdf"));
	}

	@Test
	public void viewHintOfTheServerAndCandyPreferencePickTheLayout() throws Exception {
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		ChannelActivity root = open(home, "__root__", "Guides").get();
		// With no hint and no preference, the channel shows as a ListView.
		assertTrue(root.channelView instanceof ListView);

		// the server gives Guides the hint visualFlow
		click(root.channelView, "Guides");
		ChannelActivity guides = (ChannelActivity) AppHost.next(root, 5000);
		assertEquals("visualFlow", guides.getIntent().getStringExtra("CHANNEL_VIEW_HINT"));
		showing(guides, "Acme poster");
		assertTrue(guides.channelView.getAdapter() instanceof CandyUIAdapter);

		// commit writes synchronously, so the preference is in place before the next channel
		// opens.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("pref_use_candy_ui", true).commit();
		ChannelActivity talk = open(home, "talk", "Acme Talk: Rivers").get();
		assertTrue(talk.channelView.getAdapter() instanceof CandyUIAdapter);
	}

	@Test
	public void channelBroadcastsWithoutExtrasAreIgnored() throws Exception {
		ChannelActivity talk = open(AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN)), "talk", "Acme Talk: Rivers").get();
		// Neither broadcast carries extras; the row must still show afterwards.
		talk.sendBroadcast(new Intent(Zenveria.BROADCAST_DO_CHANNEL_UPDATE_NOTIFICATION));
		talk.sendBroadcast(new Intent(Zenveria.BROADCAST_UPDATE_FAILED));
		AppHost.idle(0);
		assertTrue(AppHost.visibleTexts(talk).contains("Acme Talk: Rivers"));
	}

	@Test
	public void serverUnreachableChannelLoadsFromTheDatabase() throws Exception {
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		ChannelActivity talk = open(home, "talk", "Acme Talk: Rivers").get();
		// Exits and idles so the app finishes shutting down before the server is cut off.
		assertTrue(shadowOf(talk).clickMenuItem(ChannelActivity.EXIT_ID));
		AppHost.idle(200);

		StubServer.shared().setReachable(false);
		home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		// The channel is not in the memory cache, so what shows next can only come from the
		// database.
		assertFalse(Zenveria.dataModel.isInChannelCache("acme", "talk", USER));
		talk = open(home, "talk", "Acme Talk: Rivers").get();
		assertTrue(AppHost.visibleTexts(talk).containsAll(Arrays.asList("Acme Talk: Bridges", "Acme Talk: Weather")));
	}

	@Test
	public void channelIsReloadedOnlyWhenOlderThanThirtySeconds() throws Exception {
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		// Baseline, since earlier tests may already have logged requests for this slug.
		final int before = channelLoads("talk");
		ActivityController<ChannelActivity> talk = open(home, "talk", "Acme Talk: Rivers");
		assertEquals(before + 1, channelLoads("talk"));

		// A resume within 1 s must not reload: still before + 1.
		talk.pause().resume();
		AppHost.idle(1000);
		assertEquals(before + 1, channelLoads("talk"));

		// AppHost.idle sleeps real time, so this waits 30 s of wall clock; the resume after it
		// must bring the count to before + 2 within 10 s.
		AppHost.idle(30000);
		talk.pause().resume();
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return channelLoads("talk") == before + 2;
			}
		}, 10000));
	}

	/**
	 * The sw600dp-land qualifiers make Robolectric a 600 dp smallest-width landscape device, which
	 * the asserts below expect to give TabletSpecificBehavior and a GridView.
	 */
	@Test
	@Config(qualifiers = "sw600dp-land")
	public void tabletShowsTheChannelInAGridAndOpensASubChannel() throws Exception {
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		assertTrue(Zenveria.getDeviceSpecificBehavour() instanceof TabletSpecificBehavior);
		ChannelActivity root = open(home, "__root__", "Guides").get();
		assertTrue(root.channelView instanceof GridView);
		assertTrue(root.channelView.getAdapter() instanceof AdapterAdapter);
		assertTrue(AppHost.visibleTexts(root).containsAll(Arrays.asList("News", "Talk", "Guides")));

		// The click and row helpers take any AdapterView, so they work on the grid unchanged.
		click(root.channelView, "Talk");
		Activity talk = AppHost.next(root, 5000);
		assertEquals("talk", talk.getIntent().getStringExtra("slug"));
		showing(talk, "Acme Talk: Weather");
	}
}
