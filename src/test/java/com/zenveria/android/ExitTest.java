/*
 * Drives the app until an episode plays with the settings screen open over it. It then picks Exit
 * from the channel screen's options menu and checks that the home, channel and settings screens
 * are finishing and that the player and download services each stopped themselves.
 */
package com.zenveria.android;

import static com.zenveria.android.UserSteps.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;

import android.app.Activity;
import android.content.Intent;

import com.zenveria.android.downloader.DownloadService;
import com.zenveria.android.media.PlayerManager;

/** Exit from the options menu (J27). */
@RunWith(AppTestRunner.class)
public class ExitTest {
	@Test
	public void exitClosesTheScreensAndStopsTheServices() throws Exception {
		player();
		Activity home = AppHost.startFromLauncher(new Intent(Intent.ACTION_MAIN));
		Activity talk = channel("talk", "Acme Talk: Rivers");
		tap(talk, "Acme Talk: Rivers");
		waitForAction("acme-talk-003", "play");
		Activity settings = openSettings(talk).get();
		// Both services are fetched before Exit, so the checks below look at the instances that
		// were running when Exit was chosen.
		PlayerManager player = Zenveria.getPlayerManager();
		DownloadService downloads = Zenveria.getDownloadService();

		talk.onOptionsItemSelected(item(talk, "Exit"));
		AppHost.idle(200);
		assertTrue(home.isFinishing());
		assertTrue(talk.isFinishing());
		assertTrue(settings.isFinishing());
		assertTrue(shadowOf(player).isStoppedBySelf());
		assertTrue(shadowOf(downloads).isStoppedBySelf());
	}
}
