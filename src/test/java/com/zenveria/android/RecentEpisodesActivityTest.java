/*
 * Builds RecentEpisodesActivity from the intent IntentHelper creates for a show, adding the title
 * and title2 extras the screen shows. Both tests go through open, which fails unless the given
 * episode appears within 20000 ms.
 */
package com.zenveria.android;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;

import com.zenveria.android.utils.IntentHelper;

/** Recent episodes of a show (J10), opened as the channel context menu opens it. */
@RunWith(AppTestRunner.class)
public class RecentEpisodesActivityTest {
	@Test
	public void listsTheNewestEpisodesOfTheShow() throws Exception {
		List<String> texts = open("daily-news", "Daily News", "Daily News: Thursday");
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Recent episodes", "Daily News", "Daily News: Wednesday")));
	}

	@Test
	public void listsTheOnlyEpisodeOfAShowWithOne() throws Exception {
		// The show has a single episode, and the test passes when open's wait finds it.
		open("backstage", "Backstage", "Backstage: Opening Night");
	}

	private static List<String> open(String show, String title, final String episode) throws Exception {
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		Intent intent = IntentHelper.createRunRecentEpisodesActivityIntent(home, "acme", show, "app_context_system");
		intent.putExtra("title", home.getString(R.string.esa_recentepisodes));
		intent.putExtra("title2", title);
		final Activity recent = Robolectric.buildActivity(RecentEpisodesActivity.class, intent).setup().get();
		// idleUntil runs the looper, checking visible texts, for up to 20000 ms, and the episode
		// name is the failure message.
		assertTrue(episode, AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppHost.visibleTexts(recent).contains(episode);
			}
		}, 20000));
		return AppHost.visibleTexts(recent);
	}
}
