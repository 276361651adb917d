/*
 * Tests EpisodeShowActivity for episodes and shows of Acme TV. Each test first starts the app and
 * builds the channel screens it needs, waiting until their lists have items. The page is then
 * built directly from an intent holding the provider, slug and user, and given 200 ms to settle.
 * Tests read visible texts and view visibility and drive the options menu through a RoboMenu. They
 * also flip StubServer switches for reachability and purchases, which serverBack restores after
 * every test.
 */
package com.zenveria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenveria.android.pieces.Episode;
import com.zenveria.android.utils.IntentHelper;

import server.StubServer;

/** The information page of an episode or show (EpisodeShowActivity), against the stand-in server. */
@RunWith(AppTestRunner.class)
public class EpisodeShowActivityTest {
	/**
	 * User context passed in every intent and database query in this class.
	 */
	private static final String USER = "app_context_system";

	/**
	 * Set by startAndOpenChannel; openChannel and open build their intents from it, so they need
	 * that call first.
	 */
	private Activity home;

	@After
	public void serverBack() throws Exception {
		// Both switches are reset after every test, because a failing test can stop before undoing
		// them.
		StubServer.shared().setReachable(true);
		StubServer.shared().setPurchased("weekend-review-extra", false);
	}

	/** Starts the app, then opens channels of Acme TV as the home screen does, which stores their episodes. */
	private void startAndOpenChannel(String... channels) throws Exception {
		home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		for (String channel : channels)
			openChannel(channel);
	}

