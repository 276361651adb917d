/*
 * Tests playback rules that the application applies beyond a single screen, with the shared
 * PlayerManager from Zenveria as the observed state. The battery-saver test plays audio for 12 s,
 * pauses it, sends the channel screen to the background through Instrumentation, and checks that
 * the player is released and then reloaded paused at a bookmark of at least 12000 ms on resume.
 * The headset test plugs a headset in and out with sticky broadcasts and checks that playback
 * stops.
 */
package com.zenveria.android;

import static com.zenveria.android.PlaybackHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zenveria.android.media.PlayerManager;

/** What the application does for playback: the battery saver and the resume, the headset. */
@RunWith(AppTestRunner.class)
public class ZenveriaTest {
	@Test
	public void batterySaverStopsAPausedPlayerInTheBackgroundAndTheReturnLoadsItAtItsBookmark() throws Exception {
		// Battery saver is switched on before any playback, so every later step runs under it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_key_battery_save_mode", true).commit();
		Activity talk = openChannel("Acme TV", "Talk");
		click(talk, "Acme Talk: Weather");
		waitForNotification("Playing Acme Talk: Weather");
		// 12 s of main-looper time puts the bookmark at 12000 ms or more, which the later wait
		// checks against.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		AppHost.idle(1500);
		talk.findViewById(R.id.pause).performClick();
		waitForAction("acme-talk-001", "stop");

		Instrumentation system = ShadowInstrumentation.getInstrumentation();
		// Only the pause is sent, so the release can be observed before the matching resume is
		// sent.
		system.callActivityOnPause(talk);
		waitUntil("player released", new Callable<Boolean>() {
			public Boolean call() {
				return !Zenveria.getPlayerManager().isPlayerInitialized();
			}
		});
		system.callActivityOnResume(talk);
		waitUntil("loaded again at the bookmark", new Callable<Boolean>() {
			public Boolean call() {
				// 12 s played before the pause gives a position of at least 12000 ms.
				return Zenveria.getPlayerManager().getPlayerPosition() >= 12000;
			}
		});
		PlayerManager pm = Zenveria.getPlayerManager();
		assertEquals("acme-talk-001", pm.getLoadedEpisode().slug);
		// Reloaded at the bookmark but not started again.
		assertFalse(pm.isPlayerPlaying());
	}

	@Test
	public void unpluggingTheHeadsetPausesTheAudio() throws Exception {
		Activity talk = openChannel("Acme TV", "Talk");
		click(talk, "Acme Talk: Weather");
		waitForNotification("Playing Acme Talk: Weather");
		// The headset is plugged in first, so the unplug that follows comes after a plugged state,
		// as on a device.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		AppHost.idle(200);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		waitForAction("acme-talk-001", "stop");
		assertFalse(Zenveria.getPlayerManager().isPlayerPlaying());
	}
}
