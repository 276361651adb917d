/*
 * Covers the auto-downloads tab end to end through the app's database. The test turns
 * auto-download on for a show from one of its episodes and checks the database's preload flag. It
 * then opens the auto-downloads list, removes the show through the row's context menu and checks
 * three things: the row is gone, the empty-list toast appears and the database flag is cleared.
 */
package com.zenveria.android;

import static com.zenveria.android.DownloadTestSteps.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.widget.AbsListView;

import com.zenveria.android.utils.IntentHelper;

/** The download manager's auto-downloads tab (J23): the shows set to download, and Remove. */
@RunWith(AppTestRunner.class)
public class AutoDownloadsActivityTest {
	@Before
	public void start() throws Exception {
		// Runs before each test; 500 << 20 is 500 × 1,048,576 = 524,288,000.
		storageFree(500 << 20);
	}

	@Test
	public void removeTakesTheShowOffAutomaticDownloads() throws Exception {
		openAcmeChannel("news-daily", "Daily News: Thursday");
		Activity episode = Robolectric.buildActivity(EpisodeShowActivity.class, IntentHelper.createIntent(RuntimeEnvironment.getApplication(), EpisodeShowActivity.class, "acme", "daily-news-004", USER)).setup().get();
		waitFor(episode, "Daily News: Thursday");
		menuItem(episode, "Turn auto-download on");
		// The flag is keyed by the show slug daily-news, not by the episode slug daily-news-004
		// that opened the screen.
		assertTrue(Zenveria.databaseManager.isPreload("daily-news", USER, "acme"));

		Activity auto = Robolectric.buildActivity(AutoDownloadsActivity.class).setup().get();
		waitFor(auto, "Daily News");
		contextItem((AbsListView) auto.findViewById(R.id.list), "Daily News", "Remove");
		assertFalse(AppHost.visibleTexts(auto).contains("Daily News"));
		assertTrue(ShadowToast.showedToast("No auto-downloads yet."));
		// Also reading the database catches a removal that only hides the row.
		assertFalse(Zenveria.databaseManager.isPreload("daily-news", USER, "acme"));
	}
}
