/*
 * Starts the app at the home list and checks its rows by their big text. A plain source must open
 * its channel at the root slug, locked sources must lead to a binding screen or a login dialog,
 * and the context menu must remove a source both on the server and from the list. The helpers row
 * and click find a row among the list's laid-out children and click it at its adapter position.
 */
package com.zenveria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import server.StubServer;

/** The home screen: its rows, opening a source, and removing one through its context menu. */
@RunWith(AppTestRunner.class)
public class HomeActivityTest {
	/** The shown row of the home list whose title is the given text. */
	static View row(Activity home, String title) {
		AbsListView list = (AbsListView) home.findViewById(R.id.home);
		// Only laid-out children are searched, so a row scrolled out of view gives null, and
		// callers scroll it in first.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView big = (TextView) list.getChildAt(i).findViewById(R.id.bigtext);
			if (big != null && title.contentEquals(big.getText()))
				return list.getChildAt(i);
		}
		return null;
	}

	static void click(Activity home, String title) {
		AbsListView list = (AbsListView) home.findViewById(R.id.home);
		View row = row(home, title);
		// The child index and the adapter position differ once the list is scrolled, so the
		// position is asked of the list.
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
	}

	@Test
	public void homeListsSourcesAndOpensTheRootChannelOfOne() throws Exception {
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		assertTrue(home instanceof HomeActivity);
		assertTrue(AppHost.visibleTexts(home).containsAll(Arrays.asList("Acme TV", "Kids Box", "Popular channels", "My Zenveria channels")));
		AbsListView list = (AbsListView) home.findViewById(R.id.home);
		// Selecting the last item and idling lays out the tail of the list, where Search is.
		// Selecting 0 afterwards brings Acme TV back among the children for click.
		list.setSelection(list.getCount() - 1);
		AppHost.idle(0);
		assertTrue(AppHost.visibleTexts(home).contains("Search"));
		list.setSelection(0);
		AppHost.idle(0);
		click(home, "Acme TV");
		Activity channel = AppHost.next(home, 30000);
		assertTrue(channel instanceof ChannelActivity);
		Intent intent = channel.getIntent();
		assertEquals("acme", intent.getStringExtra("contentsource"));
		assertEquals("__root__", intent.getStringExtra("slug"));
	}

	@Test
	public void lockedSourcesAskForBindingOrLoginAndTheDefaultOneCannotBeRemoved() throws Exception {
		// a launch URL makes RADIO, which needs the device to log in, the default source
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_VIEW, Uri.parse("http://zenveria.com/mcode/RADIO/episode/x")));
		click(home, "Kids Box");
		// The binding screen is only asked for, so the check reads the next started activity
		// rather than a resumed one.
		assertEquals(ContentSourcesBindingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		click(home, "Radio Library");
		AppHost.idle(100);
		AlertDialog auth = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(auth);
		assertTrue(auth.isShowing());
		assertTrue(String.valueOf(shadowOf(auth).getTitle()).contains("Radio Library"));
		// showContextMenu returns false here, so this row offers no removal menu.
		assertFalse(row(home, "Radio Library").showContextMenu());
	}

	@Test
	public void removeContentSourceFromTheContextMenu() throws Exception {
		final Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		AbsListView list = (AbsListView) home.findViewById(R.id.home);
		assertTrue(list.showContextMenuForChild(row(home, "Acme TV")));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove content source", menu.getListView().getAdapter().getItem(0).toString());
		int count = list.getCount();
		shadowOf(menu).clickOnItem(0);
		// the removal's network part is done: the list and its count change on the UI thread alone
		final CountDownLatch timerDone = new CountDownLatch(1);
		// A java.util.Timer runs its tasks one at a time in order, so when this task counts down,
		// the tasks the timer held before it are done.
		Zenveria.networkTimer.schedule(new TimerTask() {
			public void run() {
				timerDone.countDown();
			}
		}, 10);
		assertTrue(timerDone.await(30, TimeUnit.SECONDS));
		// The main looper has not been idled yet, so the adapter still has the old count. Only the
		// idleUntil below lets the UI thread drop the row.
		assertEquals(count, list.getAdapter().getCount());
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return row(home, "Acme TV") == null;
			}
		}, 30000));
		assertFalse(StubServer.shared().getDeviceSources(Zenveria.deviceId).contains("acme"));
		assertTrue(AppHost.visibleTexts(home).contains("Kids Box"));
	}
}
