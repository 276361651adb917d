/*
 * Exercises the download manager list against the stub server. Downloads are started from a
 * channel's context menu and followed by their stored status, then erased or stopped through the
 * manager's context menu and options menu. Making the server unreachable keeps new downloads at
 * 0%, so the tests can act on them while they run; the @After method makes it reachable again.
 */
package com.zenveria.android;

import static com.zenveria.android.DownloadTestSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.AbsListView;
import android.widget.TextView;

import server.StubServer;

/** The download manager (J23): its tabs, the rows of the downloads, and their items. */
@RunWith(AppTestRunner.class)
public class MediaManagerActivityTest {
	@Before
	public void start() throws Exception {
		// 500 << 20 is 524,288,000, and it is given to storageFree before each test.
		storageFree(500 << 20);
	}

	@After
	public void serverBack() throws Exception {
		// This runs even when a test fails midway, so a later test does not start with the server
		// unreachable.
		StubServer.shared().setReachable(true);
	}

	@Test
	public void aFinishedDownloadShowsCompleteAndEraseRemovesIt() throws Exception {
		Activity channel = openAcmeChannel("news-daily", "Daily News: Thursday");
		contextItem((AbsListView) channel.findViewById(R.id.channel), "Daily News: Thursday", "Download");
		waitForStatus("daily-news-004", 1);
		File file = new File(stored("daily-news-004", "filename"));
		assertTrue(file.exists());
		menuItem(channel, "Downloads");
		// Choosing Downloads only asks for the tab host activity, so the next started intent is
		// checked instead of running it.
		assertEquals(DownloadManagerActivity.class.getName(), shadowOf(channel).getNextStartedActivity().getComponent().getClassName());
		// its left tab (Robolectric's TabHost stand-in starts no tab activities)
		Activity manager = Robolectric.buildActivity(MediaManagerActivity.class).setup().get();
		waitFor(manager, "Download complete");
		assertTrue(AppHost.visibleTexts(manager).contains("Daily News: Thursday"));
		contextItem((AbsListView) manager.findViewById(R.id.list), "Daily News: Thursday", "Erase file");
		// Erasing asks for confirmation, and its positive button does the removal.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(manager, "No downloads yet.");
		assertFalse(file.exists());
		assertEquals(7, status("daily-news-004"));
	}

	@Test
	public void theContextMenuActsOnItsRowAfterTheListIsRefilled() throws Exception {
		Activity channel = openAcmeChannel("news-daily", "Daily News: Thursday");
		contextItem((AbsListView) channel.findViewById(R.id.channel), "Daily News: Thursday", "Download");
		waitForStatus("daily-news-004", 1);
		contextItem((AbsListView) channel.findViewById(R.id.channel), "Daily News: Wednesday", "Download");
		waitForStatus("daily-news-003", 1);
		Activity manager = Robolectric.buildActivity(MediaManagerActivity.class).setup().get();
		waitFor(manager, "Daily News: Wednesday");
		AbsListView list = (AbsListView) manager.findViewById(R.id.list);
		// Matches each visible row's episode title and long-clicks the matching row to open its
		// context menu.
		for (int i = 0; i < list.getChildCount(); i++)
			if ("Daily News: Wednesday".contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.episodetitle)).getText()))
				list.getChildAt(i).performLongClick();
		// Idling lets the long click's menu dialog show, so it is the latest dialog captured next.
		AppHost.idle(0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// while the menu is open, a new download goes to the head of the list, and the timer refills it
		StubServer.shared().setReachable(false);
		contextItem((AbsListView) channel.findViewById(R.id.channel), "Daily News: Tuesday", "Download");
		// Waiting for 0% makes sure the list already holds Tuesday's stalled row, so the row the
		// open menu belongs to has moved.
		waitFor(manager, "0%");
		pick(menu, "Erase file");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForStatus("daily-news-003", 7);
		// Wednesday is erased and Thursday is left alone, which shows the menu acts on the row it
		// was opened for, not on whatever now sits at its old position.
		assertEquals(1, status("daily-news-004"));
		menuItem(manager, "Stop all downloads");
		// Stop all downloads moves the stalled Tuesday download to status 3, as in the test below.
		waitForStatus("daily-news-002", 3);
	}

	@Test
	public void stopAllLeavesTheDownloadIncompleteAndEraseIncompleteRemovesIt() throws Exception {
		Activity channel = openAcmeChannel("news-daily", "Daily News: Thursday");
		StubServer.shared().setReachable(false);
		contextItem((AbsListView) channel.findViewById(R.id.channel), "Daily News: Thursday", "Download");
		// a second one waits in the queue behind it
		contextItem((AbsListView) channel.findViewById(R.id.channel), "Daily News: Wednesday", "Download");
		// With the server unreachable, both downloads reach status 4 before the manager opens.
		waitForStatus("daily-news-004", 4);
		waitForStatus("daily-news-003", 4);
		File file = new File(stored("daily-news-004", "filename"));
		Activity manager = Robolectric.buildActivity(MediaManagerActivity.class).setup().get();
		waitFor(manager, "0%");
		menuItem(manager, "Stop all downloads");
		waitFor(manager, "Download incomplete");
		// Stop all puts both the running download and the queued one at status 3.
		assertEquals(3, status("daily-news-004"));
		assertEquals(3, status("daily-news-003"));
		StubServer.shared().setReachable(true);
		menuItem(manager, "Erase");
		// The Erase options menu asks which downloads to remove. Picking Incomplete downloads
		// empties the list here because both downloads were incomplete.
		pick(ShadowAlertDialog.getLatestAlertDialog(), "Incomplete downloads");
		waitFor(manager, "No downloads yet.");
		assertFalse(file.exists());
		assertEquals(7, status("daily-news-004"));
	}
}
