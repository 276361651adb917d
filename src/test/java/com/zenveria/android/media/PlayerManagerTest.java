/*
 * Tests audio played by the player service, started by clicking rows of the Acme Talk channel and
 * driven by the now-playing bar's pause and fast-forward buttons. The test checks progress through
 * PlayerManager's state, the playing notification, and the actions the server records for the
 * episode. Main-looper time is advanced with idleFor to reach ends, errors and the next episode.
 * Further cases are auto-play of the next downloaded episode, a redirected stream, a retry from
 * the bookmark after an early error, and a cancel during loading that must outlast the retry.
 */
package com.zenveria.android.media;

import static com.zenveria.android.PlaybackHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.zenveria.android.AppHost;
import com.zenveria.android.AppTestRunner;
import com.zenveria.android.MediaManager;
import com.zenveria.android.R;
import com.zenveria.android.Zenveria;
import com.zenveria.android.pieces.MediaEntry;

import server.StubServer;

/** Audio in the player service, started from a channel's rows and driven by the now-playing bar. */
@RunWith(AppTestRunner.class)
public class PlayerManagerTest {
	/**
	 * Resets the shared stub server's switches so later tests start reachable and unmoved.
	 */
	@After
	public void serverBack() throws Exception {
		StubServer.shared().setReachable(true);
		StubServer.shared().setFilesMoved(false);
	}

	@Test
	public void audioEpisodePlaysPausesSeeksAndGoesOnToTheNext() throws Exception {
		Activity talk = openChannel("Acme TV", "Talk");
		click(talk, "Acme Talk: Rivers");
		waitForNotification("Playing Acme Talk: Rivers");
		boolean loadingShown = false;
		// Every dialog shown so far is searched, since the loading dialog may already be closed
		// once playing has started.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView loading = (TextView) d.findViewById(R.id.loadingtext);
			loadingShown |= loading != null && "Acme Talk: Rivers".equals(loading.getText().toString());
		}
		assertTrue("the loading dialog showed the episode", loadingShown);
		// The "play" action reports a length of 60, meaning 60 s.
		assertEquals("60", waitForAction("acme-talk-003", "play").get("length"));

		// The same button pauses here and plays again later.
		talk.findViewById(R.id.pause).performClick();
		waitForAction("acme-talk-003", "stop");
		assertFalse(Zenveria.getPlayerManager().isPlayerPlaying());
		// Fast-forward while paused; the wait below sees the position reach 15000 ms.
		talk.findViewById(R.id.ffwd).performClick();
		waitForAction("acme-talk-003", "seekend");
		waitUntil("seeked", new Callable<Boolean>() {
			public Boolean call() {
				return Zenveria.getPlayerManager().getPlayerPosition() >= 15000;
			}
		});

		talk.findViewById(R.id.pause).performClick();
		waitUntil("playing again", new Callable<Boolean>() {
			public Boolean call() {
				return Zenveria.getPlayerManager().isPlayerPlaying();
			}
		});
		// From at least 15 s, 46 s more passes the 60 s length (15 + 46 = 61), so the episode ends
		// and the next one starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
		waitForAction("acme-talk-003", "end");
		waitForNotification("Playing Acme Talk: Bridges");
	}

	@Test
	public void nextDownloadedInChannelSkipsEpisodesNotDownloaded() throws Exception {
		// Auto-play is set to the next downloaded episode in the channel.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_key_autoplaynext", "Next downloaded in channel").commit();
		Activity talk = openChannel("Acme TV", "Talk");
		longClick(talk, "Acme Talk: Weather");
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if ("Download".equals(((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle().toString()))
				shadowOf(menu).clickOnItem(i);
		waitUntil("downloaded", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The entry is looked up again on each poll, so the wait ends only once the
				// download has been recorded.
				MediaEntry weather = MediaManager.getEpisodeMediaEntry("acme", "acme-talk-001", "app_context_system", url("acme-talk-001.wav"), 2, false);
				return weather != null && weather.isDownloaded();
			}
		});

		click(talk, "Acme Talk: Rivers");
		waitForNotification("Playing Acme Talk: Rivers");
		// 61 s passes the 60 s of Rivers, so auto-play picks the next downloaded episode, which is
		// Weather.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		waitForNotification("Playing Acme Talk: Weather");
	}

	@Test
	public void streamBehindARelativeRedirectPlays() throws Exception {
		Activity talk = openChannel("Acme TV", "Talk");
		StubServer.shared().setFilesMoved(true);
		click(talk, "Acme Talk: Rivers");
		waitForNotification("Playing Acme Talk: Rivers");
	}

	@Test
	public void streamThatEndsEarlyIsPlayedAgainFromItsBookmark() throws Exception {
		// 60000 ms of media with no preparation delay, and an error scheduled 20000 ms in.
		ShadowMediaPlayer.MediaInfo breaking = new ShadowMediaPlayer.MediaInfo(60000, 0);
		breaking.scheduleErrorAtOffset(20000, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("acme-talk-002.wav")), breaking);
		Activity talk = openChannel("Acme TV", "Talk");
		click(talk, "Acme Talk: Bridges");
		waitForNotification("Playing Acme Talk: Bridges");
		// 15 s, then 1.5 s of app idling, then 6 s more gets past the error at 20 s while the
		// bookmark is at 15 s or more.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		AppHost.idle(1500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// the main thread is done with the early end at once: the retry waits three seconds on
		// its own, and has not started yet
		assertFalse(Zenveria.getPlayerManager().isPlayerLoading() || Zenveria.getPlayerManager().isPlayerInitialized());
		waitForAction("acme-talk-002", "error");
		waitUntil("playing again from the bookmark", new Callable<Boolean>() {
			public Boolean call() {
				PlayerManager pm = Zenveria.getPlayerManager();
				return pm.isPlayerPlaying() && pm.getPlayerPosition() >= 15000;
			}
		});
	}

	@Test
	public void cancelInTheLoadingDialogIsNotUndoneByTheRetry() throws Exception {
		Activity talk = openChannel("Acme TV", "Talk");
		// With the server unreachable, the first attempt fails and the loading dialog stays up.
		StubServer.shared().setReachable(false);
		click(talk, "Acme Talk: Rivers");
		final Dialog[] loading = new Dialog[1];
		waitUntil("loading", new Callable<Boolean>() {
			public Boolean call() {
				for (Dialog d : ShadowDialog.getShownDialogs()) {
					TextView text = (TextView) d.findViewById(R.id.loadingtext);
					// Only a dialog still showing counts, so a loading dialog from an earlier play
					// is not picked.
					if (d.isShowing() && text != null && "Acme Talk: Rivers".equals(text.getText().toString()))
						loading[0] = d;
				}
				return loading[0] != null;
			}
		});
		// the first attempt fails at once; the player waits before its retry
		AppHost.idle(500);
		loading[0].findViewById(R.id.cancel).performClick();
		// past the player's retry, 3 s after the failed attempt
		AppHost.idle(4000);
		// The episode must not be loaded after the cancel, even though the retry's time has
		// passed.
		assertFalse(Zenveria.getPlayerManager().isEpisodeLoaded());
	}
}