	private void openChannel(String channel) throws Exception {
		final Activity ch = Robolectric.buildActivity(ChannelActivity.class,
				IntentHelper.createRunChannelActivityIntent(home, "acme", channel, USER)).setup().get();
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The channel is ready once its adapter reports any item; a channel that stays
				// empty fails after 30000 ms.
				return ((AdapterView<?>) ch.findViewById(R.id.channel)).getCount() > 0;
			}
		}, 30000));
	}

	/** Opens the page as the channel's "Information" item does. */
	private Activity open(String slug) throws Exception {
		Intent intent = IntentHelper.createIntent(home, EpisodeShowActivity.class, "acme", slug, USER);
		Activity page = Robolectric.buildActivity(EpisodeShowActivity.class, intent).setup().get();
		// A fixed 200 ms idle rather than a poll, so callers read whatever the page shows at that
		// point.
		AppHost.idle(200);
		return page;
	}

	private static String showDescription(Activity page) {
		return ((TextView) page.findViewById(R.id.showdescription)).getText().toString();
	}

	private static RoboMenu optionsMenu(Activity page) {
		RoboMenu menu = new RoboMenu(page);
		// onCreateOptionsMenu and then onPrepareOptionsMenu run on a fresh menu, so
		// state-dependent titles such as the auto-download toggle reflect the state at the time of
		// the call. That is why the tests rebuild the menu after each toggle.
		page.onCreateOptionsMenu(menu);
		page.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static MenuItem item(RoboMenu menu, String title) {
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString()))
				return menu.getItem(i);
		// No match returns null, which callers pass on to onOptionsItemSelected unchecked.
		return null;
	}

	@Test
	public void episodePageShowsShowEpisodeAndSupportingItems() throws Exception {
		startAndOpenChannel("news-daily");
		// daily-news-001 is an episode page; its supporting items stay out of the visible texts
		// until their button is pressed.
		final Activity page = open("daily-news-001");
		List<String> texts = AppHost.visibleTexts(page);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Information", "Daily News", "Daily News: Monday",
				"Mar 1, 2011", "The week begins.", "Supporting items")));
		assertTrue(showDescription(page).startsWith("The news of the day, every day."));
		assertFalse(texts.contains("Acme viewer guide"));
		final ImageView thumb = (ImageView) page.findViewById(R.id.image);
		// The thumbnail counts as loaded once its drawable no longer comes from the
		// defaultthumb_large resource.
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(thumb.getDrawable()).getCreatedFromResId() != R.drawable.defaultthumb_large;
			}
		}, 10000));

		page.findViewById(R.id.supportingitems_button).performClick();
		AppHost.idle(0);
		assertTrue(AppHost.visibleTexts(page).contains("Acme viewer guide"));
		((LinearLayout) page.findViewById(R.id.supportingitems_list)).getChildAt(0).performClick();
		// Opening a supporting item starts another EpisodeShowActivity whose slug extra is the
		// item's own, acme-guide.
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(EpisodeShowActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("acme-guide", next.getStringExtra("slug"));
	}

	@Test
	public void premiumLabelFollowsModelAndPurchase() throws Exception {
		startAndOpenChannel("news-daily", "news-weekend");
		// Three premium states: daily-news-001 has no ppv label, daily-news-special is a preview
		// that can still be played, and weekend-review-extra needs a purchase and hides play.
		assertEquals(View.GONE, open("daily-news-001").findViewById(R.id.ppv).getVisibility());
		Activity preview = open("daily-news-special");
		assertTrue(AppHost.visibleTexts(preview).contains("Premium Preview"));
		assertEquals(View.VISIBLE, preview.findViewById(R.id.playbutton).getVisibility());
		Activity required = open("weekend-review-extra");
		assertTrue(AppHost.visibleTexts(required).contains("Purchase Required"));
		assertEquals(View.GONE, required.findViewById(R.id.playbutton).getVisibility());

		StubServer.shared().setPurchased("weekend-review-extra", true);
		// Reopening the channel after the server marks the purchase is what updates the stored
		// episode; the poll waits until databaseManager reports isPurchased.
		openChannel("news-weekend");
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				Episode e = Zenveria.databaseManager.getEpisode("acme", "weekend-review-extra", USER);
				return e != null && e.isPurchased;
			}
		}, 30000));
		Activity ready = open("weekend-review-extra");
		assertTrue(AppHost.visibleTexts(ready).contains("Premium Ready"));
		assertEquals(View.VISIBLE, ready.findViewById(R.id.playbutton).getVisibility());
	}

	@Test
	public void menuTogglesAutoDownloadAndOpensRecentEpisodes() throws Exception {
		startAndOpenChannel("news-daily");
		Activity page = open("daily-news-003");
		page.onOptionsItemSelected(item(optionsMenu(page), "Turn auto-download on"));
		// The toggle is stored for the show slug daily-news, which the episode page daily-news-003
		// switches.
		assertTrue(Zenveria.databaseManager.isPreload("daily-news", USER, "acme"));
		page.onOptionsItemSelected(item(optionsMenu(page), "Turn auto-download off"));
		assertFalse(Zenveria.databaseManager.isPreload("daily-news", USER, "acme"));

		page.onOptionsItemSelected(item(optionsMenu(page), "Recent episodes"));
		Activity recent = AppHost.next(page, 5000);
		assertTrue(recent instanceof RecentEpisodesActivity);
		// Recent episodes opens for the show's slug, not for the episode's.
		assertEquals("daily-news", recent.getIntent().getStringExtra("slug"));
		List<String> texts = AppHost.visibleTexts(recent);
		assertTrue(texts.toString(), texts.contains("Recent episodes") && texts.contains("Daily News: Thursday"));
	}

	@Test
	public void showPageShowsTheShowWithItsNewestEpisode() throws Exception {
		startAndOpenChannel("news-daily");
		// Given a show slug, the page shows the show together with its newest episode, Thursday
		// here.
		Activity page = open("daily-news");
		List<String> texts = AppHost.visibleTexts(page);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Daily News", "Daily News: Thursday", "Storms in the north.")));
		assertTrue(showDescription(page).startsWith("The news of the day, every day."));
	}

	@Test
	public void showPageOpenedOverAnEpisodePageShowsOnlyTheShow() throws Exception {
		startAndOpenChannel("news-daily", "talk");
		ActivityController<EpisodeShowActivity> page = Robolectric.buildActivity(EpisodeShowActivity.class,
				IntentHelper.createIntent(home, EpisodeShowActivity.class, "acme", "daily-news-003", USER)).setup();
		AppHost.idle(200);
		// Wednesday is the title of daily-news-003; it is checked again below to prove the first
		// episode is gone.
		assertTrue(AppHost.visibleTexts(page.get()).contains("Daily News: Wednesday"));
		// the page is on top, so Android hands it the new intent
		page.pause().newIntent(IntentHelper.createIntent(home, EpisodeShowActivity.class, "acme", "acme-talk", USER)).resume();
		AppHost.idle(200);
		List<String> texts = AppHost.visibleTexts(page.get());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Acme Talk", "Acme Talk: Rivers")));
		// Any text left over from the first intent fails this check.
		assertFalse(texts.toString(), texts.contains("Daily News: Wednesday"));
	}

	@Test
	public void pageOpensOfflineFromTheDatabase() throws Exception {
		startAndOpenChannel("news-daily");
		// The server is made unreachable only after the channel load, so the page has only what
		// the database already holds.
		StubServer.shared().setReachable(false);
		List<String> texts = AppHost.visibleTexts(open("daily-news-003"));
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Daily News", "Daily News: Wednesday", "Markets rise.")));
	}

	@Test
	public void bookmarkShowsWhenThePageIsShownAgainAfterPlaying() throws Exception {
		startAndOpenChannel("talk");
		ActivityController<EpisodeShowActivity> page = Robolectric.buildActivity(EpisodeShowActivity.class,
				IntentHelper.createIntent(home, EpisodeShowActivity.class, "acme", "acme-talk-003", USER)).setup();
		AppHost.idle(200);
		assertEquals(View.GONE, page.get().findViewById(R.id.bookmark).getVisibility());
		page.get().findViewById(R.id.playbutton).performClick();
		// Playback must reach its playing notification before the clock is advanced, so the 12
		// seconds are counted against a running player.
		PlaybackHost.waitForNotification("Playing Acme Talk: Rivers");
		// Advancing the main looper's clock by 12 seconds is what later shows up as the 00:12
		// bookmark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		// the player's polling, once a second, keeps the bookmark
		AppHost.idle(1500);
		page.get().findViewById(R.id.pause).performClick();
		PlaybackHost.waitForAction("acme-talk-003", "stop");

		// Pausing and resuming shows the page again, which is when the bookmark hidden at first
		// display must appear.
		page.pause().resume();
		AppHost.idle(200);
		assertEquals(View.VISIBLE, page.get().findViewById(R.id.bookmark_label).getVisibility());
		TextView bookmark = (TextView) page.get().findViewById(R.id.bookmark);
		assertEquals(View.VISIBLE, bookmark.getVisibility());
		assertEquals("00:12", bookmark.getText().toString());
	}
}
