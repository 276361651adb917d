/*
 * Tests that a playback action made while the server is unreachable is stored in the database and
 * sent once when the app next starts. The test downloads an episode, plays it offline, waits until
 * the stored count reaches 1, and checks that the server has no action for it. It then starts the
 * app twice and checks that "play" arrived only once and that the count is back to 0.
 */
package com.zenveria.android.network;

import static com.zenveria.android.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import android.app.Activity;
import android.content.Intent;

import com.zenveria.android.AppHost;
import com.zenveria.android.AppTestRunner;
import com.zenveria.android.Zenveria;
import com.zenveria.android.pieces.MediaEntry;

import server.StubServer;

/** Playback actions the server could not take are kept in the database and sent at the next start (J29). */
@RunWith(AppTestRunner.class)
public class QueuedActionsTest {
	@After
	public void serverBack() throws Exception {
		// Restores the shared server so later tests are not left offline.
		StubServer.shared().setReachable(true);
	}

	@Test
	public void actionsTheServerMissedAreSentOnceAtTheNextStart() throws Exception {
		player();
		AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		Activity talk = channel("talk", "Acme Talk: Rivers");
		download("acme-talk-003");
		// The episode is downloaded first so that it can still be played once the server is
		// unreachable.
		waitForDownloadStatus("acme-talk-003", MediaEntry.STATUS_SUCCEEDED);

		StubServer.shared().setReachable(false);
		tap(talk, "Acme Talk: Rivers");
		// Polls for up to 30000 ms for the play to be kept in the database.
		assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Zenveria.databaseManager.getExperiencedCount() == 1;
			}
		}, 30000));
		StubServer.shared().setReachable(true);
		// Nothing reached the server while it was unreachable.
		assertTrue(actions("acme-talk-003").isEmpty());

		AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		waitForAction("acme-talk-003", "play");
		// A second start must not send the stored action again.
		AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		AppHost.idle(2000);
		assertEquals(1, Collections.frequency(actions("acme-talk-003"), "play"));
		assertEquals(0, Zenveria.databaseManager.getExperiencedCount());
	}
}
